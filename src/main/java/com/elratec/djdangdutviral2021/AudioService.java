package com.elratec.djdangdutviral2021;

/**
 * Stand-in for the app's audio player service: it only keeps the playlist it is told of.
 */
public final class AudioService {
    /**
     * volatile so a playlist set on one thread is seen on others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Loading and expanding both replace the playlist; the last call wins.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
