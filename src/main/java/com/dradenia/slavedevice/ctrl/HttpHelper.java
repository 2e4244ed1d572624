package com.dradenia.slavedevice.ctrl;

import fi.iki.elonen.NanoHTTPD.Response;

public final class HttpHelper {

	private HttpHelper() {
		// utility class, does not instanciate
	}

	/**
	 * Tells the browser and proxies not to keep the response.
	 */
	public static Response addNoCacheHeaders(Response response) {
		response.addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.addHeader("Pragma", "no-cache");
		response.addHeader("Expires", "0");
		return response;
	}
}
