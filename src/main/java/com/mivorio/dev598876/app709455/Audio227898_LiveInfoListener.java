/*
 * Passes the result of a track info task for one item back to the outer screen. A result goes to
 * showTrackInfo; an error with code -1 or -3 only records the failing URL.
 */
package com.mivorio.dev598876.app709455;

final class Audio227898_LiveInfoListener implements TrackInfoTask.Listener {
    final Audio227898 outer;
    final AudioItem item;

    Audio227898_LiveInfoListener(Audio227898 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The item was kept from construction, so the result is shown against the track it was
        // asked for.
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 keep the failing URL in lastBadHtml; every other error is dropped
        // silently.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

}
