/*
 * Once track info arrives for one audio item, fills the player's info fields and swaps dialog 3
 * for dialog 2. Title and URL always come from the item. Artist, album and genre come from the
 * info, or become empty strings when it is null, and the comment is always cleared.
 */
package com.oblerix.djaktakbsaloans;

final class TrackInfoCallback
implements TrackInfoListener {
    private final AudioItem item;
    private final Audioplayer_1586181814_ce2a9824a3 player;

    TrackInfoCallback(Audioplayer_1586181814_ce2a9824a3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.clearTrackInfoRequest();
        this.player.infoTitle = this.item.title;
        if (info != null) {
            this.player.infoArtist = info.artist;
            this.player.infoAlbum = info.album;
            this.player.infoGenre = info.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.refreshTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
