package com.mivorio.dev598876.app709455;

final class Audio227898$16 implements TrackInfoTask.Callback {
    final Audio227898 outer;
    final AudioItem item;

    Audio227898$16(Audio227898 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audio227898.showTrackInfo(outer, item, info);
    }

    @Override
    public final void onError(String htmlContent, int errorCode) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml; every other error is dropped
        // silently.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = htmlContent;
                break;
            default:
                break;
        }
    }

}
