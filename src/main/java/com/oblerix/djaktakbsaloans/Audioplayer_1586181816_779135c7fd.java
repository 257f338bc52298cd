/*
 * Ties the PlayerScreen flow to Audioplayer_1586181816_779135c7fd_PlaylistManager for the load
 * intent, action prefix and current playlist, and supplies the objects used as track-load and
 * track-info callbacks. Its static helpers take the screen as owner. A resolved track goes
 * straight to AudioService.play, clearTrackInfo drops the ready flag and blanks the shown text,
 * and updateTrackInfo sends the six trackInfo fields to setTrackInfo in declaration order.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;

/**
 * A player screen on its own playlist manager, Audioplayer_1586181816_779135c7fd_PlaylistManager.
 */
public class Audioplayer_1586181816_779135c7fd extends PlayerScreen {
    /**
     * updateTrackInfo reads these six in this order; clearTrackInfo sets trackInfoReady to false.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    boolean trackInfoReady;
    String lastLoadError;

    /**
     * The owner and the item are not used; only the track is passed on.
     */
    static void handleTrackLoaded(Audioplayer_1586181816_779135c7fd owner, AudioItem item, Track track) {
        AudioService.play(track);
    }

    static void clearTrackInfo(Audioplayer_1586181816_779135c7fd owner) {
        owner.trackInfoReady = false;
        owner.setTrackInfo("");
    }

    static void updateTrackInfo(Audioplayer_1586181816_779135c7fd owner) {
        owner.setTrackInfo(owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoGenre,
                owner.trackInfoComment, owner.trackInfoPath);
    }

    /**
     * Removing dialog 2 makes a later showDialog(2) build a new instance rather than reuse the
     * previous one.
     */
    static void prepareTrackInfoDialog(Audioplayer_1586181816_779135c7fd owner) {
        owner.removeDialog(2);
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1586181816_779135c7fd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1586181816_779135c7fd_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1586181816_779135c7fd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586181816_779135c7fd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new AudioTrackLoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioTrackInfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new AudioTrackInfoReadyRunnable(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new AudioTrackInfoErrorRunnable(this);
    }
}
