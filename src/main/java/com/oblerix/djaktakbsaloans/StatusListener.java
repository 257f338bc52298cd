/*
 * Callback told the new cache status of the item under a key.
 */
package com.oblerix.djaktakbsaloans;

import com.oblerix.djaktakbsaloans.CacheItem.CacheItemStatus;

interface StatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
