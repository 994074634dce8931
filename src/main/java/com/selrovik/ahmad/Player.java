package com.selrovik.ahmad;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps Android's MediaPlayer and keeps track of its state, so that callers can ask which commands
 * it takes now. A source that play prepares starts as soon as it is ready.
 */
class Player {
    enum PlayerCommands { START, PAUSE, STOP, SEEK_TO }

    private enum State { IDLE, PREPARING, STARTED, PAUSED, STOPPED, COMPLETED, ERROR }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private State state = State.IDLE;

    Player(AudioAttributes attributes, final MediaPlayer.OnPreparedListener preparedListener,
           final MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
        mediaPlayer.setAudioAttributes(attributes);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                start();
                preparedListener.onPrepared(mp);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                completionListener.onCompletion(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    /** Answers for the current state, as MediaPlayer's state diagram allows. */
    boolean isCommandAvailable(PlayerCommands command) {
        switch (command) {
            case START:
            case SEEK_TO:
                return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
                return state != State.IDLE && state != State.ERROR;
            default:
                return false;
        }
    }

    /** Drops the current source and prepares source, which starts once it is ready. */
    void play(String source) throws IOException {
        mediaPlayer.reset();
        state = State.IDLE;
        mediaPlayer.setDataSource(source);
        mediaPlayer.prepareAsync();
        state = State.PREPARING;
    }

    void start() {
        mediaPlayer.start();
        state = State.STARTED;
    }

    void pause() {
        mediaPlayer.pause();
        state = State.PAUSED;
    }

    void stop() {
        mediaPlayer.stop();
        state = State.STOPPED;
    }

    void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        mediaPlayer.release();
    }
}
