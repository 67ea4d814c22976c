/*
 * Shows one playlist as a RecyclerView grid and drives it through local broadcasts. onCreate
 * registers PlaylistReceiver and asks the manager to load; the receiver then either shows the
 * tracks, or sends ACTION_EXPAND and shows the result later. A tap resolves the track's stream
 * through StreamResolver, and PlayerStreamCallback passes the url on to AudioService. A long press
 * is gated by infoPending and shows progress dialog 3 while tags load; one of three callbacks then
 * clears the gate, fills the info fields, builds infoText and rebuilds dialog 2. The static
 * helpers and nested classes work on the activity's fields directly, so all info state lives on
 * the activity.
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
 * The Via Vallen Koplo player, a launcher entry. It shows the playlist its manager loads, or on
 * the first run expands from the app's arrays and saves; a tap plays a track and a long press
 * shows its info. Its callbacks are PlayerStreamCallback, PlayerTrackInfoCallback,
 * PlayerTrackInfoRunnable and PlayerErrorToastRunnable.
 */
public class Audioplayer_1585552375_3f00efb970 extends Activity {
    /**
     * The file the manager saves this player's playlist to and loads it from.
     */
    static final String PLAYLIST_FILE = "audioplayer_1585552375_3f00efb970.playlist";
    /**
     * This player's preference holding the grid's column count; 1 when it was never set.
     */
    static final String PREF_COLUMNS = "columns";

    /**
     * Set by PlayerStreamCallback when a track can't be resolved (codes -1 and -3).
     */
    String streamError;
    // The fields dialog 2 shows, set by PlayerTrackInfoCallback and PlayerTrackInfoRunnable.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * True while dialog 2 shows.
     */
    boolean infoDialogShown;
    /**
     * Dialog 2's text, made from the fields above by buildTrackInfoText.
     */
    private String infoText;
    /**
     * True from a long press until its track's info is in; another long press waits for it.
     */
    private boolean infoPending;

    /**
     * Built in code rather than from a layout; showTracks replaces its adapter each time a
     * playlist arrives.
     */
    private RecyclerView trackList;
    /**
     * Kept in a field so onDestroy unregisters the very object onCreate registered.
     */
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        // getPreferences reads this activity's own preferences file, so PREF_COLUMNS there sets
        // the column count; with nothing saved the default 1 is used.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this,
                getPreferences(MODE_PRIVATE).getInt(PREF_COLUMNS, 1)));
        setContentView(trackList);

        // The manager's broadcasts carry the DEFAULT category, so the filter must name it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1585552375_3f00efb970_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585552375_3f00efb970_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585552375_3f00efb970_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before startService means the receiver is in place before any reply to the
        // load can be sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Asks the manager to load PLAYLIST_FILE; the reply is one of the three actions above, and
        // only NOT_LOADED leads to expandPlaylist.
        startService(Audioplayer_1585552375_3f00efb970_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * First run: makes the playlist from this player's resources and has the manager expand it
     * from the four arrays and save it.
     */
    void expandPlaylist() {
        // The playlist starts with only id, name and title, and it is set as the manager's current
        // playlist before the expand request goes out; its tracks come from the four arrays the
        // intent names.
        Playlist playlist = new Playlist("1585552375_3f00efb970", "audioplayer_1585552375_3f00efb970");
        playlist.title = getString(R.string.audioplayer_1585552375_3f00efb970_label);
        Audioplayer_1585552375_3f00efb970_PlaylistManager.setCurrentPlaylist(playlist);

        // An explicit intent with an action and no data, so it reaches only the manager service.
        Intent intent = new Intent(Audioplayer_1585552375_3f00efb970_PlaylistManager.ACTION_EXPAND,
                null, this, Audioplayer_1585552375_3f00efb970_PlaylistManager.class);
        intent.putExtra(Audioplayer_1585552375_3f00efb970_PlaylistManager.FILES_RES_ID_EXTRA,
                R.array.audioplayer_1585552375_3f00efb970_files);
        intent.putExtra(Audioplayer_1585552375_3f00efb970_PlaylistManager.TITLES_RES_ID_EXTRA,
                R.array.audioplayer_1585552375_3f00efb970_titles);
        intent.putExtra(Audioplayer_1585552375_3f00efb970_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA,
                R.array.audioplayer_1585552375_3f00efb970_descriptions);
        intent.putExtra(Audioplayer_1585552375_3f00efb970_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA,
                R.array.audioplayer_1585552375_3f00efb970_track_types);
        // The same PLAYLIST_FILE that onCreate loads, and with SAVE_AFTER_EXPANDING true the
        // expanded playlist is written there.
        intent.putExtra(Audioplayer_1585552375_3f00efb970_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1585552375_3f00efb970_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA,
                true);
        startService(intent);
    }

    /**
     * The two method references become the adapter's tap and long-press handlers; the list handed
     * over is playlist.tracks itself.
     */
    void showTracks(Playlist playlist) {
        trackList.setAdapter(new TrackAdapter(playlist.tracks, this::playTrack, this::showTrackInfo));
    }

    /**
     * Each tap starts its own resolve with a fresh PlayerStreamCallback; on success playStream
     * starts AudioService, and codes -1 and -3 only store the message.
     */
    private void playTrack(AudioItem item) {
        new StreamResolver().resolve(item.location, new PlayerStreamCallback(this, item));
    }

    /**
     * Dialog 3 shows while the tags are read; a live stream has none and goes straight to the
     * dialog with blank fields.
     */
    private void showTrackInfo(AudioItem item) {
        // A second long press before the first finishes is ignored; the gate reopens through
        // endTrackInfoRequest in PlayerTrackInfoCallback, in PlayerTrackInfoRunnable or in the
        // error lambda below.
        if (infoPending) {
            return;
        }
        infoPending = true;
        // A stream is handled at once on this thread, so no progress dialog appears and no tags
        // are read.
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            new PlayerTrackInfoRunnable(this, item).run();
            return;
        }
        // Managed dialog: onCreateDialog builds it on the first call and it is reused until
        // removeDialog(3), which every completion path calls.
        showDialog(3);
        // The error path first reopens the gate, then removes dialog 3 and shows the toast, so a
        // new long press works while the toast is still up.
        Runnable toast = new PlayerErrorToastRunnable(this);
        TrackInfo.load(item.location, new PlayerTrackInfoCallback(this, item), () -> {
            endTrackInfoRequest(this);
            toast.run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            // Indeterminate, so it shows activity without a percentage.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            // infoText is read only here, when the dialog is built; a managed dialog is built once
            // per id, which is why callers remove dialog 2 before each showDialog(2).
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // infoDialogShown goes back to false on any dismissal, whether by OK or by back.
            dialog.setOnDismissListener(d -> infoDialogShown = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Has AudioService play the stream that PlayerStreamCallback resolved for item.
     */
    static void playStream(Audioplayer_1585552375_3f00efb970 player, AudioItem item,
                           StreamInfo info) {
        // The resolved url becomes the intent's data; AudioService is started, not bound.
        player.startService(new Intent(player, AudioService.class).setData(Uri.parse(info.url)));
    }

    /**
     * Puts the info fields into the text dialog 2 shows.
     */
    static void buildTrackInfoText(Audioplayer_1585552375_3f00efb970 player) {
        // The six values fill the format resource's arguments in this order, so reordering them
        // here changes which value fills each placeholder.
        player.infoText = player.getString(R.string.track_info_with_location, player.infoTitle,
                player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment,
                player.infoLocation);
    }

    /**
     * Ends the pending info request, so a long press reads info again.
     */
    static void endTrackInfoRequest(Audioplayer_1585552375_3f00efb970 player) {
        // Each of the three completion paths calls this before showing any result.
        player.infoPending = false;
    }

    /**
     * Drops the previous dialog 2, so showDialog(2) builds it anew with the current text.
     */
    static void removeTrackInfoDialog(Audioplayer_1585552375_3f00efb970 player) {
        // Needed because a managed dialog keeps the text it was built with; without this a second
        // track would show the first one's info.
        player.removeDialog(2);
    }

    /**
     * The manager's answer to LOAD: a first run expands the playlist; a loaded or expanded one
     * is shown.
     */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED triggers expansion; LOADED and EXPANDED both end in showTracks, so a
            // first run shows the tracks once the EXPANDED broadcast arrives.
            if (Audioplayer_1585552375_3f00efb970_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1585552375_3f00efb970_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Holds the activity and the tapped item for one resolve; each tap gets a new instance.
     */
    static final class PlayerStreamCallback implements StreamResolver.StreamCallback {
        PlayerStreamCallback(Audioplayer_1585552375_3f00efb970 activity, AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public final void onStreamResolved(StreamInfo info) {
            playStream(player, item, info);
        }

        @Override
        public final void onStreamError(String message, int traceCode) {
            // Only codes -1 and -3 record the message in streamError. Code -2 and any other code
            // are ignored.
            switch (traceCode) {
            case -2:
            default:
                return;

            case -3:
            case -1:
                player.streamError = message;
                return;
            }
        }

        final Audioplayer_1585552375_3f00efb970 player;
        final AudioItem item;
    }

    /**
     * Completes a tag read: it drops the progress dialog, reopens the gate, fills the info fields
     * and rebuilds dialog 2.
     */
    static final class PlayerTrackInfoCallback implements TrackInfoCallback {
        PlayerTrackInfoCallback(Audioplayer_1585552375_3f00efb970 activity, AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            player.removeDialog(3);
            endTrackInfoRequest(player);
            // The title comes from the playlist item, not from the tags.
            player.infoTitle = item.title;
            // Null track info still opens the dialog with the title and location, leaving artist,
            // album and genre empty.
            if (trackInfo != null) {
                player.infoArtist = trackInfo.artist;
                player.infoAlbum = trackInfo.album;
                player.infoGenre = trackInfo.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // The comment field is always blank on this path.
            player.infoComment = "";
            player.infoLocation = item.location;
            // The text must be built before showDialog(2), since onCreateDialog reads infoText
            // only when it builds the dialog.
            buildTrackInfoText(player);
            // Set before showDialog(2) is called.
            player.infoDialogShown = true;
            // Removing first makes showDialog(2) call onCreateDialog again with the new text.
            removeTrackInfoDialog(player);
            player.showDialog(2);
        }

        final Audioplayer_1585552375_3f00efb970 player;
        final AudioItem item;
    }

    /**
     * Runs directly from showTrackInfo for a live stream; dialog 3 was not shown for this request.
     */
    static final class PlayerTrackInfoRunnable implements Runnable {
        PlayerTrackInfoRunnable(Audioplayer_1585552375_3f00efb970 activity, AudioItem audioItem) {
            player = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Shows the same result as a null track info: only the title and location are
            // filled, and the other fields are blank.
            player.removeDialog(3);
            endTrackInfoRequest(player);
            // Dialog 2 is removed before the fields change, which is fine because its text is only
            // read when showDialog(2) rebuilds it.
            removeTrackInfoDialog(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoLocation = item.location;
            buildTrackInfoText(player);
            player.infoDialogShown = true;
            player.showDialog(2);
        }

        final Audioplayer_1585552375_3f00efb970 player;
        final AudioItem item;
    }

    /**
     * Used only on the tag-read error path, after the gate has been reopened.
     */
    static final class PlayerErrorToastRunnable implements Runnable {
        PlayerErrorToastRunnable(Audioplayer_1585552375_3f00efb970 activity) {
            player = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first.
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1585552375_3f00efb970 player;
    }
}
