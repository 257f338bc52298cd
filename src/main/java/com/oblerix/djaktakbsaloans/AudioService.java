package com.oblerix.djaktakbsaloans;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Keeps the playlist the playlist managers hand it and plays the tracks the screens hand it.
 */
final class AudioService {
    private static volatile Playlist playlist;
    static MediaPlayer player;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Stops the track playing, if any, and plays this one.
     */
    static void play(Track track) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(track.url);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
