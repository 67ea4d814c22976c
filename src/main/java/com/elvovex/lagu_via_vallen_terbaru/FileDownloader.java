/*
 * Each request runs through onHandleIntent on the service's worker thread. That means a cancel
 * check, then an existing-file check unless OVERWRITE is set, then download(), which streams the
 * body into TO_PATH. Broadcasts follow a fixed order: DOWNLOADING, then PROGRESS updates, then
 * exactly one of DOWNLOADED, CANCELLED or ERROR; a request cancelled or refused before starting
 * gets only CANCELLED or ERROR. Cancels bypass the queue: onStartCommand records them in
 * cancelTimes on the main thread, and the worker checks that map before starting and after every
 * read.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request at a time, and reports each
 * step with a local broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    /**
     * The only action this service accepts; any intent with an action is dropped by
     * onHandleIntent, so download requests must be sent without one.
     */
    static final String ACTION_CANCEL = "com.elvovex.lagu_via_vallen_terbaru.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + ".PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    static final String FROM_URI_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI";
    static final String TO_PATH_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH";
    static final String ACCEPT_HEADER_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.ACCEPT_HEADER";
    static final String OVERWRITE_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.OVERWRITE";
    static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.UNACCEPTABLE_MIME_TYPES";
    static final String AUDIO_CACHE_FILENAME_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.AUDIO_CACHE_FILENAME";
    /**
     * On a request, the time it was made; on a cancel, the cutoff that every request for the same
     * URI made at or before it falls under.
     */
    static final String TIMESTAMP_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.TIMESTAMP";
    static final String PROGRESS_BYTES_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.PROGRESS_BYTES";
    static final String TOTAL_BYTES_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.TOTAL_BYTES";
    static final String ERROR_MESSAGE_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent for the first bytes, then at most this often, then once when all arrived.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * The TIMESTAMP of the last cancel for each URI; written by onStartCommand on the main thread
     * and read by the download on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because onHandleIntent() handles requests
        // one at a time and would only see it after the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
            if (fromUri != null) {
                // A cancel without TIMESTAMP uses the current time; a later cancel for the same
                // URI replaces the earlier cutoff.
                cancelTimes.put(fromUri, intent.getLongExtra(TIMESTAMP_EXTRA, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled by a cancel for its URI that is not older than the request, whether
     * the request is still queued or under way.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel stamped 5000 cancels a request stamped 4000 or 5000 but not one
        // stamped 6000, so a URI can be fetched again after a cancel. A request without TIMESTAMP
        // counts as 0 and so is cancelled by any cancel ever recorded for its URI.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel intent is queued as well; onStartCommand has already handled it.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
        String toPath = intent.getStringExtra(TO_PATH_EXTRA);
        long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
        // Cancelled before starting: only CANCELLED is sent, with no DOWNLOADING, and the file is
        // not touched.
        if (isCancelled(fromUri, timestamp)) {
            broadcaster.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
        } else if (!intent.getBooleanExtra(OVERWRITE_EXTRA, false) && new File(toPath).exists()) {
            // the file belongs to someone else, so it is left as it is
            broadcastError(intent, "File already exists: " + toPath);
        } else {
            // Sent before connecting, so a receiver sees DOWNLOADING even when the connection then
            // fails with ERROR.
            broadcaster.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, intent));
            download(intent, fromUri, new File(toPath), timestamp);
        }
    }

    /**
     * Collects the outcome in error and cancelled, and sends one final broadcast after the finally
     * block, so the connection and file are closed before any receiver hears of the result.
     */
    private void download(Intent intent, String fromUri, File file, long timestamp) {
        String error = null;
        boolean cancelled = false;
        URLConnection connection = null;
        OutputStream out = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, an IOException, and ends as ERROR
            // with no file created.
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) connection;
                int code = httpConnection.getResponseCode();
                // With an error status the body is never read and no file is opened, so an
                // existing file at TO_PATH stays untouched.
                if (code >= 400) {
                    error = "HTTP " + code + " " + httpConnection.getResponseMessage();
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
            // Skipped when a status error is already set, when the server sends no Content-Type,
            // or when the request gave no list.
            if (error == null && contentType != null && unacceptableTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                // contains() compares exact strings, so list entries must be lowercase and without
                // parameters to ever match.
                if (unacceptableTypes.contains(mimeType)) {
                    error = "Unacceptable content type " + contentType;
                }
            }
            if (error == null) {
                // URLConnection returns -1 when the length is unknown, and TOTAL_BYTES then
                // carries -1.
                long totalBytes = connection.getContentLength();
                try (InputStream in = connection.getInputStream()) {
                    // The result of mkdirs is not checked; if the folder can't be made,
                    // FileOutputStream throws and the download ends as ERROR.
                    file.getParentFile().mkdirs();
                    // From here out is non-null, which is what lets the cleanup below delete the
                    // file.
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long nextProgressTime = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before writing, so the chunk in hand when a
                        // cancel lands is dropped.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = SystemClock.elapsedRealtime();
                        // nextProgressTime starts at 0, so the first chunk always reports.
                        // Example: chunks at 100, 200 and 400 ms report at 100 (next at 350), skip
                        // 200 and report at 400.
                        if (now >= nextProgressTime) {
                            nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                            broadcastProgress(intent, progressBytes, totalBytes);
                        }
                    }
                    if (!cancelled) {
                        // A last PROGRESS with the full count, even if one was just sent, so
                        // receivers always see the final byte count before DOWNLOADED.
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failed close counts only when nothing else went wrong, so it never hides
                    // an earlier error or a cancel; after a full read it still turns the download
                    // into ERROR and deletes the file.
                    if (error == null && !cancelled) {
                        error = e.toString();
                    }
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
        // only a file this download opened is removed
        if ((cancelled || error != null) && out != null) {
            file.delete();
        }
        // A cancel wins over an error, and only a clean finish reports DOWNLOADED.
        if (cancelled) {
            broadcaster.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, intent));
        } else if (error != null) {
            broadcastError(intent, error);
        } else {
            // every extra of the request goes back, AUTOPLAY and AUTOPLAY_INTENT among them
            Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            downloaded.putExtras(intent);
            broadcaster.sendBroadcast(downloaded);
        }
    }

    /**
     * Carries DEFAULT, so a receiver's filter must list that category to match; any of the three
     * extras missing from the request is copied as null.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FROM_URI_EXTRA, request.getStringExtra(FROM_URI_EXTRA));
        broadcast.putExtra(TO_PATH_EXTRA, request.getStringExtra(TO_PATH_EXTRA));
        broadcast.putExtra(AUDIO_CACHE_FILENAME_EXTRA, request.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA));
        return broadcast;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progress = createBroadcast(BROADCAST_PROGRESS, request);
        progress.putExtra(PROGRESS_BYTES_EXTRA, progressBytes);
        progress.putExtra(TOTAL_BYTES_EXTRA, totalBytes);
        broadcaster.sendBroadcast(progress);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = createBroadcast(BROADCAST_ERROR, request);
        error.putExtra(ERROR_MESSAGE_EXTRA, message);
        broadcaster.sendBroadcast(error);
    }
}
