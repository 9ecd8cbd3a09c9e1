/*
 * Runs as a started service that keeps at most one MediaPlayer in its field: ACTION_PLAY releases
 * that player and builds, prepares and starts a new one for the KEY_SONG_PATH file, while
 * ACTION_PAUSE only pauses the current player when it is playing.
 */
package com.fenletia.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one song at a time for the Music and Ringtones lists. ACTION_PLAY with KEY_SONG_PATH
 * starts that file (stopping whatever played before); ACTION_PAUSE pauses it.
 */
public class RingtonePlayerService extends Service {
    public static final String ACTION_PLAY = "com.fenletia.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.fenletia.player.action.PAUSE";
    public static final String KEY_SONG_PATH = "com.fenletia.player.key.SONG_PATH";
    public static final String KEY_SONG_TITLE = "com.fenletia.player.key.SONG_TITLE";

    /**
     * Null before the first play, after a failed play and after onDestroy; the pause branch checks
     * for that.
     */
    MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(KEY_SONG_PATH));
        } else if (ACTION_PAUSE.equals(action)) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // If the process is killed, the system does not restart the service until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    private void play(String songPath) {
        // Releasing first keeps one player at a time, so pausing and then playing the same path
        // starts the song again from the beginning instead of resuming it.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(songPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            System.out.println("Playing : " + songPath);
        } catch (IOException e) {
            // A file that cannot be read is only logged; nothing plays.
            System.out.println("Cannot play " + songPath + " : " + e);
            // Leaves the field null, so a following ACTION_PAUSE does nothing.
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
        return null;
    }
}
