/*
 * Exercises AudioCacheMap under Robolectric: dropping the least recently used entry once capacity
 * is passed, naming cache paths after URIs, and merging another map's entries. Each test builds
 * its own maps, and a null callback is passed where deletions are not checked.
 */
package os.useful.trance.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemIsDroppedWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, isDone) -> deleted.add(key + " " + isDone));
        File file = File.createTempFile("old", ".mp3");
        map.setPath("old", file.getPath());
        map.setCached("used", true);
        // Reading "old" makes it more recent than "used", so "used" becomes the first to go.
        map.getItem("old");
        map.setPosition("new", 1);
        // "used" was touched before "old" was read again, so it goes, with no file to delete.
        assertFalse(map.hasItem("used"));
        assertTrue(deleted.isEmpty());
        // Order is now "old" then "new", so this fourth key pushes out "old"; its file is removed
        // and the callback receives "old true".
        map.setStatus("newest", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("old"));
        assertFalse(file.exists());
        assertEquals("[old true]", deleted.toString());
    }

    @Test
    public void pathsAreNamedAfterTheUriAndKeptApart() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The name comes from the last path segment with the query dropped, placed inside the
        // map's directory.
        String first = map.createPath("http://host/a/track.mp3?session=1");
        assertEquals(new File(map.getDirectory(), "track.mp3").getPath(), first);
        map.setPath("http://host/a/track.mp3?session=1", first);
        // With "first" already registered, a different URI ending in the same name gets a distinct
        // path.
        String second = map.createPath("http://host/b/track.mp3");
        assertNotEquals(first, second);
        assertTrue(second.endsWith("track.mp3"));
        // Asking again for a registered URI gives back its stored path.
        assertEquals(first, map.createPath("http://host/a/track.mp3?session=1"));
    }

    @Test
    public void mergeTakesInTheOtherMapsItemsOverItsOwn() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.update("both", 1, CacheItem.Status.READY);
        map.setPosition("mine", 2);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.update("both", 5, CacheItem.Status.DOWNLOADED);
        other.setCached("theirs", true);
        // For the shared key, the other map's position and status win, and keys found in only one
        // map are kept.
        map.merge(other);
        assertEquals(5, map.getItem("both").position);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("both").status);
        assertEquals(2, map.getItem("mine").position);
        assertTrue(map.isCached("theirs"));
    }
}
