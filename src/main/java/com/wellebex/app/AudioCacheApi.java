/*
 * Declares what a bound client can do with the audio cache: start or queue a download, delete an
 * item, read an item's path, file name, flag and cached state, and set its progress, status and
 * flag. StatusListener is the callback through which each status change of a URI key is passed on.
 */
package com.wellebex.app;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the cache (see LocalBinder).
 */
public interface AudioCacheApi
{
    /**
     * Told of every status change of a cached URI.
     */
    interface StatusListener
    {
        void setStatus(String key, CacheItem.Status status);
    }

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String key);
    boolean delete(String key);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isCached(String key);
    String getPath(String key);
    String getFileName(String key);
    void setProgress(String key, int progress);
    void setStatusProgress(String key, int progress, CacheItem.Status status);
    void setStatus(String key, CacheItem.Status status);
    void setItemFlag(String key, boolean flag);
}   // interface AudioCacheApi
