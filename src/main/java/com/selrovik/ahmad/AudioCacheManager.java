package com.selrovik.ahmad;

import com.selrovik.ahmad.CacheItem.ItemStatus;

/**
 * What a bound client asks of the audio cache: which urls it holds, where their files are, and
 * downloads of new ones.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String file, ItemStatus status);
    }

    boolean hasItem(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    String getFileName(String url);

    CacheItem getItem(String url);

    boolean downloadFile(String url);
}
