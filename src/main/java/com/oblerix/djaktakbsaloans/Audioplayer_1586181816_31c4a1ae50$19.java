package com.oblerix.djaktakbsaloans;

import android.widget.Toast;

final class Audioplayer_1586181816_31c4a1ae50$19 implements Runnable {
    final Audioplayer_1586181816_31c4a1ae50 audioplayer;

    Audioplayer_1586181816_31c4a1ae50$19(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // This only dismisses dialog 3 and shows a long toast. No track fields or flags are
        // changed.
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
