/*
 * Callback that reports a cache entry's key together with its new status.
 */
package com.mivorio.dev598876.app709455;

/**
 * Told of every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
