/*
 * Runs an embedded NanoHTTPD server on the port from the app settings and answers each request in
 * serve. A request first passes an optional session check, which runs only when secure links are
 * on. It then gets a per-address Session, has any PUT or POST uploads copied to external storage,
 * and is reported to the listener. After that a controller is picked from its URI and parameters.
 * The picked controller is stored on the Session for the serving thread, and a wrapper around the
 * response stream tells it when its data has been fully sent.
 */
package com.dradenia.http;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dradenia.http.session.Session;
import com.dradenia.http.session.SessionsManager;
import com.dradenia.slavedevice.app.SlaveDeviceSingleton;
import com.dradenia.slavedevice.ctrl.CtrlFileDownload;
import com.dradenia.slavedevice.ctrl.CtrlFilesDelete;
import com.dradenia.slavedevice.ctrl.CtrlFilesDownload;
import com.dradenia.slavedevice.ctrl.CtrlFilesList;
import com.dradenia.slavedevice.ctrl.CtrlFilesUpload;
import com.dradenia.slavedevice.ctrl.CtrlHome;
import com.dradenia.slavedevice.ctrl.CtrlProgressInfos;
import com.dradenia.slavedevice.ctrl.CtrlProgressInfosReset;
import com.dradenia.slavedevice.ctrl.CtrlProperties;
import com.dradenia.slavedevice.ctrl.CtrlStaticResource;
import com.dradenia.slavedevice.ctrl.CtrlThumbnail;
import com.dradenia.slavedevice.ctrl.HTTPRequest;
import com.dradenia.slavedevice.ctrl.IController;
import com.dradenia.utils.AssetUtils;
import com.dradenia.utils.FileLogger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class HttpServer extends NanoHTTPD {
    private static final FileLogger LOG = FileLogger.getInstance();

    /**
     * Told of every request that gets past the session check, after its uploads have been stored;
     * a ResponseException thrown from it becomes the response.
     */
    private RequestReceivedListener requestReceivedListener;
    private Context context;
    private SlaveDeviceSingleton app;

    public HttpServer(RequestReceivedListener requestReceivedListener, Context context, SlaveDeviceSingleton app) throws IOException {
        super(app.getWebServerPortAsInt());
        this.requestReceivedListener = requestReceivedListener;
        this.context = context;
        this.app = app;
    }

    @Override
    public Response serve(IHTTPSession iHTTPSession) {
        final String uri = iHTTPSession.getUri();
        Log.i("*** WebServer", uri + " " + iHTTPSession.getParms());

        // When secure links are off, no session is validated; when they are on, only the request
        // kinds listed in isValidSessionRequired are checked, and a non-null result is the refusal
        // sent back.
        if (app.isSendSecureLinks() && isValidSessionRequired(iHTTPSession)) {
            final Response response = validateSession(iHTTPSession);
            if (response != null) {
                return response;
            }
        }

        // Created on the first request from an address and reused afterwards, so all requests from
        // that address share the same attributes, such as progress state.
        final Session session = SessionsManager.addSessionByIpAddress(iHTTPSession);
        final Map<String, String> files = new HashMap<String, String>();

        try {
            // Uploads are copied and the listener notified before routing, so a failing upload
            // ends the request with the exception's status and no controller runs.
            storeUploadedFiles(iHTTPSession, files);
            requestReceivedListener.requestReceived(iHTTPSession, files);
        } catch (ResponseException re) {
            return new Response(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
        }

        final Map<String, String> params = iHTTPSession.getParms();
        // Both flags go into the map getParms returns before HTTPRequest wraps the session, so
        // controllers can read them like ordinary parameters.
        params.put("pref_allows_resource_delete", String.valueOf(app.isDeleteAllowed()));
        params.put("isProVersion", String.valueOf(app.isProVersion()));

        final HTTPRequest httpRequest = new HTTPRequest(iHTTPSession, files);
        IController controller = null;
        Response response = null;
        // The first matching branch wins, so order matters: a URI ending in "/" that carries a
        // downloadSingleFile parameter still goes to CtrlHome, and filesDelete.json is matched
        // before either download flag. Branches using contains match the marker anywhere in the
        // URI, e.g. "/a/imageThumbnail/b.jpg".
        try {
            // request is for "index" file...
            if (uri.endsWith("/index.html") || uri.endsWith("/")) {
                controller = new CtrlHome(context);
            }
            // files upload (uri: "*/filesUpload")
            else if (uri.endsWith("/filesUpload")) {
                controller = new CtrlFilesUpload(context);
            }
            // display internal properties (uri: "*/properties.json")
            else if (uri.endsWith("/properties.json")) {
                controller = new CtrlProperties(context);
            }
            // get the list of files (uri: "*/files.json")
            else if (uri.contains("/files.json")) {
                controller = new CtrlFilesList(context);
            }
            // reset the progress infos object (uri: "*/progressInfosReset.json")
            else if (uri.endsWith("/progressInfosReset.json")) {
                controller = new CtrlProgressInfosReset(context);
            }
            // display current progress infos (uri: "*/progressInfos.json")
            else if (uri.endsWith("/progressInfos.json")) {
                controller = new CtrlProgressInfos(context);
            }
            // get current file thumbnail (uri: "*/imageThumbnail*")
            else if (uri.contains("/imageThumbnail")) {
                controller = new CtrlThumbnail(context);
            }
            // delete named files (uri: "*/filesDelete.json")
            else if (uri.contains("/filesDelete.json")) {
                controller = new CtrlFilesDelete(context, app);
            }
            // download a single file (non blank "downloadSingleFile" parameter)
            else if (isFlagDownloadSingleFile(iHTTPSession)) {
                controller = new CtrlFileDownload(context);
            }
            // download multiple files (non blank "downloadMultipleFiles" parameter)
            else if (isFlagDownloadMultipleFiles(iHTTPSession)) {
                controller = new CtrlFilesDownload(context, app);
            }
            // request is for a static resource
            else if (HttpUtils.isStaticResource(uri)) {
                controller = new CtrlStaticResource(context);
            }

            // Set even when null, so this thread's slot no longer holds a controller from an
            // earlier request it served, and requestCompletedSuccess cannot reach that stale
            // controller.
            session.setController(controller);

            if (controller != null) {
                response = controller.serve(httpRequest);
                // Completion is hooked only after a successful serve; a controller that throws
                // IOException gets no completion call.
                notifyWhenDataSent(iHTTPSession, controller, response);
            } else {
                response = new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
            }
        } catch (IOException e) {
            // The root cause's message is reported, so a wrapped exception shows its innermost
            // reason.
            response = new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + ExceptionUtils.getRootCauseMessage(e));
        }

        return response;
    }

    /**
     * NanoHTTPD closes a response's data only after all of it was sent, so closing tells the
     * controller that served it.
     */
    private void notifyWhenDataSent(final IHTTPSession iHTTPSession, final IController controller, final Response response) {
        // Responses without a data stream are left unwrapped, so their controller is not told of
        // completion by this route.
        if (response != null && response.getData() != null) {
            response.setData(new FilterInputStream(response.getData()) {
                @Override
                public void close() throws IOException {
                    // The underlying stream is closed before the controller is told; if closing
                    // throws, the controller is not notified.
                    super.close();
                    controller.requestCompletedSuccess(iHTTPSession, response);
                }
            });
        }
    }

    /**
     * Finds the controller through the client's address and this thread's slot, so it reaches the
     * right controller only when called on the thread that served the request.
     */
    public void requestCompletedSuccess(IHTTPSession iHTTPSession, Response response)
            throws IOException {
        final Session session = SessionsManager.findSession(iHTTPSession);
        final IController controller = session.getController();

        if (controller != null) {
            controller.requestCompletedSuccess(iHTTPSession, response);
        }
    }

    /**
     * Non-static requests need a valid session when they are JSON calls, flagged downloads, the
     * index page or uploads; anything else passes unchecked. For example, "/files.json" is checked
     * while "/a/imageThumbnail" is not.
     */
    private boolean isValidSessionRequired(IHTTPSession iHTTPSession) {
        boolean result = false;
        final String uri = iHTTPSession.getUri();

        if (!HttpUtils.isStaticResource(uri)) {
            if (uri.endsWith(".json")) {
                result = true;
            } else if (isFlagDownloadSingleFile(iHTTPSession)) {
                result = true;
            } else if (isFlagDownloadMultipleFiles(iHTTPSession)) {
                result = true;
            } else if (uri.endsWith("/index.html") || uri.endsWith("/")) {
                result = true;
            } else if (uri.endsWith("/filesUpload")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns null when the session is valid, letting serve continue; otherwise returns the
     * invalid-session page, or a plain-text 500 if that asset cannot be read.
     */
    private Response validateSession(IHTTPSession iHTTPSession) {
        Response response = null;
        if (!SessionsManager.validateSession(iHTTPSession)) {
            try {
                final String html = AssetUtils.getAssetContent("html/invalidSession.html", context);
                response = new Response(html);
                // a refused upload's body stays unread, so the connection can't carry another request
                response.addHeader("Connection", "close");
            } catch (IOException e) {
                return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            }
        }
        return response;
    }

    /**
     * A flag counts only when its value is non-blank: "downloadMultipleFiles= " is false, while
     * "downloadMultipleFiles=1" is true; the same rule holds for downloadSingleFile.
     */
    private boolean isFlagDownloadMultipleFiles(IHTTPSession iHTTPSession) {
        final String param = iHTTPSession.getParms().get("downloadMultipleFiles");
        return StringUtils.isNotBlank(param);
    }

    private boolean isFlagDownloadSingleFile(IHTTPSession iHTTPSession) {
        final String param = iHTTPSession.getParms().get("downloadSingleFile");
        return StringUtils.isNotBlank(param);
    }

    /**
     * Utility method designed to store files uploaded with the HTTP "PUT" or "POST" method
     * @param files : on output this map will contain as many entries as uploaded files:
     *                "key" is the name of the html element (&lt;FORM&gt; --&gt; &lt;INPUT type="file"/&gt;)
     *                "value" is the local (cache) file location where the file is temporary stored
     */
    private void storeUploadedFiles(IHTTPSession iHTTPSession, Map<String, String> files) throws ResponseException {
        final Method method = iHTTPSession.getMethod();

        // Only PUT and POST bodies are parsed; for other methods files stays empty and nothing is
        // copied.
        if (Method.PUT.equals(method) || Method.POST.equals(method)) {
            try {
                // parseBody maps each upload field name to a temporary path and, for form uploads,
                // puts the field's original file name into the parameters, where copyFilesToSD
                // reads it back.
                iHTTPSession.parseBody(files);
            } catch (IOException ioe) {
                throw new ResponseException(Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), ioe);
            }
        }

        if (!files.isEmpty()) {
            try {
                // copy these files to local SD card
                copyFilesToSD(files, iHTTPSession.getParms());
            } catch (IOException e) {
                throw new ResponseException(Response.Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Each upload is copied into WifiSlaveDevice/Upload on external storage, replacing any file
     * there with the same name. The first failure stops the loop and leaves earlier copies in
     * place.
     */
    private void copyFilesToSD(Map<String, String> files, Map<String, String> originalNames) throws IOException {
        LOG.info("Uploaded files:");

        final File externalStorage = Environment.getExternalStorageDirectory();
        final File storageDir = new File(externalStorage, "WifiSlaveDevice/Upload/");
        storageDir.mkdirs();

        // key = name of the html element (<FORM><INPUT type="file" id="file1"/>...)
        for (String key : files.keySet()) {
            final String temporaryName = files.get(key);
            // The original name is looked up in the request parameters under the same field key as
            // the temporary path.
            final String originalName = originalNames.get(key);

            // Opened before the try, so a missing temporary file throws before anything needs
            // closing.
            InputStream is = new FileInputStream(new File(temporaryName));
            OutputStream os = null;
            try {
                // keep only the last path component so uploads stay inside the storage directory
                File f = new File(storageDir, new File(originalName).getName());
                // With an original name of "../../x.jpg", the target is Upload/x.jpg; opening the
                // output truncates any earlier file with that name.
                os = new FileOutputStream(f);
                IOUtils.copyLarge(is, os);

                LOG.info("\t" + f.getAbsolutePath());
            } finally {
                // closeQuietly accepts a null os, so the input is still closed when opening the
                // output failed.
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(os);
            }
        }

    }
}
