package com.mivorio.dev598876.app709455;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio227901 outer;
    final AudioItem item;

    TrackInfoReadyListener(Audio227901 outer2, AudioItem item2) {
        this.outer = outer2;
        this.item = item2;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.hideRefreshItem();
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year so values from an earlier track do not carry
        // over.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The text is refreshed before dialog 2 is shown, so the dialog opens with this item's
        // fields.
        this.outer.refreshTrackInfoText();
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoState();
        this.outer.showDialog(2);
    }
}
