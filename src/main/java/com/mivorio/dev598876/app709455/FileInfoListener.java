/*
 * Callback given the loaded metadata of a track. It closes the progress dialog and drops the
 * activity's pending item, copies title and description from the item and artist, album and year
 * from the metadata into the activity's fields, and opens the track info dialog.
 */
package com.mivorio.dev598876.app709455;

final class FileInfoListener implements TrackInfoListener {
    final Audio227899 outer;
    final AudioItem item;

    FileInfoListener(Audio227899 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(TrackMetadata trackInfo) {
        // The progress dialog closes before the track info dialog opens with the loaded fields.
        outer.removeDialog(Audio227899.DIALOG_GETTING_TRACK_INFO);
        Audio227899.clearPendingTrackItem(outer);
        // Title and description always come from the list item, not the metadata, so they show
        // even when nothing was loaded.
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
        // Always emptied, so a value left from an earlier dialog does not show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227899.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        // The task is cleared only once the fields are set, just before the dialog opens.
        Audio227899.clearTrackInfoTask(outer);
        outer.showDialog(Audio227899.DIALOG_TRACK_INFO);
    }
}
