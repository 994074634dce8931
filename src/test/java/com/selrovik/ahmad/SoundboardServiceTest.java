/*
 * Drives SoundboardService under Robolectric by calling onStartCommand with intents whose action
 * is the ACTION prefix plus a verb, then advancing the main looper's clock so the shadow media
 * player moves on. setUp gives every soundboard file and the stream URL fake media lasting 5000 ms
 * with a 10 ms preparation delay. It then expands a playlist through PlaylistManager and only
 * after that builds the service. Tests read the service's playbackState, player, focusRequest and
 * title directly, and check the foreground notification and audio focus through shadows.
 */
package com.selrovik.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.selrovik.ahmad.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix joined with a verb such as PLAY, PAUSE or SKIP to form every intent action the tests
     * send and expect.
     */
    private static final String ACTION = "com.example.soundapp.soundboard.action.";
    private static final String STREAM = "http://127.0.0.1/stream";
    private Application app;
    private String[] titles;
    private SoundboardService service;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String file : app.getResources().getStringArray(R.array.soundboard_files)) {
            // MediaInfo(5000, 10) means a 5000 ms track whose preparation completes 10 ms after it
            // is requested.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(5000, 10));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(5000, 10));
        titles = app.getResources().getStringArray(R.array.soundboard_titles);
        // The playlist manager tells AudioService of the playlist that it expands.
        PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.playlist("board"));
        // The playlist is expanded synchronously here, before the service is built, so it is
        // already in place when SoundboardService.onCreate runs.
        Robolectric.buildService(PlaylistManager.class).create().get()
                .onHandleIntent(PlaylistManagerTest.expandIntent());
        service = Robolectric.buildService(SoundboardService.class).create().get();
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private void start(String action) {
        start(new Intent(ACTION + action));
    }

    private void start(Intent intent) {
        // Flags 0 and start id 1 stand for an ordinary first start; idling at zero then runs any
        // work the service posted to the main looper, without moving the clock.
        service.onStartCommand(intent, 0, 1);
        idleFor(0);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void playTrack1() {
        start(new Intent(ACTION + "PLAY").putExtra("com.example.soundapp.extra.TRACK", 1));
        // 20 ms is longer than the 10 ms preparation delay, so the track has started by the time
        // callers assert.
        idleFor(20);
    }

    @Test
    public void playShowsTheTrackInTheForegroundAndPlayAgainStartsItOver() {
        playTrack1();
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(titles[1], service.getTitle());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(titles[1] + " (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second notification action is the one toggled by state; while playing, its pending
        // intent carries the PAUSE action.
        assertEquals(ACTION + "PAUSE", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);

        // After 1000 ms of playback the position has reached 1000; asking for the same track again
        // must bring it back below that.
        idleFor(1000);
        assertTrue(service.player.getCurrentPosition() >= 1000);
        playTrack1();
        assertTrue(service.player.getCurrentPosition() < 1000);
        assertEquals(PlaybackState.Playing, service.playbackState);

        // 5000 ms more runs past the 5000 ms track length, so completion stops playback and leaves
        // the foreground.
        idleFor(5000);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseAndResume() {
        playTrack1();
        start("PAUSE");
        assertEquals(PlaybackState.Paused, service.playbackState);
        int pausedAt = service.player.getCurrentPosition();
        idleFor(1000);
        // The clock moved 1000 ms yet the position is unchanged, which shows the player really
        // paused.
        assertEquals(pausedAt, service.player.getCurrentPosition());

        start("PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.playbackState);
        // A second PLAY_IF_PAUSED while already playing must leave the state as it is.
        start("PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.playbackState);
        start("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void skipRewindAndStop() {
        playTrack1();
        start("SKIP");
        // The wait covers the 10 ms preparation of the next track, so its title, index 2 after
        // track 1, is current.
        idleFor(1020);
        assertEquals(titles[2], service.getTitle());
        assertEquals(PlaybackState.Playing, service.playbackState);
        start("REWIND");
        assertTrue(service.player.getCurrentPosition() < 1000);

        start("STOP");
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // STOP must give up the same focus request object that was obtained when playback began.
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void urlPlaysAStream() {
        start(new Intent(ACTION + "URL").putExtra("com.example.soundapp.extra.URL", STREAM));
        idleFor(20);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(STREAM, service.getTitle());
    }

    @Test
    public void noisyAudioOrALossOfFocusPauses() {
        playTrack1();
        // The noisy broadcast goes through the application; idling at zero lets the service's
        // receiver run before the state is checked.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleFor(0);
        assertEquals(PlaybackState.Paused, service.playbackState);

        start("PLAY_IF_PAUSED");
        // Calling the registered focus listener directly simulates a transient loss, which pauses
        // playback but keeps the service in the foreground.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void bindingReturnsTheService() {
        // The binder hands back the very service instance it was obtained from.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }
}
