/*
 * Builds a two-column grid, starts the subclass's load intent, and reacts to the manager's local
 * broadcasts. NOT_LOADED seeds an empty playlist and requests an EXPAND from the four track arrays
 * with saving, while LOADED or EXPANDED push getCurrentPlaylist into the adapter. Taps hand the
 * item's URL to TrackLoader. Long presses show dialog 3, read tags on a worker thread and post the
 * subclass's listener or runnables back to the UI thread. The subclass supplies the service
 * intent, action prefix, playlist holder and every result handler.
 */
package com.oblerix.djaktakbsaloans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * What the player screens share: a grid of the playlist's tracks, the playlist loaded through
 * the screen's manager (expanded from the track arrays and saved when none is saved yet), a
 * tapped track played and a long-pressed track's info shown in dialog 2, with dialog 3 while it
 * is read.
 */
abstract class PlayerScreen extends Activity implements View.OnClickListener, View.OnLongClickListener {
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Prefix of the extra keys the manager service reads; it is separate from the action prefix
     * that getActionPrefix supplies.
     */
    private static final String EXTRA = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.";

    private AudioItemAdapter adapter;
    private String dialogTitle = "";
    private String dialogText = "";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix. NOT_LOADED seeds a playlist whose id equals the file name it will
            // be saved under; both LOADED and EXPANDED fall to the else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                Playlist playlist = new Playlist();
                playlist.id = PLAYLIST_FILENAME;
                playlist.name = getString(R.string.app_name);
                setCurrentPlaylist(playlist);
                // The component is copied from the load intent so the EXPAND request goes to the
                // same service; SAVE_AFTER_EXPANDING asks it to store the result under
                // PLAYLIST_FILENAME.
                startService(new Intent(getActionPrefix() + "action.EXPAND")
                        .setComponent(createLoadIntent().getComponent())
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Reads whatever getCurrentPlaylist returns at this moment, so the subclass must
                // hold the loaded or expanded playlist before the broadcast arrives.
                adapter.setPlaylist(getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new AudioItemAdapter(this, this);
        grid.setAdapter(adapter);
        setContentView(grid);

        // Registered before the load starts, so an early answer from the service can't be missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Lets broadcasts sent with the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver keeps listening while the
        // activity is stopped but not destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Each clicked view's tag must hold its AudioItem, otherwise the cast throws.
        AudioItem item = (AudioItem) view.getTag();
        // TrackLoader posts its answer to the main looper, so the subclass's listener runs on the
        // UI thread.
        new TrackLoader(item.url, createTrackLoadListener(item)).start();
    }

    /**
     * Reads a local file's tags off the main thread; a URL that isn't a local file gets the
     * fallback dialog.
     */
    @Override
    public boolean onLongClick(View view) {
        final AudioItem item = (AudioItem) view.getTag();
        // Dismissing this progress dialog is left to the subclass's listener and runnables.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(item.url);
                // A plain path has no scheme and is read locally, as is a file URI; an http URL
                // gets the fallback.
                if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                    runOnUiThread(createInfoFallback(item));
                    return;
                }
                try {
                    // Returns null for a file without tags, and the listener receives that null;
                    // an unreadable file throws a RuntimeException caught below.
                    final TrackInfo info = TrackInfo.read(uri.getPath());
                    final TrackInfoListener listener = createTrackInfoListener(item);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    runOnUiThread(createInfoError());
                }
            }
        }).start();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused; dialog 2 takes its title and
        // text at creation, so a later setTrackInfo only shows after that dialog has been removed.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(dialogText).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * What dialog 2 shows: the title, then the other fields a line each, a null one empty.
     */
    final void setTrackInfo(String title, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // A newline goes in only once text exists, so ("A", null, "B") gives "A\n\nB" but
            // (null, "B") gives "B".
            text.append(text.length() > 0 ? "\n" : "").append(field == null ? "" : field);
        }
        dialogTitle = title == null ? "" : title;
        dialogText = text.toString();
    }

    /**
     * Must name the manager service's component; EXPAND requests reuse that component.
     */
    abstract Intent createLoadIntent();

    /**
     * The action names are formed by appending "broadcast.PLAYLIST_LOADED" and the like directly,
     * so the prefix must end where those parts begin.
     */
    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    abstract Runnable createInfoFallback(AudioItem item);

    abstract Runnable createInfoError();
}
