package com.oblerix.djaktakbsaloans;

/**
 * Receives track info for one item and fills the activity's display fields. Title and url come
 * from the item; artist, album and genre come from the info. It then updates the display, marks
 * info ready, resets the display, and swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoListener {
	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackInfoLoadCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	activity.removeDialog(3);
	
		AudioPlayerActivity.clearTrackInfo(activity);
		
		// Populate display fields
		activity.title = item.title;
		if (trackInfo != null) {
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		}
		else {
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.duration = "";
		activity.url = item.url;
		
		AudioPlayerActivity.updateDisplay(activity);
		
		activity.infoReady = true;
		AudioPlayerActivity.resetDisplay(activity);
		
		activity.showDialog(2);
	}
}
