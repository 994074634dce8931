/*
 * Tests PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions and its static status queries.
 * Each test builds the service, records its local broadcasts and clears the static current
 * playlist. handle calls onHandleIntent directly and then idles the main looper, so the resulting
 * broadcast is recorded before the asserts. assertLast checks the action and STATUS extra of the
 * final broadcast, and also checks that readStatus returns the same LoadStatus, so each outcome
 * must be both broadcast and stored.
 */
package com.selrovik.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are the prefix plus "action.X" and broadcasts the prefix plus "broadcast.X".
     */
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.selrovik.ahmad.PlaylistManager.extra.";
    private Application app;
    private PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        broadcasts = Host.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The current playlist is static and survives from one test to the next, so it is reset
        // here.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * A playlist with a single track whose description is "The a", which the load test reads back.
     */
    static Playlist playlist(String id) {
        return new Playlist.Expander(id, "Title " + id).addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {"The a"}, new String[] {"audio/mpeg"}).build();
    }

    /**
     * The same four array resources SoundboardActivity sends when it expands its playlist.
     */
    static Intent expandIntent() {
        return new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        Host.idle();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * LoadStatus.valueOf throws if the STATUS extra is not a LoadStatus name, which fails the
     * test.
     */
    private void assertLast(String broadcast, String status) {
        assertEquals(PREFIX + "broadcast." + broadcast, last().getAction());
        assertEquals(status, last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.valueOf(status), PlaylistManager.readStatus(app));
    }

    private void save(String filename) {
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", filename));
    }

    @Test
    public void savedPlaylistLoadsBackAsCurrent() {
        Playlist saved = playlist("p1");
        PlaylistManager.setCurrentPlaylist(saved);
        save("p1.list");
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertTrue(app.getFileStreamPath("p1.list").exists());

        // Cleared so that the playlist read back afterwards can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(app, "p1.list"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.title, loaded.title);
        assertEquals("The a", loaded.tracks.get(0).description);
        assertEquals(LoadStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("old"));
        save("old.list");
        // The file is at least 20 ms old against a MAX_AGE_MILLISECS of 10, so LOAD refuses it as
        // STALE.
        Thread.sleep(20);
        handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertLast("PLAYLIST_NOT_LOADED", "STALE");

        handle(PlaylistManager.createLoadIntent(app, "absent.list"));
        assertLast("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // A LOAD without FILENAME is an ERROR with ERROR_LOADING. None of the three failures
        // replaces the current playlist "old".
        handle(new Intent(PREFIX + "action.LOAD"));
        assertLast("ERROR", "ERROR_LOADING");
        assertEquals("old", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() {
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        handle(expandIntent());
        assertLast("ERROR", "ERROR_EXPANDING");

        PlaylistManager.setCurrentPlaylist(playlist("board"));
        // With FILENAME and SAVE_AFTER_EXPANDING, EXPANDED comes first and SAVED is the last
        // broadcast. The title is kept, and the test expects exactly as many tracks as the titles
        // array holds, although the playlist began with one track.
        handle(expandIntent().putExtra(EXTRA + "FILENAME", "board.list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("board", Host.find(broadcasts, PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Title board", expanded.title);
        String[] titles = app.getResources().getStringArray(R.array.soundboard_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertTrue(app.getFileStreamPath("board.list").exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        PlaylistManager.setCurrentPlaylist(playlist("c"));
        save("c.list");
        // CANCEL goes through onStartCommand rather than onHandleIntent. The test expects it to
        // stay in force for both later intents: the LOAD ends in CANCELLED_LOADING and the EXPAND
        // in CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle(PlaylistManager.createLoadIntent(app, "c.list"));
        assertLast("ERROR", "CANCELLED_LOADING");
        handle(expandIntent());
        assertLast("ERROR", "CANCELLED_EXPANDING");
        assertNull(Host.find(broadcasts, PREFIX + "broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void queriesAnswerFromTheStoredStatus() {
        // Each row gives a stored status and the expected results of isLoading, isExpanding and
        // isSavingOrExpanding. EXPANDING counts as loading and as saving-or-expanding; SAVED
        // counts as none.
        String[][] cases = {{"LOADING", "true", "false", "false"}, {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "false", "true"}, {"SAVED", "false", "false", "false"}};
        for (String[] status : cases) {
            // Written under STATUS straight into the manager's preferences, without the service.
            // commit() stores it synchronously, so the queries on the next lines see the new
            // value.
            app.getSharedPreferences("com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status[0]).commit();
            assertEquals(status[0], Boolean.parseBoolean(status[1]), PlaylistManager.isLoading(app));
            assertEquals(status[0], Boolean.parseBoolean(status[2]), PlaylistManager.isExpanding(app));
            assertEquals(status[0], Boolean.parseBoolean(status[3]), PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
