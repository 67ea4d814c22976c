/*
 * Drives the player screen. onCreate builds a grid of tracks, listens for the playlist manager's
 * local broadcasts and asks the manager to load the saved playlist. A NOT_LOADED answer triggers
 * expandPlaylist, which builds the playlist from resource arrays and has the manager save it. A
 * LOADED or EXPANDED answer shows the manager's current playlist. A tap resolves a track's stream
 * and starts AudioService. A long press reads the track's tags behind progress dialog 3, then
 * fills the info fields and shows alert dialog 2. trackInfoPending lets only one info request run
 * at a time.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

/**
 * The Via Vallen Terbaru player, a launcher entry. It shows the playlist its manager loads, or on
 * the first run expands from the app's arrays and saves; a tap plays a track and a long press
 * shows its info. Its callbacks are PlayerStreamCallback, PlayerTrackInfoCallback,
 * PlayerTrackInfoRunnable and PlayerErrorToastRunnable.
 */
public class Audioplayer_1585552369_374ca144db extends Activity {
    /**
     * The file the manager saves this player's playlist to and loads it from.
     */
    static final String PLAYLIST_FILE = "audioplayer_1585552369_374ca144db.playlist";
    /**
     * This player's preference holding the grid's column count; 1 when it was never set.
     */
    static final String PREF_COLUMNS = "columns";

    /**
     * Set by PlayerStreamCallback when a track can't be resolved (codes -1 and -3).
     */
    String lastStreamError;
    // The fields dialog 2 shows, set by PlayerTrackInfoCallback and PlayerTrackInfoRunnable.
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * True while dialog 2 shows.
     */
    boolean trackInfoDialogShown;
    /**
     * Dialog 2's text, made from the fields above by buildTrackInfoText.
     */
    private String trackInfoText;
    /**
     * True from a long press until its track's info is in; another long press waits for it.
     */
    private boolean trackInfoPending;

    private RecyclerView trackList;
    /**
     * A single receiver instance, so onDestroy unregisters exactly what onCreate registered.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        // The column count is read only here, when the activity is created.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this,
                getPreferences(MODE_PRIVATE).getInt(PREF_COLUMNS, 1)));
        setContentView(trackList);

        // The manager's broadcasts carry the DEFAULT category, so the filter must name it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request goes out, so the answer can't arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585552369_374ca144db_PlaylistManager.buildLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // After this, the manager's broadcasts no longer reach the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * First run: makes the playlist from this player's resources and has the manager expand it
     * from the four arrays and save it.
     */
    void expandPlaylist() {
        Playlist playlist = new Playlist("1585552369_374ca144db", "audioplayer_1585552369_374ca144db");
        playlist.title = getString(R.string.audioplayer_1585552369_374ca144db_label);
        // The playlist is made current before the service starts, so it is already in place when
        // the EXPANDED answer makes showTracks read getCurrentPlaylist.
        Audioplayer_1585552369_374ca144db_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(Audioplayer_1585552369_374ca144db_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1585552369_374ca144db_PlaylistManager.class);
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.audioplayer_1585552369_374ca144db_files);
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.audioplayer_1585552369_374ca144db_titles);
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.audioplayer_1585552369_374ca144db_descriptions);
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.audioplayer_1585552369_374ca144db_track_types);
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The save goes to PLAYLIST_FILE, the same file onCreate asks the manager to load.
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
    }

    void showTracks(Playlist playlist) {
        // Each call installs a new adapter, so a later broadcast replaces the list. Taps go to
        // playTrack and long presses to showTrackInfo.
        trackList.setAdapter(new TrackAdapter(playlist.tracks, this::playTrack, this::showTrackInfo));
    }

    private void playTrack(AudioItem item) {
        // Each tap gets its own resolver and callback, so each answer is tied to the track that
        // was tapped.
        new StreamResolver().resolve(item.location, new PlayerStreamCallback(this, item));
    }

    /**
     * Dialog 3 shows while the tags are read; a live stream has none and goes straight to the
     * dialog with blank fields.
     */
    private void showTrackInfo(AudioItem item) {
        // A long press during a pending request is ignored, not queued.
        if (trackInfoPending) {
            return;
        }
        trackInfoPending = true;
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            // The runnable runs synchronously here and clears trackInfoPending itself, so no
            // progress dialog is shown.
            new PlayerTrackInfoRunnable(this, item).run();
            return;
        }
        showDialog(3);
        // The runnable is created before the load so the error lambda can run it. The lambda first
        // clears trackInfoPending, which the runnable itself doesn't do.
        Runnable toast = new PlayerErrorToastRunnable(this);
        TrackInfo.load(item.location, new PlayerTrackInfoCallback(this, item), () -> {
            endTrackInfoRequest(this);
            toast.run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only when showDialog has no cached dialog for the id. That is why
        // dialog 2 is removed before every show, so the new text is picked up.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The flag clears on any dismissal, whether by OK or by back.
            dialog.setOnDismissListener(d -> trackInfoDialogShown = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Has AudioService play the stream that PlayerStreamCallback resolved for item.
     */
    static void playStream(Audioplayer_1585552369_374ca144db player, AudioItem item,
                           StreamInfo info) {
        // The resolved URL becomes the intent's data, which AudioService.onStartCommand plays in
        // place of any current stream.
        player.startService(new Intent(player, AudioService.class).setData(Uri.parse(info.url)));
    }

    /**
     * Puts the info fields into the text dialog 2 shows.
     */
    static void buildTrackInfoText(Audioplayer_1585552369_374ca144db player) {
        // The string resource's placeholders are filled in this order: title, artist, album,
        // genre, comment, description.
        player.trackInfoText = player.getString(R.string.track_info_with_description,
                player.trackInfoTitle, player.trackInfoArtist, player.trackInfoAlbum,
                player.trackInfoGenre, player.trackInfoComment, player.trackInfoDescription);
    }

    /**
     * Ends the pending info request, so a long press reads info again.
     */
    static void endTrackInfoRequest(Audioplayer_1585552369_374ca144db player) {
        player.trackInfoPending = false;
    }

    /**
     * Drops the previous dialog 2, so showDialog(2) builds it anew with the current text.
     */
    static void removeTrackInfoDialog(Audioplayer_1585552369_374ca144db player) {
        player.removeDialog(2);
    }

    /**
     * The manager's answer to LOAD: a first run expands the playlist; a loaded or expanded one
     * is shown.
     */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the constant first in equals, a null action falls to the else branch instead of
            // throwing. Every other action shows the current playlist.
            if (Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1585552369_374ca144db_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Callback tied to one AudioItem.
     */
    static final class PlayerStreamCallback implements StreamResolver.StreamCallback {
        final Audioplayer_1585552369_374ca144db player;
        final AudioItem item;

        PlayerStreamCallback(Audioplayer_1585552369_374ca144db player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onStreamResolved(StreamInfo info) {
            playStream(player, item, info);
        }

        @Override
        public final void onStreamError(String message, int traceCode) {
            // Only trace codes -3 and -1 record the message. Other errors are dropped.
            if (traceCode == -3 || traceCode == -1) {
                player.lastStreamError = message;
            }
        }
    }

    static final class PlayerTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1585552369_374ca144db player;
        final AudioItem item;

        PlayerTrackInfoCallback(Audioplayer_1585552369_374ca144db player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Title and description always come from the audio item, and comment is always empty.
         * Artist, album and genre are blanked when trackInfo is null.
         */
        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            player.removeDialog(3);
            // The request ends before the dialog opens, so a long press right after it starts a
            // new read.
            endTrackInfoRequest(player);
            player.trackInfoTitle = item.title;
            if (trackInfo != null) {
                player.trackInfoArtist = trackInfo.artist;
                player.trackInfoAlbum = trackInfo.album;
                player.trackInfoGenre = trackInfo.genre;
            } else {
                player.trackInfoArtist = "";
                player.trackInfoAlbum = "";
                player.trackInfoGenre = "";
            }
            player.trackInfoComment = "";
            player.trackInfoDescription = item.description;
            buildTrackInfoText(player);
            // Set before showDialog(2) is called.
            player.trackInfoDialogShown = true;
            // Removal comes after buildTrackInfoText and before showDialog, because onCreateDialog
            // reads trackInfoText when it rebuilds dialog 2.
            removeTrackInfoDialog(player);
            player.showDialog(2);
        }
    }

    static final class PlayerTrackInfoRunnable implements Runnable {
        final Audioplayer_1585552369_374ca144db player;
        final AudioItem item;

        PlayerTrackInfoRunnable(Audioplayer_1585552369_374ca144db player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Path with no track info. Title and description come from the audio item, the other
         * fields are empty, and the same dialog is shown as when info loads.
         */
        @Override
        public final void run() {
            // Same steps as PlayerTrackInfoCallback, but dialog 2 is removed before the fields are
            // set. Either order works, because onCreateDialog reads the text only when showDialog
            // runs.
            player.removeDialog(3);
            endTrackInfoRequest(player);
            removeTrackInfoDialog(player);
            player.trackInfoTitle = item.title;
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoGenre = "";
            player.trackInfoComment = "";
            player.trackInfoDescription = item.description;
            buildTrackInfoText(player);
            player.trackInfoDialogShown = true;
            player.showDialog(2);
        }
    }

    static final class PlayerErrorToastRunnable implements Runnable {
        final Audioplayer_1585552369_374ca144db player;

        PlayerErrorToastRunnable(Audioplayer_1585552369_374ca144db player) {
            this.player = player;
        }

        /**
         * Removes dialog 3 like the other paths, then shows a long toast instead of the info
         * dialog.
         */
        @Override
        public final void run() {
            // trackInfoPending isn't touched here, because the lambda in showTrackInfo clears it
            // before calling run.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
