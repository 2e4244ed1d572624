/*
 * Reads files packed in the APK's assets through the context's AssetManager, as a stream, as a
 * whole string, or as an existence check.
 */
package com.dradenia.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility classes to manage APK assets.
 * 
 */
public final class AssetUtils {

    private AssetUtils() {
        // utility class, does not instanciate
    }

    /**
     * Reading uses the platform default charset.
     */
    public static final String getAssetContent(final String assetFilename, final Context context) throws IOException {
        // The stream is closed even when reading fails.
        InputStream inputStream = getAssetInputStream(assetFilename, context);
        try {
            return IOUtils.toString(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static final InputStream getAssetInputStream(final String assetFilename, final Context context)
        throws IOException {
        AssetManager assetManager = context.getAssets();
        // Each call opens a new stream, and the caller must close it.
        return assetManager.open(assetFilename);
    }

    /**
     * Opening the asset is the test: AssetManager.open throws IOException for a missing path,
     * which yields false; otherwise the stream is closed and true is returned.
     */
    public boolean isAssetExists(final String pathInAssets, final Context context) {
        InputStream is = null;
        try {
            is = getAssetInputStream(pathInAssets, context);
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }

        return is != null;
    }
}
