/*
 * Collects crash details and helps send them. It builds an email share intent from an exception or
 * from the error log on external storage, shows a dialog offering to send it, and writes
 * exceptions to that log file. askToSendExceptionToDevelopers posts createDialog to the GUI
 * handler, and the dialog's OK button calls functionSendErrors. The writeToSD overloads fill the
 * file that functionSendErrors falls back on and attaches.
 */
package com.dradenia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.dradenia.slavedevice.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ErrorUtils {

	public static final String ERROR_LOG_FILE = "/error-log.txt";
	public static final String LINE_SEP = System.getProperty("line.separator");

	/**
	 * Picks the body text in this order: the given throwable's stack trace, else the log file's
	 * content, else a note that the file is missing. A read failure puts the note and that
	 * failure's trace in the body. The file is attached whenever it exists, so a given throwable
	 * still sends both.
	 */
	public static final Intent functionSendErrors(final String appNameAndVersion, final Throwable unhandledException) {
		final File f = getErrorLogFile();

		String errDetails;

		if (unhandledException != null) {
			errDetails = retrieveExceptionDetails(unhandledException);
		} else if (f.exists()) {
			try {
				errDetails = toString(f);
			} catch (IOException e) {
				errDetails = "unable to retrieve exception details from file " + f.getAbsolutePath() + "\n\n" + retrieveExceptionDetails(e);
			}
		} else {
			errDetails = "unable to retrieve exception details from file " + f.getAbsolutePath();
		}

		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugreports@mail.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Error Report - " + appNameAndVersion);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Details:\n\n" + errDetails);

		if (f.exists()) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		}

		// Wrapping the intent in a chooser makes the system ask which app sends the report.
		return Intent.createChooser(emailIntent, "Error report");
	}

	/**
	 * Return the String representation of given file.
	 * 
	 * @param file
	 *            to convert to string
	 * @return String representation of file
	 * @throws IOException
	 */
	public static final String toString(final File file) throws IOException {
		final StringBuilder result = new StringBuilder();
		// FileReader uses the platform default charset. The file is read in 1024-char chunks, and
		// the reader is closed even when a read throws.
		final BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			final char[] buf = new char[1024];
			int r = 0;
			while ((r = reader.read(buf)) != -1) {
				result.append(buf, 0, r);
			}
		} finally {
			reader.close();
		}
		return result.toString();
	}

	/**
	 * Renders the full stack trace, causes included, into a string through a PrintWriter over a
	 * StringWriter.
	 */
	private static String retrieveExceptionDetails(final Throwable unhandledException) {
		final StringWriter w = new StringWriter();
		final PrintWriter pw = new PrintWriter(w);
		unhandledException.printStackTrace(pw);
		pw.flush();
		w.flush();
		String errDetails = w.toString();

		try {
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		pw.close();
		return errDetails;
	}

	private static final Dialog createDialog(final String appNameAndVersion, final Context context, final Exception unhandledException) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.error_msg);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				context.startActivity(functionSendErrors(appNameAndVersion, unhandledException));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Does nothing once the activity is finishing. The dialog is built inside the posted task, so
	 * it is built on the handler's thread. If posting throws, the original exception e, not the
	 * posting failure, is rethrown wrapped in ExceptionAdapter.
	 */
	public static final void askToSendExceptionToDevelopers(final String appNameAndVersion, final Exception e, final Activity activity, final Handler guiHandler) {
		if (!activity.isFinishing()) {
			try {
				guiHandler.post(new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = createDialog(appNameAndVersion, activity, e);
						dialog.show();
					}
				}); // PMD:IGNORE
			} catch (final Exception postFailure) {
				throw new ExceptionAdapter(e);
			}
		}
	}

	public static String asString(final Exception e) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * The path is fixed at the external storage root, so every writer and reader of the error log
	 * uses the same file.
	 */
	public static File getErrorLogFile() {
		final File root = Environment.getExternalStorageDirectory();
		final String filename = root.getAbsolutePath() + ERROR_LOG_FILE;
		return new File(filename);
	}

	public static void writeToSD(final Exception e, final String msg) {
		writeToSD(e, msg, null);
	}

	/**
	 * Writes the message, then the stack trace, then optional XML after a blank line. Any failure
	 * is swallowed; the stream is closed in any case.
	 */
	public static void writeToSD(final Exception e, final String msg, final String docListXmlResult) {
		e.printStackTrace();
		OutputStream fos = null;
		try {
			final String details = asString(e);
			// FileOutputStream without append truncates the file, so it holds only the latest
			// error written.
			fos = new BufferedOutputStream(new FileOutputStream(getErrorLogFile()));
			if (StringUtils.isNotBlank(msg)) {
				fos.write(msg.getBytes()); // NOPMD
				fos.write(LINE_SEP.getBytes());
			}

			fos.write(details.getBytes()); // NOPMD
			if (StringUtils.isNotBlank(docListXmlResult)) {
				fos.write(LINE_SEP.getBytes());
				fos.write(LINE_SEP.getBytes());
				fos.write(docListXmlResult.getBytes()); // NOPMD
			}

			fos.flush();
		} catch (final Exception ignored) {
			// ignore, in the worst situation the error will be lost...
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Same as writeToSD(e, msg) with no message, so the file starts with the stack trace.
	 */
	public static void writeToSD(final Exception e) {
		writeToSD(e, null);
	}

}
