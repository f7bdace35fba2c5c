package com.callavio.com;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that the playlist manager last loaded or expanded.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void notifyLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void notifyExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
