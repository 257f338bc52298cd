package com.oblerix.djaktakbsaloans;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Resolves an item's URL to the track to play on a worker thread, and answers on the main thread.
 * A .m3u or .pls playlist, a file or on the web, gives its first entry; any other URL is the
 * track itself. Errors: -1 when the playlist can't be read, -3 when it holds no entry.
 */
final class TrackLoader extends Thread {
    interface TrackLoadListener {
        void onTrackLoaded(Track track);

        void onLoadError(String message, int code);
    }

    private final String url;
    private final TrackLoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackLoader(String url, TrackLoadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            final String trackUrl = resolve(url);
            if (trackUrl == null) {
                answerError("No track in " + url, -3);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTrackLoaded(new Track(trackUrl));
                    }
                });
            }
        } catch (IOException e) {
            answerError("Unable to read " + url, -1);
        }
    }

    private void answerError(final String message, final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadError(message, code);
            }
        });
    }

    private static String resolve(String url) throws IOException {
        String lowerCase = url.toLowerCase(Locale.ROOT);
        boolean m3u = lowerCase.endsWith(".m3u");
        if (!m3u && !lowerCase.endsWith(".pls")) {
            return url;
        }
        InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (m3u && line.length() > 0 && !line.startsWith("#")) {
                    return line;
                }
                if (!m3u && line.toLowerCase(Locale.ROOT).startsWith("file") && line.indexOf('=') > 0) {
                    return line.substring(line.indexOf('=') + 1).trim();
                }
            }
        }
        return null;
    }
}
