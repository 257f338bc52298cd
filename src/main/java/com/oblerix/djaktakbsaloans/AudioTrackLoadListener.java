package com.oblerix.djaktakbsaloans;

final class AudioTrackLoadListener implements TrackLoader.TrackLoadListener {
    final Audioplayer_1586181816_779135c7fd owner;
    final AudioItem audioItem;

    AudioTrackLoadListener(Audioplayer_1586181816_779135c7fd activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        // Passes the loaded track, together with the item it was requested for, to handleTrackLoaded
        // on the owner.
        Audioplayer_1586181816_779135c7fd.handleTrackLoaded(owner, audioItem, track);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only error codes -3 and -1 are recorded; any other code leaves lastLoadError unchanged.
        if (code == -3 || code == -1)
            owner.lastLoadError = message;
    }
}
