/*
 * Requests arrive as intents: onStartCommand sees each at once on the main thread, while
 * IntentService runs onHandleIntent for each in turn on one worker thread. A cancel therefore
 * reaches the running download through the shared cancelled set, which the copy loop polls between
 * reads. Bytes go to a ".part" file that is renamed to TO_PATH only after a full copy, and every
 * outcome ends in one broadcast carrying FROM_URI.
 */
package com.mivorio.dev598876.app709455;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED (with the AUTOPLAY it was given), CANCELLED or ERROR (with ERROR_MESSAGE). A response
 * whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the download of
 * its FROM_URI at once; it is taken before the queue.
 */
public class FileDownloader extends IntentService {
    /**
     * Written from the main thread and read from the worker thread, hence the synchronized
     * wrapper; it holds the FROM_URI values whose downloads should stop.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded now; the queued CANCEL intent clears it once earlier downloads are done.
        if (intent != null && "com.mivorio.dev598876.app709455.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI");
        // When the queued CANCEL is reached, the download it targeted has already ended, so its
        // entry is dropped and a later request for the same URI runs normally.
        if ("com.mivorio.dev598876.app709455.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        String to = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.TO_PATH");
        File file = new File(to);
        // Writing to the side file leaves any complete file at TO_PATH untouched until the copy
        // succeeds.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // This call makes the request; any code but 200, even another 2xx, goes to the ERROR
            // broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Keeps only the media type: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
            // missing header becomes "". The refused list is then compared exactly, case included.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.mivorio.dev598876.app709455.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException("Unacceptable content type: " + type);

            // DOWNLOADING is sent only after the status and type checks pass, so a refused
            // response goes straight to ERROR.
            Intent downloading = broadcast("DOWNLOADING", from);
            downloading.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", to);
            sendBroadcast(downloading);

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read of up to 16384 bytes, so a cancel takes effect
                    // within one buffer; a cancel that lands after the last read lets the download
                    // finish as DOWNLOADED.
                    if (cancelled.contains(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (stopped) {
                // Cleared here so the entry cannot stop a later request for the same URI before
                // the queued CANCEL is handled.
                cancelled.remove(from);
                part.delete();
                sendBroadcast(broadcast("CANCELLED", from));
                return;
            }
            // The old file is removed first so the rename has no target in its way; if the rename
            // still fails, ERROR is broadcast and the part file is deleted.
            file.delete();
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + to);
            Intent downloaded = broadcast("DOWNLOADED", from);
            downloaded.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", to);
            downloaded.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failure such as a non-HTTP URI whose connection
            // can't be cast still ends in one ERROR broadcast; String.valueOf turns a null message
            // into "null".
            part.delete();
            Intent error = broadcast("ERROR", from);
            error.putExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Each outcome's action is the broadcast prefix plus its name; FROM_URI is set so receivers
     * can tell which download the broadcast concerns.
     */
    private Intent broadcast(String name, String from) {
        Intent intent = new Intent("com.mivorio.dev598876.app709455.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", from);
        return intent;
    }
}
