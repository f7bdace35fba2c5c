package com.callavio.com;

/**
 * Told of a track's info on the main thread; null when the track has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
