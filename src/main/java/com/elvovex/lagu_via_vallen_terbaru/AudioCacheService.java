/*
 * Runs a download cache for audio as an Android service, keeping one AudioCacheMap of items keyed
 * by source URI as the current cache, named by currentFile. Requests arrive as start intents or
 * direct calls, and the service hands the work to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater through intents. It then follows their progress through
 * local broadcasts, updating item status and relaying its own AudioCache broadcasts. A static
 * registry keyed by cache file name lets maps be looked up by name and outlive one service
 * instance. Change and save timestamps decide when the map is written back, and a download counter
 * holds the foreground notification until the last tracked download ends.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elvovex.lagu_via_vallen_terbaru.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages download and caching of audio files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity argument given to every AudioCacheMap this service creates, so all maps made here
     * share one size limit.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * Name of the private SharedPreferences file that holds the not-found markers written by
     * markNotFound and read by mergeAndDelete.
     */
    final static String PREFS_NAME = "AudioCacheService";
    /**
     * Prefixed to a cache file name to form its marker key, so a file named "old" is stored under
     * "notfound_old".
     */
    final static String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Static registry from cache file name to map, created on first registration. Because it is
     * static it outlives any single service instance, and findCacheMap returns null until
     * something has been registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file the current map belongs to. It starts empty, and switchFile,
     * mergeAndDelete and the downloader receiver all compare against it.
     */
    private String currentFile = "";
    /**
     * Name of the file whose save is in flight, or empty. startSaver skips a second save of the
     * same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, or empty. It plays the same guarding role for
     * loadCache and the loader receiver that savingFile plays for saves.
     */
    private String loadingFile;
    /**
     * Name of a load waiting for a save to end. Every saver outcome starts that load and clears
     * the name.
     */
    private String pendingFile = "";

    /**
     * Set to the current time on every status change and after a load or merge completes. A value
     * above lastSaveTime means the map has unsaved changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Captured when a save is launched and copied into lastSaveTime once that save reports SAVED,
     * so the save time reflects the moment the snapshot began.
     */
    private long saveStartTime;

    /**
     * The current cache map. Every item query and update here reads this field at call time, and
     * onDestroy nulls it, which makes the guarded getters fall back to empty results.
     */
    private AudioCacheMap cacheMap;
    /**
     * URIs whose download this service is tracking. The set is created lazily by markPending and
     * reset to null once emptied, so callers must treat null as empty, as isPending does.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of foreground requests made by download. Each terminal broadcast for a tracked
     * download lowers it, and on reaching zero the cache is saved and the notification removed.
     */
    private int activeDownloadCount;

    /**
     * Receives the map's delete results: success relays a DELETED broadcast with key and path,
     * failure sends an ERROR broadcast carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = (key, path, result) -> {
        if (result) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(
                R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Optional extra listener that statusForwarder calls after broadcasting each change; it stays
     * null unless assigned.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Attached to each map the service adopts. Stamping lastChangeTime first is what makes
     * hasUnsavedChanges true after any status change, before the STATUS_CHANGE broadcast carries
     * the enum name and key to local listeners.
     */
    private AudioCacheApi.StatusListener statusForwarder = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.STATUS", status.name());
        statusIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILE", key);
        broadcaster.sendBroadcast(statusIntent);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Builds a map before onCreate runs, so the guarded accessors have something to work on;
     * onCreate then attaches statusForwarder to it.
     */
    public AudioCacheService() {
        this.cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);
    }

    /**
     * Each call raises the count by one. All calls share the notification id, so repeated
     * downloads update a single notification instead of stacking new ones.
     */
    private void showForeground(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Every item setter below delegates to the current map and does nothing once onDestroy has
     * cleared it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, Status status) {
        if (cacheMap != null){
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCacheMap(name,
     * null) unregisters that name. The registry is created on first use.
     */
    public static void registerCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or before the registry
     * exists.
     */
    public static AudioCacheMap findCacheMap(String file) {
        AudioCacheMap result = null;
        if (file != null && file.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(file);
        }
        return result;
    }

    /**
     * Records through an asynchronous apply that the named cache file is absent, so mergeAndDelete
     * will not start a loader for it again.
     */
    private static void markNotFound(Context c, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor preferencesEditor = sp.edit();
                if (preferencesEditor != null) {
                    String notFoundKey = NOT_FOUND_KEY_PREFIX + file;
                    preferencesEditor.putBoolean(notFoundKey, true);
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Registering the map before launching the saver makes it findable by name while the save
     * runs. Recording savingFile and saveStartTime first lets the SAVED handler match the reply
     * and set lastSaveTime. A repeat request for the name already being saved is dropped.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file!= null && file.length() > 0 && map != null && !file.equals(savingFile)){
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(file, map);
            serviceIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME", file);
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
        }
    }

    /**
     * Loads the named file in the background unless that same name is already loading. The reply
     * comes back as an AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver. A pending
     * request for the same name is cleared because this call satisfies it.
     */
    final void loadCache(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)){
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME", file);
            loadingFile = file;
            startService(serviceIntent);
            if (file.equals(pendingFile)){
                pendingFile = "";
            }
        }
    }

    /**
     * With no map registered under the name, an empty map is created, registered and used at once
     * while the loader fills it in. Later, the LOADED handler calls back here with replaceCache
     * true. When a registered map is found, this service's listeners are attached, and with
     * replaceCache the outgoing map is merged into it before it becomes current.
     */
    private void switchToFile(String currentFile, boolean replaceCache) {
        AudioCacheMap newCacheMap = AudioCacheService.findCacheMap(currentFile);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);
            cacheMap.statusListener = statusForwarder;
            AudioCacheService.registerCacheMap(currentFile, cacheMap);

            loadCache(currentFile);
        } else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = statusForwarder;

            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (replaceCache && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        this.currentFile = currentFile;
    }

    /**
     * Saves under currentFile only when a change is newer than the last finished save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sent when download finds the item cached and its file still present, so no download is
     * requested.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000, a save launched at 1200 that completes, and then a change at 1100
     * give 1100 > 1200, false. A later change at 1300 makes it true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates only change text and progress on the same
     * builder. The "audio_cache" channel id matches the channel that onCreate creates on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("").setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * With no current map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String fromUri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean containsItem(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(fromUri);
        }
        return result;
    }

    /**
     * False when no map exists, so a download after onDestroy sees nothing as cached.
     */
    public final boolean isItemCached(String fromUri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(fromUri);
        }
        return result;
    }

    /**
     * An empty string stands for no path when no map exists; otherwise the map's answer is
     * returned unchanged.
     */
    public final String getItemPath(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(fromUri);
        }
        return result;
    }

    public final String getItemFileName(String fromUri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(fromUri);
        }
        return result;
    }

    /**
     * Relays a finished load or merge under the file's name. The merge path sends it with the
     * merged file's name, not currentFile.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(downloadIntent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so receivers cannot tell which item failed. broadcastErrorMessage
     * is the variant that carries a key and message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILE", "");
        broadcaster.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILE", key);
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Saves the current map under the given name, which lets switchFile write the outgoing map
     * under its old name before the field changes.
     */
    private void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * file must not be null because length() is called on it, and an empty name is ignored.
     * Example: with map A current as "a", switchFile("b") registers A under "a", starts saving it,
     * then switches to the map for "b", loading it if none is registered.
     */
    public final void switchFile(String file){
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    // the same file, nothing to change
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    // register the outgoing cache so the saver can find it
                    AudioCacheService.registerCacheMap(currentFile, cacheMap);
                    // start saving outgoing cache while we load a new cache
                    saveCache(currentFile);

                    // replaceCache is false here because the outgoing map has just been saved
                    // under its own name and must not be folded into the new one.
                    switchToFile(file, false);
                } else {
                    // we don't have any current cache, merge it into the new one
                    switchToFile(file, true);
                }
            } else {
                // we don't have any current cache ready to use
                switchToFile(file, false);
            }
        }
    }

    /**
     * Null-safe: a missing set or a null URI both count as not pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created only here and nulled only when a receiver empties it, so the two null
     * checks elsewhere cover both states.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Plain download: keeps a cached copy, no autoplay and no PendingIntent.
     */
    public final boolean downloadWithDefaults(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists, or when a
     * download request was started. It returns false when there is no map, the URI is null or
     * empty, or NetworkChecker reports no network; in that last case the status is left unchanged.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

                // skip download if file is already cached, except if overwrite is true
                // overwriting would let the user get a new file to replace an existing one
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);

                    // A cached item whose file has vanished falls through to a new download
                    // instead of being reported ready.
                    if (new File(path).exists()) {
                        cacheMap.setStatus(fromUri, Status.READY);
                        broadcastAlreadyCached(fromUri, path);
                        result = true;
                    }
                }

                if (!result) {
                    // not already in cache, request a download
                    if (NetworkChecker.isAvailable()) {
                        // QUEUED goes through the map, so statusForwarder broadcasts it and stamps
                        // the change time before the request is sent.
                        cacheMap.setStatus(fromUri, Status.QUEUED);

                        File downloadDir = new File(cacheMap.getDirectory());
                        // The target directory is created first so the downloader can write into
                        // it; mkdirs returns false when the directory already exists.
                        downloadDir.mkdirs();

                        String toPath = cacheMap.createPath(fromUri);
                        // The path is stored before the intent is built, because TO_PATH is read
                        // back from the map on the next lines.
                        cacheMap.setPath(fromUri, toPath);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH", cacheMap.getPath(fromUri));
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache file name.
                        // FileDownloaderReceiver compares this against currentFile to decide
                        // whether the result updates the current map or goes to the updater.
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite argument only decides whether the cached check above is
                        // skipped; the downloader receives false here.
                        downloadIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.OVERWRITE", false);
                        ArrayList<String> invalidRequests = new ArrayList<>();
                        invalidRequests.add("text/html");
                        // Listed MIME types are passed for the downloader to reject, so a response
                        // served as text/html is not stored as audio.
                        downloadIntent.putStringArrayListExtra("com.elvovex.lagu_via_vallen_terbaru.extra.UNACCEPTABLE_MIME_TYPES", invalidRequests);

                        // The count rises only for a requested download; its terminal broadcast
                        // brings it down, clamped at zero.
                        showForeground(getNotificationBuilder().setContentText("").build());
                        startService(downloadIntent);
                        result = true;
                        // Marked pending after the request is sent, so a second call for the same
                        // URI returns true at once without requesting again.
                        markPending(fromUri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true whenever the item is cached, even when the path is empty and nothing is done,
     * and even though the actual delete finishes later. It returns false only for a missing map, a
     * null or empty URI, or an item that is not cached.
     */
    public final boolean deleteItem(String fromUri) {
        boolean result = false;

        // A local file is deleted; no network is needed.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                // delete file only if item is contained in the cache
                String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The delete runs asynchronously. The callback reads cacheMap when the
                        // result arrives, and reports a DELETED broadcast or an ERROR with the
                        // path.
                        FileDeleteTask deleteTask = new FileDeleteTask(
                            deleted -> {
                            if (deleted) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // the file is already gone, just reset the item
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; any other status is left alone. The
     * downloader's reply comes back as a FileDownloader CANCELLED broadcast, which sets the item
     * to CANCELLED and releases the foreground count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            Status status = cacheMap.getStatus(fromUri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Empty when no map exists, otherwise the directory the map reports, which onCreate sets to
     * the app's external music folder.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Merges the items of a cache file into the current cache and then deletes the file.
     *
     * @param fileName name of file with cache to merge into the current cache.
     */
    public final void mergeAndDelete(String fileName) {
        // fileName must not be null.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (sp != null) {
                    String notFoundKey = NOT_FOUND_KEY_PREFIX + fileName;
                    notFound = sp.getBoolean(notFoundKey, false);
                }
            }
            // A name marked not found, or the current file, starts no loader. The merge itself
            // happens in AudioCacheLoaderReceiver when LOADED arrives carrying the
            // MERGE_AND_DELETE flag.
            if (!notFound && !fileName.equals(currentFile)) {
                Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME", fileName);
                serviceIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets shared paths and context, creates the notification channel, makes sure a usable map
     * exists, then registers the four local receivers. The null checks keep each receiver from
     * being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get an instance of local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Passes the app-specific external music folder to AudioCacheMap before any path is
        // created, so download targets land there.
        AudioCacheMap.setDirectory(getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC));
        NetworkChecker.setContext(getApplicationContext());

        // create notification manager
        notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; earlier versions use the builder's settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration, so download progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);


            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create a new cache map if applicable
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), mapListener);
        }
        // Attached here because the constructor's map was built without the status forwarder.
        cacheMap.statusListener = statusForwarder;

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // No save can be tracked before the receiver exists, so the guard name starts
                // empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.elvovex.lagu_via_vallen_terbaru.AudioCache.action.START")) {
            // nothing to do, the service is already running if we're here
        } else if (action.equals("com.elvovex.lagu_via_vallen_terbaru.AudioCache.action.SAVE_CACHE")) {
            // requesting the current cache to be saved to disk for later use
            String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
            // A save without a name falls back to the current cache file when one is set.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // save unless only changes were requested and there are none
            if (!intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.ONLY_IF_CHANGED", false)
                || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.elvovex.lagu_via_vallen_terbaru.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
            // A load without a name falls back to currentFile in the same way; an empty result is
            // then ignored by loadCache.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadCache(file);
        } else if (action.equals("com.elvovex.lagu_via_vallen_terbaru.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.elvovex.lagu_via_vallen_terbaru.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
            // transaction is pending and will be broadcast when it is completed
        } else if (action.equals("com.elvovex.lagu_via_vallen_terbaru.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
            deleteItem(fromUri);
            // transaction is pending and will be broadcast when it is completed
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first so no broadcast touches state during teardown. The final
     * save starts while cacheMap is still set, and listeners are detached after it so the map,
     * still reachable through the static registry, no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Matches saver replies against savingFile and ignores stale ones. Each of SAVED, CANCELLED
     * and ERROR clears savingFile and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // stop saving and update timestamp
                    lastSaveTime = saveStartTime;
                    // lastSaveTime is when the save started, so changes made while it ran still
                    // count as unsaved.
                    Intent savedIntent = new Intent();
                    // Relays the save under AudioCache's own SAVED action so clients listen to one
                    // action namespace.
                    savedIntent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME", file);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    // check if we have a pending load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // pass broadcast along and reset flag
                    broadcastCancelled(file);
                    savingFile = "";
                    // check if we have a pending load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // pass broadcast along and reset flag
                    broadcastError();
                    savingFile = "";
                    // check if we have a pending load
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A LOADED reply flagged MERGE_AND_DELETE folds another cache file
     * into the current one. A normal LOADED for currentFile installs the loaded map, and loads for
     * any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // don't delete the current file
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            // retrieve source map if available
                            AudioCacheMap sourceCacheMap = AudioCacheService.findCacheMap(file);
                            if (sourceCacheMap != null) {
                                if (sourceCacheMap != null) {
                                    // attach this service's listeners to the loaded map
                                    sourceCacheMap.deleteListener = mapListener;
                                    sourceCacheMap.statusListener = statusForwarder;

                                    // The current map's items are merged into the loaded map,
                                    // which then becomes current and is registered under
                                    // currentFile, replacing the old entry.
                                    if (sourceCacheMap != cacheMap
                                        && cacheMap != null) {
                                        sourceCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = sourceCacheMap;
                                    AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                }

                                // delete merged file
                                File cacheFile = getFileStreamPath(file);
                                String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                        // do nothing
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // ensure cache file is marked as not found
                                AudioCacheService.markNotFound(AudioCacheService.this, file);

                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    // Removed from the registry so the merged-away name no longer
                                    // resolves to the map that is now current.
                                    cacheMaps.remove(file);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        if (file.equals(currentFile)) {
                            // replaceCache true merges whatever the placeholder map collected
                            // during the load into the loaded map.
                            switchToFile(file, true);
                            // we're done waiting for load to finish
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing source file for a merge is only recorded, with no broadcast, so
                    // that file is never retried.
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped silently; only a failed normal load that
                // matches loadingFile is relayed.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. Each result releases a tracked pending entry and its share
     * of the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // report download
                    final String toPath = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // A PendingIntent cancelled by its creator throws CanceledException; it is
                        // swallowed because there is nothing left to start.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // remove fromUri from download queue
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        // Clamped at zero, then the cache is saved if changed and
                        // stopForeground(true) removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            // save cache and stop foreground notification
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.KEY");
                // remove fromUri from download queue
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // save cache and stop foreground notification
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    // remove from download queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        // save cache and stop foreground notification
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME, compared once against currentFile,
     * decides whether a result belongs to the current cache. Results for other cache files still
     * update the current map when it knows the URI, and a DOWNLOADED result for another file is
     * also forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = intentFilename != null && intentFilename.equals(currentFile);
            if ("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // only update if the download belongs to the current file or the item is known
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, Status.DOWNLOADING);
                        markPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.elvovex.lagu_via_vallen_terbaru.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a separate if, not an else if; the action strings differ, so at most one
            // branch runs.
            if ("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // only update if the download belongs to the current file or the item is known
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // report download
                        boolean autoSave = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: one current-file download gives a count of 1, and this result
                        // drops it to 0, which triggers a save and removes the notification.
                        if (autoSave) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // save cache and stop foreground notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Another cache file's download is written to that file through the updater.
                    // All original extras are copied, so autoplay travels with it. It runs as a
                    // foreground service, so the updater can run even if this service stops.
                    if (!isCurrentFile) {
                        // attempt to save and update cache via updater service
                        final String toPath = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH");
                        if (intentFilename != null && !intentFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                "com.elvovex.lagu_via_vallen_terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.elvovex.lagu_via_vallen_terbaru.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // only update if the download belongs to the current file or the item is known
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.elvovex.lagu_via_vallen_terbaru.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.TO_PATH");
                        String fileName = "";
                        // Example: "/music/a/song.mp3" yields "song.mp3". With no slash or
                        // backslash, the whole string is used.
                        if (toPath != null) {
                            fileName = toPath;
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = fileName.substring(index + 1);
                            }
                        }
                        // The casts to int keep exact values only up to 2,147,483,647 bytes.
                        // Notifying with the foreground id replaces the existing notification
                        // rather than adding one.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // mark as cancelled for the current file or a known item
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, Status.CANCELLED);
                        // drop from pending downloads
                        boolean autoSave = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (autoSave) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // save cache and stop foreground notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.elvovex.lagu_via_vallen_terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // mark as failed for the current file or a known item
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // ERROR goes through the map, so statusForwarder broadcasts STATUS_CHANGE
                        // in addition to the error broadcast below.
                        cacheMap.setStatus(fromUri, Status.ERROR);
                        // report error
                        String errorMessage = intent.getStringExtra("com.elvovex.lagu_via_vallen_terbaru.extra.ERROR_MESSAGE");
                        // A message, when present, goes in an ERROR broadcast with the item's key;
                        // otherwise broadcastError sends one with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // drop from pending downloads
                        boolean autoSave = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (autoSave) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // save cache and stop foreground notification
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
