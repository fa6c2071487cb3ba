/*
 * Tests AudioCacheMap on its own: merging one map into another, writing a map to bytes and reading
 * it back, and making file paths for new downloads. Each test builds fresh maps and streams, so no
 * test depends on another's state.
 */
package com.wellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void takeOverKeepsBothMapsItemsAndTheOthersWin()
    {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("a", "/old/a.mp3");
        map.setPath("b", "/b.mp3");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("a", "/new/a.mp3");

        // Key a is in both maps and b only in map, so the checks below show that other's path
        // replaces map's while map's own items survive.
        map.takeOverFrom(other);

        assertEquals("/new/a.mp3", map.getPath("a"));
        assertEquals("/b.mp3", map.getPath("b"));
    }

    @Test
    public void writtenMapReadsBackAndOtherBytesAreRefused() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatusProgress("a", 40, CacheItem.Status.DOWNLOADING);
        map.setPath("b", "/b.mp3");
        map.setItemFlag("b", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(bytes);

        AudioCacheMap read = new AudioCacheMap(8, null);
        read.read(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(CacheItem.Status.DOWNLOADING, read.getItem("a").status);
        assertEquals(40, read.getItem("a").progress);
        // Item a has a status and progress but its flag was never set, so it reads back as not
        // cached; the flag set on b through setItemFlag survives the round trip.
        assertFalse(read.isCached("a"));
        assertTrue(read.isCached("b"));
        assertEquals("/b.mp3", read.getPath("b"));

        try
        {
            // Bytes that write did not produce must make read throw IOException; fail is reached
            // only if they are accepted.
            new AudioCacheMap(8, null).read(new ByteArrayInputStream("not a cache".getBytes("UTF-8")));
            fail();
        }
        catch(IOException expected) {}
    }

    @Test
    public void eachNewPathIsNewAndKeepsTheExtension()
    {
        AudioCacheMap map = new AudioCacheMap(8, null);
        String path = map.newPath("http://localhost/music/song.ogg?x=1");

        assertEquals(map.getDirectory(), new File(path).getParent());
        // The query ?x=1 is dropped, so the path ends in the extension of the URL's path.
        assertTrue(path.endsWith(".ogg"));
        // Two calls with the same URL must give different paths, so two downloads of one URL get
        // separate files.
        assertNotEquals(path, map.newPath("http://localhost/music/song.ogg?x=1"));
    }
}
