package com.oblerix.djaktakbsaloans;

/**
 * Shows the info dialog with only title and path, leaving every tag field empty.
 */
final class AudioTrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1586181816_779135c7fd owner;
    final AudioItem audioItem;

    AudioTrackInfoReadyRunnable(Audioplayer_1586181816_779135c7fd audioplayer_1586181816_779135c7fd,
                                AudioItem audioItem1) {
        owner = audioplayer_1586181816_779135c7fd;
        audioItem = audioItem1;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1586181816_779135c7fd.access$5300(owner);
        // Unlike AudioTrackInfoListener, this calls access$5500 before the fields are set.
        Audioplayer_1586181816_779135c7fd.access$5500(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoPath = audioItem.url;
        Audioplayer_1586181816_779135c7fd.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
