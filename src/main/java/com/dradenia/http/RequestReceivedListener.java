package com.dradenia.http;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

/**
 * Request received listener
 */
public interface RequestReceivedListener {

    /**
     * A client request has been received
     * @param iHTTPSession original request
     * @param uploadedFiles optional files attached to the request
     */
    public void requestReceived(NanoHTTPD.IHTTPSession iHTTPSession, Map<String, String> uploadedFiles);
}
