/*
 * Tests AudioCacheService through an instance bound by TestSystem, checking its lookups, its
 * delete action and the eviction of items from a full map. Before each test TestSystem is reset,
 * the status-change, deleted and error broadcasts are captured into one list, and the service is
 * bound. Tests idle the main looper after acting so posted work and broadcasts are delivered
 * before the assertions read them.
 */
package com.wellebex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String URL = "http://localhost/a.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void bind()
    {
        TestSystem.reset();
        broadcasts = TestSystem.listen("com.wellebex.app.AudioCache.broadcast.STATUS_CHANGE",
            "com.wellebex.app.AudioCache.broadcast.DELETED", "com.wellebex.app.AudioCache.broadcast.ERROR");
        service = TestSystem.bindCacheService();
    }

    /**
     * Makes an empty file in the app's files directory, records it in the current map as key's
     * path and sets the flag that makes isCached report key as cached.
     */
    private File cachedFile(String key, String name) throws IOException
    {
        File file = new File(context.getFilesDir(), name);
        new FileOutputStream(file).close();
        service.cacheMap.setPath(key, file.getPath());
        service.setItemFlag(key, true);
        return file;
    }

    @Test
    public void boundClientReadsTheMapAndEachStatusChangeIsBroadcast()
    {
        service.setStatus(URL, CacheItem.Status.DOWNLOADING);
        service.cacheMap.setPath(URL, "/music/a.mp3");
        service.setItemFlag(URL, true);
        // Delivers whatever was posted to the main looper, the broadcasts included, before the
        // list is searched.
        shadowOf(getMainLooper()).idle();

        assertTrue(service.hasItem(URL));
        assertTrue(service.isCached(URL));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(URL).status);
        assertEquals("/music/a.mp3", service.getPath(URL));
        assertEquals("a.mp3", service.getFileName(URL));
        assertEquals(service.cacheMap.getDirectory(), service.getCacheDirectory());
        assertFalse(service.hasItem("http://localhost/b.mp3"));
        // An unknown key gives an empty path rather than null.
        assertEquals("", service.getPath("http://localhost/b.mp3"));

        Intent change = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra("com.wellebex.app.extra.STATUS"));
        assertEquals(URL, change.getStringExtra("com.wellebex.app.extra.FILE"));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws IOException
    {
        File file = cachedFile(URL, "a.mp3");

        service.onStartCommand(new Intent("com.wellebex.app.AudioCache.action.DELETE")
            .putExtra("com.wellebex.app.extra.FROM_URI", URL), 0, 1);
        shadowOf(getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
        Intent deleted = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.DELETED");
        assertEquals(URL, deleted.getStringExtra("com.wellebex.app.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.wellebex.app.extra.TO_PATH"));

        // With the item already gone, a second delete returns false.
        assertFalse(service.delete(URL));
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedFile() throws IOException
    {
        // A map made with 2 as its size is registered as small and switched to, so a third item
        // forces an eviction; false here, where CacheFilesTest passes true to load a saved file.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File first = cachedFile(URL, "a.mp3");
        File second = cachedFile("http://localhost/b.mp3", "b.mp3");
        // Reading a's item marks it as used more recently than b, which leaves b as the least
        // recently used.
        service.getItem(URL);

        // Adding c as the third item overflows the two-item map: b, not a, is dropped, its file
        // deleted and a DELETED broadcast sent with b's URL.
        service.setStatus("http://localhost/c.mp3", CacheItem.Status.QUEUED);
        shadowOf(getMainLooper()).idle();

        assertTrue(first.exists());
        assertFalse(second.exists());
        assertFalse(service.hasItem("http://localhost/b.mp3"));
        Intent deleted = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.DELETED");
        assertEquals("http://localhost/b.mp3", deleted.getStringExtra("com.wellebex.app.extra.FROM_URI"));
    }
}
