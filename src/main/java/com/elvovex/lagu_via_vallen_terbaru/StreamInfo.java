package com.elvovex.lagu_via_vallen_terbaru;

/**
 * What StreamResolver found for a track: the URL to play, after any redirects, and the content
 * type the server gave for it.
 */
public class StreamInfo {
    final String url;
    final String contentType;

    StreamInfo(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}
