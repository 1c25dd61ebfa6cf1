/*
 * Fills the outer screen's track info fields when a track info lookup for one item comes back,
 * then swaps the progress dialog for the track info dialog. Title and description always come from
 * the item itself, and artist, album and year come from the lookup.
 */
package com.mivorio.dev598876.app709455;

final class Audio227898_FileInfoListener implements TrackInfoListener {
    final Audio227898 outer;
    final AudioItem item;

    Audio227898_FileInfoListener(Audio227898 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata trackInfo) {
        // The progress dialog closes before the track info dialog opens with the loaded fields.
        outer.removeDialog(Audio227898.DIALOG_GETTING_TRACK_INFO);
        Audio227898.clearPendingTrackItem(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the track info dialog, with artist, album and year as empty
        // strings rather than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, so a value left from an earlier dialog does not carry over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227898.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio227898.clearTrackInfoTask(outer);
        // Every field is filled before showDialog is called, so the dialog never opens with values
        // from a previous track.
        outer.showDialog(Audio227898.DIALOG_TRACK_INFO);
    }
}
