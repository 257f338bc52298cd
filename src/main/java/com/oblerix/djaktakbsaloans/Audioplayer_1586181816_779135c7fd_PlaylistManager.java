/*
 * Runs playlist work on an IntentService worker thread, which takes queued LOAD, EXPAND and SAVE
 * intents one at a time, while CANCEL is intercepted in onStartCommand on the main thread. Each
 * step records a LoadStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through the static is… helpers. Results go out as local broadcasts. The
 * static currentPlaylist is the shared hand-off: a successful LOAD or EXPAND replaces it, and
 * EXPAND and SAVE read it, so one of LOAD or setCurrentPlaylist must come before them.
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

public class Audioplayer_1586181816_779135c7fd_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        // Every action string tested in onHandleIntent and onStartCommand begins with this prefix
        // followed by "action.".
        return "com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.";
    }

    /**
     * The loader, expander and cancel flag are volatile because onStartCommand and onDestroy run
     * on the main thread while onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and can be set or read by callers without a
     * running service.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1586181816_779135c7fd_PlaylistManager() {
        super(Audioplayer_1586181816_779135c7fd_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent i = new Intent("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1586181816_779135c7fd_PlaylistManager.class);
        i.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because it only applies
        // when ageLimit > 0. A LOAD intent without this extra instead falls back to 86400000 ms,
        // which is 24 hours, in onHandleIntent.
        i.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long ageLimit) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that a CANCEL arriving in onStartCommand, or
        // onDestroy, can mark this load as cancelled while it runs.
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so the file's age is measured from when
                // loading started. For example, with a limit of 86400000 and a timestamp 25 hours
                // old, fileAge is 90000000, which exceeds the limit, so the status is STALE and
                // null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A negative age, meaning the timestamp lies in the future, is also treated as
                    // stale.
                    if (ageLimit > 0 && (fileAge < 0 || fileAge > ageLimit)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before currentPlaylist is set,
                        // which happens only later in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Return a {@link LoadStatus status} value
     * representing the status of the Audioplayer_1586181816_779135c7fd_PlaylistManager, read from shared preferences.
     *
     * @param ctx the Context to access preferences with
     * @return the LoadStatus value indicating the latest status of the Audioplayer_1586181816_779135c7fd_PlaylistManager
     */
    static LoadStatus readStatus(ContextWrapper ctx) {
        // When the key has never been written, the result is UNKNOWN. A stored name that matches
        // no constant makes valueOf throw IllegalArgumentException.
        LoadStatus status = LoadStatus.UNKNOWN;
        // The file name and key must match those written by saveStatus, or readers will always see
        // UNKNOWN.
        SharedPreferences prefs = ctx.getSharedPreferences("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This lets a caller supply the playlist that a later EXPAND or SAVE intent will work on,
     * without loading it from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the Audioplayer_1586181816_779135c7fd_PlaylistManager is currently <strong>expanding</strong>
     * a Playlist. Checks the Audioplayer_1586181816_779135c7fd_PlaylistManager's
     * {@link LoadStatus status}.
     *
     * @param ctx a Context to get the Audioplayer_1586181816_779135c7fd_PlaylistManager's current status with
     * @return true only if the Audioplayer_1586181816_779135c7fd_PlaylistManager's current status is
     * {@link LoadStatus#EXPANDING EXPANDING}
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == LoadStatus.EXPANDING;
    }

    /**
     * Determine whether the Audioplayer_1586181816_779135c7fd_PlaylistManager is currently <strong>loading</strong>
     * or <strong>expanding</strong> a Playlist. Checks the Audioplayer_1586181816_779135c7fd_PlaylistManager's
     * {@link LoadStatus status}.
     *
     * @param ctx a Context to get the Audioplayer_1586181816_779135c7fd_PlaylistManager's status with
     * @return true if the Audioplayer_1586181816_779135c7fd_PlaylistManager's status is either {@link
     * LoadStatus#LOADING LOADING}
     * or {@link LoadStatus#EXPANDING EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Determine whether the Audioplayer_1586181816_779135c7fd_PlaylistManager is currently <strong>saving</strong>
     * or <strong>expanding</strong> a Playlist. Checks the Audioplayer_1586181816_779135c7fd_PlaylistManager's
     * {@link LoadStatus status}.
     *
     * @param ctx a Context to get the Audioplayer_1586181816_779135c7fd_PlaylistManager's status with
     * @return true if the Audioplayer_1586181816_779135c7fd_PlaylistManager's status is either {@link
     * LoadStatus#SAVING SAVING}
     * or {@link LoadStatus#EXPANDING EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus status = readStatus(ctx);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this instance, and onCreate runs before any intent is
        // delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * if there's a running loader: cancel it
         */
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before anything else, so isLoadingOrExpanding reports true for
                // the whole time this intent is being handled.
                setStatus(LoadStatus.LOADING);
                long ageLimit;
                String filename = intent.getStringExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME");
                ageLimit = intent.getLongExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // When the filename is null, broadcastError leaves out the filename extra, and
                // receivers get only the STATUS of ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, ageLimit);
                    // Cancellation is checked after loadPlaylist returns because a CANCEL can
                    // arrive mid-load. The cancelled flag is never reset in this class, so once
                    // set it also affects every later intent handled by the same instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        broadcastPlaylistNotLoaded(filename);
                    } else if (p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    }
                }
            } else if ("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // This reads the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist
                // call. When there is none, the expand fails with ERROR_EXPANDING.
                Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured up front so that the error broadcasts below can name the
                    // playlist even when expansion fails.
                    String id = p.id;
                    int filesResId = 0, titlesResId = 0, descsResId = 0, typesResId = 0;
                    // All four IDs must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, including the
                    // default of 0.
                    filesResId = intent.getIntExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving. A null filename still reads the flag, and
                    // if it is true, savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // If a CANCEL has already arrived, the method stops before any resources are
                    // read and returns immediately.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        expandedPlaylist = null;
                        return;
                    } else if (p == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources r = getResources();
                        if (r == null) {
                            expandedPlaylist = null;
                        } else {
                            // Kept in the field so that onStartCommand and onDestroy can cancel
                            // the build while it runs.
                            expander = new PlaylistBuilder(p.id, p.name);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] trackFiles = r.getStringArray(filesResId);
                                String[] trackTitles = r.getStringArray(titlesResId);
                                String[] trackDescriptions = r.getStringArray(descsResId);
                                String[] trackTypes = r.getStringArray(typesResId);
                                // The expanded playlist takes its metadata from the source
                                // playlist, and its tracks come from the resource arrays.
                                expander.author = p.author;
                                expander.imageUrl = p.imageUrl;
                                expander.description = p.description;
                                expander.created = p.created;
                                // The four arrays are handed over together as the per-track files,
                                // titles, descriptions and types.
                                expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked first, so an interrupted build is reported as
                    // CANCELLED_EXPANDING even when expandedPlaylist is also null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist, as the broadcast carries it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcastPlaylistExpanded replaces currentPlaylist with the expanded
                            // version, so a later SAVE intent writes the expanded tracks.
                            broadcastPlaylistExpanded(expandedPlaylist, expandedPlaylist.id);
                        }
                        // Saving happens after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // When currentPlaylist is null, savePlaylist reports ERROR_SAVING and writes
                // nothing.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued. That lets
        // CANCEL take effect while onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly. loadPlaylist and
                    // onHandleIntent then detect this through isCancelled.
                    loader.state = PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call still queues the intent, so a CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty or null filename ends with an ERROR_SAVING broadcast that
        // carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // This replaces the loader field, so onDestroy now sees a saving loader and, with the
            // status at SAVING, does not cancel it.
            loader = new PlaylistFile(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(LoadStatus newStatus) {
        // The field feeds the STATUS extra in broadcasts, and the preference feeds readStatus for
        // the static helpers. Both must be updated together.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString(key, status.name());
                // commit writes synchronously, so the new status is already stored before any
                // broadcast that follows, and a receiver calling readStatus sees it.
                pe.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failing status before
     * calling this method. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // currentPlaylist is set before the broadcast, because the broadcast carries only the
        // filename and id. Receivers fetch the playlist itself through getCurrentPlaylist.
        currentPlaylist = playlist;
        final String playlistId = playlist.id;
        Intent broadcast = new Intent();
        broadcast.setAction("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
        // As with loading, the shared playlist is replaced first, so receivers of
        // PLAYLIST_EXPANDED can read the expanded version by its id.
        currentPlaylist = playlist;
        Intent broadcast = new Intent();
        broadcast.setAction("com.oblerix.djaktakbsaloans.Audioplayer_1586181816_779135c7fd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.oblerix.djaktakbsaloans.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

}
