/*
 * Shows the track-info dialog for one audio item without any fetched details. It closes dialog 3,
 * takes the title and URL from the item, blanks artist, album, genre and comment, and then opens
 * dialog 2.
 */
package com.oblerix.djaktakbsaloans;

final class TrackInfoUpdater
implements Runnable {
    private final AudioItem item;
    private final Audioplayer_1586181814_ce2a9824a3 player;

    TrackInfoUpdater(Audioplayer_1586181814_ce2a9824a3 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfoRequest();
        this.player.prepareTrackInfoDialog();
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoUrl = this.item.url;
        this.player.refreshTrackInfo();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
