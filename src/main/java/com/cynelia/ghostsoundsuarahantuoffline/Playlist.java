/*
 * Holds a playlist's metadata and track list, with two helpers that produce one. PlaylistLoader
 * reads and writes a binary file in app-private storage: a save time, the six metadata strings, a
 * track count, then four strings per track. Each string is prefixed by a boolean that marks null.
 * PlaylistExpander fills a new playlist from parallel arrays and applies its own metadata fields
 * in build. Both keep their progress in a volatile LoadState so another thread can cancel them,
 * and a cancelled run stops early and stays CANCELLED.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. {@link PlaylistLoader} keeps it in a file of the app's
 * private files; {@link PlaylistExpander} builds its tracks from string arrays.
 */
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;

    /**
     * Final reference to a mutable list, which load and expand fill in order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist file (with the time it was saved) or saves one. The state can be set to
     * CANCELLED from another thread; a running load then stops between tracks.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            DONE
        }

        /**
         * No cancel method exists here: another thread cancels by setting this field to CANCELLED
         * directly.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Read from the file by load, or set to the current time by save.
         */
        public long timestamp;

        /**
         * Given by the constructor for a save, or replaced only by a load that reads every track.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and another IOException when it
         * cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the id is read before the name,
                // matching the order save writes them.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.description = readString(in);
                loaded.author = readString(in);
                loaded.category = readString(in);
                loaded.artwork = readString(in);
                // A count of zero or less reads no tracks.
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    // Checked before each track. A cancelled load returns without replacing
                    // playlist, so createPlaylist keeps returning the previous value, which is
                    // null for a fresh loader.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    loaded.tracks.add(new AudioItem(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                playlist = loaded;
                // Only RUNNING moves to DONE, so a cancel that arrives after the last track keeps
                // CANCELLED even though playlist was replaced.
                if (state == LoadState.RUNNING) {
                    state = LoadState.DONE;
                }
            } catch (IOException e) {
                // FileNotFoundException also lands here and marks FAILED before being rethrown.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        /**
         * The context is unused. Without a constructor playlist, this returns null until a load
         * completes.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Save ignores an earlier CANCELLED and overwrites the state.
            state = LoadState.RUNNING;
            // Set before writing, so it is the value the next load reads.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.description);
                writeString(out, playlist.author);
                writeString(out, playlist.category);
                writeString(out, playlist.artwork);
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.path);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
                // DONE is set before try-with-resources closes the stream. If the final flush in
                // close throws, the catch turns the state into FAILED.
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Example: null takes one false byte, while "ab" takes a true byte, a two-byte UTF length
         * and two bytes, five in all.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        /**
         * Mirrors writeString, so each string must have been written by it.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata from the parallel arrays of track
     * files, titles, descriptions and types.
     */
    public static class PlaylistExpander {

        public String description;
        public String author;
        public String category;
        public String artwork;

        /**
         * Private, unlike PlaylistLoader's state, so other threads cancel only through cancel().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, since each is
         * indexed by the files loop.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // A cancel keeps the tracks added so far in the playlist.
                if (state == PlaylistLoader.LoadState.CANCELLED) {
                    return this;
                }
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * Copies the metadata fields on each call and returns the same instance. It works after a
         * cancel too, giving the partial track list.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
