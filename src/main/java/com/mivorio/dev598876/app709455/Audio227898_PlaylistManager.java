/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * announces each outcome with a broadcast. The broadcast carries the filename, the playlist id or
 * the status. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE act on
 * whatever an earlier LOAD or EXPAND stored there. Each status change is also written to private
 * shared preferences, so the static isLoading, isExpanding and isSaving checks can read progress
 * from any context. A CANCEL request is caught on the main thread in onStartCommand, which flags
 * the running loader or expander and stops the service.
 */
package com.mivorio.dev598876.app709455;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves playlists on the service's worker thread and reports the
 * results by broadcast.
 *
 * @see IntentService
 */
public class Audio227898_PlaylistManager extends IntentService {
    public Audio227898_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio227898_PlaylistManager");
    }

    /**
     * Preferences file holding the last status name, written by setStatus and read back by
     * getStatus.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager";
    private static final String SETTINGS_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Volatile because the main thread reads it in onDestroy while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so that onStartCommand and onDestroy can reach work in progress from the main
     * thread and cancel it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a playlist stored by one service instance stays available to a later EXPAND or
     * SAVE after that instance is destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL and never cleared on this instance, so any later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Actions accepted by onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
     */
    public static class Actions {
        public static final String LOAD = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.action.LOAD";
        public static final String SAVE = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.action.SAVE";
        public static final String EXPAND = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.action.EXPAND";
        public static final String CANCEL = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.action.CANCEL";
    }

    /**
     * Actions of the result broadcasts, each sent with CATEGORY_DEFAULT.
     */
    public static class Broadcasts {
        public static final String ERROR = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.broadcast.ERROR";
        public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_LOADED = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    /**
     * Extra keys used both in requests and in result broadcasts; the RES_ID keys name the string
     * array resources an EXPAND reads its tracks from.
     */
    public static class Extras {
        public static final String STATUS = "com.mivorio.dev598876.app709455.PlaylistManager.extra.STATUS";
        public static final String FILENAME = "com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.mivorio.dev598876.app709455.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String PLAYLIST_ID = "com.mivorio.dev598876.app709455.PlaylistManager.extra.PLAYLIST_ID";

        public static final String FILES_RES_ID = "com.mivorio.dev598876.app709455.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.mivorio.dev598876.app709455.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev598876.app709455.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev598876.app709455.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev598876.app709455.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file is fresh. maxAge <= 0 skips the age check; otherwise
     * the age must fall in 0..maxAge, so a file dated in the future counts as stale. If the file
     * is cancelled right after load, null is returned and the status is left as it was; a failed
     * one is stored as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with the default one-day maxAge, a file saved 25 hours ago has an
                    // age above 86,400,000 and is STALE, so no playlist is created and LOAD sends
                    // PLAYLIST_NOT_LOADED.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only with a playlist and a non-empty filename. Any other input, or an IOException
     * while writing, ends as ERROR_SAVING with an ERROR broadcast. Success returns early after
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in loader so onDestroy can see it; while the status is SAVING, onDestroy
            // leaves the write running.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(Broadcasts.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Extras.FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another context right afterwards
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SETTINGS_KEY_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name so receivers can tell which stage
     * failed; the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so a screen waiting on either one treats an
     * expand as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored text
     * names no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(SETTINGS_KEY_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(SETTINGS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled but a save is not, so a file being written can finish;
        // an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a missing filename
                // passes through LOADING before it ends as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Default maximum age is one day; a value of 0 or less accepts any age.
                final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist result = null;

                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAge);
                    // A cancelled loader counts as a cancel, as does a
                    // cancelled expander still held from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a successful load: the result is dropped and
                        // never becomes the current playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (result != null) {
                        if (result != null) {
                            final Intent out = new Intent();
                            out.setAction(Broadcasts.PLAYLIST_LOADED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist already see it.
                            setCurrentPlaylist(result);
                            out.putExtra(Extras.FILENAME, filename);
                            sendBroadcast(out);
                        }
                    } else {
                        // Reached for a stale, missing or unreadable file; the STATUS extra tells
                        // the receiver which.
                        final Intent out = new Intent();
                        out.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                        out.addCategory(Intent.CATEGORY_DEFAULT);
                        out.putExtra(Extras.STATUS, status.name());
                        out.putExtra(Extras.FILENAME, filename);
                        sendBroadcast(out);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Actions.EXPAND.equals(action)) {
                // EXPAND works on the current playlist; with none it ends as ERROR_EXPANDING with
                // an error broadcast that carries no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing resource ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for 0, so requests must supply all four ids.
                    final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.FILENAME);
                    // A save also needs SAVE_AFTER_EXPANDING to be set. A null filename passes
                    // this test and then ends as ERROR_SAVING inside savePlaylist.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The source playlist's cache, expand, shuffle, repeat and owner
                                // settings are copied to the expander before the tracks are set
                                // and build runs.
                                expander.cacheLocation = playlist.cacheLocation;
                                expander.expandMode = playlist.expandMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;

                                result = expander.setTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over its result; on success the
                    // expanded playlist replaces the current one, then the optional save follows.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            final Intent out = new Intent();
                            out.setAction(Broadcasts.PLAYLIST_EXPANDED);
                            out.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            out.putExtra(Extras.PLAYLIST_ID, result.id);
                            sendBroadcast(out);
                        }

                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; with no current playlist or no
                // filename the request ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Extras.FILENAME));
            } else if (Actions.CANCEL.equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the running
        // task at once instead of waiting behind it; the queued CANCEL then does nothing in
        // onHandleIntent.
        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
