/*
 * A plain mutable record whose fields AudioCacheMap changes in place under its own lock.
 */
package com.wellebex.app;

/**
 * One cached URI in an AudioCacheMap: the path of its file, its flag (set once the file is
 * downloaded and cached), its download progress and its status.
 */
public class CacheItem
{
    /**
     * Statuses are written to cache files by name, so renaming a constant makes older files fail
     * to read.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean flag;
    public int progress;
    public Status status = Status.READY;

    /**
     * The item of a URI that a map does not hold: no path, flag clear, READY.
     */
    public static CacheItem empty()
        { return new CacheItem(); }
}   // class CacheItem
