/*
 * Receives tags from TrackInfo.read, which may be null when a file has none.
 */
package com.oblerix.djaktakbsaloans;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
