/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and the AudioService static callbacks. Every
 * status change is written to private SharedPreferences as well as the status field, so the static
 * isLoading-style queries can read it from any context. The loaded or expanded playlist is kept in
 * a static field that expand and save take as their input, so an expand or save needs an earlier
 * successful load or setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main
 * thread, so they can reach a loader or expander while the worker thread is still using it.
 */
package com.selrovik.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    // Actions the service handles
    private static final String ACTION_LOAD = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.action.CANCEL";

    // Parameters
    private static final String EXTRA_FILENAME = "com.selrovik.ahmad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selrovik.ahmad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.selrovik.ahmad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selrovik.ahmad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selrovik.ahmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selrovik.ahmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selrovik.ahmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager.broadcast.ERROR";

    // Status
    private static final String PREFERENCES_NAME = "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String STATUS = "com.selrovik.ahmad.PlaylistManager.extra.STATUS";
    private static final String FILENAME = "com.selrovik.ahmad.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.selrovik.ahmad.PlaylistManager.extra.PLAYLIST_ID";

    // Fields
    private volatile Playlist.FileHandler loader;
    private volatile Playlist.Expander expander;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    // Methods
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /** Creates an intent for loading a specified playlist */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a load started from this intent accepts a
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @return A Playlist object if a playlist is successfully loaded from the given file, otherwise null
     *
     * @param filename The filename of the playlist
     * @param maxAgeMillis The max acceptable age of the playlist in milliseconds, pass 0 to always load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long millisecs;
        loader = new Playlist.FileHandler();
        try {
            millisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without touching the status; the caller reports the
            // cancellation. A FAILED load ends in ERROR_LOADING.
            if (loader.isCancelled() || loader.state == Playlist.FileHandler.State.FAILED) {
                if (loader.state == Playlist.FileHandler.State.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                return playlist; // exit, returns null
            }
            // Age is now minus the file's timestamp. With maxAgeMillis one day (86,400,000), a
            // playlist stamped 90,000,000 ms ago is STALE, and so is one stamped in the future,
            // whose age comes out negative.
            millisecs = millisecs - loader.timestamp; // get the age of the playlist
            if (maxAgeMillis > 0 && (millisecs < 0 || millisecs > maxAgeMillis)) {
                setStatus(LoadStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(loader, this);
            setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fnfx) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException iox) {
            iox.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            // Returns UNKNOWN when no status was ever written. Otherwise the stored enum name is
            // converted back with valueOf.
            result = LoadStatus.valueOf(preferences.getString(STATUS_PREFERENCE, LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string up to "action." or "broadcast.",
     * but not the extra keys.
     */
    public static String getPackagePrefix() {
        return "com.selrovik.ahmad.Audioplayer_1594909088_9f0576d5c3" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save requested before any load, is reported as ERROR_SAVING
        // together with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        loader = new Playlist.FileHandler(playlist);
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException iox) {
            iox.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus loadStatus) {
        status = loadStatus;
        putStatus(STATUS_PREFERENCE, loadStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, LoadStatus loadStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, loadStatus.name());
        // commit writes before returning, so a readStatus call made right afterwards already sees
        // the new status.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, for example ERROR_SAVING or
        // CANCELLED_EXPANDING, so receivers can tell failures apart.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Returns true if current playlist is expanding */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == LoadStatus.EXPANDING);
    }

    /** Returns true if current playlist is loading or expanding */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == LoadStatus.LOADING || loadStatus == LoadStatus.EXPANDING);
    }

    /** Returns true if current playlist is saving or expanding */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == LoadStatus.SAVING || loadStatus == LoadStatus.EXPANDING);
    }

    // Overridden methods
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expansion that is pending or running when the service is destroyed. The
     * SAVING check is needed because loader may hold a save in progress, which is left to finish.
     */
    @Override
    public void onDestroy() {
        // stop any unfinished loading (but not saving) and expanding
        if (status != LoadStatus.SAVING && loader != null
                && (loader.state == Playlist.FileHandler.State.PENDING
                || loader.state == Playlist.FileHandler.State.RUNNING)) {
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String loadfile;
        String action;
        if (intent == null) {
            return;
        }
        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is validated, so the static queries report
            // loading from the moment the request is handled.
            setStatus(LoadStatus.LOADING);
            loadfile = intent.getStringExtra(EXTRA_FILENAME);
            // One day, a default that applies only when the intent has no max-age extra.
            long loadMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (loadfile == null || "".equals(loadfile)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(loadfile, null);
                return;
            }
            Playlist playlist = loadPlaylist(loadfile, loadMaxAgeMillis);
            // Cancellation is checked after loading and overrides whatever status loadPlaylist
            // set. It covers the service flag, the loader and an expander left from an earlier
            // request.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(loadfile, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast goes out, so receivers
                // calling getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, loadfile);
                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING. After a cancelled load it is already handled above.
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, loadfile);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            if (currentPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String expandfile;
            // The id is captured before expansion so that error broadcasts name the playlist that
            // was being expanded.
            String playlistId = currentPlaylist.id;
            // Missing resource extras read as 0, and each ID is then passed straight to
            // getStringArray, so all four must name string arrays.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            expandfile = intent.getStringExtra(EXTRA_FILENAME);
            // Saving follows only when the flag is set and the filename is not the empty string. A
            // null filename with the flag set still reaches savePlaylist, which reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(expandfile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expanded playlist keeps the current playlist's id, title, description,
                    // author, image and language. Only tracks from the four parallel arrays are
                    // added.
                    expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
                    String[] expandFiles = resources.getStringArray(filesResId);
                    String[] expandTitles = resources.getStringArray(titlesResId);
                    String[] expandDescriptions = resources.getStringArray(descriptionsResId);
                    String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = currentPlaylist.description;
                    expander.author = currentPlaylist.author;
                    expander.image = currentPlaylist.image;
                    expander.language = currentPlaylist.language;
                    expandedPlaylist = expander.addTracks(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the static current one before the broadcast and
                // before the optional save, which therefore writes the expanded version.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                if (saveAfterExpanding) {
                    // The save moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    savePlaylist(expandedPlaylist, expandfile);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself. This earlier write marks the request as
            // saving even before the filename is checked.
            setStatus(LoadStatus.SAVING);
            String savefile = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, savefile);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The cancelled flag, the loader state and expander.cancel are set here on the
                // main thread, so a load or expansion already running on the worker thread can see
                // them. stopSelf then ends the service, and onDestroy runs its own cancellation
                // checks.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and when onHandleIntent reaches it, it
        // has nothing left to do.
        return super.onStartCommand(intent, flags, startId);
    }
}
