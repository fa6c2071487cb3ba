/*
 * Serves LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, around
 * one static current Playlist: LOAD reads a private file through PlaylistFileStore and makes the
 * result current, EXPAND builds a new Playlist from four string-array resources with
 * PlaylistExpander and makes that current, and SAVE writes whatever is current. Each step stores a
 * PlaylistStatus in a field and in shared preferences, then ends in a local broadcast. CANCEL is
 * acted on in onStartCommand on the main thread, marking the running store or expander cancelled,
 * which the worker checks between stages. EXPAND and SAVE need a current Playlist, usually from a
 * successful LOAD.
 */
package com.wellebex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Playlist Manager service that loads, expands and saves Playlists.
 *
 *  This is implemented as an IntentService, and the caller will
 *  receive notification of completion via a local broadcast, or
 *  via polling for the status stored in the shared preferences.
 */
public class PlaylistManager extends IntentService {

    /**
     * The executable actions defined by this service.
     */
    private static final String ACTION_LOAD = "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.action.LOAD";
    /**
     * All four start with getActionPrefix(); onHandleIntent compares them by exact string, so an
     * intent with any other action does nothing.
     */
    private static final String ACTION_EXPAND = "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.action.CANCEL";

    /**
     * The broadcast messages that this service sends.
     */
    private static final String PLAYLIST_SAVED =  "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every broadcast carries CATEGORY_DEFAULT. ERROR is shared by load, expand and save failures,
     * so receivers tell them apart by the status name it carries.
     */
    private static final String PLAYLIST_LOADED =  "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =  "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =  "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR =  "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager.broadcast.ERROR";

    /**
     * Extra data parameters required by the actions above.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.wellebex.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extras use a different prefix from the action names; FILENAME names a file in the app's
     * private storage, both for loading and for saving.
     */
    private static final String EXTRA_FILENAME = "com.wellebex.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.wellebex.app.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each of the four resource ids must name a string-array resource, and the four arrays must
     * have one entry per track.
     */
    private static final String EXTRA_FILES_RES_ID = "com.wellebex.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.wellebex.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellebex.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellebex.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND; together with a non-empty FILENAME it makes the expanded Playlist be
     * saved right after PLAYLIST_EXPANDED.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellebex.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Serves both as the shared-preferences file name and, through getActionPrefix, as the prefix
     * of every action and broadcast name.
     */
    private static final String PM_NAME = "com.wellebex.app.Audioplayer_1591830927_7da4a9ea81.PlaylistManager";
    /**
     * Key under which setStatus stores the status, so callers can poll it through readStatus
     * without listening for broadcasts.
     */
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static so a Playlist loaded by one service instance is still there for EXPAND and SAVE
     * intents handled by a later instance, and for callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    /**
     * Creates an Intent that loads the Playlist from the given file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // Make the Intent explicit (not implicit)
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        // The filename is relative to the app's private files directory, as the store opens it
        // with openFileInput.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started here is never
        // reported STALE. Without this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * An IntentService must always have a constructor that calls the super
     * constructor. The string supplied is used to name the worker thread,
     * which is important only for debugging.
     */
    public PlaylistManager() {

        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * The status of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Held in a field so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel a load or save running on the worker thread.
     */
    private volatile Playlist.PlaylistFileStore loader;
    
    /**
     * Replaced by every EXPAND and never cleared, like loader and cancelled, so these fields keep
     * their last value across the requests handled by one instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Abnormal termination request flag.
     */
    private volatile boolean cancelled;
    
    /**
     * Local broadcast manager. 
     */
    private LocalBroadcastManager localBroadcastManager;
    
    
    /**
     * Prefix of the actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // PM_NAME plus a dot; every action and broadcast constant starts with this prefix.
        return PM_NAME + ".";
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
        
        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // A save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.state == Playlist.PlaylistFileStore.StoreState.PENDING
                    || this.loader.state == Playlist.PlaylistFileStore.StoreState.RUNNING))
            this.loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
        // The expander is cancelled whatever the status, unlike the store above.
        if (this.expander != null
                && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            this.expander.cancel();
        // The cancel marks are set before super.onDestroy so the worker, which may still be inside
        // a load or expansion, sees them at its next check.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        /** Check for a cancel request. */
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while onHandleIntent is still busy with earlier work. The CANCEL intent
            // still goes to super and later reaches onHandleIntent, where it does nothing.
            cancelled = true;
            // Either field may be null before this instance has started such work, and either may
            // belong to work that has already finished.
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFileStore.StoreState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf() without a start id asks the service to stop even with requests still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * In this method we do any work that's been requested.
     */
    @Override
    protected void onHandleIntent(Intent intent) {        
        // A null intent is ignored, as is any action not listed below.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any file access, so a caller polling readStatus sees LOADING while
                // the read runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (one day) applies only when
                // the extra is absent. createLoadIntent always sets 0.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
                // A null or empty filename gives ERROR_LOADING without touching the file store.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The error broadcast carries ERROR_LOADING, and the filename only when it is
                    // non-null.
                    broadcastError(filename, null);
                } else {
                    // Load the Playlist from the file.
                    final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation wins over the load result. A Playlist read before the cancel is
                    // dropped and not made current.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        // loadPlaylist hands a fresh Playlist to AudioService before this check,
                        // so the player may already hold a playlist whose load is reported as
                        // cancelled here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Send a notification to the caller that the Playlist
                        // couldn't be loaded.
                        final Intent notloadedIntent = new Intent();
                        // A null result covers a missing, stale or unreadable file. The status
                        // extra tells which.
                        notloadedIntent.setAction(PLAYLIST_NOT_LOADED);
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Example: with the one-day default, a file saved ten days ago sends
                        // NOT_LOADED with STALE; a missing file sends NOT_FOUND, and a file whose
                        // JSON lacks tracks sends ERROR_LOADING.
                        notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notloadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notloadedIntent);
                    } else {
                        // Send a notification to the caller that the Playlist
                        // has been loaded.
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        // The success broadcast carries no status extra; FRESH is available
                        // through readStatus.
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Set only on success, so a failed load leaves the previous Playlist
                        // current.
                        PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        // Sent after currentPlaylist is set, so a receiver calling
                        // getCurrentPlaylist sees the new one.
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist from another thread during the
                // expansion does not change the source being expanded.
                final Playlist playlist = PlaylistManager.currentPlaylist;
                String playlist_id = null;
                Playlist result = null;
                // Without a current Playlist nothing is expanded; a LOAD must have succeeded first
                // or setCurrentPlaylist must have been called.
                if (playlist != null) {
                    // The id is kept outside the branch so that every error broadcast below can
                    // carry it.
                    playlist_id = playlist.id;
                    // An absent extra defaults to 0, which names no resource, so all four extras
                    // are required.
                    final int files_res_id =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a non-empty filename. A null filename passes this test
                    // and is turned down later by savePlaylist with ERROR_SAVING.
                    final boolean save_after =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        
                    // cancelled is only ever set, never reset, so after one CANCEL every later
                    // EXPAND in this instance reports CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                            final Resources r = this.getResources();
                            if (r != null) {
                                // Stored in the field before the arrays are read, so a CANCEL or
                                // onDestroy arriving from now on can cancel it.
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                                if (this.expander != null) {
                                    // The arrays are read from this app's resources by id; their
                                    // lengths decide whether expand builds a Playlist.
                                    final String[] files = r.getStringArray(files_res_id);
                                    final String[] titles = r.getStringArray(titles_res_id);
                                    final String[] descriptions = r.getStringArray(descriptions_res_id);
                                    final String[] types = r.getStringArray(track_types_res_id);
                                    final Playlist.PlaylistExpander e = this.expander;
                                    // These metadata fields are not passed to the constructor, so
                                    // they are copied from the source for the expanded result to
                                    // carry them.
                                    e.title = playlist.title;
                                    e.description = playlist.description;
                                    e.author = playlist.author;
                                    e.artwork = playlist.artwork;
                                    // getResult is null when the array lengths differ or the
                                    // expander was cancelled; either leads to an error broadcast
                                    // below.
                                    result = e.expand(files, titles, descriptions, types).getResult();
                                }
                            }
    
                        // Checked before the result, so a cancelled expansion is reported as
                        // CANCELLED_EXPANDING even if expand returned a Playlist.
                        if (this.expander != null && this.expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist_id);
                        } else if (result == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Example: a files array of five entries with a titles array of four
                            // gives ERROR_EXPANDING, carrying the source Playlist's id.
                            broadcastError(null, playlist_id);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The player receives the expanded Playlist before the broadcast and
                            // before it becomes current.
                            AudioService.onPlaylistExpanded(result);
                            
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            if (result != null) {
                                // The expanded result replaces the source as current, so a
                                // following SAVE writes the expanded form.
                                PlaylistManager.currentPlaylist = result;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        result.id);
                                // The broadcast carries the id but no filename and no status
                                // extra.
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }

                            // The save runs after the PLAYLIST_EXPANDED broadcast, so listeners
                            // get that before PLAYLIST_SAVED or ERROR.
                            if (save_after)
                                savePlaylist(result, filename);
                        }
                    }
                    
                } else {
                    // No current Playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither filename nor id is known here, so the broadcast carries only the
                    // status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the filename is checked, so pollers see it even when the
                // request is then refused with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever is current. With no current Playlist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(PlaylistManager.currentPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Load the Playlist's file if it exists (and the file
     * is not older than maxAgeMillisecs old), and return
     * a Playlist created from it.
     * 
     * @param filename;
     * @param max_age_millisecs;
     * @return
     */
    private final Playlist loadPlaylist(final String filename, final long max_age_millisecs) {

        // Stays null unless the file was read in full, parsed and found fresh enough.
        Playlist result = null;

        // Load the Playlist object from the file.
        final Playlist.PlaylistFileStore fr = this.loader = new Playlist.PlaylistFileStore();
        if (fr != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started.
                final long now = System.currentTimeMillis();
                // load returns normally when cancelled or when the content is not a playlist; only
                // a missing or unreadable file throws.
                fr.load(this, filename);
                
                // A cancelled load sets no status here, leaving LOADING stored until
                // onHandleIntent records CANCELLED_LOADING.
                if (!fr.isCancelled()
                    && (fr.state != Playlist.PlaylistFileStore.StoreState.FAILED)) {
                    // A negative age (timestamp in the future) counts as stale. Example: with a
                    // max of 86,400,000 and a file saved 90,000,000 ms ago, the age exceeds the
                    // max and gives STALE. With max_age_millisecs <= 0, any age is accepted.
                    final long age = now - fr.timestamp;
                    if (max_age_millisecs <= 0 || !(age < 0l || age > max_age_millisecs))
                    {
                        // Copies the store's playlist into a new Playlist, which goes both to
                        // AudioService and back to onHandleIntent.
                        result = new Playlist(fr, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (fr.state == Playlist.PlaylistFileStore.StoreState.FAILED)
                    setStatus(PlaylistStatus.ERROR_LOADING);

            } catch (FileNotFoundException e) {

                // A missing file is NOT_FOUND rather than an error. This catch must stay before
                // the IOException one, since FileNotFoundException is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // The stack trace goes to standard error; the caller learns of the failure only
                // through the null result and the stored status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    /**
     * Return the last status written to the
     * PlaylistManager's private preferences file.
     * @param c
     * @return
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        // Reads the same private preferences file that writeStatus writes, so it works from any
        // Context of the app, including while the service is not running.
        final SharedPreferences p = c.getSharedPreferences(PM_NAME, Context.MODE_PRIVATE);
        
        // Returns UNKNOWN when nothing has been written yet. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (p != null && p.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return result;
    }

    /**
     * @return The currently loaded/expanded Playlist.
     */
    static Playlist getCurrentPlaylist() {        
        // Holds whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, stored; null
        // before any of them.
        return PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist p) {
        // Lets other code replace the Playlist that EXPAND starts from and SAVE writes.
        currentPlaylist = p;
    }
    
    
    /**
     * Accessors.
     */

    static boolean isExpanding(final ContextWrapper c) {
        // These helpers read the stored status rather than the instance field, so they work with
        // no service running and reflect the last status any instance stored.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Set the status of the service and write it to the preferences.
     * 
     * @param s
     */
    private final void setStatus(final PlaylistStatus s) {

        // The field lives only as long as this instance. The preference outlives it, which is why
        // polling goes through readStatus.
        this.status = s;
        // Written before any broadcast that follows, so a receiver calling readStatus sees at
        // least this status.
        writeStatus(PREF_STATUS, s);
    }
    
    private final void writeStatus(final String preferenceKey, final PlaylistStatus s) {

        final SharedPreferences p = this.getSharedPreferences(PM_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            final SharedPreferences.Editor e = p.edit();

            if (e != null) {
                // Stores the enum constant's name, the form readStatus parses back with valueOf.
                e.putString(preferenceKey, s.name());
                // commit() writes to disk synchronously on the worker thread, so the status is
                // stored before the next step runs.
                e.commit();
            }
        }
    }

    /**
     * Holds a PlaylistStatus name on ERROR and NOT_LOADED broadcasts; PlaylistStatus.valueOf turns
     * it back into the constant.
     */
    private static final String EXTRA_STATUS = "com.wellebex.app.PlaylistManager.extra.STATUS";

    /**
     * Send an error broadcast to all registered listeners.
     * 
     * @param filename;
     * @param playlistId;
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, so setStatus must come before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known, so receivers must allow either to be absent.
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        // Save the Playlist to a file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND path calls savePlaylist directly. onDestroy relies
            // on SAVING to leave the save running.
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a later CANCEL or onDestroy acts on this save's store.
            this.loader = new Playlist.PlaylistFileStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // save never checks cancellation, so a CANCEL arriving during the write does not
                // stop it and SAVED is still reported.
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // A JSON failure while building the text is rethrown by save as IOException and
                // ends here too.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Broadcast a PlaylistSaved Intent to local listeners.
     * 
     * @param filename;
     */
    private void broadcastPlaylistSaved(String filename) {
        
        // Send a notification to the caller that the Playlist
        // has been saved.
        final Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The saved broadcast names the file but carries no playlist id and no status extra.
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }
	
}
