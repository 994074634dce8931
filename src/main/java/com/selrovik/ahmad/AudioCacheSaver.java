package com.selrovik.ahmad;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findMap) to that file in the app's
 * files directory, then broadcasts SAVED, ERROR, or CANCELLED when no map is registered under that
 * name. Started with startForegroundService, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.example.app.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.example.app.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.app.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes map to filename in the app's files directory, the file that getFileStreamPath names. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /** The notification of a service that writes a cache file in the foreground. */
    static Notification savingNotification(Context context) {
        // The channel "audio_cache" is created by AudioCacheService, which starts the writers.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving)).setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            FileDownloader.broadcast(this, BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            save(this, filename, map);
            FileDownloader.broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}
