/*
 * Runs as a foreground IntentService. It writes the map registered under the FILENAME extra to the
 * app-private file of that name and broadcasts the result with the request's extras echoed.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;

import java.io.IOException;

/**
 * Saves the map registered under a file name to that file: SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheTask {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in onCreate, so the foreground notification is up before any request is handled.
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        send(reply(result, intent));
    }
}
