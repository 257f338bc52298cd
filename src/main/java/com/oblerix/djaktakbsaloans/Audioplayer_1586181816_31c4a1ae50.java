/*
 * Ties PlayerScreen to Audioplayer_1586181816_31c4a1ae50_PlaylistManager's shared playlist and
 * defines the four callback objects the screen hands out. A resolved track goes straight to
 * AudioService.play. A track-info result, or the fallback, resets the info state, fills the six
 * info fields, pushes them through updateTrackFields and shows dialog 2, while the error path only
 * shows a toast. Each callback holds the screen, and all but InfoError also hold the AudioItem it
 * was made for.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on its own playlist manager, Audioplayer_1586181816_31c4a1ae50_PlaylistManager.
 */
public class Audioplayer_1586181816_31c4a1ae50 extends PlayerScreen {
    /**
     * InfoListener and InfoFallback fill these, and updateTrackFields sends them in this order;
     * loadError keeps the last message LoadListener accepted.
     */
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String artworkUrl;
    boolean trackInfoReady;
    String loadError;

    /**
     * The item is not used; playback depends only on the track.
     */
    static void applyTrack(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem item, Track track) {
        AudioService.play(track);
    }

    /**
     * Drops the ready flag and blanks the shown info before each new fill.
     */
    static void clearTrackInfo(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
        audioplayer.trackInfoReady = false;
        audioplayer.setTrackInfo("");
    }

    /**
     * artworkUrl, the last argument, holds the item's url on both info paths.
     */
    static void updateTrackFields(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
        audioplayer.setTrackInfo(audioplayer.title, audioplayer.artist, audioplayer.album, audioplayer.genre,
                audioplayer.comment, audioplayer.artworkUrl);
    }

    /**
     * removeDialog drops the kept dialog 2, so the following showDialog(2) creates it again rather
     * than reusing the old one.
     */
    static void prepareTrackInfoDialog(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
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
        return new LoadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new InfoListener(this, item);
    }

    @Override
    Runnable createInfoFallback(AudioItem item) {
        return new InfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new InfoError(this);
    }

    /**
     * createTrackLoadListener builds one per item, and it keeps the screen so results land on the
     * instance that asked.
     */
    static final class LoadListener implements TrackLoader.TrackLoadListener {
        final Audioplayer_1586181816_31c4a1ae50 audioplayer;

        final AudioItem item;

        LoadListener(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(Track track) {
            // Applies the loaded track to the item captured when this listener was created.
            Audioplayer_1586181816_31c4a1ae50.applyTrack(audioplayer, item, track);
        }

        @Override
        public final void onLoadError(String message, int statusCode) {
            // Only codes -3 and -1 record the message in loadError. Other codes are dropped without
            // any change.
            if ((statusCode == -3) || (statusCode == -1)) {
                audioplayer.loadError = message;
            }
        }
    }

    /**
     * Reads only artist, album and genre from TrackInfo; the title and artworkUrl come from the
     * item.
     */
    static final class InfoListener implements TrackInfoListener {
        final Audioplayer_1586181816_31c4a1ae50 audioplayer;

        final AudioItem item;

        InfoListener(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before any fields change, and dialog 2 is shown only after all
            // fields are set.
            audioplayer.removeDialog(3);
            Audioplayer_1586181816_31c4a1ae50.clearTrackInfo(audioplayer);
            audioplayer.title = item.title;
            // A null TrackInfo still completes: artist, album and genre become empty strings rather
            // than null.
            if (info != null) {
                audioplayer.artist = info.artist;
                audioplayer.album = info.album;
                audioplayer.genre = info.genre;
            } else {
                audioplayer.artist = "";
                audioplayer.album = "";
                audioplayer.genre = "";
            }
            // comment is always blank on this path, so nothing from TrackInfo ever reaches that
            // slot.
            audioplayer.comment = "";
            audioplayer.artworkUrl = item.url;
            Audioplayer_1586181816_31c4a1ae50.updateTrackFields(audioplayer);
            // trackInfoReady is set before prepareTrackInfoDialog() and showDialog(2), which come last.
            audioplayer.trackInfoReady = true;
            Audioplayer_1586181816_31c4a1ae50.prepareTrackInfoDialog(audioplayer);
            audioplayer.showDialog(2);
        }
    }

    /**
     * Fills the same fields from the item alone, with artist, album, genre and comment left empty.
     */
    static final class InfoFallback implements Runnable {
        final Audioplayer_1586181816_31c4a1ae50 audioplayer;

        final AudioItem item;

        InfoFallback(Audioplayer_1586181816_31c4a1ae50 audioplayer, AudioItem item) {
            this.audioplayer = audioplayer;
            this.item = item;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            // This gives the same end state as the TrackInfoListener with a null TrackInfo, except
            // that prepareTrackInfoDialog() runs here before the fields are filled.
            Audioplayer_1586181816_31c4a1ae50.clearTrackInfo(audioplayer);
            Audioplayer_1586181816_31c4a1ae50.prepareTrackInfoDialog(audioplayer);
            audioplayer.title = item.title;
            audioplayer.artist = "";
            audioplayer.album = "";
            audioplayer.genre = "";
            audioplayer.comment = "";
            audioplayer.artworkUrl = item.url;
            Audioplayer_1586181816_31c4a1ae50.updateTrackFields(audioplayer);
            audioplayer.trackInfoReady = true;
            audioplayer.showDialog(2);
        }
    }

    /**
     * Needs only the screen, as the toast's Context and the owner of dialog 3.
     */
    static final class InfoError implements Runnable {
        final Audioplayer_1586181816_31c4a1ae50 audioplayer;

        InfoError(Audioplayer_1586181816_31c4a1ae50 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            // This only dismisses dialog 3 and shows a long toast. No track fields or flags are
            // changed.
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
