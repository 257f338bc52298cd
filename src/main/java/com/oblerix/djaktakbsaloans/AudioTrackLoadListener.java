package com.oblerix.djaktakbsaloans;

final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audioplayer_1586181816_779135c7fd owner;
    final AudioItem audioItem;

    AudioTrackLoadListener(Audioplayer_1586181816_779135c7fd audioplayer_1586181816_779135c7fd,
                           AudioItem audioItem1) {
        owner = audioplayer_1586181816_779135c7fd;
        audioItem = audioItem1;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        // Passes the loaded track, together with the item it was requested for, to access$3300 on
        // the owner.
        Audioplayer_1586181816_779135c7fd.access$3300(owner, audioItem, track);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 are recorded; any other code leaves lastLoadError unchanged.
        if (i == -3 || i == -1)
            owner.lastLoadError = s;
    }
}
