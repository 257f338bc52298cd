/*
 * Ties the PlayerScreen flow to Audioplayer_1586181814_ce2a9824a3_PlaylistManager, whose loaded
 * playlist serves as this screen's current one. It also supplies the objects used as track-load
 * and track-info callbacks. Its helpers are instance methods rather than statics: one plays a
 * resolved track through AudioService, one resets the info flag and text, one pushes the six info
 * fields to setTrackInfo, and one removes dialog 2.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;

/**
 * A player screen on its own playlist manager, Audioplayer_1586181814_ce2a9824a3_PlaylistManager.
 */
public class Audioplayer_1586181814_ce2a9824a3 extends PlayerScreen {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean showingTrackInfo;
    String lastErrorMessage;

    /**
     * The item is not used; the track alone decides what AudioService plays.
     */
    void onTrackResolved(AudioItem item, Track track) {
        AudioService.play(track);
    }

    void clearTrackInfoRequest() {
        showingTrackInfo = false;
        setTrackInfo("");
    }

    void refreshTrackInfo() {
        setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    void prepareTrackInfoDialog() {
        // Removing dialog 2 makes the next showDialog(2) create it anew.
        removeDialog(2);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1586181814_ce2a9824a3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1586181814_ce2a9824a3_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1586181814_ce2a9824a3_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586181814_ce2a9824a3_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new AudioItemListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new TrackInfoUpdater(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new TrackInfoErrorNotifier(this);
    }
}
