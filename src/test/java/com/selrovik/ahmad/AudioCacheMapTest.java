/*
 * Unit tests for AudioCacheMap under Robolectric. Each test gets a map of capacity 2 whose
 * deletion callback records "url success" strings in deleted. The tests drive the map through its
 * setters and check when an item counts as cached, which item is evicted, how merging resolves
 * clashes and how new file names are chosen. Host.cachedFile gives an item a real, empty file, so
 * eviction can be checked on disk as well as in the map.
 */
package com.selrovik.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selrovik.ahmad.CacheItem.ItemStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> deleted = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        // Set before the map is constructed, so the files the tests create stay inside the
        // per-test folder and are removed with it.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Runs AsyncTask work inline on the calling thread, so an evicted file is already deleted
        // by the time Host.idle flushes what was posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
    }

    @Test
    public void isCachedNeedsADownloadedFileWithAName() {
        // Both conditions are needed: the downloaded flag alone leaves "a" uncached until it has a
        // file name, and clearing the flag uncaches it again. An unknown url is not cached and
        // gets "" as its path rather than null.
        map.setDownloaded("a", true);
        assertFalse(map.isCached("a"));
        map.setFileName("a", "f");
        assertTrue(map.isCached("a"));
        assertEquals(new File(map.getDirectory(), "f").getPath(), map.getFilePath("a"));
        map.setDownloaded("a", false);
        assertFalse(map.isCached("a"));
        assertFalse(map.isCached("unknown"));
        assertEquals("", map.getFilePath("unknown"));
    }

    @Test
    public void theOldestItemLeavesPastTheCapacityWithItsFile() throws Exception {
        // Insertion order is a, b; setting "a" to QUEUED afterwards does not make it younger. When
        // "c" makes three items against a capacity of 2, "a" is still the one evicted, and its
        // file goes with it.
        File oldest = Host.cachedFile(map, "a");
        map.setStatus("b", ItemStatus.READY);
        map.setStatus("a", ItemStatus.QUEUED);
        assertTrue(deleted.isEmpty());

        map.setStatus("c", ItemStatus.READY);
        Host.idle();
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(oldest.exists());
        assertEquals(List.of("a true"), deleted);

        // An item without a downloaded file leaves without a deletion.
        map.setStatus("d", ItemStatus.READY);
        Host.idle();
        // "b" is evicted for "d" but had no downloaded file, so the callback does not fire and
        // deleted keeps its single entry.
        assertFalse(map.contains("b"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void mergedItemsJoinAndWin() {
        map.setSize("a", 1);
        // A null callback is enough here because two items fit within capacity 2 and nothing is
        // evicted.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setSize("a", 2);
        other.setSize("b", 3);
        // After the merge, "a" carries the other map's size (1 becomes 2) and "b" is added with
        // size 3.
        map.merge(other);
        assertEquals(2, map.getItem("a").size);
        assertEquals(3, map.getItem("b").size);
    }

    @Test
    public void newFileNamesAreNeverOnesInUse() throws Exception {
        File file = Host.cachedFile(map, "a");
        // "a" already owns a file on disk, so asking for a new name for it must not hand back that
        // file's name.
        String held = map.newFileName("a");
        assertNotEquals(file.getName(), held);
        // A new process counts again, past the names that its items or the directory's files hold.
        AudioCacheMap restarted = new AudioCacheMap(2, null);
        // The restarted map holds one item naming "held", and the directory still holds the file
        // made for "a". The next name must skip both.
        restarted.setFileName("b", held);
        String name = restarted.newFileName("c");
        assertNotEquals(file.getName(), name);
        assertNotEquals(held, name);
    }
}
