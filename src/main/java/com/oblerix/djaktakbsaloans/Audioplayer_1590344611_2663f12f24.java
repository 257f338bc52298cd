/*
 * A player screen that hands playlist loading, the action prefix and the current playlist to
 * AudioplayerPlaylistManager, and supplies the callbacks its base screen asks for through the
 * create methods. LoadListener plays each resolved track through AudioService and keeps some error
 * messages. InfoListener and InfoFallback fill the info fields, push them to the screen and show
 * dialog 2, while InfoError removes dialog 3 and shows a toast. All four callback types hold the
 * screen and write its fields directly, so they share its state.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen on AudioplayerPlaylistManager.
 */
public class Audioplayer_1590344611_2663f12f24 extends PlayerScreen {
    /**
     * Filled by InfoListener or InfoFallback and passed to setTrackInfo by updateTrackInfo in this
     * order; both fillers set infoExtra to "".
     */
    String infoItemTitle;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoExtra;
    String infoItemDescription;
    /**
     * Set false by clearTrackInfo, and set true by each filler only after the fields are filled
     * and pushed.
     */
    boolean infoRequested;
    String lastErrorMessage;

    static void handleTrackLoaded(Audioplayer_1590344611_2663f12f24 activity, AudioItem item, Track track) {
        AudioService.play(track);
    }

    static void clearTrackInfo(Audioplayer_1590344611_2663f12f24 activity) {
        activity.infoRequested = false;
        activity.setTrackInfo("");
    }

    static void updateTrackInfo(Audioplayer_1590344611_2663f12f24 activity) {
        activity.setTrackInfo(activity.infoItemTitle, activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoExtra, activity.infoItemDescription);
    }

    /**
     * removeDialog discards the activity's cached dialog 2, so the next showDialog(2) builds it
     * anew rather than reusing the one cached from an earlier call.
     */
    static void prepareTrackInfoDialog(Audioplayer_1590344611_2663f12f24 activity) {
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

    /**
     * Both playlist accessors go to static methods of AudioplayerPlaylistManager, so the screen
     * keeps no playlist of its own.
     */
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

    static final class LoadListener implements TrackLoader.TrackLoadListener {

        LoadListener(Audioplayer_1590344611_2663f12f24 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        /**
         * TrackLoader posts this to the main thread; playing releases any player AudioService
         * already holds before starting the new one.
         */
        @Override
        public final void onTrackLoaded(Track track) {
            Audioplayer_1590344611_2663f12f24.handleTrackLoaded(outer, item, track);
        }

        /**
         * Codes as TrackLoader sends them: -1 when the playlist can't be read, -3 when it holds no
         * entry; the message goes to lastErrorMessage and nothing is played.
         */
        @Override
        public final void onLoadError(String message, int code) {
            // only the messages for codes -3 and -1 are kept
            if (code == -3 || code == -1) {
                outer.lastErrorMessage = message;
            }
        }

        final Audioplayer_1590344611_2663f12f24 outer;
        final AudioItem item;
    }

    static final class InfoListener implements TrackInfoListener {

        InfoListener(Audioplayer_1590344611_2663f12f24 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);
            Audioplayer_1590344611_2663f12f24.clearTrackInfo(outer);
            outer.infoItemTitle = item.title;
            // A null TrackInfo leaves title, artist and album as "", so only the item's own title
            // and description carry text.
            if (info != null) {
                outer.infoTitle = info.title;
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
            }
            else {
                outer.infoTitle = "";
                outer.infoArtist = "";
                outer.infoAlbum = "";
            }
            outer.infoExtra = "";
            outer.infoItemDescription = item.description;
            Audioplayer_1590344611_2663f12f24.updateTrackInfo(outer);
            outer.infoRequested = true;
            Audioplayer_1590344611_2663f12f24.prepareTrackInfoDialog(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1590344611_2663f12f24 outer;
        final AudioItem item;
    }

    static final class InfoFallback implements Runnable {

        InfoFallback(Audioplayer_1590344611_2663f12f24 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1590344611_2663f12f24.clearTrackInfo(outer);
            // Unlike the TrackInfo callback, prepareTrackInfoDialog runs here before the fields are filled
            // and before infoRequested is set.
            Audioplayer_1590344611_2663f12f24.prepareTrackInfoDialog(outer);
            outer.infoItemTitle = item.title;
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoExtra = "";
            outer.infoItemDescription = item.description;
            Audioplayer_1590344611_2663f12f24.updateTrackInfo(outer);
            outer.infoRequested = true;
            outer.showDialog(2);
        }

        final Audioplayer_1590344611_2663f12f24 outer;
        final AudioItem item;
    }

    static final class InfoError implements Runnable {

        InfoError(Audioplayer_1590344611_2663f12f24 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Like the two fillers, this removes dialog 3 first, then only reports the failure;
            // the info fields keep whatever they held before.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1590344611_2663f12f24 outer;
    }
}
