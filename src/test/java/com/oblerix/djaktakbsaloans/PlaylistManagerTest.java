/*
 * Drives six playlist manager service classes by reflection, sending them started intents through
 * Host and recording every local broadcast they send. Each row names a class together with its
 * static methods for the action prefix, the current playlist's getter and setter, the load status
 * and the loading flag, since those names differ between classes. Each test sets or clears the
 * static current playlist, sends an intent, runs the host until idle, then checks the latest
 * broadcast's action suffix and STATUS extra, the status method and the current playlist. Actions
 * are built as prefix plus "action." plus a name; broadcasts as prefix plus "broadcast." plus a
 * name.
 */
package com.oblerix.djaktakbsaloans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each of the six playlist managers, run as Android runs a started service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix for every class, while action and broadcast names use the
     * class's own prefix.
     */
    private static final String EXTRA = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.";
    /**
     * The titles that replace a playlist's tracks after expanding with the track arrays, for each
     * class except the one assertExpanded singles out.
     */
    private static final String[] TITLES = {"Track 1", "Track 2", "Radio"};

    /**
     * Columns: class name, prefix getter, playlist accessor suffix (joined to "get" and "set"),
     * status method, loading-flag method.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {"AudioplayerPlaylistManager", "getActionPrefix", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"Audioplayer_1586181809_2ca2382265_PlaylistManager", "getActionPrefix", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"Audioplayer_1586181814_ce2a9824a3_PlaylistManager", "getActionPrefix", "LoadedPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"Audioplayer_1586181816_31c4a1ae50_PlaylistManager", "getActionPrefix", "SharedPlaylist", "readStatus", "isLoading"},
            {"Audioplayer_1586181816_779135c7fd_PlaylistManager", "getActionPrefix", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding"},
            {"Audioplayer_1602501342_bea24eb51c_PlaylistManager", "getPrefix", "CurrentPlaylist", "getStatus", "isLoadingOrExpanding"},
        });
    }

    private final Class<?> manager;
    private final String prefix;
    private final String playlistAccessor;
    private final String statusReader;
    private final String loadingReader;
    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Every broadcast received during a test, in arrival order; last and lastStatusExtra read its
     * final element.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String manager, String prefixGetter, String playlistAccessor,
                               String statusReader, String loadingReader) throws Exception {
        this.manager = Class.forName("com.oblerix.djaktakbsaloans." + manager);
        // The prefix is read once per test instance by calling the class's static getter.
        this.prefix = ReflectionHelpers.callStaticMethod(this.manager, prefixGetter);
        this.playlistAccessor = playlistAccessor;
        this.statusReader = statusReader;
        this.loadingReader = loadingReader;
    }

    @Before
    public void listen() {
        // The current playlist is static, so it is cleared before each test.
        setCurrent(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An IntentFilter matches only when it lists every category the intent carries, so this
        // lets broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the fresh instance left by the Host constructor; delivery goes through the
        // main looper, which host.run idles.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void savesAndLoadsTheCurrentPlaylist() {
        setCurrent(playlist());
        send("SAVE", EXTRA + "FILENAME", "saved");
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(LoadStatus.SAVED, status());

        setCurrent(null);
        // The class's own factory builds this load intent, so the test also checks it reaches the
        // same service.
        context.startService((Intent) ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, context), ClassParameter.from(String.class, "saved")));
        host.run();
        assertEquals("PLAYLIST_LOADED", last());
        // Index 1 is the load broadcast, which relies on the save having sent exactly one
        // broadcast before it.
        assertEquals("id", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("author", current().author);
        assertArrayEquals(new String[] {"First"}, current().titles);
        assertEquals(LoadStatus.FRESH, status());
        // The declared parameter type must be ContextWrapper for the reflective lookup to find the
        // method.
        assertFalse((Boolean) ReflectionHelpers.callStaticMethod(manager, loadingReader,
                ClassParameter.from(android.content.ContextWrapper.class, context)));
    }

    @Test
    public void reportsWhyNothingWasLoadedOrSaved() {
        // With no current playlist, saving must report ERROR_SAVING and write no file.
        send("SAVE", EXTRA + "FILENAME", "nothing");
        assertEquals("ERROR", last());
        assertEquals("ERROR_SAVING", lastStatusExtra());
        assertFalse(context.getFileStreamPath("nothing").exists());

        send("LOAD", EXTRA + "FILENAME", "missing");
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", lastStatusExtra());

        setCurrent(playlist());
        send("SAVE", EXTRA + "FILENAME", "old");
        File file = context.getFileStreamPath("old");
        // Backdates the file by 2 × 86,400,000 ms (two days), so a one-day maximum age makes the
        // next load STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send("LOAD", EXTRA + "FILENAME", "old", EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("STALE", lastStatusExtra());

        // An empty filename is reported as a loading error, not as NOT_FOUND, and the status
        // method agrees.
        send("LOAD", EXTRA + "FILENAME", "");
        assertEquals("ERROR", last());
        assertEquals("ERROR_LOADING", lastStatusExtra());
        assertEquals(LoadStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandsWithTheTrackArraysAndSavesAfter() {
        setCurrent(playlist());
        expand(R.array.track_titles, true);
        // Skipping the prefix and the ten characters of "broadcast." leaves the first broadcast's
        // name, which must be the expansion; the save follows it.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(prefix.length() + 10));
        assertEquals("PLAYLIST_SAVED", last());
        assertExpanded(current());
        // Expanding must also publish the very same playlist object to AudioService's static
        // field.
        assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        setCurrent(null);
        // "expanded" is the filename expandIntent passes, so this reloads what the expansion
        // saved.
        send("LOAD", EXTRA + "FILENAME", "expanded");
        assertEquals("PLAYLIST_LOADED", last());
        assertExpanded(current());
    }

    @Test
    public void expandingNeedsACurrentPlaylistAndArraysOfOneLength() {
        // With no current playlist, expanding must fail.
        expand(R.array.track_titles, false);
        assertEquals("ERROR_EXPANDING", lastStatusExtra());

        setCurrent(playlist());
        // Titles come from a platform array instead of the track titles, and the test expects
        // expansion to fail because its length does not match the other arrays.
        expand(android.R.array.emailAddressTypes, false);
        assertEquals("ERROR_EXPANDING", lastStatusExtra());
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsAQueuedLoadOrExpand() {
        setCurrent(playlist());
        // Starting the service directly gives the instance, whose IntentService worker looper is
        // then paused.
        IntentService service = host.start(new Intent(prefix + "action.START").setClass(context, manager));
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // While the worker is paused, LOAD, EXPAND and CANCEL are all started before any of them
        // is handled, so CANCEL can act on the other two while they are still queued.
        ShadowLooper.pauseLooper(worker);
        context.startService(new Intent(prefix + "action.LOAD").setClass(context, manager)
                .putExtra(EXTRA + "FILENAME", "missing"));
        context.startService(expandIntent(R.array.track_titles, false));
        context.startService(new Intent(prefix + "action.CANCEL").setClass(context, manager));
        host.run();
        ShadowLooper.unPauseLooper(worker);
        host.run();

        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals("CANCELLED_LOADING", statuses.get(0));
        assertTrue(statuses.toString(), statuses.contains("CANCELLED_EXPANDING"));
        // A cancelled expand must leave the one-track playlist untouched.
        assertEquals("id", current().id);
        assertArrayEquals(new String[] {"First"}, current().titles);
    }

    private void assertExpanded(Playlist expanded) {
        assertEquals("id", expanded.id);
        assertEquals("name", expanded.name);
        // Only the class whose simple name contains this string keeps the source track ahead of
        // the array tracks and ends with no author; the others replace the tracks with TITLES and
        // keep the author.
        boolean keepsSourceTracks = manager.getSimpleName().contains("1586181814");
        assertArrayEquals(keepsSourceTracks ? new String[] {"First", "Track 1", "Track 2", "Radio"} : TITLES, expanded.titles);
        assertEquals(keepsSourceTracks ? null : "author", expanded.author);
        // Every expansion must keep files and titles at the same length.
        assertEquals(expanded.titles.length, expanded.files.length);
    }

    private void expand(int titles, boolean save) {
        context.startService(expandIntent(titles, save));
        host.run();
    }

    /**
     * Points all four array extras at the track arrays except the titles, saves under "expanded",
     * and saves only when asked.
     */
    private Intent expandIntent(int titles, boolean save) {
        return new Intent(prefix + "action.EXPAND").setClass(context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "expanded")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * Extras come as key/value pairs; Long values go in as long extras (as MAX_AGE_MILLISECS
     * needs) and everything else as strings.
     */
    private void send(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action).setClass(context, manager);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        context.startService(intent);
        host.run();
    }

    /**
     * A one-track playlist with every field set, so loads and expansions can be checked field by
     * field.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "id";
        playlist.name = "name";
        playlist.author = "author";
        playlist.files = new String[] {"/music/first.mp3"};
        playlist.titles = new String[] {"First"};
        playlist.descriptions = new String[] {"the first"};
        playlist.trackTypes = new String[] {"audio/mpeg"};
        return playlist;
    }

    private String last() {
        // Strips the prefix and "broadcast." from the latest broadcast's action; with no broadcast
        // yet, get throws.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length() + "broadcast.".length());
    }

    private String lastStatusExtra() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private LoadStatus status() {
        return ReflectionHelpers.callStaticMethod(manager, statusReader,
                ClassParameter.from(android.content.ContextWrapper.class, context));
    }

    private Playlist current() {
        // Calls the class's static getter named "get" plus the accessor; setCurrent calls the
        // matching setter.
        return ReflectionHelpers.callStaticMethod(manager, "get" + playlistAccessor);
    }

    private void setCurrent(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "set" + playlistAccessor, ClassParameter.from(Playlist.class, playlist));
    }
}
