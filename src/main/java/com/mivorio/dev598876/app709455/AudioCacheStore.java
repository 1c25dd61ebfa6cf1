/*
 * Lets callers read and update cache entries without depending on AudioCacheMap. In that
 * implementation, getters on an unknown key return an empty entry and setters create the entry.
 */
package com.mivorio.dev598876.app709455;

/**
 * A map of cached audio entries keyed by their URL.
 */
public interface AudioCacheStore {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    /**
     * Takes a file path, not a key.
     */
    String getFileName(String filePath);

    String getCacheDirectory();

    String generateFilePath(String url);

    void setListener(StatusListener listener);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean downloaded);
}
