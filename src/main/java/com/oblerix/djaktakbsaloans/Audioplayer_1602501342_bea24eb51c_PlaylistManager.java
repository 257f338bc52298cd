/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: a load
 * reads a PlaylistFile and checks its age, an expand appends tracks from string-array resources to
 * the current playlist through a PlaylistBuilder and can then save the result, and a save writes
 * the current playlist to a file. Every status change goes through setStatus, which updates the
 * instance field and also writes the enum name to private shared preferences, so the static query
 * methods can read progress from any ContextWrapper. The current playlist is held in a static
 * field shared by all instances. Cancel requests are handled in onStartCommand as they arrive
 * rather than when they reach the queue, so they can flag work that is already running.
 */
package com.oblerix.djaktakbsaloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.oblerix.djaktakbsaloans.Playlist.PlaylistBuilder;
import com.oblerix.djaktakbsaloans.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.oblerix.djaktakbsaloans.LoadStatus.*;

public class Audioplayer_1602501342_bea24eb51c_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.action.EXPAND";

    public static final String EXTRA_FILENAME = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager.broadcast.ERROR";

    private static final String SHARED_PREF_FILE = "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Default staleness limit of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Static, so it outlives this service instance; this class sets it after a successful load or
     * expand, and expand and save both read from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes the same fields on the worker thread.
     */
    private volatile LoadStatus status = UNKNOWN;
    private volatile PlaylistFile storage;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never reset in this instance, so any later load or expand
     * handled by the same instance also reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the last persisted status and falls back to UNKNOWN when none has been written;
     * valueOf throws IllegalArgumentException if the stored string is not a LoadStatus constant
     * name.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {

        LoadStatus status = UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);

        if(sharedPref != null && sharedPref.contains(STATUS)) {
            status = LoadStatus.valueOf(sharedPref.getString(STATUS, UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        boolean isLoadingOrExpanding = false;

        LoadStatus status = getStatus(contextWrapper);

        if(status == LOADING || status == EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        boolean isSavingOrExpanding = false;

        LoadStatus status = getStatus(contextWrapper);

        if(status == SAVING || status == EXPANDING) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so the file is
     * used however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602501342_bea24eb51c_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the file loaded, was neither cancelled nor failed, and is
     * within maxAge; every other path returns null and leaves the reason in status. Example: with
     * maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, age exceeds the limit, so
     * status becomes STALE and null is returned. A timestamp in the future gives a negative age
     * and is also treated as STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        storage = new PlaylistFile();

        if(storage != null) {
            try {
                // now is taken before the load, so the time spent reading the file does not count
                // toward age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled load leaves status at LOADING for the caller to report; a failed one
                // reports ERROR_LOADING.
                if(storage.isCancelled() || storage.hasFailed()) {
                    // Cancelled or failed; nothing to load.
                    if(storage.hasFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    long age = now - storage.timestamp;
                    if(maxAge > 0L && (age < 0L || age > maxAge)) {
                        // Set status and return.
                        setStatus(STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService gets the playlist here, before the caller checks for
                        // cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as ERROR_LOADING, so
                // receivers can tell the two cases apart.
                setStatus(NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getPrefix() {
        return "com.oblerix.djaktakbsaloans.Audioplayer_1602501342_bea24eb51c.PlaylistManager" + '.';
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1602501342_bea24eb51c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1602501342_bea24eb51c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a load or save still in progress is marked cancelled,
        // except while status is SAVING; a running expansion is cancelled as well.
        if(status != SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
            storage.state = PlaylistFile.StoreState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This operation runs on a handler thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so an empty or missing name
                // moves status from LOADING to ERROR_LOADING.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The extra falls back to the one-day default when absent; createLoadIntent always
                // sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if(filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked only after loading, so a cancel that arrives
                    // mid-load replaces whatever status loadPlaylist set, FRESH included, even
                    // though AudioService may already have been given the playlist. The expander
                    // check also catches an expansion cancelled earlier in this instance.
                    if(cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Abort.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist == null) {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(bcIntent);
                        } else {
                            if(playlist != null) {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before broadcasting, so
                                // receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                bcIntent.putExtra(EXTRA_FILENAME, filename);
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }
                        }
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion always starts from the static current playlist, so a load or expand
                // must have succeeded earlier in this process.
                final Playlist sourcePlaylist = getCurrentPlaylist();

                if(sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;

                    // Each id names a string-array resource; the four arrays are read and passed
                    // together to addTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this check, because "".equals(null) is false;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Only a cancel received before this point stops the expansion here; a later
                    // cancel is seen through expander.isCancelled().
                    if(cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if(sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if(resources != null) {
                                // The builder is seeded with the source playlist's id and name,
                                // then given its author, image URL, description and creation
                                // values.
                                expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                if(expander != null) {
                                    final String[] newPaths = resources.getStringArray(filesResId);
                                    final String[] newTitles = resources.getStringArray(titlesResId);
                                    final String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] newTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = sourcePlaylist.author;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    expander.description = sourcePlaylist.description;
                                    expander.created = sourcePlaylist.created;

                                    // A null result is reported below as ERROR_EXPANDING.
                                    expandedPlaylist = expander.addTracks(newPaths, newTitles, newDescriptions, newTypes).build();
                                }
                            }
                        }
                    }

                    // expander is kept in a field so onStartCommand and onDestroy can cancel it
                    // while addTracks runs.
                    if(expander != null && expander.isCancelled()) {
                        // Abort.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(expandedPlaylist == null) {
                            // sourcePlaylist could not be expanded.
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(EXPANDED);
                            // AudioService gets the expanded playlist, before the current playlist
                            // is switched to it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if(expandedPlaylist != null) {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist switches only after AudioService has been
                                // told, and before receivers are notified.
                                setCurrentPlaylist(expandedPlaylist);
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }

                            if(saveAfterExpanding) {
                                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
                                // after a save the persisted status no longer reads EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no current playlist is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING
     * with the filename, which may be null. Only IOException is caught; on success SAVED is
     * persisted and a PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);

            // May be cancelled.
            storage = new PlaylistFile(playlist);
            if (storage != null) {
                try {
                    // storage is published before the save starts, so onStartCommand can mark it
                    // CANCELLED while the save runs.
                    storage.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; the field feeds EXTRA_STATUS in
     * broadcasts, while the preference serves getStatus.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatusPreference(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void saveStatusPreference(final String name, final LoadStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);

        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * status is read from the field, so callers set it first with setStatus; a null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bcIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the cancel intent arrives, while
                // onHandleIntent may still be busy with an earlier request.
                cancelled = true;
                if (storage != null) {
                    storage.state = PlaylistFile.StoreState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which runs its own cancellation checks, and there a
                // save in SAVING status is not marked cancelled.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
