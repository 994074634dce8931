package com.selrovik.ahmad;

import android.app.IntentService;
import android.content.Intent;

import com.selrovik.ahmad.CacheItem.ItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded, with its file at PATH, in the cache AUDIO_CACHE_FILENAME
 * (its registered map, else that file loaded), saves that file and broadcasts SAVED with KEY and
 * PATH, or ERROR. Started with startForegroundService, so it enters the foreground as soon as it is
 * created.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.app.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.example.app.extra.KEY";
    private static final String EXTRA_PATH = "com.example.app.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                AudioCacheLoader.load(this, filename, map);
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, ItemStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            FileDownloader.broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}
