/*
 * Appends timestamped lines to a daily log file on external storage and passes each line to
 * registered listeners. The single instance opens its writer when the class is initialised. info
 * and error go through log, getLastLines reads back the end of the file with TextFileUtils.tail,
 * and delete empties the log by closing, removing and reopening it.
 */
package com.dradenia.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class FileLogger {

    private static final String DATE_TIME_FORMAT = "HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final FileLogger INSTANCE = new FileLogger();
    private Set<ILogEventListener> listeners;
    private PrintWriter out;

    /**
     * init throws the unchecked ExceptionAdapter on failure, so a log file that can't be opened
     * makes initialisation of this singleton's class fail.
     */
    private FileLogger() {
        this.listeners = new HashSet<ILogEventListener>();
        init();
    }

    public static final FileLogger getInstance() {
        return INSTANCE;
    }

    private void init() {
        try {
            this.out = new PrintWriter(
                    new BufferedWriter(new FileWriter(getLogFile(), true)));
        } catch (IOException e) {
            throw new ExceptionAdapter(e);
        }
    }

    private File getLogFile() throws IOException {
        return new File(getLogFolder(), logFilename());
    }

    private File getLogFolder() throws IOException {
        final File root = Environment.getExternalStorageDirectory();
        if (root == null) {
            throw new IllegalStateException("Can't access SD card");
        }

        // The folder sits under the storage root. mkdirs reports no error when the folder exists
        // already or can't be made, so a failure shows up only when the file is opened.
        final File logDir = new File(root, "WifiSlaveDevice/logs");
        logDir.mkdirs();
        return logDir;
    }

    /**
     * The name uses the date of the call, while the writer keeps the file picked when init last
     * ran.
     */
    private String logFilename() {
        DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        final String name = df.format(new Date());
        return name + ".log";
    }

    public void info(String dataToLog) {
        log(dataToLog, "I");
    }

    public void error(String dataToLog) {
        log(dataToLog, "E");
    }

    /**
     * Only level "E" adds a marker, so a line reads "HH:mm:ss ERROR message" for errors and
     * "HH:mm:ss message" for any other level. Listeners get the same line after the write, on the
     * caller's thread.
     */
    public void log(String dataToLog, String level) {
        final DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        final String timestamp = df.format(new Date());
        final StringBuilder sb = new StringBuilder();
        sb.append(timestamp).append(" ");
        if ("E".equals(level)) {
            sb.append("ERROR ");
        }

        sb.append(dataToLog);
        final String line = sb.toString();

        try {
            out.println(line);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (ILogEventListener listener : listeners) {
            listener.lineAdded(line);
        }
    }

    public String getLastLines(int nbLines) {
        try {
            return TextFileUtils.tail(getLogFile(), nbLines);
        } catch (IOException e) {
            throw new ExceptionAdapter(e);
        }
    }

    public void registerListener(ILogEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(ILogEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Closes the old writer before init opens a new one on the recreated file.
     */
    public void delete() {
        try {
            final File f = getLogFile();
            out.close();
            f.delete();
            init();
            for (ILogEventListener listener : listeners) {
                listener.logFileDeleted();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
