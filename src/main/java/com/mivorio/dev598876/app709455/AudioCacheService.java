/*
 * Keeps an in-memory map of audio items keyed by source URL, holding each item's status, local
 * file path and downloaded flag, and hands downloads, cache saves and cache loads to separate
 * services started by intent. Most store methods delegate to the current cache object and fall
 * back to empty or false values while it is null. Results come back as broadcasts caught by three
 * inner receivers registered in onCreate, which update the map and rebroadcast under this
 * service's own AudioCache actions. Switching cache files runs save-then-load, with the new name
 * held in pendingFileName until the saver reports back. onDestroy unregisters the receivers, saves
 * the loaded file and drops the map.
 */
package com.mivorio.dev598876.app709455;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Starts as a fresh map and is replaced wholesale by the map the loader returns. It is set to
     * null in onDestroy, which is why every delegating method checks it first. saveCache casts it
     * to AudioCacheMap to put it into an intent.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    /**
     * Outside observer that receives each status change after the STATUS_CHANGE broadcast has been
     * sent. It may be null.
     */
    private StatusListener listener;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Name of the save in flight. saveCache refuses a second request for this same name, and the
     * saver receiver ignores broadcasts that carry any other name.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. It plays the same guarding role for loadCache and the loader
     * receiver, and it is reset to empty once the load reports back.
     */
    private String loadingFileName;
    private boolean loading;
    // Cache file to load once the save in progress has finished.
    private String pendingFileName = "";
    /**
     * Cache file last loaded successfully, and empty until the first LOADED broadcast. switchCache
     * compares against it, and onDestroy saves the map back to it.
     */
    private String loadedFileName = "";

    public AudioCacheService() {
    }

    @Override
    public final CacheItem getItem(String name) {
        return cache != null
                ? cache.getItem(name)
                : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null
                ? cache.getCacheDirectory()
                : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Like the other setters, this write is dropped silently while cache is null, for example
     * after onDestroy.
     */
    @Override
    public final void setProgress(String filename, int progress) {
        if (cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public final void setProgressAndStatus(String filename, int progress, CacheItem.Status status) {
        if (cache != null)
            cache.setProgressAndStatus(filename, progress, status);
    }

    @Override
    public final void setStatus(String filename, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(filename, status);

    }

    @Override
    public final void setFilePath(String filename, String filePath) {
        if (cache != null)
            cache.setFilePath(filename, filePath);
    }

    @Override
    public final void setDownloaded(String filename, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(filename, downloaded);
    }

    /**
     * Returns false when cache is null, the URL is null or empty, or storage is not ready.
     * Otherwise it returns true once a download has been queued or the cached copy has been
     * confirmed; the download itself finishes later. A fetch starts when overwrite is set, when
     * the URL is not cached, or when the stored file no longer exists. For example, a cached item
     * whose file was removed from disk fails the exists() check and is fetched again.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay)
    {
        boolean success = true;
        if (cache != null && from != null && from.length() > 0)
        {
            if (overwrite || !cache.isCached(from) || !new File(cache.getFilePath(from)).exists())
            {
                if (CacheSettings.isStorageReady())
                {
                    // The status is set to QUEUED before the downloader starts. The downloader's
                    // DOWNLOADING broadcast moves it on later, and cancelDownload leaves QUEUED
                    // items alone.
                    cache.setStatus(from, CacheItem.Status.QUEUED);
                    // Creates the cache directory if it is absent. The result is ignored, so a
                    // directory that already exists is fine.
                    new File(cache.getCacheDirectory()).mkdirs();
                    // A fresh path is generated and stored on every fetch. The intent then reads
                    // it back through getFilePath, so the downloader and the map agree on the
                    // target.
                    String generatedPath = cache.generateFilePath(from);
                    cache.setFilePath(from, generatedPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", from);
                    intent.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", cache.getFilePath(from));
                    intent.putExtra("com.mivorio.dev598876.app709455.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", autoplay);
                    // The overwrite argument only decides whether a fetch starts here; the
                    // downloader is always given false.
                    intent.putExtra("com.mivorio.dev598876.app709455.extra.OVERWRITE", false);
                    ArrayList<String> mimetypes = new ArrayList<>();
                    mimetypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev598876.app709455.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                    startService(intent);
                }
                else success = false;
            }
            else
            {
                // The file is already present, so no downloader runs. The item is marked READY,
                // and ALREADY_IN_CACHE carries the path and the autoplay flag so receivers can
                // treat it like a finished download.
                String filePath = cache.getFilePath(from);
                cache.setStatus(from, CacheItem.Status.READY);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", from);
                broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", filePath);
                broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
            }
        }
        else success = false;
        return success;
    }

    /**
     * Generic failure notice, with an empty FILE and no ERROR_MESSAGE. The saver and loader
     * receivers use it, and so does the downloader error branch when no message came with the
     * error.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Called from the StatusListener attached to the map. The status travels as the enum
     * constant's name() string.
     */
    final void broadcastStatus(String fileName, CacheItem.Status status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILE", fileName);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean hasItem(String name){
        return cache != null && cache.hasItem(name);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);

    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return cache != null
                ? cache.getStatus(key)
                : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null
                ? cache.getFilePath(key)
                : "";
    }

    @Override
    public final String getFileName(String filePath) {
        return cache != null
                ? cache.getFileName(filePath)
                : "";
    }

    @Override
    public final String generateFilePath(String url) {
        return cache != null
                ? cache.generateFilePath(url)
                : "";
    }

    /**
     * Ignores a null or empty name, a null cache, and a repeat of the name already loading. The
     * result arrives through AudioCacheLoaderReceiver. When the name is the pending switch target,
     * pending is cleared so the saver receiver does not start the same load again.
     */
    final void loadCache(String fileName){
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)){
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * fileName must not be null, because length() is called on it. With nothing loaded, the file
     * loads directly. With a different file loaded, the name becomes pending and the current file
     * is saved first. Example: with a.dat loaded, switchCache("b.dat") sets pending to b.dat and
     * saves a.dat, and the saver's SAVED broadcast for a.dat then calls loadCache("b.dat"). Asking
     * again for the loaded name clears any pending switch.
     */
    public final void switchCache(String fileName){
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);

            }
            else if (!fileName.equals(loadedFileName)) {
                // Overwriting pending means the latest request wins if several switches arrive
                // while one save is still running.
                pendingFileName = fileName;
                saveCache(loadedFileName);
            } else
                pendingFileName = "";
        }
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader. Every other status,
     * QUEUED included, is left untouched. The item only becomes CANCELLED when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String from){
        if (cache != null) {
            if (from != null && from.length() > 0) {
                CacheItem.Status status = cache.getStatus(from);
                if (status != CacheItem.Status.QUEUED){
                    if (status == CacheItem.Status.DOWNLOADING) {
                        final Intent cancelDownloadIntent = new Intent("com.mivorio.dev598876.app709455.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancelDownloadIntent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", from);
                        startService(cancelDownloadIntent);
                    }
                }
            }
        }
    }


    /**
     * Returns false for a null cache, an empty or null key, storage that is not ready, or a URL
     * that is not cached. When the file still exists, deletion runs asynchronously and the outcome
     * is reported by broadcast, not by the return value.
     */
    public final boolean deleteCachedFile(String key){
        boolean result = true;
        if (cache != null && key != null && key.length() > 0) {
            if (CacheSettings.isStorageReady()) {
                if (cache.isCached(key)) {
                    final String filePath = cache.getFilePath(key);
                    final String fileName = key;
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            // FileDeleteTask deletes filePath and reports through onComplete. On
                            // success the item stays in the map with downloaded false and status
                            // READY, so download() will fetch it again. DELETED then carries the
                            // URL and the former path.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean complete) {
                                    if (complete) {
                                        cache.setDownloaded(fileName, false);
                                        cache.setStatus(fileName, CacheItem.Status.READY);
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.DELETED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", fileName);
                                        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", filePath);
                                        sendBroadcast(broadcastIntent);
                                    } else {
                                        // A failed delete sends ERROR with a localized message
                                        // naming the path, and puts the URL in FILE.
                                        String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.ERROR");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE", errorMessage);
                                        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILE", fileName);
                                        sendBroadcast(broadcastIntent);
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // The file is already gone, so only the map is reset, synchronously
                            // and without any DELETED broadcast.
                            cache.setDownloaded(fileName, false);
                            cache.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                }
                else result = false;
            }
            else result = false;
        }
        else result = false;
        return result;
    }

    /**
     * The whole map goes to AudioCacheSaver as a parcelable extra, which requires cache to be an
     * AudioCacheMap. A request for the name already being saved is dropped, and the outcome
     * arrives through AudioCacheSaverReceiver.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev598876.app709455.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Shared by the cancel branches of the saver and loader receivers. FILENAME here is the cache
     * file name, not an audio URL.
     */
    final void broadcastCancelled(String fileName){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Saved, cancelled and error outcomes all end the same way. The saving state is cleared and
     * any pending switch target is loaded, so a failed or cancelled save still goes on to the
     * switch. Broadcasts for a name other than savingFileName are treated as stale and ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if ("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast.SAVED".equals(receivedAction))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    // savingFileName must be cleared before loadCache runs, so that a later save
                    // of the same file is not refused.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        loadCache(pendingFileName);
                        // loadCache already clears pending when it starts the load. This second
                        // clear covers the case where loadCache returned early, for example
                        // because that file was already loading.
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast.CANCELLED".equals(receivedAction))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast.ERROR".equals(receivedAction))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED the map from the intent replaces the current one, along with everything it held.
     * CANCELLED and ERROR leave both the current map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if ("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.LOADED".equals(receivedAction))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev598876.app709455.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                    // The map from the intent arrives without the listener set in onCreate. It
                    // must be re-attached here, or status changes would stop producing
                    // STATUS_CHANGE broadcasts and listener calls.
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheItem.Status status) {
                            broadcastStatus(fileName, status);
                            if (listener != null)
                                listener.onStatusChanged(fileName, status);
                        }
                    });

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                    loading = false;
                    // loadingFileName is cleared last. Until then, a second LOADED broadcast for
                    // the same file would still match and replace the map again.
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.CANCELLED".equals(receivedAction))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.ERROR".equals(receivedAction))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Each branch ignores URLs the current map does not hold. That happens, for example, after
     * switching to another cache file while a download runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if ("com.mivorio.dev598876.app709455.FileDownloader.broadcast.DOWNLOADING".equals(receivedAction)) {
                String from = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", from);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", filePath);
                    sendBroadcast(broadcastIntent);
                }
            }
            // This line starts a new if chain rather than an else-if, but the actions differ, so
            // at most one branch matches a given broadcast.
            if ("com.mivorio.dev598876.app709455.FileDownloader.broadcast.DOWNLOADED".equals(receivedAction)) {
                String from = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.TO_PATH");
                    cache.setDownloaded(from, true);
                    cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                    // The autoplay flag round-trips through the downloader. download() put it on
                    // the request, and here it goes out again on DOWNLOADED.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", from);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.TO_PATH", filePath);
                    broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.mivorio.dev598876.app709455.FileDownloader.broadcast.CANCELLED".equals(receivedAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // Only the status changes here. No AudioCache-specific CANCELLED broadcast is
                    // sent for downloads.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.mivorio.dev598876.app709455.FileDownloader.broadcast.ERROR".equals(receivedAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE");
                    // When the downloader supplies a message, it is forwarded in the ERROR_MESSAGE
                    // extra with the failing URL in FILE, as for a failed delete. Otherwise the
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev598876.app709455.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.extra.FILE", fromUri);
                        sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Bound clients receive this service wrapped in a ServiceBinder, which gives them direct
     * access to its public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // The EMPTY instance is replaced by a fresh map so that setters have a real store to write
        // into.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // This bridge turns every status change in the map into a STATUS_CHANGE broadcast,
        // followed by a call to the outside listener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.Status status) {
                broadcastStatus(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        // The null checks prevent double registration. onDestroy sets each receiver back to null
        // after unregistering it.
        if (downloaderReceiver == null) {
            // Set up the intent filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev598876.app709455.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev598876.app709455.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev598876.app709455.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev598876.app709455.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // Set up the intent filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev598876.app709455.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver resets the in-flight save state, so a leftover
                // name cannot block the first saveCache call.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Set up the intent filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev598876.app709455.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the export flag is passed, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps away from these receivers. Older versions use the two-argument
     * call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers are unregistered before the final save, so this instance never hears that save's
     * result. Clearing savingFileName first keeps saveCache from refusing the final save. The save
     * also has to run before cache is nulled, since saveCache needs a non-null map; an empty
     * loadedFileName makes it do nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);

        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Reads intent.getAction() without a null check. START and SET_ITEM do nothing besides keeping
     * the service started, and the boolean results of download and deleteCachedFile are discarded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("com.mivorio.dev598876.app709455.AudioCache.action.START".equals(action))
        {
        }
        else if ("com.mivorio.dev598876.app709455.AudioCache.action.SAVE_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE share this default name, so a save and a load without
            // FILENAME refer to the same file.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev598876.app709455_cache.dat";
            saveCache(fileName);
        }
        else if ("com.mivorio.dev598876.app709455.AudioCache.action.LOAD_CACHE".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.mivorio.dev598876.app709455_cache.dat";
            loadCache(fileName);
        }
        else if ("com.mivorio.dev598876.app709455.AudioCache.action.SET_ITEM".equals(action))
        {

        }
        else if ("com.mivorio.dev598876.app709455.AudioCache.action.DOWNLOAD".equals(action))
        {
            String fromURI = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev598876.app709455.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", false);
            download(fromURI, overwrite, autoplay);
        }
        else if ("com.mivorio.dev598876.app709455.AudioCache.action.DELETE".equals(action))
        {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev598876.app709455.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
