/*
 * Loads a cached playlist from a file, expands the current playlist with tracks taken from
 * string-array resources, and saves playlists back to files, reporting each outcome through local
 * broadcasts. onHandleIntent handles one queued intent at a time on the worker thread: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist with a PlaylistExpander, and SAVE (or an
 * expand that asks to save) goes through savePlaylist. Every step records its progress with
 * setStatus, which also writes it to shared preferences so the static getStatus helpers can read
 * it from other components. The current playlist lives in a static field that outlasts service
 * instances, and CANCEL is acted on in onStartCommand so it reaches work that is already running.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1585552369_374ca144db_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name below; receivers must match the full prefixed
     * strings.
     */
    public  static String getActionPrefix() {
        return "com.example.lagu_via_vallen_terbaru.Audioplayer_1585552369_374ca144db.PlaylistManager.";
    }
    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * Shared-preferences key under which setStatus stores the status name and getStatus reads it
     * back.
     */
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * buildLoadIntent always puts 0 here, so the 24-hour default in onHandleIntent applies only to
     * intents that lack this extra.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_FILENAME =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.FILENAME";

    /**
     * Expand intents must carry the four EXTRA_*_RES_ID extras below, since each one is passed to
     * getStringArray.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    static final String EXTRA_FILES_RES_ID =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when a non-empty file name is also supplied under EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Acted on in onStartCommand rather than in onHandleIntent, so it is not stuck behind a
     * long-running queued intent.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast signals:

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_STATUS =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.example.lagu_via_vallen_terbaru.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Created in onCreate; every broadcast from this service goes through it and stays inside the
     * app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on each load and each save; volatile because onStartCommand and onDestroy change
     * its state from the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field so a cancel can reach it while it is still adding tracks.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set when a CANCEL action arrives
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast report this
     * value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it survives between service instances; set after a successful load or expand, and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1585552369_374ca144db_PlaylistManager() {
        super("Audioplayer_1585552369_374ca144db_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so any cached playlist is accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent i = new Intent(Audioplayer_1585552369_374ca144db_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audioplayer_1585552369_374ca144db_PlaylistManager.class);
        i.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_FILENAME,
                fileName);
        i.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        // 0 for disregarding the age of the cached playlist
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(
                        Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is widened to
                // long.
                long maxAge = intent.getLongExtra(
                        Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        24*60*60*1000);
                // Default maxAge is 24 hours or 1 day (in milisecs)
                // 0 for disregarding the age of the cached playlist
                Playlist tempPl = null;

                // A null or empty file name ends at once with ERROR_LOADING and an error
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    tempPl = loadPlaylist(fileName, maxAge);

                    // Any one of the three cancellation signals discards the result, even if a
                    // playlist was built, and ends with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancelled: don't broadcast a PLAYLIST_LOADED signal
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Non-null only when loadPlaylist reached FRESH. The current playlist is replaced
                // before the broadcast, so receivers calling getCurrentPlaylist see the new one.
                if (tempPl != null) {  // cache successfully loaded
                    if (tempPl != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(tempPl);

                        i.putExtra(EXTRA_FILENAME, fileName);
                        i.putExtra(EXTRA_PLAYLIST_ID, tempPl.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {  // couldn't load the cache file
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND as set by loadPlaylist.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a load or an earlier
                // expand must have succeeded first; if not, ERROR_EXPANDING is broadcast with no
                // ids.
                Playlist expandablePl = getCurrentPlaylist();
                Playlist expandedPl = null;

                if (expandablePl != null) {

                    final String plId = expandablePl.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is set by onStartCommand; checking it here skips reading the
                    // resource arrays once a cancel has arrived.
                    if (cancelled) {  // a CANCEL action arrived
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePl.id);
                        return;
                    }

                    if (expandablePl != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    expandablePl.id,
                                    expandablePl.title);

                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // A local reference keeps the calls below on the same expander.
                                // The copied country and formats carry over to the expanded
                                // playlist.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.country = expandablePl.country;
                                currentExpander.streamFormat = expandablePl.streamFormat;
                                currentExpander.audioFormat = expandablePl.audioFormat;
                                currentExpander.trackListFormat = expandablePl.trackListFormat;
                                // The four arrays are passed to addTracks as parallel lists, and
                                // build returns a new playlist rather than changing expandablePl.
                                expandedPl = currentExpander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build throws away the built playlist and
                    // broadcasts CANCELLED_EXPANDING instead of PLAYLIST_EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled: don't broadcast a PLAYLIST_EXPANDED signal
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                        return;
                    }

                    if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the static current
                        // playlist is replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPl);

                        if (expandedPl != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPl);

                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving runs after the broadcast, so receivers see EXPANDED first and the
                        // status then moves to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {  // expandablePl == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is; a null playlist or an empty name
                // gives ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
        // marks the running loader and expander straight away, while the CANCEL intent itself
        // still reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created for saving is left alone while the status is SAVING; otherwise a
        // pending or running load is marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Load a previously cached audio item list from a file
     * @param maxAge the duration in milliseconds that tells how long the cache file is valid
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Returns null for every outcome except FRESH, and the status it sets tells the caller
        // why.
        Playlist tempPl = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before reading, so the cache age does not include how long the
                // load took.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A failed load ends as ERROR_LOADING; a cancelled one leaves the status to
                // onHandleIntent.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return tempPl;
                }

                // a maxAge of 0 or less disregards the age of the cache
                long cacheAge = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a cache written 90,000,000 ms ago, the age
                // exceeds maxAge and the result is STALE. A timestamp later than now gives a
                // negative age and is also treated as STALE.
                if (maxAge > 0 && (cacheAge < 0 || cacheAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return tempPl;
                }

                tempPl = loader.buildPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the fresh playlist before onHandleIntent sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(tempPl);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return tempPl;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast; an IOException
            // gives ERROR_SAVING and an error broadcast.
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the in-memory status first, so a broadcast built right after this call carries the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until a status has been stored. valueOf would throw for a string that is not
     * a PlaylistStatus name, but saveStatus only ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(
                "com.example.lagu_via_vallen_terbaru.Audioplayer_1585552369_374ca144db.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS)) {
            return PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(
                "com.example.lagu_via_vallen_terbaru.Audioplayer_1585552369_374ca144db.PlaylistManager",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor;

        if (sp != null) {
            editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra is read from the field, so callers set the status first; every call site
     * does so before calling this. File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Static accessors for the playlist that LOAD and EXPAND publish and that EXPAND and SAVE
     * consume.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist tempPl) {
        currentPlaylist = tempPl;
    }
}
