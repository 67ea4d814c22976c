package com.elvovex.lagu_via_vallen_terbaru;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Finds the stream behind a track's location on a background thread and answers on the main
 * thread. Error codes: -1 the location could not be read (an IOException), -2 the server answered
 * with an HTTP error status, -3 the answer is a web page (text/html), not audio.
 */
public class StreamResolver {
    private static final int TIMEOUT_MILLIS = 15000;

    interface StreamCallback {
        void onStreamResolved(StreamInfo info);

        void onStreamError(String message, int traceCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the headers are read; the connection is closed before the answer's body.
     */
    void resolve(String location, StreamCallback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                String contentType = connection.getContentType();
                // After the redirects this is the URL that answered.
                String url = connection.getURL().toString();
                if (code >= 400) {
                    String message = code + " " + connection.getResponseMessage();
                    mainHandler.post(() -> callback.onStreamError(message, -2));
                } else if (contentType != null
                        && contentType.toLowerCase(Locale.ROOT).startsWith("text/html")) {
                    mainHandler.post(() -> callback.onStreamError(
                            "Not an audio stream: " + contentType, -3));
                } else {
                    StreamInfo info = new StreamInfo(url, contentType);
                    mainHandler.post(() -> callback.onStreamResolved(info));
                }
            } catch (IOException e) {
                mainHandler.post(() -> callback.onStreamError(e.toString(), -1));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
