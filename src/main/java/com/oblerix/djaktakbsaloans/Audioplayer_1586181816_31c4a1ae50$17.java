package com.oblerix.djaktakbsaloans;

final class Audioplayer_1586181816_31c4a1ae50$17 implements TrackInfoListener {
    final Audioplayer_1586181816_31c4a1ae50 audioplayer;

    final AudioItem item;

    Audioplayer_1586181816_31c4a1ae50$17(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem t) {
        this.audioplayer = audioplayer;
        item = t;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after all
        // fields are set.
        audioplayer.removeDialog(3);
        Audioplayer_1586181816_31c4a1ae50.clearTrackInfo(audioplayer);
        audioplayer.title = item.title;
        // A null TrackInfo still completes: artist, album and genre become empty strings rather
        // than null.
        if (ti != null) {
            audioplayer.artist = ti.artist;
            audioplayer.album = ti.album;
            audioplayer.genre = ti.genre;
        } else {
            audioplayer.artist = "";
            audioplayer.album = "";
            audioplayer.genre = "";
        }
        audioplayer.comment = "";
        audioplayer.artworkUrl = item.url;
        Audioplayer_1586181816_31c4a1ae50.updateTrackFields(audioplayer);
        // trackInfoReady is set before resetPlayback() and showDialog(2), which come last.
        audioplayer.trackInfoReady = true;
        Audioplayer_1586181816_31c4a1ae50.resetPlayback(audioplayer);
        audioplayer.showDialog(2);
    }
}
