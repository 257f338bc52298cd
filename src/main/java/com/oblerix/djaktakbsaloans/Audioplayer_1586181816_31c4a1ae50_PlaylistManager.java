/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread
 * and announces each outcome with a local broadcast. Every phase goes through setStatus, which
 * keeps the status in a volatile field and also commits it to private SharedPreferences, so the
 * static readStatus helpers can query it without the service. A loaded or expanded playlist is
 * kept in the static sharedPlaylist, which ACTION_EXPAND and ACTION_SAVE then work on, so a load
 * or setSharedPlaylist must come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread. It sets volatile flags and cancel states that the worker checks after each step.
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

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1586181816_31c4a1ae50_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the request actions and the broadcast actions; getActionPrefix exposes it
     * so receivers can build the same names.
     */
    private static final String ACTION_PREFIX = "com.oblerix.djaktakbsaloans.Audioplayer_1586181816_31c4a1ae50.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.oblerix.djaktakbsaloans.PlaylistManager.";

    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled in onHandleIntent, while
     * ACTION_CANCEL takes effect in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts are sent only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the LoadStatus name of the failure or cancellation, plus the
     * filename or playlist id when one is known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Long value; ACTION_LOAD uses 86400000 ms (one day) when the extra is absent, and 0 turns the
     * age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four ids is passed straight to getStringArray, so each must name a
     * string-array resource; an absent extra becomes 0.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; a missing filename still reaches
     * savePlaylist, which reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, and every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The worker thread creates these for the current expand and load; they are volatile so
     * onStartCommand and onDestroy see them when cancelling.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Never cleared in this class, so after a cancel the checks in onHandleIntent keep reporting
     * cancellation for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS from it.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * setStatus stores the status name under this key, in the preferences file named by SP_NAME,
     * for readStatus.
     */
    private static final String STATUS_SP_KEY = "STATUS";

    private static final String SP_NAME = "com.oblerix.djaktakbsaloans.Audioplayer_1586181816_31c4a1ae50.PlaylistManager";

    public Audioplayer_1586181816_31c4a1ae50_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1586181816_31c4a1ae50_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service, for passing to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586181816_31c4a1ae50_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so the file is always loaded.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads filename through a new PlaylistFile, kept in playlistLoader so a cancel can reach it.
     * The playlist is returned only when the load neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
     * with status still LOADING after a cancel. Example: with maxAge 86400000 and a timestamp
     * 90000000 ms old, fileAge is greater than maxAge, so the status is STALE. A negative age
     * (timestamp in the future) is stale too.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeInMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // Taken before load, so the time spent reading is not counted in fileAge.
            long currentSystemTime = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long fileAge = currentSystemTime - playlistLoader.timestamp;

                if ((maxAgeInMilliseconds > 0)
                        && ((fileAge < 0) || (fileAge > maxAgeInMilliseconds))) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);

                    // AudioService gets every fresh playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast, which carries the
     * filename when it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return is what keeps a successful save from falling through to the error
                // status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads this.status, so callers call setStatus first for the broadcast to name the right
     * failure; null filename or id are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the persisted status so other components can query it without the service; it is
     * UNKNOWN when nothing is stored. A stored string that is not a LoadStatus name makes
     * valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(
                SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_SP_KEY)) {
                status = LoadStatus.valueOf(sp.getString(STATUS_SP_KEY,
                        LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Static, so it outlives the service instance; load and expand write it on the worker thread,
     * and ACTION_SAVE and getSharedPlaylist read it.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns truth iff the Playlist Manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand isExpanding,
     * isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING)
                || (status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING)
                || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != LoadStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if ((playlistExpander != null)
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Playlist result = null;
        String filename = "";
        long maxAgeMilliSecs;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the extras are read, so isLoading is true as soon as the
            // work starts.
            setStatus(LoadStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if ((filename != null) && !"".equals(filename)) {
                result = loadPlaylist(filename, maxAgeMilliSecs);
                // Because && binds tighter than ||, this reads as: cancelled flag, or loader
                // cancelled, or expander cancelled; any one of them overrides the load result.
                if (cancelled || (playlistLoader != null)
                        && playlistLoader.isCancelled() || (playlistExpander != null)
                        && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else {
                // A missing or empty filename ends as ERROR_LOADING without any read attempt.
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (result == null) {
                // NOT_LOADED carries whatever status loadPlaylist left, so receivers can tell a
                // stale file from a missing or failed one.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent
                        .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS,
                        this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if (result != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared reference is set before the broadcast, so a receiver can read it
                // through getSharedPlaylist.
                Audioplayer_1586181816_31c4a1ae50_PlaylistManager.sharedPlaylist = result;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from the shared playlist's id, name and metadata
            // plus tracks from four string-array resources, then replaces the shared reference.
            setStatus(LoadStatus.EXPANDING);

            Playlist sharedPlaylist = Audioplayer_1586181816_31c4a1ae50_PlaylistManager.sharedPlaylist;

            if (sharedPlaylist != null) {
                result = null;

                String playlistId = sharedPlaylist.id;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        titlesResId);
                descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                // Checked before any resources are read, so a cancel that arrived while the expand
                // was still queued stops it early.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sharedPlaylist.id);
                    return;
                } else if (sharedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(
                                sharedPlaylist.id,
                                sharedPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            playlistExpander.description = sharedPlaylist.description;
                            playlistExpander.author = sharedPlaylist.author;
                            playlistExpander.created = sharedPlaylist.created;
                            playlistExpander.imageUrl = sharedPlaylist.imageUrl;

                            // build may yield null, which is reported as ERROR_EXPANDING below.
                            result = playlistExpander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after the build, so a cancel during addTracks or build wins over any
                // result.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (result == null) // If it couldn't be expanded
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // Reached only with a non-null result, so EXPANDED is never stored for a
                    // failed build.
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService gets the expanded playlist; the shared reference is replaced
                    // with it only below.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sendBroadcast, so receivers of PLAYLIST_EXPANDED read the
                        // expanded playlist.
                        Audioplayer_1586181816_31c4a1ae50_PlaylistManager.sharedPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                // Every failure branch above returns, so the save runs only after a successful
                // expand, on this thread, and its SAVED or ERROR_SAVING follows EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else {
                // There is no shared playlist to expand, so the error broadcast carries neither a
                // filename nor an id.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves whatever sharedPlaylist holds at this moment; savePlaylist sets SAVING again
            // and reports a null playlist as ERROR_SAVING.
            savePlaylist(sharedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            // The flag is set first so the worker sees it even when the loader or expander has not
            // been created yet.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the stored copy agree; commit writes
     * synchronously before this returns.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(STATUS_SP_KEY, status);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sent only after a successful save, with the target filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
}
