/*
 * Receives track info for one AudioItem and uses it to fill the owner activity's track-info
 * fields. It dismisses dialog 3, resets the fields and copies the item's title and url. It takes
 * artist, album and genre from the result, or empty strings when the result is null, and always
 * clears the comment. It then marks the info ready, prepares dialog 2 and shows it.
 */
package com.oblerix.djaktakbsaloans;

final class AudioTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1586181816_779135c7fd owner;
    final AudioItem audioItem;

    AudioTrackInfoListener(Audioplayer_1586181816_779135c7fd activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audioplayer_1586181816_779135c7fd.clearTrackInfo(owner);
        owner.trackInfoTitle = audioItem.title;
        if (trackinfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        } else {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoGenre = trackinfo.genre;
        }
        owner.trackInfoComment = "";
        owner.trackInfoPath = audioItem.url;
        Audioplayer_1586181816_779135c7fd.updateTrackInfo(owner);
        // trackInfoReady is set before prepareTrackInfoDialog and showDialog run.
        owner.trackInfoReady = true;
        Audioplayer_1586181816_779135c7fd.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
