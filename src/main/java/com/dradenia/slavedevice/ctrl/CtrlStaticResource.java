/*
 * Streams bundled assets under html/static/ for request URIs containing "/static/". A missing
 * extension icon falls back to a generic icon, and any other missing asset yields 404.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.http.HttpUtils;
import com.dradenia.utils.AssetUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Send content for static resources (ie CSS/JS stuff)
 *
 */
public class CtrlStaticResource implements IController {
	private static final String STATIC_HTML_RESOURCES = "html/static/";
	private static final String FILE_ICON_FOLDER = "img/extensions_icons/";

	private Context context;

	public CtrlStaticResource(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		IHTTPSession requestSession = httpRequest.getiHTTPSession();

		final String requestUri = requestSession.getUri();
		// This runs outside the try, so a URI that fails the "/static/" split throws
		// FileNotFoundException out of serve instead of producing a 404.
		String staticResourcePath = staticResourcePath(requestUri);
		// The MIME type comes from the request URI, so it stays the same even when the fallback
		// icon is sent.
		String type = HttpUtils.determineMimeType(requestUri);

		String assetPath = STATIC_HTML_RESOURCES + staticResourcePath;
		InputStream is = null;
		try {
		    is = AssetUtils.getAssetInputStream(assetPath, context);
		} catch (Exception e) {
		    if (requestUri.contains(FILE_ICON_FOLDER + "file_extension_")) {
		        // outdated icon, use the generic one
		        assetPath = STATIC_HTML_RESOURCES + FILE_ICON_FOLDER + "generic_file.png";
	            is = AssetUtils.getAssetInputStream(assetPath, context);
		    } else {
		        return new NanoHTTPD.Response(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
		    }
		}
		
		Response response = new NanoHTTPD.Response(Response.Status.OK, type, is);
		// Only these two scripts get no-cache headers; all other static assets may be cached by
		// the client.
		if (requestUri.endsWith("app.js") || requestUri.endsWith("controllers.js")) {
			response = HttpHelper.addNoCacheHeaders(response);
		}
		return response;
	}

	private String staticResourcePath(String requestUri) throws FileNotFoundException {
		// Example: "/static/css/site.css" splits into "" and "css/site.css". A URI without the
		// separator gives one token, and one with it twice gives three, so both are rejected.
		String[] splitted = StringUtils.splitByWholeSeparatorPreserveAllTokens(
				requestUri, "/static/");
		if (splitted.length != 2) {
			throw new FileNotFoundException(requestUri);
		}

		return splitted[1];
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession s, Response r)
			throws IOException {
		// NOP
	}
}
