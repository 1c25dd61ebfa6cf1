/*
 * Static checks read before the cache is used: one asks the platform for the storage state, and
 * the other two are fixed at true, so every caller takes the cache and auto-download paths.
 */
package com.mivorio.dev598876.app709455;

import android.os.Environment;

/**
 * Whether the audio cache may be used: storage state and the cache settings of this app.
 */
public final class CacheSettings {
    /**
     * Private so that no instance is made; all the checks are static.
     */
    private CacheSettings() {
    }

    /**
     * The cache lives on external storage, which must be mounted for reading and writing.
     */
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Cached files are kept and used; the app has no setting that turns this off.
    public static boolean isCacheEnabled() {
        return true;
    }

    // Entries left QUEUED (e.g. in a loaded cache) are downloaded without being asked again.
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
