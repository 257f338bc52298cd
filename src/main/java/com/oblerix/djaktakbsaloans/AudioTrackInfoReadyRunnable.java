/*
 * Runnable that fills the owner's track info from the AudioItem alone, with no TrackInfo. It
 * dismisses dialog 3, resets and prepares the fields, and sets the title and path from the item.
 * Artist, album, genre and comment become empty strings. It then marks the info ready and shows
 * dialog 2.
 */
package com.oblerix.djaktakbsaloans;

final class AudioTrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1586181816_779135c7fd owner;
    final AudioItem audioItem;

    AudioTrackInfoReadyRunnable(Audioplayer_1586181816_779135c7fd activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1586181816_779135c7fd.clearTrackInfo(owner);
        // Unlike AudioTrackInfoListener, this calls prepareTrackInfoDialog before the fields are set.
        Audioplayer_1586181816_779135c7fd.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoPath = audioItem.url;
        Audioplayer_1586181816_779135c7fd.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
