package com.oblerix.djaktakbsaloans;

final class Audioplayer_1586181816_31c4a1ae50$16 implements TrackLoader.TrackLoadListener {
    final Audioplayer_1586181816_31c4a1ae50 audioplayer;

    final AudioItem item;

    Audioplayer_1586181816_31c4a1ae50$16(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem track) {
        this.audioplayer = audioplayer;
        item = track;
    }

    @Override
    public final void onTrackLoaded(Track resource) {
        // Applies the loaded track to the item captured when this listener was created.
        Audioplayer_1586181816_31c4a1ae50.applyTrack(audioplayer, item, resource);
    }

    @Override
    public final void onLoadError(String message, int statusCode) {
        // Only codes -3 and -1 record the message in loadError. Other codes are dropped without
        // any change.
        if ((statusCode == -3) || (statusCode == -1)) {
            audioplayer.loadError = message;
        }
    }
}
