/*
 * Saves a registered cache map to its file while running as a foreground service. onStartCommand
 * posts the shared notification before the IntentService queues the intent. onHandleIntent then
 * finds the map through AudioCacheService.findCacheMap and writes it with AudioCacheMap.writeTo
 * into a private file. It finally broadcasts SAVED or ERROR with the file name.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME with AudioCacheService.registerCacheMap to that file in
 * the app's files folder. Started with ContextCompat.startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    static final String FILENAME_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and AudioCacheUpdater show while they write a cache file, on the
     * channel that AudioCacheService.onCreate creates.
     */
    static Notification createNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true).setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every start through startForegroundService has to be answered with startForeground
        startForeground(R.id.audio_cache_notification, createNotification(this));
        // The superclass call queues the intent for onHandleIntent on the worker thread. The
        // IntentService stops itself once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra(FILENAME_EXTRA);
        // A name with no registered map is reported as ERROR without touching the file.
        AudioCacheMap map = AudioCacheService.findCacheMap(file);
        boolean saved = false;
        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                saved = true;
            } catch (IOException e) {
                // reported as ERROR below
            }
        }
        // The result carries only the file name, so a receiver matches it to its request by that
        // name.
        Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME_EXTRA, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
