/*
 * Tests how the cache service saves its map to an app-private file and loads or merges one back,
 * driven by SAVE_CACHE and LOAD_CACHE intents, switchCache and the AudioCacheLoader service. Cache
 * files are made with AudioCacheMap.write in the files directory, and results are read from the
 * captured saved, loaded and error broadcasts. TestSystem.runStartedServices runs after each
 * request so the started services finish their work before the assertions.
 */
package com.wellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest
{
    private static final String URL = "http://localhost/a.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void bind()
    {
        TestSystem.reset();
        broadcasts = TestSystem.listen("com.wellebex.app.AudioCache.broadcast.SAVED",
            "com.wellebex.app.AudioCache.broadcast.LOADED", "com.wellebex.app.AudioCache.broadcast.ERROR");
        service = TestSystem.bindCacheService();
    }

    /**
     * A cache file, as a cache saved earlier left it, holding key as cached at path.
     */
    private void writeCacheFile(String name, String key, String path) throws IOException
    {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath(key, path);
        cache.setItemFlag(key, true);
        // openFileOutput puts the file in the app's files directory, where the service finds it by
        // its bare name.
        try(OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
            { cache.write(out); }
    }

    private Intent saveIntent()
        { return new Intent("com.wellebex.app.AudioCache.action.SAVE_CACHE").putExtra("com.wellebex.app.extra.FILENAME", "songs"); }

    @Test
    public void saveCacheWritesTheFileOnlyWhenChanged() throws Exception
    {
        service.setStatus(URL, CacheItem.Status.QUEUED);
        service.onStartCommand(saveIntent(), 0, 1);
        TestSystem.runStartedServices();

        assertTrue(context.getFileStreamPath("songs").exists());
        assertEquals("songs", TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.SAVED")
            .getStringExtra("com.wellebex.app.extra.FILENAME"));

        // Deleting the file first means any file found afterwards came from the second save; with
        // nothing changed since the first save, ONLY_IF_CHANGED must skip the write.
        context.deleteFile("songs");
        service.onStartCommand(saveIntent().putExtra("com.wellebex.app.extra.ONLY_IF_CHANGED", true), 0, 2);
        TestSystem.runStartedServices();
        assertFalse(context.getFileStreamPath("songs").exists());
    }

    @Test
    public void switchCacheLoadsTheSavedFile() throws Exception
    {
        writeCacheFile("songs", URL, "/music/a.mp3");

        // Passing true loads the saved file named songs into the switched-to cache, and the LOADED
        // broadcast carries that file name.
        service.switchCache("songs", true);
        TestSystem.runStartedServices();

        assertEquals("songs", TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.LOADED")
            .getStringExtra("com.wellebex.app.extra.FILENAME"));
        assertTrue(service.isCached(URL));
        assertEquals("/music/a.mp3", service.getPath(URL));

        // A LOAD_CACHE for a name with no file behind it must end in an ERROR broadcast.
        service.onStartCommand(new Intent("com.wellebex.app.AudioCache.action.LOAD_CACHE")
            .putExtra("com.wellebex.app.extra.FILENAME", "missing"), 0, 1);
        TestSystem.runStartedServices();
        assertNotNull(TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.ERROR"));
    }

    @Test
    public void mergeFoldsAnOlderCacheFileIntoTheCurrentCache() throws Exception
    {
        writeCacheFile("old", URL, "/music/a.mp3");
        // Item b is added to the current cache first, so the test can show that items already
        // there survive the merge.
        service.setStatus("http://localhost/b.mp3", CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, so old's items are added to the
        // current cache and the file is then removed.
        context.startService(new Intent(context, AudioCacheLoader.class)
            .putExtra("com.wellebex.app.extra.FILENAME", "old")
            .putExtra("com.wellebex.app.extra.MERGE_AND_DELETE", true));
        TestSystem.runStartedServices();

        assertTrue(service.isCached(URL));
        assertTrue(service.hasItem("http://localhost/b.mp3"));
        assertFalse(context.getFileStreamPath("old").exists());
        assertEquals("old", TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.LOADED")
            .getStringExtra("com.wellebex.app.extra.FILENAME"));
    }
}
