package com.selrovik.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files directory into a new AudioCacheMap, registers it with
 * AudioCacheService.registerMap and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read, CANCELLED when the service is stopped first. Each broadcast carries
 * the extras of the start intent, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.example.app.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.example.app.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.app.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";

    /** Set on the main thread in onDestroy and read on the worker thread. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads filename, written by AudioCacheSaver.save, from the app's files directory into map. */
    static void load(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try {
            load(this, filename, map);
            if (cancelled) {
                FileDownloader.broadcast(this, BROADCAST_CANCELLED, intent);
                return;
            }
            AudioCacheService.registerMap(filename, map);
            FileDownloader.broadcast(this, BROADCAST_LOADED, intent);
        } catch (FileNotFoundException e) {
            FileDownloader.broadcast(this, BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException e) {
            FileDownloader.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}
