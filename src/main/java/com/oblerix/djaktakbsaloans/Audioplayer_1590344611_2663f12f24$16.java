package com.oblerix.djaktakbsaloans;

/**
 * Pairs a playlist resolve request with its AudioItem, so the result goes back to the activity
 * with that item.
 */
final class Audioplayer_1590344611_2663f12f24$16 implements TrackLoader.TrackLoadListener {

  Audioplayer_1590344611_2663f12f24$16(Audioplayer_1590344611_2663f12f24 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackLoaded(Track r) {
    Audioplayer_1590344611_2663f12f24.access$3300(outer, item, r);
  }

  @Override
  public final void onLoadError(String message, int code) {
    // only the messages for codes -3 and -1 are kept
    if (code == -3 || code == -1) {
      // Other codes leave the earlier lastErrorMessage unchanged.
      outer.lastErrorMessage = message;
    }
  }

  final Audioplayer_1590344611_2663f12f24 outer;
  final AudioItem item;
}
