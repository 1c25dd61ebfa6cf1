/*
 * Reads an asset's audio tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the asset's slice of its file and hands it to StreamTrackInfoTask.readTags. It always
 * releases the retriever and closes the descriptor, even when reading fails. onPostExecute then
 * passes the result, or null after a runtime failure, to the listener on the UI thread.
 */
package com.mivorio.dev598876.app709455;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset file and reports them to its TrackInfoListener; the
 * descriptor is closed when done.
 */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger packed file, so the start offset and
            // length limit reading to this asset's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // A null result tells the listener that the tags could not be read.
            return null;
        } finally {
            StreamTrackInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoReady(metadata);
    }
}
