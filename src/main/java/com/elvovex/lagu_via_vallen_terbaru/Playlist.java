/*
 * Holds a playlist's details and its ordered tracks, and converts both to and from JSON.
 * PlaylistLoader stores that JSON in a private app file with an added timestamp key and parses it
 * back. PlaylistExpander fills tracks from four parallel string arrays and hands out a copy
 * through build. Both track progress in a volatile LoaderState, so another thread can cancel
 * between read chunks or between tracks.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its details and tracks. The playlist managers load it with PlaylistLoader,
 * expand it with PlaylistExpander and save it with PlaylistLoader again.
 */
public class Playlist {
    String id;
    String name;
    String title;
    String artist;
    String artwork;
    String album;
    String genre;
    String country;
    String streamFormat;
    String audioFormat;
    String trackListFormat;
    String description;
    String cover;
    /**
     * Final, so the list is filled in place; toJson and fromJson keep its order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * org.json's put drops a key whose value is null, so unset fields are absent from the JSON
     * rather than stored as null.
     */
    JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (AudioItem track : tracks) {
            trackArray.put(new JSONObject()
                .put("title", track.title)
                .put("description", track.description)
                .put("location", track.location)
                .put("type", track.type));
        }
        return new JSONObject()
            .put("id", id)
            .put("name", name)
            .put("title", title)
            .put("artist", artist)
            .put("artwork", artwork)
            .put("album", album)
            .put("genre", genre)
            .put("country", country)
            .put("streamFormat", streamFormat)
            .put("audioFormat", audioFormat)
            .put("trackListFormat", trackListFormat)
            .put("description", description)
            .put("cover", cover)
            .put("tracks", trackArray);
    }

    /**
     * optString(key, null) turns each absent key back into null, so a null field survives a round
     * trip. The tracks array is required: without it getJSONArray throws JSONException.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
        playlist.title = json.optString("title", null);
        playlist.artist = json.optString("artist", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.album = json.optString("album", null);
        playlist.genre = json.optString("genre", null);
        playlist.country = json.optString("country", null);
        playlist.streamFormat = json.optString("streamFormat", null);
        playlist.audioFormat = json.optString("audioFormat", null);
        playlist.trackListFormat = json.optString("trackListFormat", null);
        playlist.description = json.optString("description", null);
        playlist.cover = json.optString("cover", null);
        JSONArray trackArray = json.getJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            playlist.tracks.add(new AudioItem(track.optString("title", null),
                track.optString("description", null), track.optString("location", null),
                track.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Reads a playlist file from the app's files folder, or writes one there with the time of
     * saving. A cancel from another thread sets state to CANCELLED.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the read loop in load.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * The playlist given to the constructor for save, or the one load parsed.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that can't be parsed
         * leaves the loader FAILED.
         */
        void load(Context context, String name) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(name)) {
                byte[] buffer = new byte[8192];
                // Stops at end of file or when state turns CANCELLED; a cancel takes effect only
                // between reads of up to 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancel leaves state CANCELLED, and playlist and timestamp as they were.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // The bytes are decoded as a whole after reading, so a UTF-8 character split
                // across two chunks still decodes correctly.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp key throws JSONException here and leaves the loader
                // FAILED with playlist unchanged.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Null if the loader was made without a playlist and no load has succeeded.
         */
        Playlist buildPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs the playlist given to the constructor; the file is replaced, since openFileOutput
         * with MODE_PRIVATE truncates.
         */
        void save(Context context, String name) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // Taken just before writing; the timestamp key goes only into the JSON written,
                // not into the playlist.
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString()
                    .getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so callers catch one exception type; state is FAILED before the throw.
                throw new IOException(e);
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return isLoading() || isSaving();
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a new playlist from the details set on it and one track per entry of the arrays
     * given to addTracks.
     */
    static class PlaylistExpander extends Playlist {
        /**
         * Its own state field, separate from any PlaylistLoader; it shares only the enum.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Arrays of different lengths add nothing and leave the expander FAILED.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            state = PlaylistLoader.LoaderState.LOADING;
            // Example: arrays of lengths 3, 3, 3 and 2 add no track and leave state FAILED, so
            // build returns null.
            if (files.length != titles.length || files.length != descriptions.length
                || files.length != types.length) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            // A cancel from another thread stops the loop between tracks; tracks already added
            // stay, and state stays CANCELLED.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                // Entry i of each array makes track i, with files[i] as its location.
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
            }
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Null unless addTracks completed.
         */
        Playlist build() {
            try {
                // The JSON round trip returns a separate plain Playlist with new AudioItem
                // objects, so later changes to the expander don't reach it; PENDING, FAILED or
                // CANCELLED give null.
                return state == PlaylistLoader.LoaderState.DONE ? fromJson(toJson()) : null;
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * May be called from another thread; state is volatile, so addTracks sees it on its next
         * loop check.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            // Only LOADING counts, since the expander never saves.
            return state == PlaylistLoader.LoaderState.LOADING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
