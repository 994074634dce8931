/*
 * Keeps a map of downloaded audio files for the current cache file, starts downloads, loads, saves
 * and deletions in other components, and tracks their progress through local broadcasts. Calls
 * from bound clients and start intents go to `download`, `deleteCachedFile`, `startLoad` and
 * `saveFile`. Those start `FileDownloader`, `AudioCacheLoader`, `AudioCacheSaver` or
 * `AudioCacheUpdater`, whose result broadcasts come back to the four inner receivers. The
 * receivers update the map, the `pendingUrls` set and `foregroundCount`, then rebroadcast
 * `AudioCache` actions to the rest of the app. A static registry keyed by cache file name holds
 * the maps, so one can be found by name from outside any service instance. The service stays in
 * the foreground while downloads are outstanding, and writes the map once the last one ends if it
 * changed since the last save.
 */
package com.selrovik.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.selrovik.ahmad.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each `AudioCacheManager` query below returns a neutral value (false, "" or `CacheItem.empty()`)
 * when `cacheMap` is null, as it is after `onDestroy`.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Name of the cache file the active map belongs to, set by `openCache`. It is compared with
     * the `AUDIO_CACHE_FILENAME` extra on downloader broadcasts and used as the save target when
     * no name is given.
     */
    String currentFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name of the save in flight, or "" when none is running. `startSaver` refuses a second
     * save under the same name until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFile;
    /**
     * File name of the load in flight, or "" when none is running. `startLoad` refuses a repeat
     * request for it until the loader reports back.
     */
    private String loadingFile;
    /**
     * Load to start once the current save finishes; each saver outcome consumes it, and
     * `startLoad` clears it when it starts that name.
     */
    private String queuedLoadFilename = "";
    /**
     * Number of downloads started by `download` that have not yet reached a final state. The
     * foreground notification is removed only when this drops to zero, and it is clamped there so
     * extra final broadcasts cannot drive it negative.
     */
    private int foregroundCount;
    /**
     * `isChanged` compares these two wall-clock times; status changes and loads advance the first,
     * and a confirmed save advances the second.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * URLs with a download outstanding. The set is null rather than empty whenever nothing is
     * pending, so every remover resets it to null after the last removal.
     */
    private Set<String> pendingUrls;
    LocalBroadcastManager localBroadcast;
    /**
     * Shared by all instances and static callers, keyed by cache file name; created lazily by
     * `registerMap` as a `ConcurrentHashMap`.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Client listener, called after the STATUS_CHANGE broadcast on each map status change.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Passed to every map this service owns, so a map's own deletions are reported as DELETED or
     * as an ERROR whose message names the location.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String file, String location, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(file, location);
            } else {
                AudioCacheService.this.broadcastErrorMessage(file, AudioCacheService.this.getString(R.string.unable_to_delete_file, location));
            }
        }
    };

    /**
     * Field initialisers run in order, so `deleteCallback` is already set here.
     * `mapStatusListener` is declared later and is still null, which is why `onCreate` attaches it
     * to this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * Every status change counts as a modification for `isChanged`, which makes the next
     * `saveIfChanged` write the map.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, ItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(file, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Handles `FileDownloader` results for URLs in this service's map, or for downloads tagged
     * with the current cache file name. Downloads tagged with another cache file are handed to
     * `AudioCacheUpdater` on completion.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
            // True when the downloader was started for the cache file that is currently open.
            // Those broadcasts are handled even if the URL is no longer in the map.
            boolean sameCacheFile = (cacheFile != null) && cacheFile.equals(AudioCacheService.this.currentFilename);
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.example.app.extra.FROM_URI");
                // An empty URL, or a URL from another cache that this map does not hold, is
                // ignored.
                if ((fileUrl == null) || (fileUrl.length() <= 0) || (!sameCacheFile && !AudioCacheService.this.cacheMap.contains(fileUrl))) {
                    // Not a download of this cache, nothing to do
                } else {
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fileUrl, ItemStatus.DOWNLOADING);
                    // Marks the URL pending here as well as in `download`, so a download started
                    // elsewhere for this map is also counted pending; the set ignores duplicates.
                    AudioCacheService.this.addPending(fileUrl);
                    AudioCacheService.this.broadcastDownloading(fileUrl, filePath);
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (sameCacheFile || AudioCacheService.this.cacheMap.contains(url)) {
                        String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener woken by the
                        // status change already sees the item as downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent travels with the download request and comes back
                            // in this broadcast, so playback can start without looking up the
                            // original request.
                            PendingIntent intentToSend = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (intentToSend != null) {
                                try {
                                    intentToSend.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Pending membership is read before the URL is removed, since the removal
                        // below would make `isPending` false.
                        boolean isPendingUrl = sameCacheFile || AudioCacheService.this.isPending(url);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, filePath);
                        // Only downloads that added to `foregroundCount` take one away. When the
                        // count reaches zero, the map is saved if it changed and the foreground
                        // notification is removed.
                        if (isPendingUrl) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for a different cache file is recorded in that file by
                    // `AudioCacheUpdater`. The updater gets all the downloader's extras, plus the
                    // file name, the URL as KEY and the target PATH.
                    if (!sameCacheFile) {
                        String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // All three values must be non-empty, so a download with no cache file tag
                        // is never forwarded.
                        if ((cacheFile != null) && !cacheFile.isEmpty() && (url != null) && !url.isEmpty() && (filePath != null) && !filePath.isEmpty()) {
                            Intent tickIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            tickIntent.putExtras(intent.getExtras());
                            tickIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            tickIntent.putExtra("com.example.app.extra.KEY", url);
                            tickIntent.putExtra("com.example.app.extra.PATH", filePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, tickIntent);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (sameCacheFile || AudioCacheService.this.cacheMap.contains(fileUrl))) {
                    // Missing byte counts default to 0, giving a progress bar at zero of zero.
                    long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                    String filePath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                    String fileName = "";
                    if (filePath != null) {
                        // Uses the text after the last '/' or, failing that, the last '\\'. For
                        // example, "/data/cache/a1.mp3" gives "a1.mp3". A path with neither
                        // separator is shown whole.
                        int pos = filePath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filePath.lastIndexOf('\\');
                        }
                        fileName = filePath;
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    }
                    // Posted under the same id as the foreground notification, so each progress
                    // update replaces that notification instead of adding a new one.
                    Notification notification = AudioCacheService.this.buildNotification().
                            setContentText(fileName).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download keeps its map entry but is marked CANCELLED. If it was counted,
            // it leaves the pending set and the foreground count.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (sameCacheFile || AudioCacheService.this.cacheMap.contains(fileUrl))) {
                    AudioCacheService.this.cacheMap.setStatus(fileUrl, ItemStatus.CANCELLED);
                    // A download tagged with the current cache file is released even if it was
                    // never added to `pendingUrls`.
                    if (sameCacheFile || AudioCacheService.this.isPending(fileUrl)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fileUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (sameCacheFile || AudioCacheService.this.cacheMap.contains(fileUrl))) {
                    // The item is marked ERROR before any broadcast, so receivers of the error see
                    // the new status.
                    AudioCacheService.this.cacheMap.setStatus(fileUrl, ItemStatus.ERROR);
                    String message = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        // The downloader's message is sent as the FILE extra of the error
                        // broadcast; `broadcastError` sends an empty FILE instead.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.app.extra.FILE", message);
                        AudioCacheService.this.localBroadcast.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Release follows the same rule as CANCELLED: the pending entry is dropped,
                    // and the last release saves the map and leaves the foreground.
                    if (sameCacheFile || AudioCacheService.this.isPending(fileUrl)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fileUrl);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to saver reports for `savingFile`, so reports for other saves leave the state
     * alone. Whichever way the save ends, `savingFile` is cleared and any queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    // Only a confirmed save advances `lastSavedTime`; a cancelled or failed save
                    // leaves the map counted as changed.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    // The load is started after `savingFile` is cleared. `startLoad` clears the
                    // queued name when it starts that file, and it is cleared again here in case
                    // `startLoad` refused it.
                    if ((AudioCacheService.this.queuedLoadFilename != null) && (AudioCacheService.this.queuedLoadFilename.length() > 0)) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.queuedLoadFilename != null) && (AudioCacheService.this.queuedLoadFilename.length() > 0)) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.queuedLoadFilename != null) && (AudioCacheService.this.queuedLoadFilename.length() > 0)) {
                        AudioCacheService.this.startLoad(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A merge-and-delete load folds another cache file's map
     * into the current one and then removes that file. A plain load of the current file activates
     * the map the loader registered under that name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                    // A merge only happens when the loaded file is not the current one and a map
                    // for it is registered; otherwise nothing is broadcast.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                // The loaded map takes over the current entries and becomes the current map
                                loadedMap.deleteCallback = AudioCacheService.this.deleteCallback;
                                loadedMap.statusListener = AudioCacheService.this.mapStatusListener;
                                // The current map's entries are merged into the loaded map, unless
                                // the two are the same object or there is no current map.
                                if ((loadedMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                    loadedMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = loadedMap;
                                // The merged map is re-registered under the current name, so
                                // lookups by `currentFilename` find the combined entries.
                                registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                                // Delete the merged file

                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                if (file.exists()) {
                                    // Nothing is done with the deletion result.
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });
                                    fileDeleter.execute(file.getAbsolutePath());
                                }
                                // Records the merged file as not found in the `AudioCacheService`
                                // preferences, then drops its registry entry so `findMap` no
                                // longer returns the merged map under the old name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                removeMap(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged entries have not been saved yet, so the change time is
                            // advanced to make the next `saveIfChanged` write them.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else {
                        // Loads of files other than the current one do not change the active map.
                        // For the current file, `openCache` with merge true combines the map in
                        // memory with the loaded one.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheService.this.openCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                                AudioCacheService.this.queuedLoadFilename = "";
                            }
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                        // Cleared for any loaded file, so a later load of it is not refused.
                        if (filename.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            // For merge-and-delete loads, a missing file is only recorded in preferences and no
            // error is broadcast. For plain loads, the error is reported only if the file is the
            // one being loaded.
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            // Errors from merge-and-delete loads are ignored, so `loadingFile` is left unchanged
            // in that case.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles `AudioCacheUpdater` results for downloads that were recorded in another cache file.
     * A SAVED report is rebroadcast as DOWNLOADED whether or not the URL was pending here; only a
     * pending URL gives back its foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentToSend = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (intentToSend != null) {
                            try {
                                intentToSend.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URL pending in this service counted toward `foregroundCount` when its
                    // download began, so it is released here.
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(url, path);
                    }
                }
            }
            // CANCELLED and ERROR change state only for pending URLs: they release the URL, and
            // the last release saves the map and leaves the foreground.
            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.KEY");
                boolean isPendingUrl = (url != null) && (url.length() > 0) && AudioCacheService.this.isPending(url);
                if (isPendingUrl) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.app.extra.KEY");
                boolean isPendingUrl = (url != null) && (url.length() > 0) && AudioCacheService.this.isPending(url);
                if (isPendingUrl) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0) {
                        AudioCacheService.this.foregroundCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sets up notifications, the active map and the four receivers. Each receiver is registered
     * only if its field is null, so running this again cannot register a receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O (API 26) on. The low-importance, secret,
        // silent channel keeps the download notification unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
        // Replaces a missing map or the shared `EMPTY` map with a fresh one, so later updates
        // never land on `EMPTY`.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        }
        // Attached here because `mapStatusListener` was still null when the field initialiser
        // built the first map.
        cacheMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(this.saverReceiver, intentFilter);
            // Registering the saver and loader receivers resets the matching in-flight file names,
            // so no save or load is treated as running yet.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(this.loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers first, so no broadcast reaches the service while it is torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before `cacheMap` is nulled, because `startSaver` needs the map to register and
        // save it.
        saveIfChanged();
        // The map may still be held in the static registry, so its callbacks are detached to stop
        // it calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start actions to the same methods bound clients use. START_NOT_STICKY means the
     * system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An absent or empty FILENAME falls back to `currentFilename`. If both are empty,
            // `saveFile` receives an empty name and `startSaver` ignores it.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, only save if the map has changed since it was last saved;
            // without it, always save.
            boolean checkChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!checkChanged || this.isChanged()) {
                this.saveFile(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            download(uriString, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // Every action, including an unrecognised one, returns the same flag.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Capacity passed to every new `AudioCacheMap` created here.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so clients call its public methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call `onRebind` when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Makes the map registered under `filename` the active one; if none is registered, it
     * registers an empty map and starts a load to fill it. With merge set, entries from the
     * previously active map are folded into the registered one before the switch. Either way the
     * map gets this service's callbacks, and `currentFilename` is updated last.
     */
    final void openCache(String filename, boolean merge) {
        AudioCacheMap registeredMap = findMap(filename);
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            // The new map is registered before the load starts. The loader's LOADED broadcast then
            // calls `openCache` again for this name and finds this registered map.
            startLoad(filename);
        } else {
            registeredMap.deleteCallback = deleteCallback;
            registeredMap.statusListener = mapStatusListener;
            // Merging is skipped when the registered map is already active, so a map is never
            // merged into itself.
            if (merge && (cacheMap != null) && (registeredMap != cacheMap)) {
                registeredMap.merge(cacheMap);
            }
            cacheMap = registeredMap;
        }
        currentFilename = filename;
    }

    /**
     * A bound client's listener, told of each status change after the STATUS_CHANGE broadcast.
     */
    public final void setStatusListener(AudioCacheManager.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * The item setters write to the active map and are silently ignored while no map exists.
     */
    public final void setItemSize(String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    public final void setItemStatus(String key, ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public final boolean hasItem(String url) {
        return (cacheMap != null) ? cacheMap.contains(url) : false;
    }

    @Override
    public final boolean isCached(String url) {
        return (cacheMap != null) ? cacheMap.isCached(url) : false;
    }

    @Override
    public final String getFilePath(String url) {
        return (cacheMap != null) ? cacheMap.getFilePath(url) : "";
    }

    @Override
    public final String getFileName(String url) {
        return (cacheMap != null) ? cacheMap.getFileName(url) : "";
    }

    @Override
    public final CacheItem getItem(String url) {
        // Returns `CacheItem.empty()` rather than null when no map is active, so callers do not
        // need a null check.
        return (cacheMap != null) ? cacheMap.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Returns true when the URL is already downloading, already cached with its file present, or
     * newly queued. Returns false when there is no map, the URL is empty or the network is
     * unavailable. The pending check comes first, so a second request for a running download does
     * not start another download or add another foreground count.
     */
    public final boolean download(String url, boolean overwrite, final boolean autoplay, final PendingIntent intentToSend) {
        if (this.isPending(url)) {
            return true;
        } else {
            if ((this.cacheMap != null) && (url != null) && (url.length() > 0)) {
                // With overwrite set, the cached-file check is skipped and the URL is downloaded
                // again under a new file name. The downloader itself is always told OVERWRITE
                // false.
                if (!overwrite && this.cacheMap.isCached(url)) {
                    String filePath = this.cacheMap.getFilePath(url);
                    // An entry marked cached whose file is gone falls through and is downloaded
                    // again.
                    if (new File(filePath).exists()) {
                        this.cacheMap.setStatus(url, ItemStatus.READY);
                        this.broadcastAlreadyInCache(url, filePath);
                        return true;
                    }
                }
                // The network is checked before entering the foreground, so a failed request
                // leaves `foregroundCount` unchanged.
                if (!NetworkChecker.isAvailable()) {
                    return false;
                }
                // Each download queued here adds one to foregroundCount and enters the foreground
                // state; its DOWNLOADED, CANCELLED or ERROR takes the one away.
                this.showForeground(this.buildNotification().setContentText("").
                        build());
                // QUEUED goes through the status listener, so clients see the request before the
                // downloader's DOWNLOADING broadcast arrives.
                this.cacheMap.setStatus(url, ItemStatus.QUEUED);
                // Creates the cache directory and any missing parents before a file path in it is
                // handed to the downloader.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new file name is stored in the map before `getFilePath` is called, so TO_PATH
                // reflects that new name.
                String fileName = this.cacheMap.newFileName(url);
                this.cacheMap.setFileName(url, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", url);
                intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache file. Result broadcasts use this tag to
                // tell downloads for this cache from those for another one.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentToSend != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", intentToSend);
                }
                intent.putExtra("com.example.app.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Listed so the downloader can refuse HTML responses instead of storing them as
                // audio files.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(intent);
                // Added after `startService`; the downloader's DOWNLOADING broadcast adds it
                // again, which the set ignores.
                this.addPending(url);
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true when the url was cached; the file deletion itself finishes asynchronously and
     * reports through DELETED or ERROR. Returns false for an uncached url, an empty url or no map.
     */
    public final boolean deleteCachedFile(final String url) {
        if ((cacheMap == null) || (url == null) || (url.length() == 0)) {
            return false;
        } else {
            boolean done = false;
            // Uncached URLs fall straight through to false. A cached URL with an empty path
            // returns true without any change to the map.
            if (this.cacheMap.isCached(url)) {
                final String filePath = this.cacheMap.getFilePath(url);
                if ((filePath != null) && (filePath.length() > 0)) {
                    if (new File(filePath).exists()) {
                        // The map the file was deleted from, even once the service is destroyed.
                        final AudioCacheMap map = this.cacheMap;
                        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    map.setDownloaded(url, false);
                                    map.setStatus(url, ItemStatus.READY);
                                    AudioCacheService.this.broadcastDeleted(url, filePath);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        fileDeleter.execute(filePath);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        this.cacheMap.setDownloaded(url, false);
                        this.cacheMap.setStatus(url, ItemStatus.READY);
                    }
                }
                done = true;
            }
            return done;
        }
    }

    /**
     * Saves the active map under `filename`; an empty name or no map makes this do nothing.
     */
    final void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts at most one save per file name at a time. The map is registered under the name before
     * the saver starts, because the intent carries only the file name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            this.savingFile = filename;
            // `startForegroundService` lets the saver run as a foreground service, which newer
            // Android versions require for work started from the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A request for the file already loading is dropped. The loader's reply clears `loadingFile`,
     * after which the same file can be loaded again.
     */
    final void startLoad(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.app.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);
            // Starting the queued file directly clears the queue entry, so the saver receiver does
            // not start it a second time.
            if (filename.equals(this.queuedLoadFilename)) {
                this.queuedLoadFilename = "";
            }
        }

    }

    /**
     * A null map removes the entry for the name. An empty or null name is ignored without creating
     * the registry.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    private static void removeMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Writes a `notfound_` key followed by the file name as true into the `AudioCacheService`
     * preferences; `apply` commits the write asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before any map has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Saves to `currentFilename`. If that is still empty, `startSaver` ignores the request and the
     * map stays marked as changed.
     */
    private void saveIfChanged() {
        if (this.isChanged()) {
            this.startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * The map counts as changed when its last change came after its last confirmed save. For
     * example, a change at 5000 ms and a save at 4000 ms gives true; a later save at 6000 ms gives
     * false until the next change.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Each call adds one to the count. `startForeground` with the same id replaces the
     * notification already shown instead of adding another.
     */
    private void showForeground(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is created once and reused. Each caller sets its own content text, and that text
     * stays on the builder for the next `build`.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Null-safe, because `pendingUrls` is null whenever nothing is pending.
     */
    final boolean isPending(String url) {
        return (this.pendingUrls != null) && (url != null) && this.pendingUrls.contains(url);
    }

    /**
     * Recreates the set after the receivers have nulled it on the last removal.
     */
    private void addPending(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * Generic error with an empty FILE extra, used when there is no message or file to report.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILE", "");
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries both the affected file and a readable message, as used for failed deletions.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.app.extra.FILE", file);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast helpers send on the local broadcast manager only, with the default category
     * that the filters in `onCreate` also require.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", filename);
        this.localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent by its enum constant name, so receivers can turn it back into the enum
     * with `valueOf`.
     */
    final void broadcastStatusChange(String fromUri, ItemStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.app.extra.FILE", fromUri);
        localBroadcast.sendBroadcast(broadcastIntent);
    }
}
