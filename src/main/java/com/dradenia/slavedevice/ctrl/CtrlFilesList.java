/*
 * Answers a folder-browsing request with JSON describing one directory's entries. The folder is
 * the external storage root unless the "selectedFile" parameter names another; when
 * "externalStoragePublicDirectory" is also non-blank, that value is passed to the public-directory
 * lookup instead of being used as a path. populateListOfFiles converts each child through fromFile
 * and sorts them. serve then adds a "[..]" parent entry and serializes everything with Jackson.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;
import android.media.ExifInterface;
import android.os.Environment;

import com.dradenia.http.HttpUtils;
import com.dradenia.slavedevice.model.FilesInfos;
import com.dradenia.slavedevice.model.SlaveFile;
import com.dradenia.utils.FileLogger;
import com.fasterxml.jackson.databind.ObjectMapper;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class CtrlFilesList implements IController {
	private static final FileLogger LOG = FileLogger.getInstance();
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	protected Context context;

	public CtrlFilesList(Context context) {
		this.context = context;
	}

	@Override
	public Response serve(HTTPRequest httpRequest) throws IOException {
		IHTTPSession session = httpRequest.getiHTTPSession();

		FilesInfos filesInfos = new FilesInfos();
		
		File selectedFile = Environment.getExternalStorageDirectory();
		// Only its blankness matters: any non-blank value switches how "selectedFile" is read, and
		// the text itself is never used.
		String externalStoragePublicDirectory = session.getParms()
				.get("externalStoragePublicDirectory");
		boolean isExtStoragePublicDir = StringUtils
				.isNotBlank(externalStoragePublicDirectory);

		String selectedFileParam = session.getParms().get("selectedFile");
		if (StringUtils.isNotBlank(selectedFileParam)) {
			// asked for a folder
			if (isExtStoragePublicDir) {
				selectedFile = Environment
						.getExternalStoragePublicDirectory(selectedFileParam);
			} else {
				selectedFile = new File(selectedFileParam);
			}
		}
		
		List<SlaveFile> files = populateListOfFiles(selectedFile);
		filesInfos.setFiles(files);
		filesInfos.setSelectedFile(fromFile(selectedFile));
		// Boolean.valueOf yields true only for "true" in any case, so an absent or misspelled
		// parameter means false.
		filesInfos.setDeleteAllowed(Boolean.valueOf(session.getParms()
				.get("pref_allows_resource_delete")));
		filesInfos.setProVersion(Boolean.valueOf(session.getParms().get(
				"isProVersion")));

		// Add parent folder fake entry if at least one level under top folder
		if (!selectedFile.getAbsolutePath().equals(
				Environment.getExternalStorageDirectory().getAbsolutePath())
				&& selectedFile.getParentFile() != null) {
			SlaveFile parentFolder = fromFile(selectedFile.getParentFile());
			parentFolder.setName("[..]");
			files.add(0, parentFolder);
		}

		ObjectMapper mapper = new ObjectMapper();
		String jsonData = mapper.writeValueAsString(filesInfos);

		Response response = new NanoHTTPD.Response(Response.Status.OK,
				"application/json", jsonData);
		return HttpHelper.addNoCacheHeaders(response);
	}

	/**
	 * Collections.sort relies on the natural ordering of SlaveFile. A null listFiles result, such
	 * as for a plain file or an unreadable folder, gives an empty list.
	 */
	private List<SlaveFile> populateListOfFiles(File current) throws IOException {
		LOG.info("Listing files from folder [" + current.getName() + "]");

		List<SlaveFile> files = new ArrayList<SlaveFile>();

		File[] listdir = current.listFiles();
		for (int i = 0; listdir != null && i < listdir.length; i++) {
			File file = listdir[i];
			SlaveFile slaveFile = fromFile(file);
			files.add(slaveFile);
		}

		Collections.sort(files);

		return files;
	}

	private SlaveFile fromFile(File file) throws IOException {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe, so
		// one instance cannot be shared across concurrent requests.
		DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

		SlaveFile slaveFile = new SlaveFile();
		slaveFile.setDirectory(file.isDirectory());
		slaveFile.setLastModified(df.format(new Date(file.lastModified())));
		slaveFile.setName(file.getName());
		// byteCountToDisplaySize divides by whole units and rounds down, so 1536 bytes shows as "1
		// KB".
		slaveFile.setSize(FileUtils.byteCountToDisplaySize(file.length()));
		slaveFile.setFullFilename(file.getAbsolutePath());
		slaveFile.setMimeType(HttpUtils.determineMimeType(file
				.getAbsolutePath()));
		slaveFile.setImage(HttpUtils.isImage(file.getAbsolutePath()));

		// specific to JPG files
		if ("jpg".equalsIgnoreCase(FilenameUtils.getExtension(file.getAbsolutePath()))) {
			ExifInterface exif = new ExifInterface(file.getCanonicalPath());
			slaveFile.setThumbnailAvailable(exif.hasThumbnail());
		}

		return slaveFile;
	}

	@Override
	public void requestCompletedSuccess(IHTTPSession s, Response r)
			throws IOException {
		// NOP
	}

}
