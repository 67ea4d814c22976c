/*
 * Holds the four strings the player shows and plays for one playlist track. The constructor stores
 * them as given, without checks.
 */
package com.elvovex.lagu_via_vallen_terbaru;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /**
     * Tracks of this type are live streams, which carry no tags to read.
     */
    static final String TYPE_STREAM = "stream";

    /**
     * The title and description are what the track info dialog shows for this track.
     */
    String title;
    String description;
    /**
     * The URL the track is played from.
     */
    String location;
    /**
     * The track type from the playlist's track-type array, e.g. "file" or "stream".
     */
    String type;

    AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
