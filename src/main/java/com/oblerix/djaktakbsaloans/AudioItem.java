package com.oblerix.djaktakbsaloans;

/**
 * One track of a playlist as the player screens show it.
 */
final class AudioItem {
    final String title;
    final String url;
    final String description;

    AudioItem(String title, String url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }
}
