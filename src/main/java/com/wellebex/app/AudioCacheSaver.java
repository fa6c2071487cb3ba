/*
 * Saves one registered cache map on the worker thread of a foreground IntentService and reports by
 * local broadcast, with only FILENAME in the reply. The static write and notification helpers are
 * shared with AudioCacheUpdater, so both services write the same file format and show the same
 * foreground notification id.
 */
package com.wellebex.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCache) to the app's
 * private file of that name, and broadcasts SAVED, or ERROR when there is no such map or the
 * write fails.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
        { super(AudioCacheSaver.class.getSimpleName()); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        String action = "com.wellebex.app.AudioCacheSaver.broadcast.ERROR";
        // Without a registered map nothing is written and ERROR goes out; a failed write is
        // swallowed and also leaves ERROR.
        if(cache != null) try
        {
            write(this, fileName, cache);
            action = "com.wellebex.app.AudioCacheSaver.broadcast.SAVED";
        } catch (IOException e) {}

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FILENAME", fileName);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Writes cache to the app's private file fileName.
     */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        // MODE_PRIVATE replaces the file's previous contents; try-with-resources closes the file
        // even when the map's write throws.
        try(OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE))
            { cache.write(out); }
    }

    /**
     * The foreground notification of the services that write cache files, on AudioCacheService's
     * channel.
     */
    static Notification notification(Context context)
    {
        // The channel id audio_cache must name a channel that already exists, or newer Android
        // versions refuse the notification in startForeground.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();
    }
}   // class AudioCacheSaver
