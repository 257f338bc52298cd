package com.oblerix.djaktakbsaloans;

/**
 * Fills the activity's info fields for the item from the returned TrackInfo, then opens dialog 2.
 */
final class Audioplayer_1590344611_2663f12f24$17 implements TrackInfoListener {

  Audioplayer_1590344611_2663f12f24$17(Audioplayer_1590344611_2663f12f24 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo i) {
    outer.removeDialog(3);
    Audioplayer_1590344611_2663f12f24.access$5300(outer);
    outer.infoItemTitle = item.title;
    // A null TrackInfo still opens the dialog, with empty title, artist and album.
    if (i != null) {
      outer.infoTitle = i.title;
      outer.infoArtist = i.artist;
      outer.infoAlbum = i.album;
    }
    else {
      outer.infoTitle = "";
      outer.infoArtist = "";
      outer.infoAlbum = "";
    }
    // Cleared on every result, so nothing from an earlier item carries over.
    outer.infoExtra = "";
    outer.infoItemDescription = item.description;
    Audioplayer_1590344611_2663f12f24.access$5100(outer);
    outer.infoRequested = true;
    Audioplayer_1590344611_2663f12f24.access$5500(outer);
    outer.showDialog(2);
  }

  final Audioplayer_1590344611_2663f12f24 outer;
  final AudioItem item;
}
