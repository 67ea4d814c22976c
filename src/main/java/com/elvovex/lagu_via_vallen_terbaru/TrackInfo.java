package com.elvovex.lagu_via_vallen_terbaru;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track, read with MediaMetadataRetriever. A tag the track lacks is "".
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;

    /**
     * Reads the track at location on a background thread, then hands the result to callback, or
     * runs onFailure when it can't be read, on the main thread.
     */
    static void load(String location, TrackInfoCallback callback, Runnable onFailure) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(location, new HashMap<String, String>());
                TrackInfo info = new TrackInfo();
                info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                mainHandler.post(() -> callback.onTrackInfoLoaded(info));
            } catch (RuntimeException e) {
                // setDataSource throws IllegalArgumentException or RuntimeException for a
                // location it can't read.
                mainHandler.post(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
