package com.mivorio.dev598876.app709455;

/**
 * A map of cached audio entries keyed by their URL.
 */
public interface AudioCacheStore {
    CacheItem getItem(String name);

    boolean hasItem(String name);

    boolean isCached(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    String getFileName(String filePath);

    String getCacheDirectory();

    String generateFilePath(String url);

    void setListener(StatusListener listener);

    void setProgress(String filename, int progress);

    void setProgressAndStatus(String filename, int progress, CacheItem.Status status);

    void setStatus(String filename, CacheItem.Status status);

    void setFilePath(String filename, String filePath);

    void setDownloaded(String filename, boolean downloaded);
}
