/*
 * Holds an ordered list of AudioItem tracks with a playback position and modes, plus two helpers
 * that produce or persist one. PlaylistExpander turns parallel string arrays into a Playlist,
 * opening any .m3u lists it must expand, and returns null when cancelled or unreadable.
 * PlaylistFile writes a Playlist as one JSON object and reads it back in two steps, load then
 * createPlaylist, which share the parsed JSON between them. Both helpers keep a volatile state
 * that another thread may set to CANCELLED; their loops check it between lines, chunks or tracks.
 * Within Playlist, next and previous walk either the list order or the shuffled order array,
 * chosen by shuffleMode.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen with a current index (-1 for none), a play order for shuffling
 * and a repeat mode.
 */
public class Playlist {
    /**
     * SHUFFLE makes next and previous follow the order array; SEQUENTIAL walks the list indexes
     * directly.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end; the other two wrap, and ONE_TRACK also replays the same track on an
     * AUTO advance.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC expands each entry of the expanding type into the tracks that it lists.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is the user's next/previous; AUTO is the advance at a track's end.
     */
    public enum AdvanceSource {
        MANUAL,
        AUTO
    }

    /**
     * Alone decides isSameSource; a null id matches no playlist.
     */
    public final String id;
    public final String name;
    /**
     * Copied in from the expander and written to and read from the saved file.
     */
    public String cacheLocation;
    /**
     * May stay null; the saved file then has no expandMode key and none is read back.
     */
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * The assets folder of the playlist's files: folder "audio" and uri "a.mp3" give
     * "audio/a.mp3". Null when the uris are relative to the assets root.
     */
    public String audioFolder;
    /**
     * Saved and restored by name with the file; no Playlist method changes it.
     */
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    /**
     * The constructor keeps the caller's list itself, with no copy.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid item index: setCurrentIndex rejects anything else, and next and
     * previous only assign indexes taken from the order array or the list range.
     */
    private int currentIndex = -1;
    // The play order as item indexes; it differs from the list order only after shuffle().
    private int[] order;

    /**
     * Starts with the identity order, e.g. 3 items give {0, 1, 2}. The order array is sized here
     * once, so it matches the items only while their count stays the same.
     */
    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored, not clamped, and the current index stays as it was; -1
     * clears it.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * The -1 check keeps index -1 from matching when no track is current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /**
     * Matches by AudioItem.isSameAs, not by reference, and returns the first match.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact match on uri; a null uri finds nothing, and among duplicate uris the first wins.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track, so the rest follow it once
     * each. The list order, and so the rows on screen, stay as they are.
     */
    public void shuffle() {
        // Every index except the current one; with currentIndex -1 that is all of them.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        // A new Random per call, so each shuffle gives a fresh order.
        Collections.shuffle(rest, new Random());
        int pos = 0;
        // Example: 4 items, current 2, rest shuffled to [3, 0, 1] gives order [2, 3, 0, 1]; with
        // no current track the order is just the shuffled rest.
        if (isValidIndex(currentIndex)) {
            order[pos++] = currentIndex;
        }
        // pos ends at items.size() in both cases, so every slot of order is rewritten.
        for (Integer index : rest) {
            order[pos++] = index;
        }
    }

    // The position of the current track in the play order, -1 for none.
    private int currentPosition() {
        // Linear search; -1 when currentIndex is -1, since order never holds -1.
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == currentIndex) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Maps a play-order position to an item index; in SEQUENTIAL the position is the index.
     */
    private int indexAt(int pos) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[pos] : pos;
    }

    /**
     * Moves to the next track in play order and returns it. At a track's end ONE_TRACK stays on
     * that track; a manual advance moves on. Past the last track it wraps unless repeat is OFF,
     * where it returns null and keeps the index.
     */
    public AudioItem next(AdvanceSource source) {
        // An empty list never moves and always gives null, whatever the modes.
        if (items.isEmpty()) {
            return null;
        }
        // Only an automatic advance repeats the track; with no current track it falls through to a
        // normal advance.
        if (source == AdvanceSource.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // With no current track this is -1 in both modes, so pos + 1 lands on the first play-order
        // position.
        int pos = shuffleMode == ShuffleMode.SHUFFLE ? currentPosition() : currentIndex;
        // Example: 3 items, SEQUENTIAL, current 2: 3 < 3 fails, so ALL_TRACKS and ONE_TRACK wrap
        // to index 0, while OFF returns null with current still 2.
        if (pos + 1 < items.size()) {
            currentIndex = indexAt(pos + 1);
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = indexAt(0);
        } else {
            return null;
        }
        return getCurrentItem();
    }

    /**
     * Moves to the previous track in play order and returns it. Before the first track it wraps
     * unless repeat is OFF, where it returns null and keeps the index.
     */
    public AudioItem previous() {
        // Takes no source, so the ONE_TRACK replay that next applies at a track's end never
        // applies here.
        if (items.isEmpty()) {
            return null;
        }
        // With no current track pos is -1, so pos - 1 is -2 and previous wraps to the last track,
        // or returns null under OFF.
        int pos = shuffleMode == ShuffleMode.SHUFFLE ? currentPosition() : currentIndex;
        if (pos - 1 >= 0) {
            currentIndex = indexAt(pos - 1);
        } else if (repeatMode != RepeatMode.OFF) {
            // The last play-order position, which under SHUFFLE is order[size - 1] and not
            // necessarily the last row.
            currentIndex = indexAt(items.size() - 1);
        } else {
            return null;
        }
        return getCurrentItem();
    }

    /**
     * Same source, not same instance: a list rebuilt or reloaded for the same screen counts.
     */
    public boolean isSameSource(Playlist other) {
        // A playlist with a null id is not even the same source as itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same list order.
     */
    public boolean isSameList(Playlist other) {
        // Sizes are compared first so the loop can index other.items without going past its end.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list from the same source, on the same track.
     */
    public boolean isEqualTo(Object o) {
        // The identity check comes first, so a playlist with a null id still equals itself here
        // though isSameSource is false.
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Shuffle mode, repeat mode and order are not compared, so two playlists on the same track
        // in different play orders count as equal.
        return isSameSource(other) && isSameList(other) && currentIndex == other.currentIndex;
    }

    /**
     * True when any entry of the types array is of the expanding type and has a file.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so an entry of the expanding type beyond the end of files is
        // not counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromResourceName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing lists; it checks nothing.
     */
    public static void debugCheck() {
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions, track
     * types). With ExpandMode.AUTOMATIC each entry of the expanding type becomes the tracks of the
     * .m3u list it names (an asset path or an http(s) URL); every other entry becomes one track.
     */
    public static class PlaylistExpander {
        /**
         * CANCELLED is never overwritten by a failure, so a cancelled build always reads as
         * cancelled.
         */
        private enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Passed unchanged to every Playlist built.
         */
        final String id;
        final String name;
        /**
         * These public settings are copied into the Playlist by build, so set them before calling
         * it.
         */
        public String cacheLocation;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Opens the assets for readM3u.
         */
        private final Context context;
        /**
         * Empty until setTracks or fromResources, so build on a fresh expander gives an empty
         * playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * volatile so that a cancel from another thread is seen by the loops in build and readM3u.
         */
        private volatile State state = State.PENDING;

        /**
         * The playlist's id is the screen's class name, so a list rebuilt for the same screen has
         * the same source.
         */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
            this.name = context.getClass().getSimpleName();
            // Keeps the application context, not the given one, so the expander holds no reference
            // to a screen.
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.context = MivorioApplication.appContext;
        }

        /**
         * The four arrays must be parallel by position; build takes a missing title or description
         * at the end of a shorter array as null.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * The files array sets how many entries build reads.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Takes effect at the next check, before build starts, between entries or between .m3u
         * lines; build then returns null, and the cancel is never undone.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Returns null when cancelled or when a list to expand cannot be read.
         */
        public Playlist build() {
            // A cancel made before build returns null without opening any source.
            if (state == State.CANCELLED) {
                return null;
            }
            // Any earlier outcome is overwritten, so a second call runs the whole build again.
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // Stops early on a cancel; the state check below then discards the partial list.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.Type type = AudioItem.Type.fromResourceName(i < trackTypes.length ? trackTypes[i] : null);
                    // Expansion needs both the expanding type and AUTOMATIC; with expandMode null
                    // the .m3u becomes one ordinary track.
                    if (type == AudioItem.Type.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                        // The .m3u entry's own title is dropped, and its description goes to every
                        // track it lists.
                        readM3u(files[i], description, items);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read error during a cancel still reports as cancelled.
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
            }
            // Anything but RUNNING here means cancelled or failed, and both give null.
            if (state != State.RUNNING) {
                return null;
            }
            state = State.FINISHED;

            Playlist playlist = new Playlist(id, name, items);
            playlist.cacheLocation = cacheLocation;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The new playlist has currentIndex -1, so the whole play order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        // "#EXTINF:<seconds>,<title>" names the next entry; an http(s) entry is a remote file,
        // any other a path in the assets.
        private void readM3u(String file, String description, List<AudioItem> items) throws IOException {
            InputStream in = file.startsWith("http://") || file.startsWith("https://")
                    ? new URL(file).openStream()
                    : context.getAssets().open(file);
            try {
                // Always decoded as UTF-8.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;
                // Cancel is checked per line; tracks already added stay in items, but build then
                // returns null.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    line = line.trim();
                    // Example: "#EXTINF:123,My Song" sets the title to "My Song"; an #EXTINF
                    // without a comma clears it.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each entry's own prefix sets its type, whatever the .m3u's own origin,
                        // so a network list may name asset paths.
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        if (title == null || title.length() == 0) {
                            // Without a title the file name serves: "music/b.mp3" gives "b.mp3",
                            // and a name with no slash is used whole, since lastIndexOf gives -1.
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(line, title, description, remote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                        // Reset so that an #EXTINF title names only the next entry.
                        title = null;
                    }
                }
            } finally {
                // The stream is closed on every exit, including a cancel or a read error.
                in.close();
            }
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. The timestamp is when it was saved.
     * Setting state to CANCELLED from another thread stops a load or save under way.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a cancel from another thread is seen inside the load and save loops.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis, set by save and read back by
         * load.
         */
        public long timestamp;

        /**
         * Null with the no-argument constructor, which can load and createPlaylist but not save.
         */
        private final Playlist playlist;
        /**
         * Parsed by load and kept for createPlaylist; null until a load has parsed a file.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /**
         * Moves to RUNNING unless already cancelled, so a finished or failed object may run again.
         */
        private boolean start() {
            if (state == PlaylistFileState.CANCELLED) {
                return false;
            }
            state = PlaylistFileState.RUNNING;
            return true;
        }

        /**
         * Returns the exception for the caller to throw, as in "throw fail(...)"; a cancel keeps
         * precedence over FAILED.
         */
        private IOException fail(String message) {
            if (state != PlaylistFileState.CANCELLED) {
                state = PlaylistFileState.FAILED;
            }
            return new IOException(message);
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a cancel
         * returns early with the state left CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before starting returns quietly and leaves json as it was.
            if (!start()) {
                return;
            }
            File file = new File(context.getFilesDir(), filename);
            // A missing file fails before any reading.
            if (!file.exists()) {
                state = PlaylistFileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                // Reads 4096 chars at a time and checks for a cancel after each chunk; the reader
                // is closed on every exit.
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp fails the load.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw fail("Bad playlist file " + filename + ": " + e.getMessage());
            }
            // FINISHED only if no cancel came during parsing.
            if (!isCancelled()) {
                state = PlaylistFileState.FINISHED;
            }
        }

        /**
         * Needs a load first; each call builds a new Playlist from the same JSON.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null) {
                throw fail("No playlist loaded");
            }
            try {
                // items, shuffleMode, repeatMode, state, currentIndex and order are required, as
                // is each item's type; other keys are optional and read as null when absent.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.cacheLocation = json.optString("cacheLocation", null);
                if (json.has("expandMode")) {
                    result.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                }
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.ownerClassName = json.optString("ownerClassName", null);
                result.audioFolder = json.optString("audioFolder", null);
                result.state = AudioService.PlayerState.valueOf(json.getString("state"));
                // A saved index outside the list is ignored, and the playlist starts with no
                // current track.
                result.setCurrentIndex(json.getInt("currentIndex"));
                JSONArray order = json.getJSONArray("order");
                // Copies only as many positions as both arrays hold; any left over keep the
                // constructor's identity order.
                for (int i = 0; i < order.length() && i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw fail("Bad playlist: " + e.getMessage());
            }
        }

        /**
         * Writes to a temporary file and renames it, so a cancelled or failed save leaves any older
         * file as it was. A cancel throws InterruptedIOException.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, a cancel before starting is reported by throwing.
            if (!start()) {
                throw new InterruptedIOException("Playlist save cancelled");
            }
            String text;
            try {
                JSONObject root = new JSONObject();
                // The timestamp field changes even if the save then fails or is cancelled.
                timestamp = System.currentTimeMillis();
                root.put("timestamp", timestamp);
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                // Android's JSONObject.put removes the key when the value is null, so null fields
                // are left out of the file and createPlaylist reads them back as null.
                root.put("cacheLocation", playlist.cacheLocation);
                // A null expandMode leaves the key out, which is why createPlaylist checks
                // has("expandMode").
                root.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                root.put("shuffleMode", playlist.shuffleMode.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("ownerClassName", playlist.ownerClassName);
                root.put("audioFolder", playlist.audioFolder);
                root.put("state", playlist.state.name());
                root.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                JSONArray items = new JSONArray();
                // Cancel is checked once per item, before any file is opened.
                for (int i = 0; i < playlist.size(); i++) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("Playlist save cancelled");
                    }
                    AudioItem item = playlist.items.get(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    items.put(o);
                    // order gets exactly size() entries, written in the same loop as items.
                    order.put(playlist.order[i]);
                }
                root.put("order", order);
                root.put("items", items);
                text = root.toString();
            } catch (JSONException e) {
                throw fail(e.getMessage());
            }

            File file = new File(context.getFilesDir(), filename);
            // The temporary file is the target's name plus ".tmp", in the same files directory.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            // A cancel during the write deletes the temporary file and leaves the old one; the
            // state stays CANCELLED.
            if (isCancelled()) {
                temp.delete();
                throw new InterruptedIOException("Playlist save cancelled");
            }
            // If the rename fails, the temporary file is deleted and the save fails.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw fail("Cannot write " + file.getPath());
            }
            // Set even if a cancel came after the rename, since the file is already in place.
            state = PlaylistFileState.FINISHED;
        }
    }
}
