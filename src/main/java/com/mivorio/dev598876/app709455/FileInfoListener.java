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
        // Dialog 3 closes before dialog 2 opens with the loaded fields.
        outer.removeDialog(3);
        Audio227899.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows dialog 2, with artist, album and year as empty strings rather
        // than null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio227899.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio227899.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
