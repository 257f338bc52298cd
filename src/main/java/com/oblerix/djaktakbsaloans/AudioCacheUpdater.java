package com.oblerix.djaktakbsaloans;

import android.content.Intent;

import com.oblerix.djaktakbsaloans.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a key downloaded to a path in a cache file other than the open one, through its
 * registered map or else the file itself, and saves the file: SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new cache file
                }
            }
            cache.setFileName(key, AudioCacheService.getFileName(path));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItemStatus.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        send(reply(result, intent));
    }
}
