/*
 * Plays one stream at a time through a single MediaPlayer. Each start command releases the current
 * player and prepares a new one asynchronously, and onDestroy releases whatever is left. The
 * static playlist reference is set by onPlaylistLoaded and onPlaylistExpanded.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the stream whose URL it is started with (the intent's data), stopping what played before.
 */
public class AudioService extends Service {
    /**
     * The playlist tracks are played from: the one a playlist manager loaded or expanded last.
     * The managers set it on their worker threads.
     */
    private static volatile Playlist playlist;

    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            play(intent.getDataString());
        }
        // With START_NOT_STICKY, the system doesn't restart the service after its process is
        // killed, so playback doesn't resume by itself.
        return START_NOT_STICKY;
    }

    private void play(String url) {
        // Releasing first frees the previous player. Without this, every start would leave another
        // player running.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // prepareAsync prepares the stream in the background; playback starts when it is ready.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed data source leaves mediaPlayer null, so the next release does nothing.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
