/*
 * Marks one key downloaded and persists the change on the worker thread of a foreground
 * IntentService. A registered map is changed in place so its holder sees the new state; otherwise
 * the file's contents are read into a fresh map, changed and written back.
 */
package com.wellebex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Its one action, SET_DOWNLOADED, records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the
 * registered map, else the one in its file, else a new one), writes that cache's file and
 * broadcasts SAVED, or ERROR when that fails. Replies carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
        { super(AudioCacheUpdater.class.getSimpleName()); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.wellebex.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.wellebex.app.extra.KEY");

        String action = "com.wellebex.app.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if(cache == null)
            {
                // A missing file is not an error: the update starts from an empty map. Any other
                // read failure jumps to ERROR and nothing is written.
                cache = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
                try(InputStream in = openFileInput(fileName))
                    { cache.read(in); }
                catch(FileNotFoundException e) {}
            }

            // Status is set last, so a registered map's status listener is told DOWNLOADED only
            // after path and flag are already stored.
            cache.setPath(key, intent.getStringExtra("com.wellebex.app.extra.PATH"));
            cache.setItemFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);

            AudioCacheSaver.write(this, fileName, cache);
        }
        catch(IOException e)
        {
            action = "com.wellebex.app.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply echoes every extra of the request, including KEY and PATH.
        resultIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}   // class AudioCacheUpdater
