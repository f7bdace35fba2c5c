package com.callavio.com;

/**
 * A track's title, artist and album; each empty when unknown.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
    }
}
