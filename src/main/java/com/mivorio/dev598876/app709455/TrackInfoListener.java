/*
 * Callback that delivers an audio file's tags, or null, once a lookup finishes.
 */
package com.mivorio.dev598876.app709455;

/**
 * Receives the tags that AssetTrackInfoTask or StreamTrackInfoTask read; null when the file has
 * none or could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoReady(TrackMetadata metadata);
}
