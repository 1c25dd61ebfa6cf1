package com.mivorio.dev598876.app709455;

final class ShowTrackDialogRunnable implements Runnable {
    final Audio227901 outer;
    final AudioItem item;

    ShowTrackDialogRunnable(Audio227901 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path has no metadata, so artist, album, year and shoutcast are blanked.
        // clearTrackInfoItem runs before the fields are set, which is the reverse of
        // TrackInfoReadyListener.
        this.outer.removeDialog(Audio227901.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.clearTrackInfoTask();
        this.outer.clearTrackInfoItem();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio227901.DIALOG_TRACK_INFO);
    }
}
