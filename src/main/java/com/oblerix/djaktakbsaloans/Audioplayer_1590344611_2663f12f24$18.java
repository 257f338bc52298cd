package com.oblerix.djaktakbsaloans;

/**
 * Fallback that opens the info dialog for the item with every track field empty.
 */
final class Audioplayer_1590344611_2663f12f24$18 implements Runnable {

  Audioplayer_1590344611_2663f12f24$18(Audioplayer_1590344611_2663f12f24 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1590344611_2663f12f24.access$5300(outer);
    // Unlike the TrackInfo callback, access$5500 runs here before the fields are filled and before
    // infoRequested is set.
    Audioplayer_1590344611_2663f12f24.access$5500(outer);
    outer.infoItemTitle = item.title;
    outer.infoTitle = "";
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoExtra = "";
    outer.infoItemDescription = item.description;
    Audioplayer_1590344611_2663f12f24.access$5100(outer);
    outer.infoRequested = true;
    outer.showDialog(2);
  }

  final Audioplayer_1590344611_2663f12f24 outer;
  final AudioItem item;
}
