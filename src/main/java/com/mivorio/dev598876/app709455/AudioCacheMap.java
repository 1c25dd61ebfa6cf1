/*
 * Keeps cache entries in a HashMap guarded by the map's own lock. Reads of a missing key return
 * CacheItem.empty() and add nothing, while writes go through item(), which adds the entry. A
 * status change is compared and stored under the lock, but the listener is called after the lock
 * is released. The parcel holds a count, then key, status name, downloaded flag, file path and
 * progress for each entry, and createFromParcel reads them in that same order.
 */
package com.mivorio.dev598876.app709455;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: entries keyed by URL. It is Parcelable so it can travel in intents to the
 * saver and back from the loader. Setters create a missing entry; every change of an entry's
 * status is reported to the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Shared by every user, so any setter called on it changes it for all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Only one listener is held; setting a new one replaces the old, and setStatus calls it
     * outside the lock.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself. Every caller holds the lock, except createFromParcel, which works
     * on a map no other thread can see yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // isCached, getStatus and getFilePath read through getItem, so an unknown key answers with
        // the empty item's values.
        return getItem(key).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev598876.app709455/cache/audio").getPath();
    }

    /**
     * The file is named by the MD5 of the URL and keeps the URL's extension, so each URL has a
     * file of its own.
     */
    @Override
    public String generateFilePath(String url) {
        String name;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            name = sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Fallback when MD5 or UTF-8 is unavailable: the hex of the string hash, which two
            // URLs can share.
            name = Integer.toHexString(url.hashCode());
        }
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Only a dot followed by one to five letters or digits counts. "song.mp3" adds ".mp3",
        // while "track.v2-final" adds nothing.
        if (dot >= 0 && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}"))
            name += segment.substring(dot);
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // The two setters take the lock separately, so another thread can see the new progress
        // before the new status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        StatusListener l;
        synchronized (this) {
            CacheItem item = item(key);
            // An unchanged status returns early, so the listener hears only real changes.
            if (item.status == status)
                return;
            item.status = status;
            l = listener;
        }
        if (l != null)
            l.onStatusChanged(key, status);
    }

    @Override
    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // item() creates each entry; a key repeated in the parcel overwrites the earlier
                // entry's fields.
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
