package com.mivorio.dev598876.app709455;

/**
 * Fallback that opens dialog 2 with only the item's title and description; every other field is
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
        outer.removeDialog(3);
        Audio227899.clearTrackInfo(outer);
        Audio227899.prepareTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227899.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
