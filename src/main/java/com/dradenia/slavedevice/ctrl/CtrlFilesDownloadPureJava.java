package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.http.HttpUtils;
import com.dradenia.slavedevice.app.SlaveDeviceSingleton;
import com.dradenia.utils.FileLogger;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public class CtrlFilesDownloadPureJava implements IController {
	private static final FileLogger LOG = FileLogger.getInstance();

	protected SlaveDeviceSingleton app;

	@SuppressWarnings("unused")
	protected Context context;

	public CtrlFilesDownloadPureJava(Context context,
			SlaveDeviceSingleton app) {
		this.context = context;
		this.app = app;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		IHTTPSession session = httpRequest.getiHTTPSession();

		String nbFiles = session.getParms().get("nbFiles");
		int nbSelected = Integer.parseInt(nbFiles);
		String selectedFileParam = session.getParms().get("selectedFile");

		File directory = new File(selectedFileParam);
		
		List<File> files = new ArrayList<File>();
		for (int i=0; i<nbSelected; i++) {
			String name = session.getParms().get("f" + i);
			File f = new File(directory, name);
			files.add(f);
		}

		// 1) create temp archive file
		File zipFile = File.createTempFile("selectedFiles", ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
		zipFile.deleteOnExit();

		// 2) zip dir files
		LOG.info("Creating " + zipFile.getAbsolutePath() + "...");
		OutputStream os = new BufferedOutputStream(new FileOutputStream(zipFile));
		ZipOutputStream zos = new ZipOutputStream(os);
		zos.setMethod(ZipOutputStream.DEFLATED);
		zos.setLevel(5);
		zos.setComment("Zipped by " + app.getFullTitle()); //$NON-NLS-1$

		try {
			for (File f : files) {
				addDirToZipArchive(zos, f, null);
			}

			zos.flush();
			os.flush();
		} finally {
			zos.close();
			os.close();
		}

		// 3) send them
		String mimeType = HttpUtils.determineMimeType(zipFile.getAbsolutePath());
		InputStream is = new FileInputStream(zipFile);
		Response response = new NanoHTTPD.Response(Response.Status.OK, mimeType, is);
		response.addHeader("Content-Disposition", //$NON-NLS-1$
				"attachment;filename=" + quote("selectedFiles.ZIP")); //$NON-NLS-1$ //$NON-NLS-2$

		return HttpHelper.addNoCacheHeaders(response);
	}

	private String quote(String value) {
		return "\"" + value + "\""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Add specified directory or file (recursively) in the zip file. Does nothing if the file is null or doesn't exist.
	 *
	 * @param zos the archive being written
	 * @param fileToZip the directory or file to add
	 * @param parrentDirectoryName entry path of the enclosing folder, or null at top level
	 * @throws IOException when the web server has been stopped or on read/write failure
	 */
	public void addDirToZipArchive(ZipOutputStream zos, File fileToZip, String parrentDirectoryName) throws IOException {
		if (fileToZip == null || !fileToZip.exists()) {
			return;
		}
		if (!app.isWebServerRunning()) {
			throw new IOException("Stopping zip process (server stopped)");
		}

		String zipEntryName = fileToZip.getName();
		if (StringUtils.isNotBlank(parrentDirectoryName)) {
			zipEntryName = parrentDirectoryName + "/" + fileToZip.getName(); //$NON-NLS-1$
		}

		if (fileToZip.isDirectory()) {
			// recurse inside the folder
			File[] childFiles = fileToZip.listFiles();
			for (int i = 0; childFiles != null && i < childFiles.length; i++) {
				addDirToZipArchive(zos, childFiles[i], zipEntryName);
			}
		} else { // Default: create new zip entry
			LOG.info("    " + zipEntryName);
			byte[] buffer = new byte[1024];

			InputStream is = new BufferedInputStream(new FileInputStream(fileToZip));
			try {
				ZipEntry zipEntry = new ZipEntry(zipEntryName);
				zos.putNextEntry(zipEntry);

				int length;
				while ((length = is.read(buffer)) > 0) {
					zos.write(buffer, 0, length);
				}

				zos.closeEntry();
			} finally {
				is.close();
			}
		}
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession session, Response response)
			throws IOException {
		// NOP
	}
}
