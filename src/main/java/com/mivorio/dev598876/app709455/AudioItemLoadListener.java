/*
 * Passes a TrackInfoTask's callbacks to Audio227901 for the single AudioItem given at
 * construction: a successful lookup is shown through showTrackInfo, while an error shows nothing
 * and at most records the failing URL.
 */
package com.mivorio.dev598876.app709455;

final class AudioItemLoadListener implements TrackInfoTask.Listener {
    final Audio227901 outer;
    final AudioItem item;

    AudioItemLoadListener(Audio227901 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the failing URL in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
