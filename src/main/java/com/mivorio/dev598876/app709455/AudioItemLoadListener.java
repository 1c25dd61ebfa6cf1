package com.mivorio.dev598876.app709455;

final class AudioItemLoadListener implements TrackInfoTask.Listener {
    final Audio227901 outer;
    final AudioItem item;

    AudioItemLoadListener(Audio227901 outer2, AudioItem item2) {
        this.outer = outer2;
        this.item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errorHtml, int errorHttpStatus) {
        // Only codes -3 and -1 keep the error HTML in lastBadHtml. Every other code is ignored.
        switch (errorHttpStatus) {
            case -3:
            case -1:
                this.outer.lastBadHtml = errorHtml;
                return;
            default:
                return;
        }
    }
}
