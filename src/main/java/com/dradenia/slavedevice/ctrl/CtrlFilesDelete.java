/*
 * Deletes the entries a client selected in one folder, then answers with a fresh listing. The
 * request names the folder in selectedFile, the count in nbFiles and each entry in f0 onward. Each
 * entry is resolved against the folder, deleted and logged, and the same request then goes to
 * CtrlFilesList for the response.
 */
package com.dradenia.slavedevice.ctrl;

import android.content.Context;

import com.dradenia.slavedevice.app.SlaveDeviceSingleton;
import com.dradenia.utils.FileLogger;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class CtrlFilesDelete implements IController {
    private static final FileLogger LOG = FileLogger.getInstance();

    protected Context context;
    protected SlaveDeviceSingleton app;

    public CtrlFilesDelete(Context context, SlaveDeviceSingleton app) {
        this.context = context;
        this.app = app;
    }

    @Override
    public NanoHTTPD.Response serve(HTTPRequest httpRequest) throws IOException {
        NanoHTTPD.IHTTPSession session = httpRequest.getiHTTPSession();
        String nbFiles = session.getParms().get("nbFiles");
        // parseInt throws NumberFormatException when nbFiles is absent or not a number; a count of
        // zero deletes nothing and serve returns null.
        int nbSelected = Integer.parseInt(nbFiles);
        if (nbSelected != 0) {
            String selectedFileParam = session.getParms().get("selectedFile");
            File directory = new File(selectedFileParam);
            List<File> files = new ArrayList<File>();
            // For nbFiles=2, parameters f0 and f1 are read; all entries are collected before any
            // is deleted.
            for (int i = 0; i < nbSelected; i++) {
                String name = session.getParms().get("f" + i);
                File f = new File(directory, name);
                files.add(f);
            }

            LOG.info("Deleting selected files from " + directory.getAbsolutePath() + "...");
            for (File f : files) {
                deleteRecursive(f);
            }

            return new CtrlFilesList(context).serve(httpRequest);
        } else {
            return null;
        }
    }

    /**
     * FileUtils.deleteQuietly already removes a folder with its contents, so going one level down
     * only makes each direct child show in the log; e.g. folder A holding B/c.txt logs A/B, then
     * A.
     */
    public void deleteRecursive(File file) throws IOException {
        // Delete the direct children of a folder before the folder itself; an unreadable folder lists none
        final File[] children = file.listFiles();
        if (file.isDirectory() && children != null) {
            for (File f : children) {
                deleteAndLog(f);
            }
        }

        deleteAndLog(file);
    }

    /**
     * deleteQuietly reports failure by returning false rather than throwing, so a failed entry is
     * logged and the loop moves on.
     */
    private void deleteAndLog(File f) throws IOException {
        if (FileUtils.deleteQuietly(f)) {
            LOG.info("    " + f.getAbsolutePath() + " - Deleted");
        } else {
            LOG.info("    " + f.getAbsolutePath() + " - PROBLEM (can't delete)");
        }
    }

    @Override
    public void requestCompletedSuccess(NanoHTTPD.IHTTPSession iHTTPSession, NanoHTTPD.Response response) throws IOException {
        // NOP
    }
}
