/*
 * A plain mutable record whose public fields callers read and write directly; empty() hands out
 * one shared instance, so nothing may change the object it returns.
 */
package com.mivorio.dev598876.app709455;

/**
 * One entry of the audio cache: its status, whether its file is downloaded, where the file is and
 * the progress (download or playback position) kept for it.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * Starts as "" rather than null, so callers can take its length without a null check.
     */
    public String filePath = "";
    public int progress;

    /**
     * The shared entry returned for unknown names; never written to.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
