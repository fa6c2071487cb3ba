/*
 * Drives PlaylistManager, an IntentService, through its load, save, expand and cancel actions, and
 * checks the static current playlist, the files in the app's files directory and the STATUS extras
 * of its broadcasts. Each handle call builds a new manager, queues its intents in order and lets
 * TestSystem finish it, so the broadcasts arrive only after every queued intent has run. setUp
 * clears TestSystem and the current playlist, which both outlive a test. Files saved by one handle
 * call are read by a later one, so the order of the calls within a test matters.
 */
package com.wellebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts are named PREFIX plus "action." or "broadcast." and a name; extras
     * are named EXTRA plus a name.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.wellebex.app.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void setUp()
    {
        TestSystem.reset();
        PlaylistManager.setCurrentPlaylist(null);
        broadcasts = TestSystem.listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Sends the intents to one instance of the manager, as Android does while it runs, and lets
     * it finish.
     */
    private void handle(Intent... intents)
    {
        ServiceController<PlaylistManager> manager =
            Robolectric.buildService(PlaylistManager.class).create();
        // Start ids count from 1 in order. None of the intents runs until finish idles the service
        // looper, so all of them share one queue and run in the order given.
        for(int i = 0; i < intents.length; i++)
            manager.withIntent(intents[i]).startCommand(0, i + 1);
        TestSystem.finish(manager);
    }

    /**
     * An explicit intent with no data, aimed at PlaylistManager.
     */
    private Intent intent(String action)
        { return new Intent(PREFIX + "action." + action, null, context, PlaylistManager.class); }

    private Intent expandIntent(int titlesId)
    {
        // Only the titles array varies, so a test can pass titles that do not come from the same
        // set as the files, descriptions and types.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(EXTRA + "TITLES_RES_ID", titlesId)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Takes the first broadcast with that action; if none arrived, find returns null and this
     * throws.
     */
    private String status(String action)
        { return TestSystem.find(broadcasts, PREFIX + "broadcast." + action).getStringExtra(EXTRA + "STATUS"); }

    /**
     * Makes a playlist of no tracks current, as a load would.
     */
    private static void setCurrent(String id)
    {
        // Expanding four empty arrays gives a playlist with no tracks, id as given and title
        // "Title".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "source");
        expander.title = "Title";
        PlaylistManager.setCurrentPlaylist(
            expander.expand(new String[0], new String[0], new String[0], new String[0]).getResult());
    }

    @Test
    public void savedPlaylistLoadsFresh()
    {
        setCurrent("mix");
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        // Cleared so that the current playlist after the load can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.createLoadIntent(context, "mix.json"));
        assertEquals("mix", PlaylistManager.getCurrentPlaylist().id);
        assertEquals("Title", PlaylistManager.getCurrentPlaylist().title);
        assertEquals("mix", TestSystem.find(broadcasts, PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file that was just written is expected to read back with the status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));

        handle(PlaylistManager.createLoadIntent(context, "missing.json"));
        // A missing file is reported on PLAYLIST_NOT_LOADED as NOT_FOUND.
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        handle(PlaylistManager.createLoadIntent(context, ""));
        // An empty file name is expected on the ERROR broadcast instead, as ERROR_LOADING.
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void expandGivesTheTracksOfTheArraysAndSavesThem()
    {
        setCurrent("mix");
        handle(expandIntent(R.array.playlist_titles).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILENAME", "mix.json"));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Two tracks come from the app's arrays; the one at index 1 takes its title and file from
        // the second entries.
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("track2.mp3", expanded.tracks.get(1).file);
        // The expanded playlist is expected to be handed on to AudioService as the same object.
        assertSame(expanded, AudioService.playlist);
        assertEquals("mix", TestSystem.find(broadcasts, PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("mix.json", TestSystem.find(broadcasts, PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Loading the file written by SAVE_AFTER_EXPANDING shows that descriptions and types were
        // saved with the tracks.
        handle(PlaylistManager.createLoadIntent(context, "mix.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.tracks.size());
        assertEquals("The first track", loaded.tracks.get(0).description);
        assertEquals("audio/mpeg", loaded.tracks.get(0).type);
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsThatThereIsNone()
    {
        setCurrent("mix");
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        assertEquals("mix.json", TestSystem.find(broadcasts, PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("mix.json").exists());

        PlaylistManager.setCurrentPlaylist(null);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        // With no current playlist, SAVE reports ERROR_SAVING and must not create the file.
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(context.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelledLoadAndOldFileAreNotLoaded() throws Exception
    {
        setCurrent("mix");
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "mix.json"));
        PlaylistManager.setCurrentPlaylist(null);

        // CANCEL is queued ahead of the load in the same manager, and the load is then expected to
        // end in CANCELLED_LOADING.
        handle(intent("CANCEL"), PlaylistManager.createLoadIntent(context, "mix.json"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));

        // Sleeping 20 ms makes the file older than the 5 ms MAX_AGE_MILLISECS below, so the load
        // reports STALE and the current playlist stays null.
        Thread.sleep(20);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void unreadableFileAndUnevenArraysAreRefused() throws Exception
    {
        // Mode 0 is MODE_PRIVATE; the file holds text that is not a playlist and is expected to
        // give ERROR_LOADING on PLAYLIST_NOT_LOADED.
        try(OutputStream out = context.openFileOutput("junk.json", 0))
            { out.write("not a playlist".getBytes("UTF-8")); }
        handle(PlaylistManager.createLoadIntent(context, "junk.json"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));

        setCurrent("mix");
        // A platform array is passed as the titles. The test expects ERROR_EXPANDING, and the
        // current playlist keeps its zero tracks.
        handle(expandIntent(android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
    }
}
