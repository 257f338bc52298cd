package com.oblerix.djaktakbsaloans;

import android.content.Intent;

/**
 * A player screen on its own playlist manager, Audioplayer_1586181816_31c4a1ae50_PlaylistManager.
 */
public class Audioplayer_1586181816_31c4a1ae50 extends PlayerScreen {
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String artworkUrl;
    boolean trackInfoReady;
    String loadError;

    static void applyTrack(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem item, Track track) {
        AudioService.play(track);
    }

    static void clearTrackInfo(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
        audioplayer.trackInfoReady = false;
        audioplayer.setTrackInfo("");
    }

    static void updateTrackFields(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
        audioplayer.setTrackInfo(audioplayer.title, audioplayer.artist, audioplayer.album, audioplayer.genre,
                audioplayer.comment, audioplayer.artworkUrl);
    }

    static void resetPlayback(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
        audioplayer.removeDialog(2);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1586181816_31c4a1ae50_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1586181816_31c4a1ae50_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1586181816_31c4a1ae50_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586181816_31c4a1ae50_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new Audioplayer_1586181816_31c4a1ae50$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586181816_31c4a1ae50$17(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1586181816_31c4a1ae50$18(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1586181816_31c4a1ae50$19(this);
    }
}
