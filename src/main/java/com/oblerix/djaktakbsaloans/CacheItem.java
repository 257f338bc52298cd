package com.oblerix.djaktakbsaloans;

/**
 * One cached URL: the name of its file in the cache directory, its size, status and whether
 * the file has been downloaded.
 */
class CacheItem {
    enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    CacheItemStatus status = CacheItemStatus.READY;
    boolean downloaded;

    static CacheItem empty() {
        return new CacheItem();
    }
}
