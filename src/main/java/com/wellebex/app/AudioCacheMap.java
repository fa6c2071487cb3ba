/*
 * Keeps each URI's CacheItem in an access-ordered LinkedHashMap guarded by the map's own monitor,
 * so the eldest entry is always the least recently read or written one and is the one evicted when
 * a put goes past maxSize. Setters create missing items through item(); status changes reach
 * statusListener after the lock is released, and evictions that delete a file reach
 * deleteListener. write and read use one binary record per item, kept in recency order.
 */
package com.wellebex.app;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * URI -> CacheItem, holding at most maxSize items: adding one past that drops the least
 * recently used item and deletes its file. The map writes itself to a stream and reads itself
 * back, which is the format of the cache files of AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater.
 */
public class AudioCacheMap
{
    public interface MapDeleteListener
    {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With a maximum of zero every put is evicted at once, so EMPTY never keeps an item; an added
     * item whose path names a file gets that file deleted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile MapDeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, MapDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move a key to the
        // newest end; containsKey does not, so hasItem leaves the order alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called by LinkedHashMap after each put. Example: with maxSize 3, adding a fourth
                // key makes size 4, so the least recently used entry is removed here.
                if(size() <= maxSize)
                    return false;

                File file = new File(eldest.getValue().path);
                MapDeleteListener listener = AudioCacheMap.this.deleteListener;
                if(file.isFile())
                {
                    boolean deleted = file.delete();
                    if(listener != null)
                        listener.onDelete(eldest.getKey(), file.getPath(), deleted);
                }
                // The entry is dropped even when it had no file or the delete failed; the listener
                // hears only about paths that were files.
                return true;
            }
        };
    }

    /**
     * The item of key, added when the map lacks it.
     */
    private CacheItem item(String key)
    {
        // Not synchronized itself, since every caller already holds the map's lock. The get counts
        // as a use, and putting a new item may evict the eldest.
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key)
        { return items.containsKey(key); }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored, so changing it leaves the map
        // unchanged; a known key gets the stored item itself.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key)
        { return getItem(key).flag; }

    public synchronized String getPath(String key)
        { return getItem(key).path; }

    public synchronized void setPath(String key, String path)
        { item(key).path = path; }

    /**
     * A new path in getDirectory() on every call, with the URL's file extension.
     */
    public String newPath(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // Example: a URL ending in track.mp3 gives a random UUID plus .mp3; without an extension
        // the name is the bare UUID.
        String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The app's own folder for audio on external storage. It is found through Environment, as the
     * map is created before the service has a Context.
     */
    public String getDirectory()
        { return new File(Environment.getExternalStorageDirectory(), "Android/data/com.wellebex.app/files/audio").getPath(); }

    public synchronized String getFileName(String key)
        { return new File(getPath(key)).getName(); }

    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized(this)
            { item(key).status = status; }
        tellStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress)
        { item(key).progress = progress; }

    public void setStatusProgress(String key, int progress, CacheItem.Status status)
    {
        synchronized(this)
        {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        tellStatus(key, status);
    }

    private void tellStatus(String key, CacheItem.Status status)
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if(listener != null)
            listener.setStatus(key, status);
    }

    public synchronized void setItemFlag(String key, boolean flag)
        { item(key).flag = flag; }

    /**
     * Copies every item of other into this map; for a URI held by both, other's item wins.
     */
    public void takeOverFrom(AudioCacheMap other)
    {
        // Copies under other's lock, then inserts under this map's lock, so the two locks are
        // never held at once. The CacheItem objects end up shared by both maps.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized(other)
            { entries = new ArrayList<>(other.items.entrySet()); }
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        // Per item: key, path, flag, status name, progress. Entries go out least recently used
        // first, so read() restores the same recency order.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.flag);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        try
        {
            for(int n = in.readInt(); n > 0; n--)
            {
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.flag = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        catch(IllegalArgumentException e)
        {
            // A truncated stream throws EOFException and an unknown status name
            // IllegalArgumentException, which is rethrown as IOException; items read before either
            // failure stay in the map.
            throw new IOException(e);
        }
    }
}   // class AudioCacheMap
