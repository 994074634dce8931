package com.selrovik.ahmad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist: its id, title and other metadata, and its tracks in order. */
public class Playlist {
    /** One sound: its file (the player's data source), title, description and type. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String image;
    public final String language;
    public final List<Track> tracks;

    private Playlist(String id, String title, String description, String author, String image, String language, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.image = image;
        this.language = language;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /** Builds the playlist that handler read. */
    Playlist(FileHandler handler, Context context) {
        this(handler.id, handler.title, handler.description, handler.author, handler.image, handler.language, handler.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's files directory, with the time
     * it was saved. The file holds that time, the metadata, the track count and each track.
     */
    static class FileHandler {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private String id = "";
        private String title = "";
        private String description = "";
        private String author = "";
        private String image = "";
        private String language = "";
        private List<Track> tracks = new ArrayList<>();

        FileHandler() {
        }

        FileHandler(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            image = playlist.image;
            language = playlist.language;
            tracks = playlist.tracks;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when it can't be read. */
        void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                author = in.readUTF();
                image = in.readUTF();
                language = in.readUTF();
                List<Track> read = new ArrayList<>();
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    read.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                tracks = read;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finish();
        }

        /** Writes the playlist with the time of saving. */
        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String value : new String[] {id, title, description, author, image, language}) {
                    out.writeUTF(value);
                }
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    for (String value : new String[] {track.file, track.title, track.description, track.type}) {
                        out.writeUTF(value);
                    }
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finish();
        }

        /** Moves a pending handler to RUNNING; false when it was cancelled first. */
        private synchronized boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (!isCancelled()) {
                state = State.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata and the tracks of the arrays passed
     * to addTracks.
     */
    static class Expander {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        String description = "";
        String author = "";
        String image = "";
        String language = "";
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();
        /** Set when the arrays of a track differ in length. */
        private boolean mismatched;

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track for each file, with the title, description and type at its index. */
        synchronized Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
                mismatched = true;
                return this;
            }
            for (int i = 0; i < files.length; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** The playlist, or null when cancelled or when the arrays did not match. */
        synchronized Playlist build() {
            if (isCancelled()) {
                return null;
            }
            if (mismatched) {
                state = State.FAILED;
                return null;
            }
            state = State.FINISHED;
            return new Playlist(id, title, description, author, image, language, new ArrayList<>(tracks));
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
