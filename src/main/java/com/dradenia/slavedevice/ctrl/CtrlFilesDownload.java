/*
 * Zips the entries a client selected in one folder and streams the archive back, publishing
 * progress to the requester's session. serve resets that session's ProgressInfos and zips each
 * entry into a fixed file under external storage, updating activity, detail, size and percent. It
 * then marks compression complete at 100 percent and returns the archive as an attachment.
 * requestCompletedSuccess later flags the download complete on the same session's ProgressInfos,
 * so progress moves through zipping, downloading and download-completed in that order.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;
import android.os.Environment;

import com.dradenia.http.HttpUtils;
import com.dradenia.http.session.ProgressInfos;
import com.dradenia.http.session.Session;
import com.dradenia.http.session.SessionsManager;
import com.dradenia.slavedevice.R;
import com.dradenia.slavedevice.app.SlaveDeviceSingleton;
import com.dradenia.utils.ExceptionAdapter;
import com.dradenia.utils.FileLogger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CtrlFilesDownload implements IController {
    /**
     * Every request writes and sends this one archive name inside the WifiSlaveDevice folder.
     */
    private static final String FILE_TO_DOWNLOAD = "selectedFiles.ZIP";
    private static final FileLogger LOG = FileLogger.getInstance();

    protected Context context;
    protected SlaveDeviceSingleton app;

    public CtrlFilesDownload(Context context, SlaveDeviceSingleton app) {
        this.context = context;
        this.app = app;
    }

    @Override
    public NanoHTTPD.Response serve(HTTPRequest httpRequest) throws IOException {
        NanoHTTPD.IHTTPSession requestSession = httpRequest.getiHTTPSession();
        // The progress object is found through the request's session and cleared before the new
        // job starts.
        Session session = SessionsManager.findSession(requestSession);
        ProgressInfos progressInfos = session.getProgressInfos(session.getId());
        progressInfos.init();

        String nbFiles = requestSession.getParms().get("nbFiles");
        int nbSelected = Integer.parseInt(nbFiles);
        String selectedFileParam = requestSession.getParms().get("selectedFile");
        File directory = new File(selectedFileParam);
        List<File> files = new ArrayList<File>();
        // Entries come from parameters f0 to f(nbFiles-1), each resolved against the selectedFile
        // folder.
        for (int i = 0; i < nbSelected; i++) {
            String name = requestSession.getParms().get("f" + i);
            File f = new File(directory, name);
            files.add(f);
        }

        File zipFileToDownload = new File(Environment.getExternalStorageDirectory(),
                "WifiSlaveDevice/" + FILE_TO_DOWNLOAD);
        // An archive left by an earlier request is removed first, so the new zip does not start
        // from its entries.
        if (zipFileToDownload.exists()) {
            zipFileToDownload.deleteOnExit();
            zipFileToDownload.delete();
        }

        // Initialize the zip file
        LOG.info("Creating " + zipFileToDownload.getAbsolutePath() + "...");
        progressInfos.setActivity(context.getString(R.string.activity_zipping));
        try {
            ZipFile zipFile = new ZipFile(zipFileToDownload);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // Checked before every entry: once the server stops, zipping ends and interrupted
                // is set, but the partly filled archive is still completed and returned below.
                if (app.isWebServerRunning() == false) {
                    LOG.info("Stopping zip process (server stopped)");
                    progressInfos.setInterrupted(true);
                    break;
                }

                // add each selected folder or file
                String name = FilenameUtils.getName(f.getAbsolutePath());
                // Progress is published before the entry is added, so the size shown is the
                // archive length before this entry.
                setProgress(progressInfos, i, files.size(), zipFileToDownload, name);
                if (f.isDirectory()) {
                    LOG.info("    [" + name + "]...");
                    zipFile.addFolder(f, parameters);
                } else { // add file
                    LOG.info("    " + name + "...");
                    zipFile.addFile(f, parameters);
                }
            }

            LOG.info("END: " + zipFileToDownload.getAbsolutePath() + " zipped.");
            zipFile.setComment("Zipped by " + app.getFullTitle());
        } catch (ZipException e) {
            e.printStackTrace();
            throw new ExceptionAdapter(e);
        }
        // Progress reaches 100 only here, after compression is flagged complete and the detail
        // shows the final archive size.
        progressInfos.setCompressCompleted(true);
        progressInfos.setActivity(context.getString(R.string.activity_downloading));
        progressInfos.setActivityCurrentDetail(buildDetails(zipFileToDownload));
        progressInfos.setProgress(100);

        String mimeType = HttpUtils.determineMimeType(zipFileToDownload.getAbsolutePath());
        InputStream is = new FileInputStream(zipFileToDownload);
        LOG.info("Transfering selected file(s): " + quote(FILE_TO_DOWNLOAD));
        NanoHTTPD.Response response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, mimeType, is);
        response.addHeader("Content-Disposition", "attachment;filename=" + quote(FILE_TO_DOWNLOAD));
        response.addHeader("Set-Cookie", "fileDownload=true; path=/");

        return response;
    }

    /**
     * E.g. a 3.5 MB archive gives "selectedFiles.ZIP - 3 MB", since byteCountToDisplaySize rounds
     * down to whole units.
     */
    private String buildDetails(File zipFileToDownload) {
        StringBuilder sb = new StringBuilder();
        sb.append(FILE_TO_DOWNLOAD);
        sb.append(" - ").append(FileUtils.byteCountToDisplaySize(zipFileToDownload.length()));
        return sb.toString();
    }

    /**
     * Publishes the entry name, the count i+1 of size and the current archive length. A reading of
     * 100 is lowered to 99, so 4 of 4 shows 99 until serve sets 100 after zipping ends.
     */
    private void setProgress(ProgressInfos progressInfos, int i, int size, File zipFileToDownload, String name) {
        progressInfos.setActivityCurrentDetail(name);
        progressInfos.setProgress(i+1, size);
        progressInfos.setFileLength(zipFileToDownload.length());
        if (progressInfos.getProgress() == 100) {
            progressInfos.setProgress(99);
        }
    }

    private String quote(String value) {
        return "\"" + value + "\"";
    }
    /**
     * Logs that all bytes were sent, then finds the session again from the request and flags its
     * download complete.
     */
    @Override
    public void requestCompletedSuccess(NanoHTTPD.IHTTPSession iHTTPSession, NanoHTTPD.Response response) throws IOException {
        LOG.info(FILE_TO_DOWNLOAD + ": all bytes sent to browser." );
        Session session = SessionsManager.findSession(iHTTPSession);
        session.getProgressInfos(session.getId()).setDownloadCompleted(true);
    }
}
