/*
 * Runs as both a bound and a started service that keeps one active audio cache map, keyed by a
 * cache file name in currentKey. It downloads audio URLs through FileDownloader and counts each
 * started download in activeDownloads and pendingKeys while a foreground progress notification is
 * shown. It saves, loads and merges cache files through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Four inner receivers, registered in onCreate on a LocalBroadcastManager, turn
 * those helpers' broadcasts into status changes on cacheMap and into this service's own
 * AudioCache.broadcast.* intents. changeTime and saveTime decide whether a save is due, and a
 * static registry lets components find a cache map by file name.
 */
package com.wellebex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheApi calls directly on the active cacheMap, so bound callers and start commands
 * act on the same map and the same download counters.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // Internal notification channel ID
    private static final String audioManagerChannel = "audio_cache";

    /**
     * Obtained in onCreate and used by the PROGRESS handler to replace the foreground notification
     * in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented only in startDownloadForeground and decremented by the terminal download events
     * of current or pending keys. Each decrement is clamped at zero, and reaching zero saves the
     * cache if it changed and leaves the foreground state.
     */
    private int activeDownloads;

    /**
     * Created lazily by addPending and set back to null whenever the last key is removed, which is
     * why isPending and every removal site check for null first.
     */
    private Set<String> pendingKeys;

    /**
     * Reached from two places: the map's delete listener and the asynchronous callback in
     * delete(), so both report a removed file with the same action and extras.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FROM_URI", key);
        resultIntent.putExtra("com.wellebex.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Shares the ERROR action with broadcastError but carries a message and the affected key, so
     * listeners can tell which item failed.
     */
    final void broadcastErrorFor(String key, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.wellebex.app.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.wellebex.app.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.wellebex.app.extra.FILE", key);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Stamped in the SAVED handler with the time the saver reported success; isChanged compares it
     * with changeTime.
     */
    private long saveTime;
    /**
     * Stamped by every status change in itemListener and by each completed load or merge, which
     * marks the cache as needing a save.
     */
    private long changeTime;
    /**
     * Name of the save in flight. startSave refuses a second save under the same name, and the
     * saver receiver ignores results for any other name; it is reset to empty on each terminal
     * saver event.
     */
    private String savingName;
    /**
     * Name of the load in flight. loadCache refuses to start the same name twice, and the loader
     * receiver's CANCELLED, FILE_NOT_FOUND and ERROR handlers act only for this name.
     */
    private String loadingName;
    /**
     * When non-empty at the end of a save, the saver receiver loads this name and then clears it.
     */
    private String pendingLoadName = "";

    /**
     * File name of the active cache. download() stamps it into every request as
     * AUDIO_CACHE_FILENAME, so later downloader broadcasts can be matched back to the cache that
     * started them. It stays empty until switchCache sets it.
     */
    String currentKey = "";
    /**
     * Turns the map's delete outcome into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message that names the path.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener()
    {
        @Override
        public void onDelete(final String key, final String path, boolean success)
            { if (success) broadcastDeleted(key, path); else broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path)); }
    };
    /**
     * Built when the instance is created, using mapListener, which is declared above and so is
     * already set when this initializer runs. Its status listener is attached later in onCreate
     * because itemListener is declared below and is still null at this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);

    /**
     * Each status change marks the cache dirty through changeTime, announces the change as
     * STATUS_CHANGE with the status enum name, and then forwards it to clientListener when one is
     * set.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void setStatus(String key, CacheItem.Status status)
        {
            changeTime = System.currentTimeMillis();

            Intent resultIntent = new Intent();
            resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.STATUS_CHANGE");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.wellebex.app.extra.STATUS", status.name());
            resultIntent.putExtra("com.wellebex.app.extra.FILE", key);

            broadcastManager.sendBroadcast(resultIntent);

            if(clientListener != null)
                clientListener.setStatus(key, status);
        }
    };

    private AudioCacheApi.StatusListener clientListener;

    /**
     * Uses the same notification id as the PROGRESS handler, so progress updates replace this
     * notification rather than adding new ones. The counter is raised before startForeground so
     * that each call is matched by exactly one terminal decrement.
     */
    private void startDownloadForeground(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static registry shared by every instance in the process. It is created lazily as a
     * ConcurrentHashMap, so receivers and other components can read it concurrently.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores null or empty keys. A null cache removes the entry, because ConcurrentHashMap does
     * not accept null values.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        if(key != null && key.length() > 0)
        {
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if(caches != null)
            {
                if(cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Shared-preferences file that holds the not-found marks written by markNotFound.
     */
    private static final String notFoundPrefsName = "AudioCacheService";
    /**
     * Each mark is stored under this prefix followed by the cache file name, for example notfound_
     * followed by the name, with the value true.
     */
    private static final String notFoundPrefix = "notfound_";

    /**
     * Writes with apply(), so the mark is committed asynchronously and the caller does not wait
     * for disk. Empty or null keys are skipped.
     */
    private static void markNotFound(Context context, String key)
    {
        if(key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(notFoundPrefsName, MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean(notFoundPrefix + key, true);
                    editor.apply();
                }
            }
        }
    }   // markNotFound()

    /**
     * The save intent carries only the name, so the map is first registered under that name to
     * make it reachable through getCache. A request for the name already being saved is dropped. A
     * different name can still start, and it replaces savingName, so only the newest save's result
     * is then matched by the saver receiver.
     */
    private void startSave(String name, AudioCacheMap cache)
    {
        if(name != null && name.length() > 0 && cache != null && !name.equals(savingName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(name, cache);
            saveIntent.putExtra("com.wellebex.app.extra.FILENAME", name);
            savingName = name;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Returns null for an empty key, before any cache has been registered, or when nothing is
     * stored under the key.
     */
    static public AudioCacheMap getCache(String key)
    {
        AudioCacheMap cache = null;
        if(key != null && key.length() > 0 && caches != null)
            cache = caches.get(key);

        return cache;
    }

    /**
     * Saves under currentKey, so it does nothing while currentKey is empty, because startSave
     * rejects empty names.
     */
    private void saveIfChanged()
    {
        if(isChanged())
        {
            startSave(currentKey, cacheMap);
        }
    }

    /**
     * Sent by download() when the file for the URL already exists on disk, in place of starting a
     * new download.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FROM_URI", key);
        resultIntent.putExtra("com.wellebex.app.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(resultIntent);
    }   // broadcastAlreadyInCache()

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved. For example, changeTime 5000 with saveTime 4000 gives true; once SAVED stamps
     * saveTime at 6000 it gives false.
     */
    private boolean isChanged()
        { return changeTime > saveTime; }

    /**
     * Built once and reused, so every later setContentText or setProgress changes this shared
     * builder. It is ongoing and alerts only once, so repeated progress updates do not alert the
     * user again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), audioManagerChannel)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }   // getNotificationBuilder()

    /**
     * ArraySet keeps the small pending set compact, and adding a key that is already present has
     * no effect. download() returns early for a pending key, so a URL is not started a second time
     * while it is listed here.
     */
    private void addPending(String key)
    {
        if(pendingKeys == null)
            pendingKeys = new ArraySet<>();

        pendingKeys.add(key);
    }

    /**
     * Handles the five FileDownloader actions. Each branch acts only when the download was tagged
     * for the current cache or its URL is already an item of cacheMap; the foreground counter is
     * touched only for current or pending keys.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Cache file name that download() stamped into the request; it may name a cache that
            // is no longer active.
            String forKey = intent.getStringExtra("com.wellebex.app.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = forKey != null && forKey.equals(currentKey);

            if("com.wellebex.app.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // A download tagged for another cache is still reflected here when the active
                    // map also holds that URL.
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.wellebex.app.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Only downloads tagged with the current cache count as pending here, so a
                        // download started elsewhere does not take from activeDownloads.
                        if(isCurrent)
                            addPending(fromUri);

                        // Relays the start as an AudioCache DOWNLOADING broadcast carrying the
                        // source URL and the destination path.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.wellebex.app.extra.FROM_URI", fromUri);
                        resultIntent.putExtra("com.wellebex.app.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }


            if("com.wellebex.app.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.wellebex.app.extra.TO_PATH");

                        // Records on the item that the file is present, then moves the item to
                        // DOWNLOADED.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is fired once the file has arrived. A PendingIntent
                        // that has been cancelled throws, and that exception is swallowed so the
                        // bookkeeping below still runs.
                        if (intent.getBooleanExtra("com.wellebex.app.extra.AUTOPLAY", false))
                        {
                            PendingIntent intentAutoPlay = intent.getParcelableExtra("com.wellebex.app.extra.AUTOPLAY_INTENT");
                            if (intentAutoPlay != null) try { intentAutoPlay.send(); } catch (PendingIntent.CanceledException cancelled) {}
                        }

                        // Computed before the key is removed from pendingKeys, because after the
                        // removal isPending would always return false for this URL.
                        boolean isMyFile = isCurrent || isPending(fromUri);
                        if(pendingKeys != null)
                        {
                            pendingKeys.remove(fromUri);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        // Announced for every matching download, including one tagged for another
                        // cache, before the foreground counter is adjusted.
                        broadcastDownloaded(fromUri, toPath);
                        if(isMyFile)
                        {
                            // With two downloads counted, the first DOWNLOADED leaves 1 and keeps
                            // the foreground state; the second reaches 0, saves under currentKey
                            // if changed, and removes the notification.
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If this file was downloaded for another cache, mark it as downloaded in the corresponding cache object.
                    if (!isCurrent)
                    {
                        // Runs for every download tagged for a cache other than the active one,
                        // even when the block above has already updated cacheMap, so the owning
                        // cache file gets the result as well. All three values must be non-empty
                        // before the updater is started.
                        String toPath = intent.getStringExtra("com.wellebex.app.extra.TO_PATH");
                        if(forKey != null && !forKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            // Copies every extra of the downloader broadcast, including the
                            // autoplay values, and then sets the three extras the updater is
                            // addressed by.
                            Intent updaterIntent = new Intent("com.wellebex.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras()); // if the updater needs to know anything, don't lose it.

                            updaterIntent.putExtra("com.wellebex.app.extra.AUDIO_CACHE_FILENAME", forKey);

                            updaterIntent.putExtra("com.wellebex.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.wellebex.app.extra.PATH", toPath);

                            // On Android O and later, a service started this way has to call
                            // startForeground within a short time, or the system stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }


            if("com.wellebex.app.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        // Both values default to 0 when missing, and both are narrowed to int for
                        // setProgress, whose first argument is the maximum.
                        long progress = intent.getLongExtra("com.wellebex.app.extra.PROGRESS_BYTES", 0L);
                        long bytes = intent.getLongExtra("com.wellebex.app.extra.TOTAL_BYTES", 0L);

                        String toPath = intent.getStringExtra("com.wellebex.app.extra.TO_PATH");
                        // Shows only the last path segment. For dir/sub/track.mp3,
                        // lastIndexOf('/') is 7, n becomes 8, and the text is track.mp3. A
                        // backslash is tried only when there is no slash. A path with neither is
                        // shown whole, and a null path shows as empty text.
                        String fileName = "";
                        if(toPath != null)
                        {
                            fileName = toPath;
                            int n = fileName.lastIndexOf('/');
                            if (n < 0)
                                n = fileName.lastIndexOf('\\');
                            if (n >= 0)
                            {
                                n++;
                                fileName = fileName.substring(n);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) bytes, (int) progress, false)
                            .build();

                        // Reuses the foreground notification id, so this replaces the notification
                        // posted by startDownloadForeground.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }


            if("com.wellebex.app.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        // The item is marked CANCELLED whenever it matches. The counter and
                        // pending set change only for downloads of the current cache or keys still
                        // pending, just as in DOWNLOADED.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if(isCurrent || isPending(fromUri))
                        {
                            if(pendingKeys != null)
                            {
                                pendingKeys.remove(fromUri);
                                if(pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }


            if("com.wellebex.app.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(isCurrent || cacheMap.hasItem(fromUri))
                    {
                        // A non-empty downloader message is forwarded together with the URL.
                        // Otherwise the generic broadcastError is sent, with an empty FILE extra.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.wellebex.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.ERROR");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra("com.wellebex.app.extra.ERROR_MESSAGE", errorMessage);
                            resultIntent.putExtra("com.wellebex.app.extra.FILE", fromUri);

                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        else
                            broadcastError();

                        if(isCurrent || isPending(fromUri))
                        {
                            if(pendingKeys != null)
                            {
                                pendingKeys.remove(fromUri);
                                if(pendingKeys.isEmpty())
                                    pendingKeys = null;
                            }

                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }   // class FileDownloaderReceiver

    /**
     * Used by the downloader receiver and by the updater receiver, so both completion paths
     * announce the same DOWNLOADED action.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FROM_URI", fromUri);
        resultIntent.putExtra("com.wellebex.app.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(resultIntent);
    }   // broadcastDownloaded()

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts only to results whose name equals savingName, which drops results for saves this
     * instance did not start or has already replaced. Each of its three terminal events clears
     * savingName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.wellebex.app.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

                if(cacheFileName != null && cacheFileName.equals(savingName))
                {
                    // Marks the cache clean as of the saver's completion, so isChanged stays false
                    // until the next status change.
                    saveTime = System.currentTimeMillis();

                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.wellebex.app.extra.FILENAME", cacheFileName);

                    broadcastManager.sendBroadcast(resultIntent);
                    savingName = "";

                    if(pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        // loadCache clears pendingLoadName itself when it starts that name. The
                        // explicit clear after it also covers the case where loadCache skipped the
                        // call because the same name was already loading.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }   // SAVED


            if("com.wellebex.app.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

                if(cacheFileName != null && cacheFileName.equals(savingName))
                {
                    broadcastCancelled(cacheFileName);
                    savingName = "";

                    if(pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }   // CANCELLED


            if("com.wellebex.app.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

                if(cacheFileName != null && cacheFileName.equals(savingName))
                {
                    broadcastError();
                    savingName = "";

                    if(pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }   // onReceive()
    }   // class AudioCacheSaverReceiver

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * LOADED takes one of two paths. A merge-and-delete load folds another cache file into the
     * active map. A plain load is accepted only for currentKey, so late results for a cache the
     * user has since left are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.wellebex.app.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

                if(cacheFileName != null && cacheFileName.length() > 0)
                {
                    // Merging is never applied to the active file itself. If the loaded map is not
                    // in the registry, nothing changes and no LOADED broadcast is sent.
                    if(intent.getBooleanExtra("com.wellebex.app.extra.MERGE_AND_DELETE", false))
                    {
                        boolean deleted = false;
                        if(!cacheFileName.equals(currentKey))
                        {
                            // We're supposed to merge and delete the file.
                            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
                            // The loaded map gets this service's listeners before it becomes
                            // active, so its later status changes and deletes are reported here.
                            if(cache != null)
                            {
                                cache.deleteListener = mapListener;
                                cache.statusListener = itemListener;

                                // takeOverFrom runs only when the two maps are distinct objects,
                                // so a map is never asked to take over from itself.
                                if(cache != cacheMap)
                                {
                                    if(cacheMap != null)
                                        cache.takeOverFrom(cacheMap);
                                }

                                // Now we're using this one after all.
                                cacheMap = cache;

                                // The merged map replaces the previous entry under the active
                                // name, so later saves of currentKey write the merged content.
                                registerCache(currentKey, cacheMap);

                                // Delete the merged file if it exists and mark it as not found.
                                File cacheFile = getFileStreamPath(cacheFileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted off the calling thread by
                                // FileDeleteTask, and the result passed to the callback is not
                                // used.
                                String path = cacheFile.getAbsolutePath();
                                if(cacheFile.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){ public void onDeleteResult(boolean deleteResult){} });
                                    deleteTask.execute(path);
                                }
                                // The merged name is marked not-found and dropped from the
                                // registry whether or not the file still existed.
                                markNotFound(AudioCacheService.this, cacheFileName);

                                if(caches != null)
                                    caches.remove(cacheFileName);

                                deleted = true;
                            }
                        }

                        // The changeTime bump makes the merged map dirty, so the next
                        // saveIfChanged persists it under currentKey.
                        if(deleted)
                        {
                            changeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    }
                    else if(cacheFileName.equals(currentKey))
                    {
                        // Passing true lets a freshly loaded map take over items from the map that
                        // was active before, for example downloads started while the load was
                        // still running.
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingLoadName))
                            pendingLoadName = "";
                        // A completed load counts as a change, so the next saveIfChanged writes
                        // the map back even if no item status has changed yet.
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        loadingName = "";
                    }
                }
            }   // LOADED


            // A cancelled load is reported only when it is the load this instance started.
            if("com.wellebex.app.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

                if(cacheFileName != null && cacheFileName.equals(loadingName))
                {
                    broadcastCancelled(cacheFileName);
                    loadingName = "";
                }
            }   // CANCELLED


            // Merge failures are not reported to listeners. The source name is only recorded as
            // not found, and loadingName is left alone.
            if("com.wellebex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.wellebex.app.extra.MERGE_AND_DELETE", false);

                if(merging)
                {
                    markNotFound(AudioCacheService.this, cacheFileName);
                }
                else if(cacheFileName != null && cacheFileName.equals(loadingName))
                {
                    broadcastError();
                    loadingName = "";
                }
            }   // FILE_NOT_FOUND


            // Loader errors during a merge are dropped without a broadcast. Other errors are
            // reported only for the name being loaded.
            if("com.wellebex.app.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String cacheFileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");

                boolean merging = intent.getBooleanExtra("com.wellebex.app.extra.MERGE_AND_DELETE", false);

                if(!merging && cacheFileName != null && cacheFileName.equals(loadingName))
                {
                    broadcastError();
                    loadingName = "";
                }
            }
        }   // onReceive()
    }   // class AudioCacheLoaderReceiver

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Finishes the bookkeeping for downloads whose results went through AudioCacheUpdater. It
     * matches them by the KEY extra, and only keys still in pendingKeys change the foreground
     * counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.wellebex.app.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String downloadedKey = intent.getStringExtra("com.wellebex.app.extra.KEY");
                if (downloadedKey != null && downloadedKey.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.wellebex.app.extra.PATH");

                    // Fires the autoplay intent carried on the updater's result, and ignores one
                    // that has been cancelled.
                    if (intent.getBooleanExtra("com.wellebex.app.extra.AUTOPLAY", false))
                    {
                        PendingIntent intentAutoPlay = intent.getParcelableExtra("com.wellebex.app.extra.AUTOPLAY_INTENT");
                        if (intentAutoPlay != null) try
                        {
                            intentAutoPlay.send();
                        } catch (PendingIntent.CanceledException cancelled) {}
                    }

                    // A pending key is removed and counted down before the clamp-and-save check. A
                    // key that is not pending is still announced as DOWNLOADED, but it leaves the
                    // counter alone.
                    if (isPending(downloadedKey))
                    {
                        if(pendingKeys != null)
                        {
                            pendingKeys.remove(downloadedKey);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        broadcastDownloaded(downloadedKey, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }
                    else
                        broadcastDownloaded(downloadedKey, toPath);
                }
            }   // SAVED


            // A cancelled update only releases the pending key and the counter; no broadcast is
            // sent for it.
            if("com.wellebex.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String downloadedKey = intent.getStringExtra("com.wellebex.app.extra.KEY");
                if (downloadedKey != null && downloadedKey.length() > 0)
                {
                    if (isPending(downloadedKey))
                    {
                        if(pendingKeys != null)
                        {
                            pendingKeys.remove(downloadedKey);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }   // CANCELLED


            // An updater error is handled like a cancellation. It releases the pending key and the
            // counter without broadcasting an error.
            if("com.wellebex.app.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String downloadedKey = intent.getStringExtra("com.wellebex.app.extra.KEY");
                if (downloadedKey != null && downloadedKey.length() > 0)
                {
                    if (isPending(downloadedKey))
                    {
                        if(pendingKeys != null)
                        {
                            pendingKeys.remove(downloadedKey);
                            if(pendingKeys.isEmpty())
                                pendingKeys = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }   // ERROR
        }   // onReceive()
    }   // class AudioCacheUpdaterReceiver

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Always saves the active map, whatever name is given, so SAVE_CACHE with a different name
     * writes the current contents under that name.
     */
    final void saveCache(String fileName)
        { startSave(fileName, cacheMap); }

    /**
     * Sent after a plain load of the current key and after a merge that found its map in the
     * registry.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(resultIntent);
    }   // broadcastLoaded()

    /**
     * Shared by the saver and loader receivers, so listeners cannot tell from the action alone
     * whether a save or a load was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.wellebex.app.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.wellebex.app.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * If no map is registered under the key, an empty map is created, registered and made active,
     * and an asynchronous load is requested; a later LOADED for that key then finds this map in
     * the registry. If a map is registered, it gets this service's listeners and becomes active,
     * taking over from the previous map only when prevDownloads is true. currentKey is set last in
     * both cases.
     */
    final void switchCache(String key, boolean prevDownloads)
    {
        AudioCacheMap cache = getCache(key);
        if(cache == null)
        {
            cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
            cacheMap.statusListener = itemListener;
            AudioCacheService.registerCache(key, cacheMap);
            loadCache(key);
        }
        else
        {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            if(prevDownloads && cacheMap != null && cache != cacheMap)
                cache.takeOverFrom(cacheMap);
            cacheMap = cache;
        }
        currentKey = key;
    }   // switchCache()

    /**
     * Returns true when the URL is already pending, when its cached file still exists, or when a
     * new download was started. It returns false when cacheMap is null, the URL is empty, or there
     * is no connection.
     */
    @Override // AudioCacheApi
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean go = false;

        // A pending URL is reported as accepted without starting a second download or raising the
        // counter again.
        if(isPending(url)) go = true;
        else
        {
            if (cacheMap != null && url != null && url.length() > 0)
            {
                // A cached entry whose file has since disappeared falls through and is downloaded
                // again. With overwrite set, this shortcut is skipped entirely.
                if (!overwrite && cacheMap.isCached(url))
                {
                    String path = cacheMap.getPath(url);
                    File file = new File(path);
                    if (file.exists())
                    {
                        // File downloaded previously
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        // The item is reset to READY first, so listeners see a stable state before
                        // the ALREADY_IN_CACHE broadcast.
                        broadcastAlreadyInCache(url, path);
                        go = true;
                    }
                }
                if (!go && ConnectionUtil.isConnected())
                {
                    // Only a download that is started enters the foreground, so each count has
                    // its terminal event.
                    startDownloadForeground(getNotificationBuilder().setContentText("").build());
                    go = true;
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                    // Makes sure the cache directory exists before the downloader writes into it.
                    // The result of mkdirs is not checked.
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();

                    // A new path is generated for every download and stored on the item before the
                    // request is built, so the TO_PATH extra below reads back the stored path.
                    String fileName = cacheMap.newPath(url);
                    cacheMap.setPath(url, fileName);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.wellebex.app.extra.FROM_URI", url);
                    intent.putExtra("com.wellebex.app.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.wellebex.app.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.wellebex.app.extra.AUTOPLAY", autoplay);
                    // Tagging the request with the current cache name lets the receiver route the
                    // result. If currentKey changes before the download ends, the result is handed
                    // to AudioCacheUpdater for the cache that started it.
                    intent.putExtra("com.wellebex.app.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.wellebex.app.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null)
                        intent.putExtra("com.wellebex.app.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // The caller's overwrite flag only controls the cache shortcut above; the
                    // downloader itself is always sent false here.
                    intent.putExtra("com.wellebex.app.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");

                    intent.putStringArrayListExtra("com.wellebex.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(intent);
                    // The key is added to pendingKeys after the service is started, in the same
                    // call, and paired with the counter raised above.
                    addPending(url);
                }
            }
        }

        return go;
    }   // download()

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    @Override // AudioCacheApi
    public boolean queueDownload(String key)
        { return download(key, false, false, null); }

    /**
     * Returns true only when connected and the key is cached, even if the path is empty or the
     * asynchronous delete later fails. An existing file is deleted off the calling thread, and its
     * callback resets the item or broadcasts an error. A missing file resets the item at once and
     * sends no broadcast.
     */
    @Override  // AudioCacheApi
    public boolean delete(String key)
    {
        boolean deleted = false;
        if(cacheMap != null && key != null && key.length() > 0)
        {
            if(ConnectionUtil.isConnected())
            {
                if(cacheMap.isCached(key))
                {
                    String path = cacheMap.getPath(key);
                    if(path != null && path.length() > 0)
                    {
                        File file = new File(path);

                        if(file.exists())
                        {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                public void onDeleteResult(boolean deleteResult)
                                {
                                    if (deleteResult)
                                    {
                                        cacheMap.setItemFlag(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            });

                            // The path is passed as a one-element array. The callback runs later,
                            // so the value returned below does not reflect the delete result.
                            deleteTask.execute(new String[]{path});
                        }
                        else
                        {
                            cacheMap.setItemFlag(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    deleted = true;
                }
            }
        }

        return deleted;
    }

    /**
     * Returns CacheItem.empty() when no map is active, for example after onDestroy has cleared
     * cacheMap.
     */
    @Override
    public CacheItem getItem(String key)
    {
        CacheItem item = CacheItem.empty();
        if(cacheMap != null)
            item = cacheMap.getItem(key);

        return item;
    }

    /**
     * Reports false while no map is active.
     */
    @Override
    public boolean hasItem(String key)
    {
        boolean has = false;
        if(cacheMap != null)
            has = cacheMap.hasItem(key);

        return has;
    }

    /**
     * Reports false while no map is active.
     */
    @Override  // AudioCacheApi
    public boolean isCached(String key)
    {
        boolean got = false;
        if(cacheMap != null)
            got = cacheMap.isCached(key);

        return got;
    }

    /**
     * Returns an empty string while no map is active.
     */
    @Override
    public String getPath(String key)
    {
        String path = "";
        if(cacheMap != null)
            path = cacheMap.getPath(key);

        return path;
    }

    /**
     * Returns an empty string while no map is active.
     */
    public String getCacheDirectory()
    {
        String dir = "";
        if(cacheMap != null)
            dir = cacheMap.getDirectory();

        return dir;
    }

    /**
     * Returns an empty string while no map is active.
     */
    @Override // AudioCacheApi
    public String getFileName(String key)
    {
        String fileName = "";
        if(cacheMap != null)
            fileName = cacheMap.getFileName(key);

        return fileName;
    }   // getFileName()

    /**
     * Carries an empty FILE extra and no message, which is how listeners can tell it apart from
     * broadcastErrorFor.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.wellebex.app.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.wellebex.app.extra.FILE", "");

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Allows only one load per name at a time. loadingName is set before the loader starts, so a
     * repeat request for the same name is dropped, and the result comes back through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String key)
    {
        if(key != null && key.length() > 0 && !key.equals(loadingName))
        {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.wellebex.app.extra.FILENAME", key);

            loadingName = key;
            startService(loadIntent);

            if (key.equals(pendingLoadName))
                pendingLoadName = "";
        }
    }   // loadCache()

    /**
     * Hands in-process callers a LocalBinder that wraps this instance, so they call AudioCacheApi
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the platform to call onRebind when a client binds again, instead of
     * onBind.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration depends on it, so none of
     * them can be used before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates the notification channel on Android O and later, at low importance and hidden on the
     * lock screen, without badge, lights or vibration. It then attaches itemListener and registers
     * the four receivers, each guarded by a null check so that none is registered twice.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(audioManagerChannel, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is missing or is the shared EMPTY instance, so the map
        // built by the field initializer is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
        // Attached here rather than in the field initializer, because itemListener is declared
        // after cacheMap and was still null when that initializer ran.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.wellebex.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.wellebex.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.wellebex.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.wellebex.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.wellebex.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.wellebex.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.wellebex.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.wellebex.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resets the in-flight save name together with registering the receiver that
                // clears it.
                savingName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.wellebex.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.wellebex.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.wellebex.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.wellebex.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resets the in-flight load name together with registering the receiver that
                // clears it.
                loadingName = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.wellebex.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.wellebex.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.wellebex.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }   // onCreate()

    /**
     * Unregisters all receivers first, so no helper result reaches a service that is shutting
     * down. It then saves while cacheMap is still set, because startSave ignores a null map. Last,
     * it detaches the listeners, because the map can stay reachable through the static registry.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentKey when no
     * name is given, SAVE_CACHE can be limited to a changed cache with ONLY_IF_CHANGED, DOWNLOAD
     * forwards its extras to download(), and DELETE reads its key from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if(action.equals("com.wellebex.app.AudioCache.action.START"))
        {
            // Nothing to do when just starting.
        }   // START
        else if(action.equals("com.wellebex.app.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
            {
                if(currentKey != null && currentKey.length() > 0)
                    fileName = currentKey;
            }

            // With ONLY_IF_CHANGED set, the save is skipped while changeTime is not newer than
            // saveTime; without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.wellebex.app.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || isChanged())
                saveCache(fileName);
        }
        else if(action.equals("com.wellebex.app.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.wellebex.app.extra.FILENAME");
            if(fileName == null || fileName.length() == 0)
            {
                if(currentKey != null && currentKey.length() > 0)
                    fileName = currentKey;
            }
            loadCache(fileName);
        }
        else if(action.equals("com.wellebex.app.AudioCache.action.SET_ITEM"))
        {
            // Not handled here.
        }   // SET_ITEM
        else if(action.equals("com.wellebex.app.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.wellebex.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.wellebex.app.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.wellebex.app.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }   // DOWNLOAD
        else if(action.equals("com.wellebex.app.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.wellebex.app.extra.FROM_URI");
            delete(key);
        }

        // With START_NOT_STICKY, the system does not restart the service after killing it unless
        // start requests are still waiting to be delivered.
        return START_NOT_STICKY; // served a command that doesn't need to be re-run
    }

    /**
     * Each of these setters forwards to the active map and ignores the call while no map is
     * active.
     */
    @Override
    public void setProgress(String key, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void setStatusProgress(String key, int progress, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatusProgress(key, progress, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public void setItemFlag(String key, boolean flag)
    {
        if(cacheMap != null)
            cacheMap.setItemFlag(key, flag);
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap that this service creates.
     */
    static int maxCacheSize()
        { return 1024; }

    /**
     * Null-safe: it returns false when there is no pending set or when the key is null.
     */
    final boolean isPending(String key)
        { return (pendingKeys != null && key != null && pendingKeys.contains(key)); }
}   // class AudioCacheService
