/*
 * Loads a saved audio cache file on the IntentService worker thread and reports the outcome
 * through a local broadcast. onHandleIntent builds an empty map sized by
 * AudioCacheService.getCacheCapacity and fills it with AudioCacheMap.readFrom. The map is passed
 * to AudioCacheService.registerCacheMap only after the whole file was read. It then sends LOADED,
 * FILE_NOT_FOUND or ERROR, so a receiver can decide from the echoed flag what to do with the
 * registered map.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it under
 * that name with AudioCacheService.registerCacheMap. Every broadcast carries FILENAME and echoes
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String FILENAME_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME";
    static final String MERGE_AND_DELETE_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast";
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + ".FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra(FILENAME_EXTRA);
        String action;
        // The map has no delete listener. If the file holds more items than the capacity, the
        // oldest are evicted during the read and their files are deleted without anyone being
        // told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = openFileInput(file)) {
            map.readFrom(in);
            AudioCacheService.registerCacheMap(file, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME_EXTRA, file);
        result.putExtra(MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra(MERGE_AND_DELETE_EXTRA, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
