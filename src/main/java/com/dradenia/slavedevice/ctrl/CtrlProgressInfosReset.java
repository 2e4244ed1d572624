/*
 * Clears the current session's progress record and returns the cleared state as JSON.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.http.session.ProgressInfos;
import com.dradenia.http.session.Session;
import com.dradenia.http.session.SessionsManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;

public class CtrlProgressInfosReset implements IController {
	protected Context context;

	public CtrlProgressInfosReset(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		IHTTPSession requestSession = httpRequest.getiHTTPSession();

		Session session = SessionsManager.findSession(requestSession);
		ProgressInfos progressInfos = session.getProgressInfos(session.getId());
		// Reset before serializing, so the response shows the values after init rather than the
		// old progress.
		progressInfos.init();

		ObjectMapper mapper = new ObjectMapper();
		String jsonData = mapper.writeValueAsString(progressInfos);

		Response response = new NanoHTTPD.Response(Response.Status.OK,
				"application/json", jsonData);
		return HttpHelper.addNoCacheHeaders(response);
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession s, Response r)
			throws IOException {
		// NOP
	}
}
