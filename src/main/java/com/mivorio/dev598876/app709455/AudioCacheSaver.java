/*
 * Merges saves of the same file. onStartCommand, on the main thread, counts each queued intent per
 * file name, and onHandleIntent, on the worker thread, takes one off; a save writes only when no
 * later save of that file is waiting. The map is flattened with writeToParcel, and the raw parcel
 * bytes replace the file in private mode.
 */
package com.mivorio.dev598876.app709455;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the map handed in AUDIO_CACHE to FILENAME in the app's files and broadcasts SAVED,
 * CANCELLED (a later save of the same file is queued, so this one would be overwritten) or ERROR,
 * each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Pending saves per file name. Both threads use it, so every access goes through the
     * synchronized count.
     */
    private final Map<String, Integer> queued = new HashMap<>();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            count(intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME"), 1);
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized int count(String fileName, int change) {
        Integer n = queued.get(fileName);
        // Example: three saves of one file queued give 3. The first two handled leave 2 and 1 and
        // cancel; the third leaves 0 and writes.
        int count = (n == null ? 0 : n) + change;
        queued.put(fileName, count);
        return count;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
        String result = "SAVED";
        if (count(fileName, -1) > 0) {
            result = "CANCELLED";
        } else {
            Parcel parcel = Parcel.obtain();
            try {
                // A missing AUDIO_CACHE extra fails at writeToParcel with a NullPointerException,
                // which the catch turns into ERROR.
                AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev598876.app709455.extra.AUDIO_CACHE");
                map.writeToParcel(parcel, 0);
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                result = "ERROR";
            } finally {
                parcel.recycle();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
