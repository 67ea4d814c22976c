/*
 * Marks one URI as downloaded in a named cache file and rewrites that file, running as a
 * foreground service with the saver's notification. onHandleIntent prefers the map that
 * AudioCacheService has registered under the name. Otherwise it reads the file into a fresh map,
 * or starts empty if there is no file. Any IOException ends in an ERROR broadcast carrying only
 * the key, while success echoes every extra of the request.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: in the cache named by
 * AUDIO_CACHE_FILENAME (its registered map, else its file, else a new map) KEY gets PATH and is
 * marked downloaded, and the file is saved. Started with ContextCompat.startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String AUDIO_CACHE_FILENAME_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.AUDIO_CACHE_FILENAME";
    static final String KEY_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.KEY";
    static final String PATH_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every start through startForegroundService has to be answered with startForeground
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the SET_DOWNLOADED action are dropped, and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(KEY_EXTRA);
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(file);
            if (map == null) {
                // A map built here is never registered, so it lives only for this request.
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try (InputStream in = openFileInput(file)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }
            // setPath and setDownloaded create the item if the map lacks it, and neither calls the
            // status listener.
            map.setPath(key, intent.getStringExtra(PATH_EXTRA));
            map.setDownloaded(key, true);
            // The whole map is written, not just the changed item, and it replaces the earlier
            // file.
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
            // saved is set only after the stream has also closed without error, since close can
            // throw too.
            saved = true;
        } catch (IOException e) {
            // reported as ERROR below
        }
        Intent result;
        if (saved) {
            // every extra of the request goes back: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
            result = new Intent(BROADCAST_SAVED);
            result.putExtras(intent);
        } else {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(KEY_EXTRA, key);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
