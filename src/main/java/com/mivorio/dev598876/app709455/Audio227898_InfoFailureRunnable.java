/*
 * Runs when a track info lookup fails. It closes the progress dialog, drops the pending item and
 * the lookup task, and then opens the track info dialog much as the success listener does.
 */
package com.mivorio.dev598876.app709455;

/**
 * Fallback that opens the track info dialog with only the item's title and description; every other field is
 * emptied.
 */
final class Audio227898_InfoFailureRunnable implements Runnable {
    final Audio227898 outer;
    final AudioItem item;

    Audio227898_InfoFailureRunnable(Audio227898 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio227898.DIALOG_GETTING_TRACK_INFO);
        Audio227898.clearPendingTrackItem(outer);
        Audio227898.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227898.resetTrackInfoScroll(outer);
        // The flag is set before showDialog, in the same order as in Audio227898_FileInfoListener.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio227898.DIALOG_TRACK_INFO);
    }
}
