/*
 * Helpers that stand in for Android in tests. listen records local broadcasts as the main looper
 * delivers them. cachedFile gives a map item a real, empty file. runNext takes the next service
 * the app started, builds that class and calls its onHandleIntent on the test thread, then idles
 * the main looper. Tests read recorded broadcasts only after idle or runNext, because nothing is
 * added to the lists before delivery.
 */
package com.selrovik.ahmad;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Plays Android's part in tests: records local broadcasts and runs the services that the app starts. */
final class Host {
    private Host() {
    }

    /** The local broadcasts of these actions, as they are delivered. */
    static List<Intent> listen(String... actions) {
        // The returned list is empty at first and is filled by the receiver as broadcasts are
        // delivered.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Returns the first intent with that action, or null when none has it.
     */
    static Intent find(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Gives url a downloaded file in map's directory. */
    static File cachedFile(AudioCacheMap map, String url) throws IOException {
        // The name is set before the downloaded flag; an item needs both to count as cached, and
        // getFilePath then yields the path the file is created at.
        map.setFileName(url, map.newFileName(url));
        map.setDownloaded(url, true);
        File file = new File(map.getFilePath(url));
        // The map's directory may not exist yet, so it is created before the empty file.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the service that the app started next and has it do its work, then delivers what it sent. */
    static Intent runNext() {
        // Pops the next started-service intent from the shadow application; if nothing was
        // started, intent is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String name = intent.getComponent().getClassName();
        // Dispatch is by component class name. Any class not listed, including PlaylistManager
        // itself, falls to PlaylistManager.
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        }
        // Delivers the broadcasts and posted work the handled intent produced before the caller
        // checks them.
        idle();
        return intent;
    }
}
