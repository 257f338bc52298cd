/*
 * Drives AudioCacheService through started intents and direct calls against a local HTTP server.
 * Each test checks the local broadcasts, the download notification's progress, item status and
 * files on disk. The server's handler sends SIZE bytes in two halves, answers 404 for paths
 * starting with /missing and pauses /slow bodies between halves. The receiver records every
 * broadcast except PROGRESS as "NAME key" in broadcasts. Tests step the service with host.run,
 * deliver or await before checking results.
 */
package com.oblerix.djaktakbsaloans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.oblerix.djaktakbsaloans.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService as a caller uses it, its workers run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.oblerix.djaktakbsaloans.";
    /**
     * The server declares this length and writes it as two halves of 10000, so a full download is
     * 20000 bytes.
     */
    private static final int SIZE = 20000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * slowStarted opens once the first half of a /slow body is flushed; slowRelease holds back the
     * second half until a test or stop counts it down, with a ten-second limit.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Makes cache file names unique per run, so files left in the app's files directory by other
     * tests can't be picked up.
     */
    private final String prefix = "cache" + System.nanoTime();
    private HttpServer server;
    private String base;
    private String acceptHeader;
    private int notifiedProgress;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 takes any free port; the cached thread pool keeps a paused /slow handler from
        // blocking other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Keeps only the latest request's Accept header for later assertions.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            boolean audio = path.endsWith(".mp3");
            // Only paths ending in .mp3 get audio/mpeg, so /page answers as text/html and is
            // expected to end in ERROR.
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html");
            // /missing.mp3 gets 404 with a body, testing that a failed status leaves no file.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                if (path.startsWith("/slow")) {
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        service = host.start(new Intent(PREFIX + "AudioCache.action.START").setClass(context, AudioCacheService.class));
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        // Listens for the cache service's broadcasts plus FileDownloader's PROGRESS.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // PROGRESS is turned into the notification's current progress instead of a list
                // entry; the download test expects it to reach SIZE.
                if (action.endsWith("PROGRESS")) {
                    Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    notifiedProgress = notification.extras.getInt(Notification.EXTRA_PROGRESS);
                } else {
                    // SAVED and LOADED carry FILENAME instead of FROM_URI, so the entry names the
                    // cache file.
                    String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
                    broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                            + (uri != null ? uri : intent.getStringExtra(PREFIX + "extra.FILENAME")));
                }
            }
        }, filter);
    }

    @After
    public void stop() {
        // Releases any paused /slow handler so server.stop doesn't wait on it.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsAUrlIntoTheCacheOnce() {
        String url = base + "/song.mp3";
        download(url);
        assertEquals(List.of("DOWNLOADING " + url, "DOWNLOADED " + url), broadcasts);
        assertEquals("audio/*", acceptHeader);
        assertEquals(SIZE, notifiedProgress);
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(SIZE, new File(service.getFilePath(url)).length());

        // A repeat request is answered from the cache and the service leaves the foreground.
        download(url);
        assertEquals("ALREADY_IN_CACHE " + url, last());
        assertTrue(shadowOf(service).isForegroundStopped());

        // One case is rejected for its MIME type and one for its status; both must end in ERROR
        // with no file left.
        for (String failing : new String[] {base + "/page", base + "/missing.mp3"}) {
            download(failing);
            assertTrue(last().startsWith("ERROR"));
            assertEquals(CacheItemStatus.ERROR, service.getItem(failing).status);
            assertFalse(new File(service.getFilePath(failing)).exists());
        }
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        // The download is delivered, then the test waits for the first half so the worker is
        // mid-read when the cancel is handled.
        context.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        host.deliver();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.cancelDownload(url);
        host.deliver();
        // The worker is blocked in a read and polls the cancel only between reads, so the second
        // half must be released for it to notice.
        slowRelease.countDown();
        host.await(() -> service.getItem(url).status == CacheItemStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void deletesADownloadedFile() throws Exception {
        String url = base + "/song.mp3";
        download(url);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        context.startService(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", url));
        host.await(() -> last().equals("DELETED " + url));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // A deleted item stays known but returns to READY.
        assertEquals(CacheItemStatus.READY, service.getItem(url).status);
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String first = prefix + "first";
        String second = prefix + "second";
        String song = base + "/song.mp3";
        String other = base + "/other.mp3";
        String early = base + "/early.mp3";
        // Downloaded before first is opened, yet still expected to count as downloaded after the
        // switch.
        download(early);
        service.openCache(first);
        download(song);
        assertTrue(service.isDownloaded(early));
        context.startService(action("SAVE_CACHE"));
        host.run();
        assertEquals("SAVED " + first, last());
        assertTrue(context.getFileStreamPath(first).exists());

        service.openCache(second);
        download(other);
        // After registerCache(first, null), reopening first must load the saved file: song is
        // present and other, from the second cache, is absent.
        AudioCacheService.registerCache(first, null);
        service.openCache(first);
        host.run();
        assertTrue(broadcasts.contains("LOADED " + first));
        assertTrue(service.isDownloaded(song));
        assertFalse(service.hasItem(other));

        // Merging loads second's items into the open cache and removes second's file; with that
        // file gone, a second merge starts no service.
        service.mergeCache(second);
        host.await(() -> !context.getFileStreamPath(second).exists());
        assertEquals("LOADED " + second, last());
        assertTrue(service.isDownloaded(song));
        assertTrue(service.isDownloaded(other));

        service.mergeCache(second);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aBoundCallersDownloadForAnotherCacheFileIsMarkedInThatFile() {
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        String first = prefix + "first";
        String song = base + "/song.mp3";
        bound.openCache(first);
        host.run();
        // The download starts while first is open, finishes after the switch to second, and must
        // still be recorded in first once first is reopened.
        bound.startDownload(song);
        bound.openCache(prefix + "second");
        host.run();
        assertTrue(broadcasts.toString(), broadcasts.contains("DOWNLOADED " + song));

        AudioCacheService.registerCache(first, null);
        bound.openCache(first);
        host.run();
        assertTrue(bound.isDownloaded(song));
    }

    @Test
    public void evictsTheOldestItemAndItsFile() {
        String song = base + "/song.mp3";
        download(song);
        File file = new File(service.getFilePath(song));
        // One more download than the default size puts the cache one item over, so the oldest
        // item, song, is dropped and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.startDownload(base + "/track" + i + ".mp3");
        }
        // Runs the work queued on the main looper by the calls above before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DELETED " + song, last());
        assertFalse(file.exists());
        assertFalse(service.hasItem(song));
    }

    /**
     * Starts the download and lets host.run carry it through before the caller checks results.
     */
    private void download(String url) {
        context.startService(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
        host.run();
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name).setClass(context, AudioCacheService.class);
    }

    /**
     * Gives "" when nothing was broadcast, so string checks on it don't throw.
     */
    private String last() {
        return broadcasts.isEmpty() ? "" : broadcasts.get(broadcasts.size() - 1);
    }
}
