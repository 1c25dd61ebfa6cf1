/*
 * Fills Audio227901's track info fields from a finished metadata lookup for one AudioItem and
 * opens the track info dialog. Title and description always come from the item; artist, album and
 * year come from the metadata or are blanked when it is null, and shoutcast is always blanked.
 */
package com.mivorio.dev598876.app709455;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio227901 outer;
    final AudioItem item;

    TrackInfoReadyListener(Audio227901 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata metadata) {
        // The progress dialog is removed and the task reference cleared first, so the progress
        // dialog is gone before the info dialog opens.
        this.outer.removeDialog(Audio227901.DIALOG_TRACK_INFO_PROGRESS);
        this.outer.clearTrackInfoTask();
        this.outer.trackInfoTitle = this.item.title;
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
        // The scroll position is reset before the track info dialog is shown, so the dialog opens at the top.
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.clearTrackInfoItem();
        this.outer.showDialog(Audio227901.DIALOG_TRACK_INFO);
    }
}
