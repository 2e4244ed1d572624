package com.dradenia.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TextFileUtils {

	/**
	 * Static helpers only.
	 */
	private TextFileUtils() {
		// utility class, does not instanciate
	}

	/**
	 * Returns a string containing the tail lines from the specified UTF-8 file, read backwards into a StringBuilder
	 * one byte a char, then decoded.
	 */
	public static final String tail(final File file, final int lines) {
		RandomAccessFile fileHandler = null;
		try {
			fileHandler = new RandomAccessFile(file, "r");
			// For an empty file this is -1, so the loop body never runs.
			final long lastPosition = fileHandler.length() - 1;
			final StringBuilder sb = new StringBuilder();
			int line = 0;
			int nextByte = -1;

			for (long filePointer = lastPosition; filePointer != -1; filePointer--) {
				fileHandler.seek(filePointer);
				final int readByte = fileHandler.read();

				// A LF, or a CR not followed by LF, ends the line before it; the file's last
				// line break ends no line after it.
				if (nextByte != -1 && (readByte == 0xA || (readByte == 0xD && nextByte != 0xA))) {
					line = line + 1;
					if (line == lines) {
						break;
					}
				}
				sb.append((char) readByte);
				nextByte = readByte;
			}

			return new String(sb.reverse().toString().getBytes("ISO-8859-1"), "UTF-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();

			return null;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		} finally {
			if (fileHandler != null) {
				try {
					fileHandler.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		}
	}
}
