/*
 * Passes the result of loading a track for one audio item back to the player: a loaded track goes
 * to onTrackResolved, and some load errors leave their message on the player.
 */
package com.oblerix.djaktakbsaloans;

final class AudioItemListener
implements TrackLoader.TrackLoadListener {
    private final AudioItem item;
    private final Audioplayer_1586181814_ce2a9824a3 player;

    AudioItemListener(Audioplayer_1586181814_ce2a9824a3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(Track track) {
        this.player.onTrackResolved(this.item, track);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only codes -3 and -1 store the message; any other code is dropped and the player is not
        // touched.
        if (code == -3 || code == -1) {
            this.player.lastErrorMessage = message;
        }
    }
}
