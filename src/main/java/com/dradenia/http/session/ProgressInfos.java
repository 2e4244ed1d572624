/*
 * Holds the state of one compress-then-download job that the server updates and clients poll: an
 * activity name, a detail string, a percentage, a file length and three flags. The percentage goes
 * back to 0 whenever the activity changes, and the formatted summary changes layout once
 * compression is marked complete.
 */
package com.dradenia.http.session;

import org.apache.commons.io.FileUtils;

/**
 * Server progress current state of the compress and download process, such as
 * completeness percentage, details and interruption flag
 */
public class ProgressInfos {
    private String activity = "";
    private String activityCurrentDetail = "";
    private int progress;
    private long fileLength;
    private boolean interrupted;
    private boolean downloadCompleted;
    private boolean compressCompleted;

    /**
     * Restores the values a new instance starts with, so one instance can be reused for the next
     * job.
     */
    public void init() {
        progress = 0;
        activity = "";
        activityCurrentDetail = "";
        fileLength = 0;
        interrupted = false;
        downloadCompleted = false;
        compressCompleted = false;
    }

    public String getActivity() {
        return activity;
    }

    /**
     * A new activity always restarts the percentage at 0.
     */
    public void setActivity(String activity) {
        this.activity = activity;
        this.progress = 0;
    }

    public String getActivityCurrentDetail() {
        return activityCurrentDetail;
    }

    public void setActivityCurrentDetail(String activityCurrentDetail) {
        this.activityCurrentDetail = activityCurrentDetail;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Turns a step count into a rounded percentage: 3 of 8 is 37.5, which rounds to 38.
     */
    public void setProgress(int progress, int max) {
        this.progress = (int) Math.round(progress / (double)max * 100);
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    /**
     * Shows the percentage only while compressing; after setCompressCompleted(true) only the
     * activity and length are shown.
     */
    public String getFormattedDetails() {
        return isCompressCompleted()
                ? getFormattedDetailsWhileDownloading()
                : getFormattedDetailsWhileCompressing();
    }

    /**
     * Example: activity "Zip", progress 42 and length 2048 give "Zip 42%  [2 KB]", with two spaces
     * because each part adds its own.
     */
    public String getFormattedDetailsWhileCompressing() {
        StringBuilder sb = new StringBuilder();
        sb.append(activity).append(" ");

        // progress percentage
        sb.append(progress).append("% ");

        // file length
        sb.append(" [").append(FileUtils.byteCountToDisplaySize(fileLength)).append("]");

        return sb.toString();
    }

    public String getFormattedDetailsWhileDownloading() {
        StringBuilder sb = new StringBuilder();
        sb.append(activity).append(" ");

        // file length
        sb.append(" [").append(FileUtils.byteCountToDisplaySize(fileLength)).append("]");

        return sb.toString();
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public boolean isDownloadCompleted() {
        return downloadCompleted;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        this.downloadCompleted = downloadCompleted;
    }

    public boolean isCompressCompleted() {
        return compressCompleted;
    }

    public void setCompressCompleted(boolean compressCompleted) {
        this.compressCompleted = compressCompleted;
    }
}
