package com.oblerix.djaktakbsaloans;

/**
 * A track ready to play: the URL or path the player opens.
 */
final class Track {
    final String url;

    Track(String url) {
        this.url = url;
    }
}
