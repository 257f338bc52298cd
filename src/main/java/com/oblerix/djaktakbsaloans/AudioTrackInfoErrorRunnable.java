/*
 * Runnable that dismisses the owner activity's dialog with id 3 and shows a long toast saying
 * track info could not be obtained.
 */
package com.oblerix.djaktakbsaloans;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1586181816_779135c7fd owner;

    AudioTrackInfoErrorRunnable(Audioplayer_1586181816_779135c7fd activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
