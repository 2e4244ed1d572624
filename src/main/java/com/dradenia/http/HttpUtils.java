package com.dradenia.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Helpers on request URIs and file paths.
 */
public final class HttpUtils {
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("log", "text/plain");
        MIME_TYPES.put("xml", "text/xml");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    private HttpUtils() {
        // utility class, does not instanciate
    }

    /**
     * @return {@code true} for the URIs served from the assets' static folder
     */
    public static boolean isStaticResource(String uri) {
        return uri != null && uri.contains("/static/");
    }

    /**
     * @return the MIME type that the path's extension names, application/octet-stream when unknown
     */
    public static String determineMimeType(String path) {
        final String mimeType = MIME_TYPES.get(FilenameUtils.getExtension(path).toLowerCase());
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public static boolean isImage(String path) {
        return determineMimeType(path).startsWith("image/");
    }
}
