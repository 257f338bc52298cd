package com.oblerix.djaktakbsaloans;

final class TrackInfoReadyRunnable implements Runnable {
	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackInfoReadyRunnable(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Unlike TrackInfoLoadCallback, the display is reset before the fields are filled and before
		// infoReady is set. Only title and url come from the item.
		activity.removeDialog(3);
		
		AudioPlayerActivity.clearTrackInfo(activity);
		AudioPlayerActivity.resetDisplay(activity);
		
		// Populate display fields
		activity.title = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.duration = "";
		activity.url = item.url;
		
		AudioPlayerActivity.updateDisplay(activity);
		
		activity.infoReady = true;
		
		activity.showDialog(2);
	}
}
