/*
 * Carries a NanoHTTPD session together with a map of uploaded files to each controller's serve.
 * Both fields are mutable through setters.
 */
package com.dradenia.slavedevice.ctrl;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.util.Map;

public class HTTPRequest {
    private IHTTPSession iHTTPSession;
    private Map<String, String> uploadedFiles;

    public HTTPRequest(IHTTPSession iHTTPSession, Map<String, String> uploadedFiles) {
        this.iHTTPSession = iHTTPSession;
        this.uploadedFiles = uploadedFiles;
    }

    public IHTTPSession getiHTTPSession() {
        return iHTTPSession;
    }

    public void setiHTTPSession(IHTTPSession iHTTPSession) {
        this.iHTTPSession = iHTTPSession;
    }

    public Map<String, String> getUploadedFiles() {
        return uploadedFiles;
    }

    public void setUploadedFiles(Map<String, String> uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

}
