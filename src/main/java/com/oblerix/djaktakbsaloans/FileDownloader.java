/*
 * Fetches one URL per request into a file and reports each stage through reply and send. A cancel
 * map is shared between the command path and the download loop. onStartCommand records a cancel's
 * time per URL before passing the intent on. onHandleIntent skips cancel intents, answers at once
 * for a cancelled request or an existing file, checks the status and MIME type, then streams the
 * body, polling isCancelled before each read.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras. A CANCEL for a URL stops the downloads
 * of it requested before the cancel; a response of an unacceptable MIME type is an error.
 */
public class FileDownloader extends AudioCacheTask {
    static final String ACTION_CANCEL = "com.oblerix.djaktakbsaloans.FileDownloader.action.CANCEL";

    // The time of the latest cancel of each URL
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded as the command arrives, so a download already reading this URL sees it at its
        // next poll; with no TIMESTAMP the cancel counts as now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI")) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were fully handled in onStartCommand and need no work here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(intent)) {
            send(reply("CANCELLED", intent));
            return;
        }
        // An existing file is reported DOWNLOADED without touching the network unless OVERWRITE is
        // set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply("DOWNLOADED", intent));
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 passes; a 404 or even a 204 becomes an ERROR through the catch below.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + code);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters and case are dropped before the lookup, so "Text/HTML; charset=utf-8" is
            // matched as "text/html"; list entries must be lower case and have no parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(url + ": " + type);
            }
            // -1 when the server sends no length, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            send(reply("DOWNLOADING", intent));
            long bytesRead = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked before each read, so it takes effect after at most one more
                // chunk of up to 8192 bytes; a 20000-byte body sends at least three PROGRESS
                // replies, the last carrying 20000.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesRead += count;
                    send(reply("PROGRESS", intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", bytesRead)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // The streams are closed by now, so the partial file can be removed; a cancel arriving
            // after the last read also ends as CANCELLED.
            if (isCancelled(intent)) {
                file.delete();
                send(reply("CANCELLED", intent));
            } else {
                send(reply("DOWNLOADED", intent));
            }
        } catch (IOException e) {
            file.delete();
            // String.valueOf turns a null message into the text "null".
            send(reply("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // With a cancel stamped 1000, requests stamped 999 or 1000 count as cancelled and one
        // stamped 1001 runs; an unstamped request counts as 0 and is stopped by any cancel of its
        // URL.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }
}
