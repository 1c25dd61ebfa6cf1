package com.mivorio.dev598876.app709455;

/**
 * Fallback that opens dialog 2 with only the item's title and description; every other field is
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
        outer.removeDialog(3);
        Audio227898.clearTrackInfo(outer);
        Audio227898.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227898.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
