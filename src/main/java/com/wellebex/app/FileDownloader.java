/*
 * Handles one download at a time on the IntentService worker thread: it checks the HTTP status and
 * content type, streams the body into a .part file, then renames it onto TO_PATH. Every broadcast
 * copies the request intent's extras, and progress values are added to that same intent, so later
 * replies carry the last counts too.
 */
package com.wellebex.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH for AudioCacheService (see its download()), and reports by local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED or ERROR.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
        { super(FileDownloader.class.getSimpleName()); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.wellebex.app.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent with no network
        // request.
        if(!intent.getBooleanExtra("com.wellebex.app.extra.OVERWRITE", false) && file.exists())
        {
            broadcast(intent, "com.wellebex.app.FileDownloader.broadcast.DOWNLOADED");
            return;
        }

        // The body goes to a file beside TO_PATH first, so a failed or refused transfer leaves
        // nothing at TO_PATH.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.wellebex.app.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.wellebex.app.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Integer division keeps the status class: 200 or 206 give 2 and pass, while 304 gives
            // 3 and 404 gives 4, both ending in ERROR.
            if(code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.wellebex.app.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased: Text/HTML; charset=utf-8
            // becomes text/html, so the unacceptable list must hold lowercase types.
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            broadcast(intent, "com.wellebex.app.FileDownloader.broadcast.DOWNLOADING");

            // 0 when the length is unknown: the service then shows no progress bar.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long progress = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[65536];
                for(int n = in.read(buffer); n >= 0; n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                    progress += n;

                    // One PROGRESS broadcast per read of up to 64 KiB. Example: a 200,000-byte
                    // body read in full buffers sends four, the last at 200,000 of 200,000.
                    intent.putExtra("com.wellebex.app.extra.PROGRESS_BYTES", progress);
                    intent.putExtra("com.wellebex.app.extra.TOTAL_BYTES", total);
                    broadcast(intent, "com.wellebex.app.FileDownloader.broadcast.PROGRESS");
                }
            }
            // A failed rename is treated like a transfer error, so the .part file is deleted and
            // ERROR is sent.
            if(!part.renameTo(file))
                throw new IOException("Unable to write " + file);

            broadcast(intent, "com.wellebex.app.FileDownloader.broadcast.DOWNLOADED");
        }
        catch(IOException e)
        {
            part.delete();

            // getMessage may be null, in which case the extra is null too.
            intent.putExtra("com.wellebex.app.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(intent, "com.wellebex.app.FileDownloader.broadcast.ERROR");
        }
        finally
        {
            // Disconnect runs on success and on every error, once a connection was opened.
            if(connection != null)
                connection.disconnect();
        }
    }   // onHandleIntent()

    /**
     * Sends the request's extras locally under the given action.
     */
    private void broadcast(Intent request, String action)
    {
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(request);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}   // class FileDownloader
