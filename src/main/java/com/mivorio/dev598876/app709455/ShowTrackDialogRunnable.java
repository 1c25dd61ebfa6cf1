package com.mivorio.dev598876.app709455;

final class ShowTrackDialogRunnable implements Runnable {
    final Audio227901 outer;
    final AudioItem val$item;

    ShowTrackDialogRunnable(Audio227901 outer2, AudioItem audioItem) {
        this.outer = outer2;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This path has no metadata, so artist, album, year and shoutcast are blanked.
        // resetTrackInfoState runs before the fields are set, which is the reverse of
        // TrackInfoReadyListener.
        this.outer.removeDialog(3);
        this.outer.hideRefreshItem();
        this.outer.resetTrackInfoState();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.refreshTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
