/*
 * Contract for route handlers: serve builds the Response, and requestCompletedSuccess is a hook
 * after a request completes successfully.
 */
package com.dradenia.slavedevice.ctrl;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;

public interface IController {
	
	public Response serve(HTTPRequest httpRequest) throws IOException;
	public void requestCompletedSuccess(IHTTPSession s, Response r) throws IOException;
}
