/*
 * Loads one cache file on the IntentService worker thread and answers only by local broadcast, so
 * the requester learns the outcome from the reply's action. The map is registered only after the
 * whole file was read; on FILE_NOT_FOUND or ERROR nothing is registered and the partly filled map
 * is dropped.
 */
package com.wellebex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it under that
 * name (AudioCacheService.registerCache) and broadcasts LOADED; FILE_NOT_FOUND when there is no
 * such file, ERROR when it can't be read. Every reply carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
        { super(AudioCacheLoader.class.getSimpleName()); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

        String action = "com.wellebex.app.AudioCacheLoader.broadcast.LOADED";
        // Built with no delete listener: if the file lists more items than maxCacheSize, reading
        // evicts the earliest ones and deletes their files without telling anyone.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
        try(InputStream in = openFileInput(fileName))
        {
            cache.read(in);
            AudioCacheService.registerCache(fileName, cache);
        }
        catch(FileNotFoundException e)
        {
            action = "com.wellebex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch(IOException e)
        {
            action = "com.wellebex.app.AudioCacheLoader.broadcast.ERROR";
        }

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only echoed back, defaulting to false when the request lacks it;
        // what to do with the loaded map is left to the receiver.
        resultIntent.putExtra("com.wellebex.app.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.wellebex.app.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}   // class AudioCacheLoader
