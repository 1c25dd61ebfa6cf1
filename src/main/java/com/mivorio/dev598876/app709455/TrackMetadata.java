/*
 * Immutable holder for the artist, album and year strings that readTags fills and a
 * TrackInfoListener receives.
 */
package com.mivorio.dev598876.app709455;

/**
 * The tags of an audio file: artist, album and year (each may be null).
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
