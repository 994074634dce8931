package com.selrovik.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the app's player services. It plays the tracks of the playlist that the playlist manager
 * loaded or expanded last, or a stream by url, through a Player. While it plays it holds audio
 * focus and stays in the foreground with a notification whose buttons send its pause, stop, skip
 * and rewind actions back to it. Subclasses give the audio attributes, the focus handling, the
 * action names and the hooks for its events.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    private static final String EXTRA_TRACK = "com.example.soundapp.extra.TRACK";
    private static final String EXTRA_URL = "com.example.soundapp.extra.URL";
    private static final String CHANNEL_ID = "audio_player";
    private static final long PROGRESS_INTERVAL_MILLIS = 1000;

    /** Set by the playlist manager on its worker thread. */
    private static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    Player player;
    FocusListener focusListener = new FocusListener();
    private int track;
    private String source = "";
    private String title = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Reports the position through onProgressUpdate until playback stops. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (playbackState != PlaybackState.Stopped) {
                if (playbackState == PlaybackState.Playing) {
                    onProgressUpdate(source, player.getCurrentPosition());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    /** Asks AudioManager for audio focus and gives it up; a loss of focus pauses playback. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestLegacyFocus(int durationHint) {
            return audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonLegacyFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else {
                focusState = FocusState.NoFocus;
                // Stays in the foreground: the loss may be only for a while.
                if (playbackState == PlaybackState.Playing) {
                    pause(false);
                }
            }
        }
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /** The usage of the audio, one of AudioAttributes.USAGE_* */
    abstract int getUsage();

    /** The content type of the audio, one of AudioAttributes.CONTENT_TYPE_* */
    abstract int getContentType();

    abstract AudioFocusRequest getAudioFocusRequest();

    /** Called before playback starts. */
    abstract void requestAudioFocus();

    /** Called when playback ends. */
    abstract void abandonAudioFocus();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getPlayAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** Tells what went wrong before onPlaybackError. */
    protected abstract void onMessage(String msg);

    protected abstract void onProgressUpdate(String path, long progress);

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackError();

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        player = new Player(getAudioAttributes(), this, new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mp) {
                end();
                onPlaybackCompleted();
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mp, int what, int extra) {
                fail("MediaPlayer error " + what + ", " + extra);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTask);
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        player.release();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getUsage()).setContentType(getContentType()).build();
    }

    /**
     * Plays the playlist's track at the extra TRACK, by default the current one. The current
     * track, when its source is still loaded, goes on from where it is.
     */
    void play(Intent intent) {
        Playlist current = playlist;
        int index = intent.getIntExtra(EXTRA_TRACK, track);
        if (current == null || index < 0 || index >= current.tracks.size()) {
            return;
        }
        Playlist.Track item = current.tracks.get(index);
        track = index;
        if (item.file.equals(source) && player.isCommandAvailable(Player.PlayerCommands.START)) {
            resume();
        } else {
            playSource(item.file, item.title);
        }
    }

    /** Plays the stream at the extra URL. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url != null && !url.isEmpty()) {
            playSource(url, url);
        }
    }

    /** Plays the playlist's next track, the first after the last. */
    void skip() {
        Playlist current = playlist;
        if (current != null && !current.tracks.isEmpty()) {
            track = (track + 1) % current.tracks.size();
            Playlist.Track item = current.tracks.get(track);
            playSource(item.file, item.title);
        }
    }

    /** Goes back to the start of the current track. */
    void rewind() {
        if (player.isCommandAvailable(Player.PlayerCommands.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    /**
     * Pauses playback. With leaveForeground the service leaves the foreground, and its
     * notification can be dismissed.
     */
    void pause(boolean leaveForeground) {
        if (player.isCommandAvailable(Player.PlayerCommands.PAUSE)) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            if (leaveForeground) {
                stopForeground(false);
            }
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /** Stops playback, gives up audio focus and the foreground, and ends the service. */
    void stop() {
        if (player.isCommandAvailable(Player.PlayerCommands.STOP)) {
            player.stop();
        }
        end();
        onPlaybackStopped();
        stopSelf();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /** Shows text in the foreground notification. */
    void setNotificationText(String text) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.action_rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.action_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.action_stop), actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.action_skip), actionIntent(getSkipAction()))
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    /** The title of the track or stream that plays. */
    String getTitle() {
        return title;
    }

    void startTimer() {
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private PendingIntent actionIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Prepares source; onPrepared follows once it plays. */
    private void playSource(String source, String title) {
        this.source = source;
        this.title = title;
        requestAudioFocus();
        try {
            player.play(source);
            setPlaybackState(PlaybackState.Preparing);
        } catch (IOException e) {
            fail(e.toString());
        }
    }

    private void resume() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startTimer();
    }

    private void fail(String message) {
        end();
        onMessage(message);
        onPlaybackError();
    }

    /** Playback has ended: gives up audio focus and the foreground. */
    private void end() {
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
    }
}
