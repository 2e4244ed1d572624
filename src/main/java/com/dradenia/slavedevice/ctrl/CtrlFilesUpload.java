/*
 * Serves the bundled html/index.html asset as the page for this route, without adding no-cache
 * headers.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.utils.AssetUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;

public class CtrlFilesUpload implements IController {
	private Context context;

	public CtrlFilesUpload(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		String content = AssetUtils.getAssetContent("html/index.html", context);
		return new NanoHTTPD.Response(content);
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession s, Response r)
			throws IOException {
		// NOP
	}
}
