package com.oblerix.djaktakbsaloans;

final class Audioplayer_1586181816_31c4a1ae50$18 implements Runnable {
    final Audioplayer_1586181816_31c4a1ae50 audioplayer;

    final AudioItem item;

    Audioplayer_1586181816_31c4a1ae50$18(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem t) {
        this.audioplayer = audioplayer;
        item = t;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // This gives the same end state as the TrackInfoListener with a null TrackInfo, except
        // that resetPlayback() runs here before the fields are filled.
        Audioplayer_1586181816_31c4a1ae50.clearTrackInfo(audioplayer);
        Audioplayer_1586181816_31c4a1ae50.resetPlayback(audioplayer);
        audioplayer.title = item.title;
        audioplayer.artist = "";
        audioplayer.album = "";
        audioplayer.genre = "";
        audioplayer.comment = "";
        audioplayer.artworkUrl = item.url;
        Audioplayer_1586181816_31c4a1ae50.updateTrackFields(audioplayer);
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
