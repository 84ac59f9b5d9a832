/*
 * Wraps one MediaPlayer that prepares a buffer file asynchronously and reports through the
 * Handler. setDataSource resets the player and starts preparing. play starts at once when
 * prepared; otherwise it records the request, and onPrepared carries it out. After stop the player
 * is released, and setDataSource then does nothing.
 */
package com.peldelin.u71403p135068.embedded.MediaPlugin;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

/**
 * Player of one AAC buffer file. Two of them play the buffers in turn:
 * it sends 15 when its buffer has played to the end and 16 on an error.
 */
public class MediaPlayerCustom implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private Handler handler = null;
    private MediaPlayer mediaPlayer = null;
    // 11 = preparing, 12 = prepared
    private int state = 0;
    private boolean playWhenPrepared = false;

    public MediaPlayerCustom(Handler handler) {
        this.handler = handler;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    public synchronized void setDataSource(String path) {
        if (mediaPlayer == null)
            return;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            state = 11;
            // Cleared here so a play() requested for the previous buffer does not start this one;
            // call play() after setDataSource.
            playWhenPrepared = false;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("MediaPlayerCustom", "Cannot open buffer " + path + ": " + e.getMessage());
            state = 0;
            // A failure to open is reported with the same message as a playback error.
            handler.sendEmptyMessage(16);
        }
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void play() {
        // Before preparation finishes (11) or with no buffer (0), the request is remembered
        // instead.
        if (state == 12)
            mediaPlayer.start();
        else
            playWhenPrepared = true;
    }

    public synchronized void pause() {
        // pause and resume do nothing until prepared, and a pause does not cancel a pending play.
        if (state == 12 && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    public synchronized void resume() {
        if (state == 12)
            mediaPlayer.start();
    }

    public synchronized void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = 0;
    }

    public synchronized void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    /**
     * Synchronized with play(), so a play() either sees 12 or leaves the flag for this method to
     * act on.
     */
    public synchronized void onPrepared(MediaPlayer mp) {
        state = 12;
        if (playWhenPrepared) {
            playWhenPrepared = false;
            mp.start();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        handler.sendEmptyMessage(15);
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MediaPlayerCustom", "error:" + what + " extr:" + extra);
        handler.sendEmptyMessage(16);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
