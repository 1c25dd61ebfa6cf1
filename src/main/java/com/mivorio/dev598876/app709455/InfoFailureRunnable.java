/*
 * Runnable form of the failure path: it undoes the loading state (progress dialog, pending item,
 * task), then sets the fields and opens DIALOG_TRACK_INFO. The result is the same fields and
 * dialog that FileInfoListener gives for a null result.
 */
package com.mivorio.dev598876.app709455;

/**
 * Fallback that opens the track info dialog with only the item's title and description; every other field is
 * emptied.
 */
final class InfoFailureRunnable implements Runnable {
    final Audio227899 outer;
    final AudioItem item;

    InfoFailureRunnable(Audio227899 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio227899.DIALOG_GETTING_TRACK_INFO);
        Audio227899.clearPendingTrackItem(outer);
        Audio227899.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // Also emptied, so a value left from an earlier dialog does not show.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227899.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio227899.DIALOG_TRACK_INFO);
    }
}
