/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Every step goes through setStatus, which
 * keeps the status in a volatile field and also commits it to shared preferences, so the static
 * helpers such as isLoadingOrExpanding can answer without a service instance. The app-wide
 * playlist lives in a static field that setCurrentPlaylist and the loaded and expanded broadcasts
 * replace. Cancel requests arrive in onStartCommand on the main thread, which sets a flag and
 * marks the loader and the expander so the worker can stop early.
 */
package com.oblerix.djaktakbsaloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586181809_2ca2382265_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager";
    private static final String LOAD_STATUS = "STATUS";

    // The current playlist for the lifetime of the app
    private static Playlist currentPlaylist = null;
    /**
     * File handler of the latest load or save, replaced by each one; onDestroy and onStartCommand
     * read it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * Builder of the latest expansion, kept in a field so a cancel request or onDestroy can cancel
     * it while addTracks is still running.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Mirrors the last value given to setStatus; the broadcasts copy its name into their status
     * extra.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Set by a cancel request and never reset, so any load or expansion handled later by this
     * service instance is also reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Shared prefix of every action and broadcast string above, so a receiver can match all of
     * them; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.oblerix.djaktakbsaloans.Audioplayer_1586181809_2ca2382265.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status committed to shared preferences rather than the instance field, so callers
     * need only a context, not the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);

        return (status == LoadStatus.EXPANDING);
    }

    public Audioplayer_1586181809_2ca2382265_PlaylistManager() {
        super("Audioplayer_1586181809_2ca2382265_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586181809_2ca2382265_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader's state is left alone; in any other status a loader
        // that is still loading or saving is marked cancelled.
        if (status != LoadStatus.SAVING) {
            // Stop a loader that is still busy, unless a save is under way
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach work that
     * the worker thread is doing right now. The cancel intent still goes on to super and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Set cancelled flag so that any processing in progress can abort more quickly
                cancelled = true;

                // Stop the loader and the expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread, one queued intent at a time, so a load, an expansion and a save
     * never run at the same moment.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing filename produces an error broadcast that has no filename extra,
                // because broadcastError skips null values.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                // Cancellation is checked only after the load returns and takes precedence over
                // its result; a cancelled builder left over from an earlier expansion also counts
                // here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist leaves status at STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null) {
                    // This also makes the loaded playlist the current one before the broadcast is
                    // sent.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set the save still runs
                // and then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist = null;

                // Expand the playlist that is current when the request is handled
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = source.id;
                // A cancel that arrived before this request was handled stops the expansion before
                // any resources are read.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources resources = this.getResources();

                    if (resources != null) {

                        // Stored in the field before the build starts so that onStartCommand or
                        // onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistBuilder(source.id, source.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // Only id and name go through the constructor; author, image,
                            // description and creation time are copied from the source here.
                            builder.author = source.author;
                            builder.imageUrl = source.imageUrl;
                            builder.description = source.description;
                            builder.created = source.created;
                            playlist = builder.addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes
                            ).build();
                        }
                    }
                }

                // A cancel during the build wins over a finished playlist, and the playlist id
                // taken before the build goes into the error broadcast.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist switches to it
                    // only inside broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // The save runs only after the expanded playlist has become current and has
                    // been broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current when this request is handled; savePlaylist
                // reports a null playlist as ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and its age is within
     * the limit. With a one-day limit of 86400000 ms and a stored timestamp 90000000 ms older than
     * the start of the load, the age is over the limit, so the status becomes STALE and null is
     * returned. A stored timestamp later than the load start gives a negative age, which is also
     * STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                long loadTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check timestamp of playlist, see if we want to re-load it or don't care
                    long age = loadTimestamp - loader.timestamp;
                    if ((maxAgeInMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeInMilliSecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts it
                        // and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too old: return null
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist or a null or empty filename before anything is written.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        boolean saved = false;
        setStatus(LoadStatus.SAVING);

        // The new loader wraps the playlist being saved, and because the status is already SAVING,
        // onDestroy leaves it alone.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // Reached only when save returns normally; an IOException leaves saved false and
                // leads to ERROR_SAVING.
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (saved) {
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values are always enum names
     * written by saveStatus, which valueOf maps back to the constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(LOAD_STATUS)) {
                status = LoadStatus.valueOf(sharedPrefs.getString(LOAD_STATUS,
                        LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void setStatus(LoadStatus status) {
        // The status variable is declared volatile so it can be used without synchronization
        // from other threads
        this.status = status;

        // Also store the status in shared preferences so that readStatus() can see it
        saveStatus(LOAD_STATUS, status);
    }

    /**
     * commit writes synchronously, so the new status is stored before the broadcast that follows
     * each setStatus call, and receivers that call readStatus see it.
     */
    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers of the loaded broadcast that call
            // getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error carries the current status, for example ERROR_SAVING or CANCELLED_EXPANDING;
        // the filename and playlist id are added only when they are known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so receivers of the expanded broadcast read the new
            // playlist through getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
