/*
 * Holds playlist metadata with parallel track arrays. PlaylistFile reads and writes one playlist
 * in a binary format: five nullable strings, the created long, a track count, then four nullable
 * strings per track. Its state moves through begin and end, with CANCELLED sticky. PlaylistBuilder
 * accumulates track arrays across addTracks calls and copies them into a new Playlist on build,
 * returning null on a cancel or on mismatched lengths.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A playlist: its metadata and its tracks as parallel arrays, {@code files} holding each track's
 * URL or path.
 */
class Playlist {
    String id;
    String name;
    String author;
    String imageUrl;
    String description;
    long created;
    /**
     * Index i of files, titles, descriptions and trackTypes describes the same track; save indexes
     * the other three by the length of files.
     */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /**
     * One playlist stored in the app's private files; {@code timestamp} is when the file was
     * saved. {@code state} may be set to CANCELLED from another thread while a load or save runs.
     */
    static class PlaylistFile {
        enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because the is-methods read it without the lock while another thread may write
         * CANCELLED.
         */
        volatile StoreState state = StoreState.PENDING;
        /**
         * Last-modified milliseconds of the file after the latest load or save, not a value stored
         * inside it.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none. A store cancelled
         * before or during the load stays CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // begin refuses only a cancelled store, so a DONE or FAILED store can be loaded again.
            if (!begin(StoreState.LOADING)) {
                return;
            }
            // openFileInput throws FileNotFoundException, an IOException, so a missing file also
            // marks the store FAILED before being rethrown.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                Playlist loaded = new Playlist();
                loaded.id = readString(in);
                loaded.name = readString(in);
                loaded.author = readString(in);
                loaded.imageUrl = readString(in);
                loaded.description = readString(in);
                loaded.created = in.readLong();
                // The count read here sizes all four arrays; a corrupt or truncated file surfaces
                // as an IOException from the reads below.
                int count = in.readInt();
                loaded.files = new String[count];
                loaded.titles = new String[count];
                loaded.descriptions = new String[count];
                loaded.trackTypes = new String[count];
                // A cancel ends the loop early, leaving the remaining entries null.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    loaded.files[i] = readString(in);
                    loaded.titles[i] = readString(in);
                    loaded.descriptions[i] = readString(in);
                    loaded.trackTypes[i] = readString(in);
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = loaded;
            } catch (IOException e) {
                end(StoreState.FAILED);
                // Rethrown after the state is set, so callers see FAILED unless a cancel came
                // first.
                throw e;
            }
            end(StoreState.DONE);
        }

        void save(Context context, String filename) throws IOException {
            if (!begin(StoreState.SAVING)) {
                return;
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.author);
                writeString(out, playlist.imageUrl);
                writeString(out, playlist.description);
                out.writeLong(playlist.created);
                // With null files, zero tracks are written; otherwise titles, descriptions and
                // trackTypes must be at least as long as files.
                int count = playlist.files == null ? 0 : playlist.files.length;
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    writeString(out, playlist.files[i]);
                    writeString(out, playlist.titles[i]);
                    writeString(out, playlist.descriptions[i]);
                    writeString(out, playlist.trackTypes[i]);
                }
            } catch (IOException e) {
                end(StoreState.FAILED);
                throw e;
            }
            // Taken after the stream is closed, so the modification time reflects the finished
            // write.
            timestamp = context.getFileStreamPath(filename).lastModified();
            end(StoreState.DONE);
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * begin and end share the lock, and neither overwrites CANCELLED once it is set.
         */
        private synchronized boolean begin(StoreState running) {
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end(StoreState result) {
            if (state != StoreState.CANCELLED) {
                state = result;
            }
        }

        boolean isPending() {
            return state == StoreState.PENDING;
        }

        /**
         * True only during a load or save; PENDING, DONE, FAILED and CANCELLED all give false.
         */
        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isLoading() {
            return state == StoreState.LOADING;
        }

        boolean isSaving() {
            return state == StoreState.SAVING;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        /**
         * A presence flag precedes each string, so null round-trips as null, distinct from "".
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * writeUTF fails with UTFDataFormatException, an IOException, for a string longer than
         * 65535 encoded bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds a playlist from the metadata set on it and the tracks appended with addTracks.
     * build() gives null when cancelled or when the track arrays differ in length.
     */
    static class PlaylistBuilder {
        private final String id;
        private final String name;
        String author;
        String imageUrl;
        String description;
        long created;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        /**
         * Volatile so another thread polling isPending or isRunning sees build's progress.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Each call grows every array by its argument; a null argument adds nothing, so
         * addTracks(two files, two titles, null, two types) leaves descriptions two short and
         * build returns null.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist();
                // Copying through append detaches the playlist's arrays from the builder and turns
                // a never-set array into an empty one, so a builder with no tracks builds an empty
                // playlist rather than null.
                playlist.files = append(files, null);
                playlist.titles = append(titles, null);
                playlist.descriptions = append(descriptions, null);
                playlist.trackTypes = append(trackTypes, null);
                int count = playlist.files.length;
                // Checked again before returning, so a cancel that lands while the metadata is
                // copied still gives null.
                if (cancelled || playlist.titles.length != count || playlist.descriptions.length != count
                        || playlist.trackTypes.length != count) {
                    return null;
                }
                playlist.id = id;
                playlist.name = name;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.description = description;
                playlist.created = created;
                return cancelled ? null : playlist;
            } finally {
                // Set even when null is returned, so isRunning turns false after every build.
                finished = true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * After a cancel the builder is neither pending nor running.
         */
        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }

        /**
         * A new array of both, a missing one counting as empty.
         */
        private static String[] append(String[] first, String[] second) {
            // Always a new array: append(null, ["a"]) gives ["a"], and append(["a"], ["b","c"])
            // gives ["a","b","c"].
            int firstLength = first == null ? 0 : first.length;
            int secondLength = second == null ? 0 : second.length;
            String[] result = new String[firstLength + secondLength];
            if (first != null) {
                System.arraycopy(first, 0, result, 0, firstLength);
            }
            if (second != null) {
                System.arraycopy(second, 0, result, firstLength, secondLength);
            }
            return result;
        }
    }
}
