package com.selrovik.ahmad;

import com.selrovik.ahmad.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by url, oldest first. Past its capacity the oldest item leaves, and the
 * map deletes that item's downloaded file and reports it through deleteCallback. Every status
 * change goes to statusListener. The service and the saver, loader and updater threads share a
 * map, so each access holds its lock.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onFileDeleted(String file, String location, boolean success);
    }

    /** Placeholder for "no map": its capacity of 0 keeps it empty. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheManager.StatusListener statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Needs no Context, since the map is built before its service has one: Android points
     * java.io.tmpdir at the app's cache directory.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private long fileCount;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** Adds an item for a url that the map does not hold yet. */
    synchronized void setStatus(String url, ItemStatus status) {
        item(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    synchronized void setSizeAndStatus(String url, int size, ItemStatus status) {
        setSize(url, size);
        setStatus(url, status);
    }

    synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    /** True when the url's file is downloaded and has a name. */
    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return (item != null) && isCached(item);
    }

    /** The directory and file name of the url's file, or "" when it has none. */
    synchronized String getFilePath(String url) {
        String fileName = getFileName(url);
        return fileName.isEmpty() ? "" : new File(directory, fileName).getPath();
    }

    synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A file name that no item holds and no file in the directory has, so a url downloaded again
     * gets a new file.
     */
    synchronized String newFileName(String url) {
        String name;
        do {
            name = "audio" + (++fileCount);
        } while (holdsFileName(name) || new File(directory, name).exists());
        return name;
    }

    /** The other map's items join this one, and win where both hold a url. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> joining;
        synchronized (other) {
            joining = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(joining);
            evictOldest();
        }
    }

    /** Writes every item, oldest first, in the form that read takes. */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.fileName);
            out.writeInt(item.size);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.size = in.readInt();
            item.downloaded = in.readBoolean();
            item.status = ItemStatus.valueOf(in.readUTF());
        }
    }

    private static boolean isCached(CacheItem item) {
        return item.downloaded && !item.fileName.isEmpty();
    }

    private boolean holdsFileName(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
            evictOldest();
        }
        return item;
    }

    private void evictOldest() {
        Iterator<CacheItem> oldest = items.values().iterator();
        while (items.size() > capacity) {
            CacheItem item = oldest.next();
            oldest.remove();
            if (isCached(item)) {
                deleteFile(item.url, new File(directory, item.fileName).getPath());
            }
        }
    }

    private void deleteFile(final String url, final String path) {
        new FileDeleter(new FileDeleter.Callback() {
            @Override
            public final void onDeleted(boolean success) {
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(url, path, success);
                }
            }
        }).execute(path);
    }
}
