/*
 * Runs playlist work for the app on the IntentService worker thread, one queued intent at a time:
 * loading a playlist file and checking its age, expanding the current playlist with tracks read
 * from string-array resources, and writing a playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * getStatus/isLoading/isExpanding/isSaving helpers can report progress from outside the service.
 * Results go out as local broadcasts. A loaded or expanded playlist replaces the static
 * currentPlaylist that the other code reads through getCurrentPlaylist. A CANCEL intent is caught
 * in onStartCommand on the main thread, which marks the active loader or expander cancelled while
 * the worker is still busy.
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
 * A background service for loading, expanding and saving playlist data
 */
public class Audioplayer_1585552375_3f00efb970_PlaylistManager extends IntentService {

    /**
     * Preference file name and key under which the status is stored as its enum name; getStatus
     * reads the same pair back.
     */
    static final String PREF_KEY_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552375_3f00efb970.PlaylistManager.";
    static final String PREFS_NAME = "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552375_3f00efb970.PlaylistManager";
    static final String STATUS_PREF_KEY = "STATUS";
    static final String ACTION_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552375_3f00efb970.PlaylistManager.action";
    /**
     * Actions accepted by onHandleIntent; CANCEL is also checked earlier in onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts, so receivers read
     * results with the same constants.
     */
    static final String PLAYLIST_ID_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILENAME_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String STATUS_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.STATUS";
    static final String FILES_RES_ID_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552375_3f00efb970.PlaylistManager.broadcast";
    /**
     * Broadcast actions sent through LocalBroadcastManager; every one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Static, so the playlist outlives a single service run and is visible to callers through
     * getCurrentPlaylist/setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Default constructor
     */
    public Audioplayer_1585552375_3f00efb970_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585552375_3f00efb970_PlaylistManager");
    }

    /**
     * Creates an intent with the ACTION_LOAD action that can be passed to startService() to
     * load the given playlist file regardless of its age
     */
    static Intent createLoadIntent(Context context, String filename){
        // Explicit intent aimed at this service class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1585552375_3f00efb970_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A zero age turns off the staleness check in loadPlaylist, because that check runs only
        // when maxAge is above 0.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /* (non-Javadoc)
    * @see android.app.IntentService#onCreate()
    */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, as every broadcast method sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.content.ContextWrapper#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running load or expand.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if(loader != null){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy(){
        // While saving, the loader field holds the loader that writes the file, so it is left
        // alone; only a pending or running load is cancelled.
        if(status != PlaylistStatus.SAVING){
            if(loader != null && (loader.isPending() || loader.isRunning())){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @return the prefix of the names used by the playlist manager
     */
    public static String getKeyPrefix(){
        return PREF_KEY_PREFIX;
    }

    /**
     * @param context the context the preference file will be retrieved from
     * @return the status of the playlist manager
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN.
        if(preferences != null && preferences.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context a context to initialize access to the preferences
     * @return true if status is PlaylistStatus.LOADING or PlaylistStatus.EXPANDING,
     *          false otherwise
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too, since an expand replaces the current playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context a context to initialize access to the preferences
     * @return true if status is PlaylistStatus.EXPANDING, false otherwise
     */
    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context a context to initialize access to the preferences
     * @return true if status is PlaylistStatus.SAVING or PlaylistStatus.EXPANDING,
     *          false otherwise
     */
    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving as well, because an expand can end with a save when its
        // intent sets SAVE_AFTER_EXPANDING_EXTRA.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return the current global playlist
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * @param playlist the current global playlist
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before the extras are read, so observers see LOADING at once.
                status = PlaylistStatus.LOADING;
                saveStatusPref(STATUS_PREF_KEY, status);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        1000l * 60 * 60 * 24);
                // A null or empty name ends as ERROR_LOADING; the error broadcast includes the
                // filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading, so a cancel that arrived during the read reports
                // CANCELLED_LOADING and replaces the status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The global playlist is replaced only after a successful load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)){
                // Expansion works on whatever playlist is current; a missing one ends as
                // ERROR_EXPANDING.
                status = PlaylistStatus.EXPANDING;
                saveStatusPref(STATUS_PREF_KEY, status);
                Playlist playlist = null;
                // Read once into a local, so a later setCurrentPlaylist call cannot change the
                // source midway.
                final Playlist source = currentPlaylist;
                if(source == null){
                    status = PlaylistStatus.ERROR_EXPANDING;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts that follow.
                final String playlistId = source.id;
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Only an empty name turns saving off; with no filename extra at all the test
                // passes, and savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                // A cancel caught before any resources are read skips the expansion entirely.
                if(cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null){
                    Resources res = getResources();
                    if(res != null){
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // addTracks or build runs.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if(expander != null){
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypesInString = res.getStringArray(trackTypesResId);
                            // The source's title, artist, description and cover carry over to the
                            // expanded playlist.
                            expander.title = source.title;
                            expander.artist = source.artist;
                            expander.description = source.description;
                            expander.cover = source.cover;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypesInString)
                                    .build();
                        }
                    }
                }
                // A cancel during the build discards any playlist it produced.
                if(expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    broadcastError(null, playlistId);
                    return;
                }
                if(playlist != null) {
                    status = PlaylistStatus.EXPANDED;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    // AudioService is told of the new playlist before the broadcast goes out and
                    // before currentPlaylist changes.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding){
                        // Status then moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    saveStatusPref(STATUS_PREF_KEY, status);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)){
                status = PlaylistStatus.SAVING;
                saveStatusPref(STATUS_PREF_KEY, status);
                // Saving currently active playlist
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null current playlist or a missing filename leads to ERROR_SAVING and an error
                // broadcast.
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * @param filename the relative filepath of the playlist file to read
     * @param maxAge the maximum age of a playlist file in milliseconds
     * @return a Playlist instance read from the file, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAge){
        Playlist playlist = null;
        // Stored in the field so a cancel from onStartCommand() can mark it CANCELLED while load()
        // runs.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before load() so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                // Reads the file into the loader and sets its timestamp, state and data for the
                // checks below.
                loader.load(this, filename);
                // If the loader is cancelled or failed, null is returned; a failure is ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Example: a file stamped at 10,000 and read at now = 100,000 is 90,000 ms
                        // old; with maxAge 60,000 it is STALE, while with maxAge 0 no check is
                        // made.
                        long age = now - loader.timestamp;
                        // A negative age, a timestamp later than now, also counts as stale.
                        if (maxAge > 0 && (age < 0l || age > maxAge)) {
                            status = PlaylistStatus.STALE;
                            saveStatusPref(STATUS_PREF_KEY, status);
                            return playlist;
                        }
                        // Built only after the age check, so a stale file never becomes a
                        // Playlist.
                        playlist = loader.buildPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        saveStatusPref(STATUS_PREF_KEY, status);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.ERROR_LOADING;
                        saveStatusPref(STATUS_PREF_KEY, status);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first for a missing file to get its own NOT_FOUND status.
                status = PlaylistStatus.NOT_FOUND;
                saveStatusPref(STATUS_PREF_KEY, status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                saveStatusPref(STATUS_PREF_KEY, status);
            }
        }
        // Null when the load is cancelled, stale, missing or failed. On cancel the status is left
        // at LOADING, and onHandleIntent then replaces it.
        return playlist;
    }

    /**
     * @param playlist a Playlist instance to write to a file
     * @param filename the relative filepath of a playlist file to write to
     */
    private void savePlaylist(Playlist playlist, String filename){
        // Both a playlist and a non-empty name are required; otherwise control falls through to
        // ERROR_SAVING below.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which onDestroy leaves untouched while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad input or when the write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * @param status the current status of the playlist manager
     */
    private void setStatus(PlaylistStatus status){
        // Keeps the in-memory field and the stored preference the same, so the service and outside
        // readers report one status.
        this.status = status;
        saveStatusPref(STATUS_PREF_KEY, status);
    }

    /**
     * @param key the preference key to store the status
     * @param status the status to save to the preferences
     */
    private void saveStatusPref(String key, PlaylistStatus status){
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Stored as the enum name, which getStatus turns back with valueOf.
                editor.putString(key, status.name());
                // Use synchronous writing of the data to disk compared to apply()
                editor.commit();
            }
        }
    }

    /**
     * Sends out a broadcast with information about an error that occured
     * @param filename the string containing the filename
     * @param playlistId the string containing the playlist id
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the error status before they call this
        // method.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        // Filename and playlist id are each added only when present, so receivers must allow for
        // either one being missing.
        if(filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends out a broadcast with information about a saved playlist
     * @param filename the string containing the filename
     */
    private void broadcastPlaylistSaved(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename tells receivers which file was written.
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
