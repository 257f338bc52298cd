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
	 * Only codes -3 and -1 store the url in errorMessage; other codes leave it unchanged.
	 */
	@Override
	public final void onLoadError(String url, int responseCode) {
		// Only these error codes keep the message
		if (responseCode == -3
				|| responseCode == -1) {
			activity.errorMessage = url;
		}			
	}
}
