package com.elvovex.lagu_via_vallen_terbaru;

/**
 * Hears the tags TrackInfo read for a track, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
