package com.oblerix.djaktakbsaloans;

final class TrackLoadCallback implements TrackLoader.TrackLoadListener {
	final AudioPlayerActivity activity;
	final AudioItem item;

	TrackLoadCallback(AudioPlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		AudioPlayerActivity.handleTrackLoaded(activity, item, track);

	}
	
	/**
	 * Only codes -3 and -1 store the message in errorMessage; other codes leave it unchanged.
	 */
	@Override
	public final void onLoadError(String message, int code) {
		// Only these error codes keep the message
		if (code == -3
				|| code == -1) {
			activity.errorMessage = message;
		}			
	}
}
