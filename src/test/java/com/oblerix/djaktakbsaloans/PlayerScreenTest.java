/*
 * Builds each player screen class through a full Robolectric activity setup and checks what it
 * shows and does. It checks the grid titles after a first and a second start, that a tap leaves
 * the shared AudioService.player started on the expected source or sets the screen's error field,
 * and that a long-press shows a progress dialog and then an info dialog or a toast. A local HTTP
 * server supplies a .pls playlist so the remote case has a reachable URL. start optionally saves a
 * playlist file before the screen is built, and the Host delivers started service intents and
 * idles loopers so background work settles before each assertion.
 */
package com.oblerix.djaktakbsaloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each player screen from its own start, as Robolectric starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Each row gives a screen class's simple name and the name of the field where that screen
     * keeps its last error; the first column also labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"AudioPlayerActivity", "errorMessage"},
            {"Audioplayer_1590344611_2663f12f24", "lastErrorMessage"},
            {"Audioplayer_1586181814_ce2a9824a3", "lastErrorMessage"},
            {"Audioplayer_1586181816_31c4a1ae50", "loadError"},
            {"Audioplayer_1586181816_779135c7fd", "lastLoadError"},
        });
    }

    private final Class<? extends PlayerScreen> screenClass;
    private final String errorField;
    /**
     * The application is read at field initialisation, after Robolectric has set up the test's
     * environment.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new Host per test also resets the shared LocalBroadcastManager instance.
     */
    private final Host host = new Host();
    private HttpServer server;

    public PlayerScreenTest(String screen, String errorField) throws Exception {
        // asSubclass throws ClassCastException when the named class is not a PlayerScreen, so a
        // bad row fails before any test body runs.
        this.screenClass = Class.forName("com.oblerix.djaktakbsaloans." + screen).asSubclass(PlayerScreen.class);
        this.errorField = errorField;
    }

    @Before
    public void serve() throws IOException {
        // The player is static, so one left by an earlier test could satisfy the tap test's wait
        // before anything new is played.
        AudioService.player = null;
        // Port 0 lets the system choose a free port, which the tap test reads back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // A one-entry PLS body whose File1 is the path the tap test expects to hear for the
            // .pls cell.
            byte[] body = "[playlist]\nNumberOfEntries=1\nFile1=/music/stream.mp3\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A zero delay closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndTheNextStartLoadsThem() {
        // No playlist is saved here, so the first start must build its list from the track arrays
        // and write PLAYLIST_FILENAME; the second start then reads that file and must show the
        // same three titles.
        assertEquals(List.of("Track 1", "Track 2", "Radio"), titles(start()));
        assertTrue(context.getFileStreamPath(PlayerScreen.PLAYLIST_FILENAME).exists());
        assertEquals(List.of("Track 1", "Track 2", "Radio"), titles(start()));
    }

    @Test
    public void tapPlaysTheTrackOrThePlaylistsFirstEntry() throws Exception {
        // One M3U with a single entry after its header and one with only the header, so the empty
        // one has nothing to play.
        File m3u = write("list.m3u", "#EXTM3U\n/music/entry.mp3\n");
        File empty = write("empty.m3u", "#EXTM3U\n");
        String pls = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls";
        // Cells 0 to 2 (a file, an M3U, a PLS URL) are expected to play; cells 3 and 4 (a missing
        // list and an empty list) are expected to set the error field.
        PlayerScreen screen = start("/music/song.mp3", m3u.getPath(), pls, "/missing/list.m3u", empty.getPath());
        String[] played = {"/music/song.mp3", "/music/entry.mp3", "/music/stream.mp3"};
        for (int i = 0; i < played.length; i++) {
            DataSource track = DataSource.toDataSource(played[i]);
            // Registers a 1000 ms duration and no preparation delay for the expected source, so
            // the shadow player can prepare and start it.
            ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(1000, 0));
            Host.gridCells(screen).get(i).performClick();
            // The wait passes only once the shared player holds this source, which keeps a player
            // from the previous tap from ending it early.
            host.await(() -> AudioService.player != null && track.equals(shadowOf(AudioService.player).getDataSource()));
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioService.player).getState());
        }
        for (int i = 3; i < 5; i++) {
            // Clearing the field first means the wait sees an error raised by this tap, not one
            // left by the last.
            ReflectionHelpers.setField(screen, errorField, null);
            Host.gridCells(screen).get(i).performClick();
            host.await(() -> ReflectionHelpers.getField(screen, errorField) != null);
        }
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        // Metadata lookups for the broken file throw, which drives the toast branch checked at the
        // end.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"), new IllegalArgumentException());
        PlayerScreen screen = start("/music/tagged.mp3", "/music/plain.mp3", "http://127.0.0.1:9/remote.mp3", "/music/broken.mp3");

        assertTrue(info(screen, 0).contains("The Artist\nThe Album"));
        // The plain file has no registered metadata, so nothing like the tagged artist or album
        // may appear.
        assertFalse(info(screen, 1).contains("The"));
        // The remote cell only has to pass the checks inside info.
        info(screen, 2);

        Host.gridCells(screen).get(3).performLongClick();
        host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, no progress dialog may remain.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /** Long-presses the cell, sees dialog 3, then gives dialog 2's text, titled with the track's. */
    private String info(PlayerScreen screen, int cell) throws Exception {
        TextView view = Host.gridCells(screen).get(cell);
        view.performLongClick();
        // The progress dialog must already exist right after the long-press, before the host runs
        // anything.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.await(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(view.getText(), shadowOf(dialog).getTitle());
        String text = shadowOf((AlertDialog) dialog).getMessage().toString();
        // Dismissed before returning so the next call starts with no info dialog showing.
        dialog.dismiss();
        return text;
    }

    /**
     * With files, saves a playlist whose titles are "Title 0", "Title 1" and so on; with none,
     * leaves storage as it is.
     */
    private PlayerScreen start(String... files) {
        if (files.length > 0) {
            Playlist playlist = new Playlist();
            playlist.files = files;
            playlist.titles = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                playlist.titles[i] = "Title " + i;
            }
            // Descriptions and track types reuse the titles array, so all four arrays have one
            // length.
            playlist.descriptions = playlist.titles;
            playlist.trackTypes = playlist.titles;
            try {
                new Playlist.PlaylistFile(playlist).save(context, PlayerScreen.PLAYLIST_FILENAME);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // setup takes the activity through create, start and resume; host.run then delivers any
        // services it started.
        PlayerScreen screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        return screen;
    }

    /**
     * Reads the text of each cell in grid order.
     */
    private static List<String> titles(PlayerScreen screen) {
        List<String> titles = new ArrayList<>();
        for (TextView cell : Host.gridCells(screen)) {
            titles.add(cell.getText().toString());
        }
        return titles;
    }

    /**
     * Writes into the app's files directory, replacing any earlier file of that name, and returns
     * the file so its path can go into a playlist.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(context.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }
}
