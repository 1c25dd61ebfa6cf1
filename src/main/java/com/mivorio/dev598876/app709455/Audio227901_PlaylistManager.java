/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file with a
 * freshness check, expands the current playlist from resource arrays, saves it to a file, and
 * cancels work in progress. Each step writes its status to a private SharedPreferences store, so
 * other components can query it through the static isLoading, isSaving and isExpanding helpers
 * without a reference to the service. Results go out as default-category broadcasts (loaded, not
 * loaded, expanded, saved, or an error carrying the status name). A successful load or expand
 * replaces the shared static playlist, which a later EXPAND or SAVE reads, so those actions depend
 * on an earlier load or an explicit set. CANCEL arrives through onStartCommand on the main thread
 * and sets flags that the worker thread checks, which is why those fields are volatile.
 */
package com.mivorio.dev598876.app709455;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time, in arrival order, on a single worker thread,
 * so a LOAD, EXPAND and SAVE sent together run in sequence.
 */
public class Audio227901_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. The manager replaces it only after a load
     * or expand succeeds, never on error or cancel.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the latest status. broadcastError and the NOT_LOADED broadcast report this
     * value, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared within an instance, so once set, later LOAD
     * and EXPAND intents handled by the same instance report themselves as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the current load or save so that onStartCommand and onDestroy, on
     * other threads, can mark it cancelled; each load or save replaces it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the expander of the current expand so it can be cancelled from another thread; each
     * expand replaces it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio227901_PlaylistManager() {
        super("Audio227901_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code seed the shared playlist that EXPAND and SAVE read.
     */
    @SuppressWarnings("WeakerAccess")
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates both the field and the stored preference. commit writes synchronously, so the stored
     * status is current before the caller sends its next broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
     * to the enum, e.g. "EXPANDING" gives EXPANDING.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // The stored value persists, so these checks report the last status written, even when
        // that status came from an earlier service instance.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well as loading, so during an expand both isLoading and
        // isSaving return true.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so its file can still be written; only an unfinished
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. A null intent or an unrecognised action does nothing and changes
     * no status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips the load and reports ERROR_LOADING; the error
                // broadcast then omits the filename if it was null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns and takes priority over
                    // its result, so even a loaded playlist is discarded and the shared playlist
                    // is kept.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // receivers that read it see the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio227901_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept before expansion so that error broadcasts can still name the
                    // playlist when expandPlaylist returns null.
                    String playlistId = playlist.id;

                    // Any resource id that is absent from the intent defaults to 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename: an empty name gives
                    // false whatever the flag. A null name passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveFile = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion begins ends the action early; the
                    // broadcast carries the id of the unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // An expander cancel is checked before the result, so a cancelled expand is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is stored first; if saveFile is true, savePlaylist then moves
                        // the status on to SAVING and finally to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveFile) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before any checks. savePlaylist turns it into ERROR_SAVING when
                // the playlist is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued. This lets a
     * cancel reach work that the worker thread is already doing for an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.CANCEL".equals(action))) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marks the file cancelled so that isCancelled reports true to the worker
                    // thread.
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf ends the service, which also runs onDestroy and its cancellation
                // checks.
                stopSelf();
            }
        }

        // The intent is still passed on, so CANCEL is queued like any other action but does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads a playlist from persistent storage
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is read before the load, so the time the load takes does not count
                // toward the playlist's age.
                final long currentMillisecs = System.currentTimeMillis();

                playlistFile.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; a failed one
                // is stored as ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long playlistAgeMillisecs = currentMillisecs - playlistFile.timestamp;
                    // A max age of zero or less turns the check off. A negative age, from a
                    // timestamp in the future, counts as stale. Example: with a max age of
                    // 86,400,000 ms, a timestamp 2 hours old gives an age of 7,200,000 and is
                    // fresh, while one 25 hours old is STALE and returns null.
                    final boolean isFresh = maxAgeMillisecs <= 0 || ((playlistAgeMillisecs >= 0) && (playlistAgeMillisecs <= maxAgeMillisecs));
                    if (isFresh) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Saves a playlist in persistent storage
    private void savePlaylist(Playlist playlist, String filename) {
        // On success the method returns after the SAVED broadcast. A null playlist, a missing
        // filename, or an IOException all fall through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the shared field lets a cancel or onDestroy see the save in progress,
            // which onDestroy then leaves running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    // Builds the expanded playlist from the track resource arrays
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        Resources resources = getResources();
        if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (playlistExpander != null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                playlistExpander.cacheLocation = playlist.cacheLocation;
                playlistExpander.expandMode = playlist.expandMode;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;
                playlistExpander.ownerClassName = playlist.ownerClassName;

                // The four arrays are passed in the order files, titles, descriptions, track
                // types, and build returns the new playlist.
                expandedPlaylist = playlistExpander.setTracks(filenames, titles, descriptions, trackTypes).build();
            }
        }

        return expandedPlaylist;
    }

    /**
     * Reports the current status field, so callers set the status first. The filename and playlist
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
