/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole file into
 * memory, rebuilds the map with AudioCacheMap.CREATOR and reports the outcome by broadcast. The
 * destroyed flag is checked only after the read, so a loader stopped midway still finishes reading
 * but reports CANCELLED.
 */
package com.mivorio.dev598876.app709455;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map saved in FILENAME in the app's files and broadcasts LOADED with it in
 * AUDIO_CACHE, CANCELLED (the loader was stopped while the map was read) or ERROR, each with
 * FILENAME. A file that does not exist yet gives an empty map, so switching to a new cache file
 * starts that cache empty.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            AudioCacheMap map = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                byte[] data = bytes.toByteArray();
                // unmarshall copies in the raw bytes, and setDataPosition(0) rewinds so
                // createFromParcel reads from the start.
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            if (destroyed)
                broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.CANCELLED");
            else
                broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.AUDIO_CACHE", map);
        } catch (IOException | RuntimeException e) {
            // A RuntimeException covers a corrupt file, such as an unknown status name reaching
            // valueOf. Either way the action becomes ERROR.
            e.printStackTrace();
            broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        // FILENAME goes on every result, so receivers can tell which cache file the broadcast is
        // about.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
