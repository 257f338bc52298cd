/*
 * Binds the PlayerScreen flow to the AudioplayerPlaylistManager statics for the load intent,
 * action prefix and current playlist, and supplies the objects used as track-load and track-info
 * callbacks. Its static helpers take the activity explicitly and work on its fields: one resets
 * the info flag and text, one pushes the six info fields to setTrackInfo, and one removes dialog
 * 2. A loaded track goes straight to AudioService.play.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;

/**
 * The launcher screen, on AudioplayerPlaylistManager.
 */
public class AudioPlayerActivity extends PlayerScreen {
    /**
     * updateDisplay passes these in declaration order; clearTrackInfo sets infoReady to false.
     */
    String title;
    String artist;
    String album;
    String genre;
    String duration;
    String url;
    boolean infoReady;
    String errorMessage;

    /**
     * Neither the activity nor the item is used; only the track is played.
     */
    static void handleTrackLoaded(AudioPlayerActivity activity, AudioItem item, Track track) {
        AudioService.play(track);
    }

    static void clearTrackInfo(AudioPlayerActivity activity) {
        activity.infoReady = false;
        activity.setTrackInfo("");
    }

    static void updateDisplay(AudioPlayerActivity activity) {
        activity.setTrackInfo(activity.title, activity.artist, activity.album, activity.genre, activity.duration, activity.url);
    }

    static void resetDisplay(AudioPlayerActivity activity) {
        // removeDialog discards the kept dialog 2, so the next showDialog(2) creates it again
        // instead of reusing the old instance.
        activity.removeDialog(2);
    }

    @Override
    Intent createLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    String getActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new TrackInfoReadyRunnable(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new TrackInfoErrorRunnable(this);
    }
}
