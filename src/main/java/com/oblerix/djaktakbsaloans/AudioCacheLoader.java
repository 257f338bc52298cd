/*
 * Runs on the IntentService worker thread. It reads the cache file named in the FILENAME extra
 * into a fresh map sized by getDefaultCacheSize and registers that map only when the whole file
 * loaded. It then broadcasts the result, echoing the request's extras.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into a new map and registers it under the file's name: LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "LOADED";
        try {
            cache.load(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(reply(result, intent));
    }
}
