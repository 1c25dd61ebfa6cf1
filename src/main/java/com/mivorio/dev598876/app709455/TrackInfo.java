/*
 * Holds the parsed figures of a stream status page and builds them from the raw page. parse strips
 * markup and splits the text into at most seven fields, so a title containing commas stays whole.
 * The first six fields become ints and the seventh becomes the title. Any shortfall returns null,
 * while empty() supplies one shared all-zero instance with an empty title.
 */
package com.mivorio.dev598876.app709455;

import android.text.Html;

/**
 * A live stream's figures as its server's one-line status page (/7.html) gives them, e.g.
 * "12,1,40,100,10,128,Band - Song": current listeners, stream status, peak listeners, maximum
 * listeners, unique listeners, bitrate and the song title, which may itself hold commas.
 */
final class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    private TrackInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "no stream data"; callers compare it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page (its HTML tags and entities are dropped first). Returns null when the
     * page does not hold six numbers and a title.
     */
    static TrackInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String text = Html.fromHtml(page).toString().trim();
        // Limit 7 keeps everything after the sixth comma together: "3,1,9,50,2,96,Birds, Bees"
        // gives six numbers and "Birds, Bees" as the last field.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each field is trimmed first, so "12, 1" still parses. A non-numeric field drops
                // to the catch and makes the whole page null.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }
}
