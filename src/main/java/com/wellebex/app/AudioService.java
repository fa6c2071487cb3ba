/*
 * Both hooks simply replace one static volatile Playlist, so whichever of a load or an expansion
 * reports last is the one kept, visible to every thread.
 */
package com.wellebex.app;

/**
 * The player's side of the playlists. The player itself is not part of this code: these are the
 * hooks through which PlaylistManager hands it a playlist, which it keeps as the one it plays.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(final Playlist p) {
        playlist = p;
    }
}
