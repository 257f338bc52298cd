package com.oblerix.djaktakbsaloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving of a Playlist. If a Playlist is loading or
 * expanding when the IntentService exits, the load or expand will be terminated
 * with the partially loaded or expanded playlist being discarded. See
 * onDestroy().
 */
public class Audioplayer_1586181814_ce2a9824a3_PlaylistManager extends IntentService {
    /**
     * extra data used with Broadcast Intent actions and Intent extras.
     */
    final static String BROADCAST_EXTRA_PREFIX =
            "com.oblerix.djaktakbsaloans.PlaylistManager.extra.";

    /**
     * extra data returned to PlaylistManager Intents.
     */
    public static final String EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";

    // Intent filter actions used for intent-filters
    final static String INTENT_FILTER_ACTION_PREFIX =
            "com.oblerix.djaktakbsaloans.Audioplayer_1586181814_ce2a9824a3.PlaylistManager.";
    public static final String INTENT_FILTER_ACTION_CANCEL = INTENT_FILTER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Private, so load intents come only from createLoadIntent(), which always sets a max age of
     * 0.
     */
    private final static String INTENT_FILTER_ACTION_LOAD = INTENT_FILTER_ACTION_PREFIX + "action.LOAD";

    /**
     * PlaylistManager's actions and extras.
     */
    final static String INTENT_FILTER_ACTION_EXPAND = INTENT_FILTER_ACTION_PREFIX + "action.EXPAND";
    final static String EXTRA_FILES_RES_ID = BROADCAST_EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = BROADCAST_EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = BROADCAST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = BROADCAST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = BROADCAST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    final static String INTENT_FILTER_ACTION_SAVE = INTENT_FILTER_ACTION_PREFIX + "action.SAVE";
    final static String EXTRA_MAX_AGE_MILLISECS = BROADCAST_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Name of the shared preferences holding the saved status.
     */
    private static final String PREFERENCES_NAME =
            "com.oblerix.djaktakbsaloans.Audioplayer_1586181814_ce2a9824a3.PlaylistManager";

    /**
     * Key used for saved status in shared preferences.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions sent via local broadcast.
     */
    private final static String BROADCAST_ACTION_PREFIX = INTENT_FILTER_ACTION_PREFIX + "broadcast.";
    final static String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    final static String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Constants for the maximum age of a loaded playlist.
     */
    private static final int MILLISECONDS_PER_MINUTE = 60 * 1000;
    private static final int MILLISECONDS_PER_HOUR = 60 * MILLISECONDS_PER_MINUTE;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int. It is the default max age
     * when a LOAD intent has no MAX_AGE_MILLISECS extra.
     */
    private static final int MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;

    /**
     * Set to true when an Intent with a CANCEL action arrives. Checked after
     * loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast manager used to notify registered listeners when an action
     * completes.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used to load or save playlist data. Set when starting loading or saving.
     * If loading or saving needs to be terminated, its state is set to cancelled.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    /**
     * Used to expand tracks. Set when expanding. If expanding needs to be
     * cancelled, Playlist.PlaylistBuilder's cancel() is used.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Last status that was set. The same status is also written to shared
     * preferences.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Assigned once a playlist has been loaded or expanded.
     */
    private static Playlist loadedPlaylist;

    /**
     * Checks whether the saved status is LOADING or EXPANDING.
     *
     * @param context used to access shared preferences
     * @return true if LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus() even from code that
        // holds no reference to the service.
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    /**
     * Checks whether the saved status is SAVING or EXPANDING.
     *
     * @param context used to access shared preferences
     * @return true if SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    /**
     * Checks whether the saved status is EXPANDING.
     *
     * @param context used to access shared preferences
     * @return true if EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    /**
     * Returns the last loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Makes the given Playlist the current one.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the common action prefix for this class.
     */
    public static String getActionPrefix() {
        return Audioplayer_1586181814_ce2a9824a3_PlaylistManager.INTENT_FILTER_ACTION_PREFIX;
    }

    /**
     * Creates an intent for loading a saved playlist.
     *
     * @param context used to construct the intent.
     * @param filename Playlist to load
     * @return the new intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1586181814_ce2a9824a3_PlaylistManager.INTENT_FILTER_ACTION_LOAD, null, context,
                Audioplayer_1586181814_ce2a9824a3_PlaylistManager.class);
        intent.putExtra(Audioplayer_1586181814_ce2a9824a3_PlaylistManager.EXTRA_FILENAME, filename);
        // A MAX_AGE_MILLISECS of 0 means no maximum age is checked.
        intent.putExtra(Audioplayer_1586181814_ce2a9824a3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent. The stored string must be a LoadStatus name,
     * because valueOf() throws for any other value; writeStatus() only ever stores value.name().
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus defaultStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME,
                        android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            return LoadStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    defaultStatus.name()));
        }
        return defaultStatus;
    }

    public Audioplayer_1586181814_ce2a9824a3_PlaylistManager() {
        super("Audioplayer_1586181814_ce2a9824a3_PlaylistManager");
    }

    /**
     * Creates the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcastManager, so broadcasts work only after onCreate() has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops loading or expanding if active so that the partially loaded or
     * expanded Playlist will be discarded.
     */
    @Override
    public void onDestroy() {
        // If loading or saving is active, force it to stop by setting the
        // loader state to cancelled. Saving continues until it completes.
        if (status != LoadStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        // Cancel expanding if it is running or pending.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand, save, and cancel actions on the worker thread and
     * notifies registered broadcast receivers of the results.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (INTENT_FILTER_ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any checks, so readers see it even if the request fails
            // at once.
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents built by createLoadIntent() carry 0L, so the one-day default applies only to
            // LOAD intents built elsewhere.
            long maxAgeMillis =
                    intent.getLongExtra(Audioplayer_1586181814_ce2a9824a3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                            MILLISECONDS_PER_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            // Load the saved playlist and don't allow it to be stale if
            // the maxAgeMillis > 0. If the request has been cancelled, an error
            // with the cancelled status is sent instead of a load notification.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A loader that still reports isLoading() after load() returns did not finish, so it
            // is reported as cancelled. The cancelled flag is never cleared in this class, so it
            // stays set for the rest of this instance.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isLoading())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                // The filename is sent even though the playlist was not loaded.
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                sendPlaylistLoaded(filename, playlist);
            }
        } else if (INTENT_FILTER_ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Takes a snapshot of the static field, so a setLoadedPlaylist() call during expansion
            // does not change the source.
            Playlist sourcePlaylist = loadedPlaylist;
            String playlistId = null;
            Resources resources;
            // If no playlist has been loaded, expanding cannot proceed.
            if (sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            // Each of the four extras must name a string-array resource. A missing extra gives 0,
            // and getStringArray(0) throws Resources.NotFoundException.
            int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the "" check, so saving can still be requested;
            // savePlaylist() then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist playlist = null;
            // A cancel that came first ends the request with one CANCELLED_EXPANDING error.
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                sendError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                playlistExpander =
                        new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResource);
                    String[] titles = resources.getStringArray(titlesResource);
                    String[] descriptions = resources.getStringArray(descriptionsResource);
                    String[] trackTypes = resources.getStringArray(trackTypesResource);
                    // The expander starts from the source playlist's own track arrays. The
                    // resource arrays are passed separately to addTracks().
                    playlistExpander.files = sourcePlaylist.files;
                    playlistExpander.titles = sourcePlaylist.titles;
                    playlistExpander.descriptions = sourcePlaylist.descriptions;
                    playlistExpander.trackTypes = sourcePlaylist.trackTypes;
                    playlist =
                            playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                }
            }

            // If canceled, send a cancel broadcast.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
                return;
            }

            // EXPANDED is persisted, and AudioService is given the expanded playlist, before the
            // broadcast goes out.
            setStatus(LoadStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            sendPlaylistExpanded(filename, playlist, saveAfterExpanding);
        } else if (INTENT_FILTER_ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves the static loaded playlist. If nothing has been loaded, the result is
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (INTENT_FILTER_ACTION_CANCEL.equals(action)) {
            // Do nothing. Handled by onStartCommand().
        }
    }

    /**
     * Handles a CANCEL action right away, before it is queued for
     * onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent maps to an empty action, which matches nothing here, and it is still
        // passed to super.
        String action = (intent != null) ? intent.getAction() : "";
        if (INTENT_FILTER_ACTION_CANCEL.equals(action)) {
            // onStartCommand() runs on the main thread while onHandleIntent() runs on the worker
            // thread. This is why cancelling can reach a running job, and why these fields are
            // volatile.
            cancelled = true;
            // Stop loading or saving and cancel expanding.
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The CANCEL intent is still queued by super, and onHandleIntent() ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the saved playlist.
     * @param maxAgeMillis maximum age of the saved playlist; 0 or less for no limit
     * @return playlist or null if error or exception occurs
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Load the saved playlist.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            Playlist playlist = null;
            try {
                // The clock is read before load(), so age counts from the start of the load.
                // Example: loaded 90,000 ms ago with maxAgeMillis 60,000 gives STALE. A negative
                // age also counts as stale, but only when a limit is set.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Check the playlist loading status now that it's done or
                // terminated.
                if (!playlistLoader.isLoading() && !playlistLoader.isSaving()) {
                    long ageMillis = nowMillis - playlistLoader.timestamp;
                    // If the playlist is stale, don't load the playlist.
                    if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    // FRESH is persisted and AudioService is notified before onHandleIntent()
                    // sends the LOADED broadcast.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                // If an error occurs reading the playlist, set an
                // error status.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

            return playlist;
        }

        return null;
    }

    /**
     * Saves the specified playlist.
     * @param playlist playlist to save
     * @param filename name of playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        // Written again because this method is also reached from expansion, where the status is
        // EXPANDED.
        setStatus(LoadStatus.SAVING);
        // Save the given playlist.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                // If an error occurs saving the data, return an error.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Sends a broadcast when a playlist has been saved.
     * @param filename name of file playlist was saved to
     */
    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast when a playlist has been expanded and saves it if asked to.
     *
     * @param filename name of file to save the playlist to
     * @param playlist expanded playlist
     * @param savePlaylist true if playlist is to be saved
     */
    private void sendPlaylistExpanded(String filename, Playlist playlist, boolean savePlaylist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so receivers that call getLoadedPlaylist() get the expanded
        // playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
        // The save runs on the same worker thread after the broadcast and reports its own SAVED or
        // error broadcast.
        if (savePlaylist) {
            savePlaylist(playlist, filename);
        }
    }

    /**
     * Assigns a new status and also writes it to the shared preferences so it
     * can be read from elsewhere.
     *
     * @param newStatus to be set
     */
    private void setStatus(LoadStatus newStatus) {
        // The field feeds EXTRA_STATUS in sendError() and the not-loaded broadcast. The preference
        // feeds the static readers.
        status = newStatus;
        writeStatus(Audioplayer_1586181814_ce2a9824a3_PlaylistManager.STATUS_KEY, newStatus);
    }

    /**
     * Sends a broadcast when a playlist has been loaded.
     *
     * @param filename name of the file the playlist was loaded from
     * @param playlist that was loaded
     */
    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast when an error occurs.
     * @param filename (if playlist was loaded or saved).
     * @param playlistId playlist ID (if playlist was expanded)
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus() last set, so every caller sets the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves state to a SharedPreferences record.
     *
     * @param key Shared preference key.
     * @param value Shared preference value.
     */
    private void writeStatus(String key, LoadStatus value) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME,
                        android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows it.
                editor.commit();
            }
        }
    }
}
