/*
 * Returns the current session's upload or download progress as JSON for client polling.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.http.session.ProgressInfos;
import com.dradenia.http.session.Session;
import com.dradenia.http.session.SessionsManager;
import com.dradenia.utils.FileLogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;

public class CtrlProgressInfos implements IController {
	private static final FileLogger LOG = FileLogger.getInstance();

	protected Context context;

	/**
	 * Always false here, so progress details reach the log only if this is changed in code.
	 */
	private boolean logProgress = false;

	public CtrlProgressInfos(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		IHTTPSession requestSession = httpRequest.getiHTTPSession();

		Session session = SessionsManager.findSession(requestSession);
		ProgressInfos progressInfos = session.getProgressInfos(session.getId());
		ObjectMapper mapper = new ObjectMapper();
		// Serialization happens before the reset below, so an interrupted state is reported to the
		// client once and then cleared by init for later polls.
		String jsonData = mapper.writeValueAsString(progressInfos);

		if (progressInfos.isInterrupted()) {
			progressInfos.init();
		}

		if (logProgress) {
			LOG.info("\t" + progressInfos.getFormattedDetails());
		}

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
