/*
 * A playlist track: its display name, URL, description and type, all in public fields that can be
 * changed in place, as a rename does.
 */
package com.callavio.com;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String name;
    /**
     * the track's URL
     */
    public String source;
    public String description;
    public String trackType;

    public AudioItem(String name, String source, String description, String trackType) {
        this.name = name;
        this.source = source;
        this.description = description;
        this.trackType = trackType;
    }
}
