/*
 * Sends a preview for the image at the file path in "selectedFile". A JPG with an embedded EXIF
 * thumbnail returns only those thumbnail bytes. Other images, including JPGs without a thumbnail,
 * are streamed in full from disk.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;
import android.media.ExifInterface;

import com.dradenia.http.HttpUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

public class CtrlThumbnail implements IController {
	@SuppressWarnings("unused")
	protected Context context;

	public CtrlThumbnail(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		IHTTPSession session = httpRequest.getiHTTPSession();
		
		String selectedFileParam = session.getParms().get("selectedFile");
		// Rejecting non-images with an IOException means the caller sees a failure, not an empty
		// or partial response.
		if (!HttpUtils.isImage(selectedFileParam)) {
			throw new IOException("Not an image. Can't get thumbnail of file " + selectedFileParam);
		}
		String mimeType = HttpUtils.determineMimeType(selectedFileParam);

		Response response;
		// Like the listing, only ".jpg" gets the EXIF check; a ".jpeg" file goes to the full-file
		// branch.
		if ("jpg".equalsIgnoreCase(FilenameUtils.getExtension(selectedFileParam))) {
			ExifInterface exif = new ExifInterface(selectedFileParam);
			if (exif.hasThumbnail()) {
				// extract thumbnail to return it as stream of bytes
				InputStream is = new ByteArrayInputStream(exif.getThumbnail());
				response = new NanoHTTPD.Response(Response.Status.OK, mimeType, is);
			} else {
				// returning the full sized image instead of a thumbnail version
				InputStream is = new FileInputStream(new File(selectedFileParam));
				response = new NanoHTTPD.Response(Response.Status.OK, mimeType, is);
			}
		} else {
			// returning the full sized image instead of a thumbnail version
			InputStream is = new FileInputStream(new File(selectedFileParam));
			response = new NanoHTTPD.Response(Response.Status.OK, mimeType, is);
		}

		return response;
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession s, Response r)
			throws IOException {
		// NOP
	}
}
