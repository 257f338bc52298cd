package com.oblerix.djaktakbsaloans;

import android.widget.Toast;

final class TrackInfoErrorNotifier
implements Runnable {
    private final Audioplayer_1586181814_ce2a9824a3 player;

    TrackInfoErrorNotifier(Audioplayer_1586181814_ce2a9824a3 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is removed first, so it doesn't stay open behind the toast.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
