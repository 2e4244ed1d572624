/*
 * Serves one file as a download: the request's selectedFile parameter is used as a path, its MIME
 * type is guessed from that path, and the opened stream goes back as an attachment with no-cache
 * headers. A missing or unreadable file makes the FileInputStream constructor throw, and that
 * IOException leaves serve.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.http.HttpUtils;
import com.dradenia.utils.FileLogger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CtrlFileDownload implements IController {
    private static final FileLogger LOG = FileLogger.getInstance();

    protected Context context;

    public CtrlFileDownload(Context context) {
        this.context = context;
    }

    @Override
    public NanoHTTPD.Response serve(HTTPRequest httpRequest) throws IOException {
        String selectedFileParam = httpRequest.getiHTTPSession().getParms().get("selectedFile");
        File selectedFile = new File(selectedFileParam);
        String mimeType = HttpUtils.determineMimeType(selectedFile.getAbsolutePath());
        InputStream is = new FileInputStream(selectedFile);
        NanoHTTPD.Response response = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, mimeType, is);
        response.addHeader("Content-Disposition", "attachment;filename=" + quote(selectedFile.getName()));
        response = HttpHelper.addNoCacheHeaders(response);

        LOG.info("Transfering selected file: " + selectedFile.getName());
        return response;
    }

    /**
     * Wraps the name in double quotes for the Content-Disposition header, e.g. report.pdf becomes
     * "report.pdf".
     */
    private String quote(String value) {
        return "\"" + value + "\"";
    }

    @Override
    public void requestCompletedSuccess(NanoHTTPD.IHTTPSession iHTTPSession, NanoHTTPD.Response response) throws IOException {
        // NOP
    }
}
