package com.oblerix.djaktakbsaloans;

import android.widget.Toast;

/**
 * Closes dialog 3 on the given activity and shows a long toast saying that track info could not be
 * fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final AudioPlayerActivity activity;

	TrackInfoErrorRunnable(AudioPlayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
