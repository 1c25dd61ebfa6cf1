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
        // Dialog 3 closes before dialog 2 opens with the loaded fields.
        outer.removeDialog(3);
        Audio227898.clearTrackInfo(outer);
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
        Audio227898.updateTrackInfoText(outer);
        outer.showingTrackInfo = true;
        Audio227898.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
