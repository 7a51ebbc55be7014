package com.brabevik.arijitsinghbest2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    String id;
    String title;
    String description;
    String category;
    String coverArt;
    String options;
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist() {
    }

    Playlist(PlaylistStore store, Context context) {
        copyFrom(store);
    }

    void copyFrom(Playlist p) {
        id = p.id;
        title = p.title;
        description = p.description;
        category = p.category;
        coverArt = p.coverArt;
        options = p.options;
        tracks.addAll(p.tracks);
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, with the time of the save.
     */
    static class PlaylistStore extends Playlist {
        enum PlaylistStoreState {PENDING, RUNNING, FINISHED, CANCELLED, FAILED}

        volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        long timestamp;

        PlaylistStore() {
        }

        PlaylistStore(Playlist p) {
            copyFrom(p);
        }

        boolean isCancelled() {
            return (state == PlaylistStoreState.CANCELLED);
        }

        void load(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = PlaylistStoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                description = json.optString("description", null);
                category = json.optString("category", null);
                coverArt = json.optString("coverArt", null);
                options = json.optString("options", null);
                JSONArray a = json.getJSONArray("tracks");
                for (int i = 0; (i < a.length()) && !isCancelled(); i++) {
                    JSONObject t = a.getJSONObject(i);
                    tracks.add(new Track(t.optString("file", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null)));
                }
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
            if (!isCancelled()) state = PlaylistStoreState.FINISHED;
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray a = new JSONArray();
                for (Track t : tracks) {
                    a.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id)
                        .put("title", title).put("description", description).put("category", category)
                        .put("coverArt", coverArt).put("options", options).put("tracks", a);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
            state = PlaylistStoreState.FINISHED;
        }
    }

    /**
     * Builds a playlist with the given id and title from string arrays, one track per file.
     */
    static class PlaylistExpander extends Playlist {
        enum PlaylistExpanderState {PENDING, RUNNING, FINISHED, CANCELLED}

        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isCancelled() {
            return (state == PlaylistExpanderState.CANCELLED);
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistExpanderState.PENDING) state = PlaylistExpanderState.RUNNING;
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        Playlist build() {
            if (!isCancelled()) state = PlaylistExpanderState.FINISHED;
            Playlist p = new Playlist();
            p.copyFrom(this);
            return p;
        }
    }
}
