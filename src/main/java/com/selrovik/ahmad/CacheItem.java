package com.selrovik.ahmad;

/**
 * One entry of an AudioCacheMap: the url it was downloaded from, the name of its file in the
 * cache directory, its size, whether that file is downloaded, and its status.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String fileName = "";
    public int size;
    public boolean downloaded;
    public ItemStatus status = ItemStatus.READY;

    CacheItem(String url) {
        this.url = url;
    }

    /** Stands for "no such item": no url, no file. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
