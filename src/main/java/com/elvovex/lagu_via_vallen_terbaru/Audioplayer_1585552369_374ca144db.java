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

/**
 * The Via Vallen Terbaru player, a launcher entry. It shows the playlist its manager loads, or on
 * the first run expands from the app's arrays and saves; a tap plays a track and a long press
 * shows its info. Its callbacks are the classes in the $16 to $19 files.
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
     * Set by the $16 callback when a track can't be resolved (codes -1 and -3).
     */
    String lastStreamError;
    // The fields dialog 2 shows, set by the $17 and $18 callbacks.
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
     * Dialog 2's text, made from the fields above by access$5100.
     */
    private String trackInfoText;
    /**
     * True from a long press until its track's info is in; another long press waits for it.
     */
    private boolean trackInfoPending;

    private RecyclerView trackList;
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this,
                getPreferences(MODE_PRIVATE).getInt(PREF_COLUMNS, 1)));
        setContentView(trackList);

        // The manager's broadcasts carry the DEFAULT category, so the filter must name it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1585552369_374ca144db_PlaylistManager.buildLoadIntent(this,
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
        Playlist playlist = new Playlist("1585552369_374ca144db", "audioplayer_1585552369_374ca144db");
        playlist.title = getString(R.string.audioplayer_1585552369_374ca144db_label);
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
        intent.putExtra(Audioplayer_1585552369_374ca144db_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
    }

    void showTracks(Playlist playlist) {
        trackList.setAdapter(new TrackAdapter(playlist.tracks, this::playTrack, this::showTrackInfo));
    }

    private void playTrack(AudioItem item) {
        new StreamResolver().resolve(item.location,
                new Audioplayer_1585552369_374ca144db$16(this, item));
    }

    /**
     * Dialog 3 shows while the tags are read; a live stream has none and goes straight to the
     * dialog with blank fields.
     */
    private void showTrackInfo(AudioItem item) {
        if (trackInfoPending) {
            return;
        }
        trackInfoPending = true;
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            new Audioplayer_1585552369_374ca144db$18(this, item).run();
            return;
        }
        showDialog(3);
        Runnable toast = new Audioplayer_1585552369_374ca144db$19(this);
        TrackInfo.load(item.location, new Audioplayer_1585552369_374ca144db$17(this, item), () -> {
            access$5300(this);
            toast.run();
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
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
            dialog.setOnDismissListener(d -> trackInfoDialogShown = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Has AudioService play the stream that the $16 callback resolved for item.
     */
    static void access$3300(Audioplayer_1585552369_374ca144db player, AudioItem item,
                            StreamInfo info) {
        player.startService(new Intent(player, AudioService.class).setData(Uri.parse(info.url)));
    }

    /**
     * Puts the info fields into the text dialog 2 shows.
     */
    static void access$5100(Audioplayer_1585552369_374ca144db player) {
        player.trackInfoText = player.getString(R.string.track_info_with_description,
                player.trackInfoTitle, player.trackInfoArtist, player.trackInfoAlbum,
                player.trackInfoGenre, player.trackInfoComment, player.trackInfoDescription);
    }

    /**
     * Ends the pending info request, so a long press reads info again.
     */
    static void access$5300(Audioplayer_1585552369_374ca144db player) {
        player.trackInfoPending = false;
    }

    /**
     * Drops the previous dialog 2, so showDialog(2) builds it anew with the current text.
     */
    static void access$5500(Audioplayer_1585552369_374ca144db player) {
        player.removeDialog(2);
    }

    /**
     * The manager's answer to LOAD: a first run expands the playlist; a loaded or expanded one
     * is shown.
     */
    class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1585552369_374ca144db_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1585552369_374ca144db_PlaylistManager.getCurrentPlaylist());
            }
        }
    }
}
