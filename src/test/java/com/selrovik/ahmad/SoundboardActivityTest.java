/*
 * End-to-end check of the soundboard. It builds SoundboardActivity with no current playlist and
 * runs the EXPAND it starts. It then checks that the grid shows one button per title, that tapping
 * the second button starts PLAY for track 1 and shows the panel, and that a SoundboardService
 * given that intent plays the track. Tapping Stop then stops playback and the panel hides, once
 * the looper clock has advanced.
 */
package com.selrovik.ahmad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selrovik.ahmad.AudioService.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardActivityTest {
    private static final String ACTION = "com.example.soundapp.soundboard.action.";

    /**
     * Advances the main looper's clock by millis and runs everything due by then, such as player
     * preparation and panel animation.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aTapPlaysItsSoundAndThePanelsStopStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        for (String file : app.getResources().getStringArray(R.array.soundboard_files)) {
            // Each sound file is registered with a 5000 ms duration and a 10 ms preparation delay,
            // so the shadow MediaPlayer can prepare whichever track is played.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(5000, 10));
        }
        // Cleared so that onCreate builds its default playlist, whose title is the app name.
        PlaylistManager.setCurrentPlaylist(null);
        SoundboardActivity activity = Robolectric.buildActivity(SoundboardActivity.class).setup().get();
        // Runs the PlaylistManager EXPAND that onCreate started, which fills the playlist's
        // tracks.
        Host.runNext();
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(app.getString(R.string.app_name), playlist.title);

        // The activity adds the grid at index 0 of R.id.soundboard, behind the panel.
        RecyclerView grid = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.soundboard)).getChildAt(0);
        String[] titles = app.getResources().getStringArray(R.array.soundboard_titles);
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Button) grid.getChildAt(i)).getText().toString());
        }

        grid.getChildAt(1).performClick();
        // Clicking the button at position 1 starts PLAY with TRACK 1, and the panel is already
        // visible before any service runs.
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.example.soundapp.extra.TRACK", -1));
        SlidingPanel panel = activity.findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        SoundboardService service = Robolectric.buildService(SoundboardService.class, play).create().startCommand(0, 1).get();
        // 400 ms is well past the 10 ms preparation delay, so the player has reached Playing.
        idleFor(400);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(playlist.tracks.get(1).title, service.getTitle());

        activity.findViewById(R.id.stop).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "STOP", stop.getAction());
        // Start id 2 follows the play command's id 1.
        service.onStartCommand(stop, 0, 2);
        // Playback stops at once while the panel is still visible; it is GONE only after 400 ms,
        // when its slide has finished.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(PlaybackState.Stopped, service.playbackState);
        idleFor(400);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
