package com.brabevik.arijitsinghbest2020;

/**
 * Stand-in for the app's playback service, which is not part of this project: it only keeps the
 * playlist that Audio576426_PlaylistManager hands it.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
