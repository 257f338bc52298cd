package com.oblerix.djaktakbsaloans;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure without opening the info dialog.
 */
final class Audioplayer_1590344611_2663f12f24$19 implements Runnable {

  Audioplayer_1590344611_2663f12f24$19(Audioplayer_1590344611_2663f12f24 activity) {
    outer = activity;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final Audioplayer_1590344611_2663f12f24 outer;
}
