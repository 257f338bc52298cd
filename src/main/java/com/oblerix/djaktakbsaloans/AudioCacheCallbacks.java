/*
 * Declares the per-item operations of the audio cache, each naming its item by a string: recording
 * an item's size, status and downloaded flag, and requesting, starting, cancelling or deleting its
 * download. Three of the calls report success as a boolean.
 */
package com.oblerix.djaktakbsaloans;

import android.app.PendingIntent;

import com.oblerix.djaktakbsaloans.CacheItem.CacheItemStatus;

/**
 * What AudioCacheService offers for the items of its cache, keyed by URL.
 */
interface AudioCacheCallbacks {
    void setSize(String fileName, int size);

    void setSizeAndStatus(String fileName, int size, CacheItemStatus status);

    void setStatus(String fileName, CacheItemStatus status);

    void setDownloaded(String fileName, boolean loaded);

    boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean startDownload(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);
}
