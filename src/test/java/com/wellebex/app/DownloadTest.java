/*
 * Tests AudioCacheService downloads against an HTTP server on the loopback address, started fresh
 * for each test, that serves one audio body and one HTML page. Each test sends a request straight
 * to the service. It then lets TestSystem run the services that were started, and checks the
 * cached file, the item's status and the extras of the local broadcasts. start calls
 * TestSystem.reset before it listens and creates the service, because the broadcast manager and
 * the cache registry are static and would otherwise keep state from an earlier test.
 */
package com.wellebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Body served for /song.mp3. The tests compare the cached file with it byte for byte, so its
     * content can change without touching anything else.
     */
    private static final byte[] SONG = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back below to build base; a
        // backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> answer(exchange, "audio/mpeg", SONG));
        // An HTML body under a .mp3 path. The error test expects it to end in ERROR, as does
        // /missing.mp3, which no context serves and so gets a 404 from the server.
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8")));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // reset must come before listen: it drops the shared LocalBroadcastManager, and a receiver
        // registered before that would hear nothing.
        TestSystem.reset();
        broadcasts = TestSystem.listen("com.wellebex.app.AudioCache.broadcast.DOWNLOADED",
            "com.wellebex.app.AudioCache.broadcast.ALREADY_IN_CACHE", "com.wellebex.app.AudioCache.broadcast.ERROR");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Content-Type must be set before sendResponseHeaders, which sends the headers; passing
     * body.length gives a fixed-length reply, and closing the stream ends the exchange.
     */
    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try(OutputStream out = exchange.getResponseBody())
            { out.write(body); }
    }

    /**
     * stop(0) closes the server at once without waiting for open exchanges.
     */
    @After
    public void stop()
        { server.stop(0); }

    private Intent downloadIntent(String url)
    {
        return new Intent("com.wellebex.app.AudioCache.action.DOWNLOAD").putExtra("com.wellebex.app.extra.FROM_URI", url);
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() throws Exception
    {
        String url = base + "/song.mp3";
        // An autoplay PendingIntent with an action used only here; the last assertion of the first
        // part expects it to be the first broadcast sent through the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("com.wellebex.app.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The request goes straight to onStartCommand with start id 1; the download completes only
        // when runStartedServices runs the services started meanwhile.
        service.onStartCommand(downloadIntent(url).putExtra("com.wellebex.app.extra.AUTOPLAY", true)
            .putExtra("com.wellebex.app.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        TestSystem.runStartedServices();

        String path = service.getPath(url);
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        Intent downloaded = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra("com.wellebex.app.extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra("com.wellebex.app.extra.TO_PATH"));
        assertEquals("com.wellebex.app.test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // A second request for the same URL, with start id 2, is expected to answer
        // ALREADY_IN_CACHE with the same path and to leave the service out of the foreground.
        service.onStartCommand(downloadIntent(url), 0, 2);
        TestSystem.runStartedServices();
        Intent already = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra("com.wellebex.app.extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void webPageOrMissingFileEndsInError() throws Exception
    {
        for(String url : new String[]{base + "/page.mp3", base + "/missing.mp3"})
        {
            // Cleared on each pass, so that find returns this URL's ERROR and not the one from the
            // previous pass.
            broadcasts.clear();
            service.onStartCommand(downloadIntent(url), 0, 1);
            TestSystem.runStartedServices();

            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isCached(url));
            // getPath still gives a path for a failed item, and the test expects no file to be
            // there.
            assertFalse(new File(service.getPath(url)).exists());
            Intent error = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.ERROR");
            // The error broadcast names the URL under FILE, not under FROM_URI as DOWNLOADED does.
            assertEquals(url, error.getStringExtra("com.wellebex.app.extra.FILE"));
            assertNotNull(error.getStringExtra("com.wellebex.app.extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCachesFile() throws Exception
    {
        String url = base + "/song.mp3";
        // The download is queued while cache "first" is current, and the switch to "second"
        // happens before it runs; the test expects the result to be recorded in the file of
        // "first" all the same.
        service.switchCache("first", false);
        service.download(url, false, false, null);
        service.switchCache("second", false);
        TestSystem.runStartedServices();

        // Reads the saved file of "first" from the app's files directory with a separate
        // AudioCacheMap, apart from the service's own state.
        AudioCacheMap first = new AudioCacheMap(8, null);
        try(InputStream in = new FileInputStream(context.getFileStreamPath("first")))
            { first.read(in); }
        assertTrue(first.isCached(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(first.getPath(url)).toPath()));
        assertFalse(service.hasItem(url));
        Intent downloaded = TestSystem.find(broadcasts, "com.wellebex.app.AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra("com.wellebex.app.extra.FROM_URI"));
    }
}
