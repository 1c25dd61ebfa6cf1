/*
 * Looks up the tags of a remote audio URL off the main thread and hands the result to a listener
 * on the main thread. doInBackground points a MediaMetadataRetriever at the URL and reads artist,
 * album and year through readTags. It always frees the retriever through release, even when
 * opening fails. onPostExecute then passes the tags, or null, to the listener.
 */
package com.mivorio.dev598876.app709455;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its URL) and reports them to its TrackInfoListener.
 */
class StreamTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> {
    private final TrackInfoListener listener;

    StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A source that cannot be opened surfaces as a
            // RuntimeException, which the catch below turns into a null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoReady(metadata);
    }

    /**
     * Artist, album and year of the retriever's source; null when it has none of them.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The result is null only when all three tags are missing. A single present tag still
        // yields a TrackMetadata, with the other two fields null.
        if (artist == null && album == null && year == null) {
            return null;
        }
        return new TrackMetadata(artist, album, year);
    }

    /**
     * Swallows both checked and unchecked failures, so calling this from a finally block never
     * replaces the task's own result with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Released either way.
        }
    }
}
