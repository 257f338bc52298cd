/*
 * Reads the title, artist, album and genre tags of a local file through MediaMetadataRetriever,
 * releasing the retriever on every path out.
 */
package com.oblerix.djaktakbsaloans;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a local audio file.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;

    /**
     * The file's tags, or null when it has none; throws when the file can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Throws IllegalArgumentException for a path it can't open; PlayerScreen catches it as
            // a RuntimeException.
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A file with none of the four tags gives null, not an empty TrackInfo.
            if (info.title == null && info.artist == null && info.album == null && info.genre == null) {
                return null;
            }
            return info;
        } finally {
            try {
                // Runs whether reading succeeds or throws, so the retriever is released even when
                // setDataSource fails.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
