package com.oblerix.djaktakbsaloans;

import android.content.Intent;

/**
 * A player screen on AudioplayerPlaylistManager.
 */
public class Audioplayer_1590344611_2663f12f24 extends PlayerScreen {
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String infoItemDescription;
    boolean infoRequested;
    String lastErrorMessage;

    static void access$3300(Audioplayer_1590344611_2663f12f24 activity, AudioItem item, Track track) {
        AudioService.play(track);
    }

    static void access$5300(Audioplayer_1590344611_2663f12f24 activity) {
        activity.infoRequested = false;
        activity.setTrackInfo("");
    }

    static void access$5100(Audioplayer_1590344611_2663f12f24 activity) {
        activity.setTrackInfo(activity.infoItemTitle, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoExtra, activity.infoItemDescription);
    }

    static void access$5500(Audioplayer_1590344611_2663f12f24 activity) {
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
        return new Audioplayer_1590344611_2663f12f24$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1590344611_2663f12f24$17(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new Audioplayer_1590344611_2663f12f24$18(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audioplayer_1590344611_2663f12f24$19(this);
    }
}
