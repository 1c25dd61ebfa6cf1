/*
 * Keeps three pieces of state in step: state (the service's own view, copied into the playlist and
 * broadcast on every change), the ManagedMediaPlayer's status (which operations the platform
 * player allows) and audioFocus (set here and by AudioFocusHelper). A track starts in
 * playCurrentItem, which builds a fresh player, moves to Preparing and calls prepareAsync. The
 * player's callbacks return through onPrepared, onPlaybackComplete and onError, and applyState
 * then starts, holds or ducks the player. stop releases the player, gives up focus, cancels the
 * notification and stops the service.
 */
package com.mivorio.dev598876.app709455;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays a playlist, or a single URL, in the background. Screens bind to it and drive it through
 * intents built from the action getters; every change of state, track, title and position is
 * broadcast with category DEFAULT. Subclasses supply other actions and override the hooks.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocus {
        NoFocusNoDuck, NoFocusCanDuck, Focused
    }

    /**
     * Written only by setState, so every change is broadcast and copied into the playlist.
     */
    PlayerState state = PlayerState.Stopped;
    /**
     * Starts without focus, so applyState holds the player until requestAudioFocus succeeds or a
     * focus gain arrives.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null when stopped and replaced by a new instance for every track; this is why
     * ManagedMediaPlayer callbacks compare themselves with it.
     */
    ManagedMediaPlayer player;
    /**
     * Position in milliseconds at which the next prepared track starts.
     */
    public int startPosition;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True for any non-asset item; isStreaming reports it only while not stopped.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Kept across tracks, so a PLAY intent without PLAYER_TYPE reuses it. It travels as an
     * ordinal, so senders must use the same enum order.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The notification last built by updateNotification; onPlaybackStart hands it to
     * startForeground.
     */
    private Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The action getters are compared first, so a subclass that overrides them changes
            // which strings trigger play, pause, stop, skip and rewind. The URL and conditional
            // actions stay fixed.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev598876.app709455.audio.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev598876.app709455.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev598876.app709455.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not restart the service until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.mivorio.dev598876.app709455.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev598876.app709455.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev598876.app709455.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev598876.app709455.audio.action.SKIP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev598876.app709455.audio.action.REWIND";
    }

    /**
     * Playback and errors use different ids, so the error notification survives the cancel done in
     * stop().
     */
    int getNotificationId() {
        return 3;
    }

    int getErrorId() {
        return 4;
    }

    /*
     Actions
    */

    /**
     * Plays the track at TRACK_INDEX. Without that extra, or with the index of the track already
     * loaded, a paused or playing track just goes on; any other index starts that track.
     */
    void play(Intent intent) {
        // Read before the playlist check, so even a PLAY with no playlist changes the player type.
        // An ordinal outside PlayerType's range throws ArrayIndexOutOfBoundsException.
        playerType = PlayerType.values()[intent.getIntExtra("com.mivorio.dev598876.app709455.extra.PLAYER_TYPE", playerType.ordinal())];
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev598876.app709455.extra.TRACK_INDEX", -1);
        // Only a loaded track can resume; a Preparing or Stopped track is always reloaded.
        boolean loaded = (state == PlayerState.Playing || state == PlayerState.Paused) && player != null;
        // areSame covers a playlist replaced since the track was loaded, where the same index may
        // hold a different item.
        if (loaded && (index == -1 || (index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.get(index), currentItem)))) {
            resume();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: TRACK_INDEX 7 on a five-track list falls back to the current index if that
            // is valid, otherwise 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Still checked because an empty playlist makes even index 0 invalid.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            playCurrentItem();
        }
    }

    /**
     * Pauses a playing (or preparing) track; with toggle set, a paused track resumes instead.
     */
    void pause(boolean toggle) {
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // A track still preparing cannot be paused on the platform player. Only the state
            // changes, and onPrepared then leaves it paused.
            if (player != null && player.canPerform(ManagedMediaPlayer.Operation.PAUSE)) {
                player.pause();
            }
            setState(PlayerState.Paused);
            updateNotification(getNowPlayingText());
            onPlaybackPause();
        } else if (toggle && state == PlayerState.Paused) {
            resume();
        }
    }

    void stop() {
        releasePlayer();
        if (audioFocusHelper != null) {
            audioFocusHelper.abandonFocus();
        }
        // Marked lost, so applyState on a later player holds it until focus is requested again.
        audioFocus = AudioFocus.NoFocusNoDuck;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        onPlaybackStop();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        // stopSelf ends the started service; while screens stay bound it keeps running until they
        // unbind.
        stopSelf();
    }

    void skip() {
        // MANUAL here and AUTO in onPlaybackComplete let the playlist tell the two apart. When
        // next returns null nothing happens here, whereas a finished track stops playback.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL) != null) {
            playCurrentItem();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous() != null) {
            playCurrentItem();
        }
    }

    /**
     * Plays the intent's data URL on its own, as a one-track list.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Replaces the current playlist with one REMOTE item whose title is the URL, so the
            // notification shows the address; no audio folder is involved.
            Playlist single = new Playlist(null, null, Collections.singletonList(new AudioItem(url, url, "", AudioItem.Type.REMOTE)));
            single.setCurrentIndex(0);
            playlist = single;
            playCurrentItem();
        }
    }

    void pauseIfPlaying() {
        if (state == PlayerState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlayerState.Paused) {
            // Passes the same intent on, so a TRACK_INDEX in it can start a different track
            // instead of resuming.
            play(intent);
        }
    }

    public void seekTo(int position) {
        // Refused before preparation, and the position broadcast goes out only when the seek is
        // sent. currentItem is always set when a player exists.
        if (player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO)) {
            player.seekTo(position);
            onTimeUpdate(currentItem.uri, position);
        }
    }

    /*
     State
    */

    void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast("com.mivorio.dev598876.app709455.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev598876.app709455.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev598876.app709455.extra.PLAYER_TYPE", playerType.ordinal());
        // Null until the first track is loaded; AudioItem is Parcelable, so the whole item
        // travels.
        intent.putExtra("com.mivorio.dev598876.app709455.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /**
     * Brings the player in line with the state and the audio focus: without focus it is held
     * paused, when ducking it plays quietly, and in Playing it is started.
     */
    void applyState() {
        if (player == null) {
            return;
        }
        // With no focus the player is held but state keeps its value. After a transient loss, a
        // later gain restarts it through the start branch below.
        if (audioFocus == AudioFocus.NoFocusNoDuck) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        // Ducking plays at a tenth of full volume, and every call that has focus resets the
        // volume.
        float volume = audioFocus == AudioFocus.NoFocusCanDuck ? 0.1f : 1.0f;
        player.setVolume(volume, volume);
        // canPerform keeps start() from reaching a player still preparing; onPrepared calls
        // applyState again once the player is ready.
        if (state == PlayerState.Playing && !player.isPlaying() && player.canPerform(ManagedMediaPlayer.Operation.START)) {
            player.start();
            onPlaybackStart();
        }
    }

    /**
     * Asks for audio focus; a refusal leaves the player held until a later call gets it.
     */
    void requestAudioFocus() {
        // A granted request sets Focused here. Later changes come through AudioFocusHelper, and
        // stop resets it.
        if (audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True once the current track is prepared, so its duration and position are known.
     */
    public boolean isPrepared() {
        return player != null && player.canPerform(ManagedMediaPlayer.Operation.SEEK_TO);
    }

    /**
     * True while the current track plays from a URL (a remote file or a live stream).
     */
    public boolean isStreaming() {
        return state != PlayerState.Stopped && streaming;
    }

    public int getDuration() {
        // -1 stands for unknown before preparation, for both duration and position.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Starts only from Stopped. A playlist set while playing or paused replaces the list
        // without touching the loaded track.
        if (autoStart && state == PlayerState.Stopped && playlist != null && playlist.getCurrentItem() != null) {
            playCurrentItem();
        }
    }

    /**
     * With auto start on, a playlist handed over while stopped starts at its current track.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The title shown while a track is loaded; empty once stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /*
     Player
    */

    private void resume() {
        // Focus is requested before the state becomes Playing, so applyState either starts the
        // player or, lacking focus, keeps it held.
        requestAudioFocus();
        setState(PlayerState.Playing);
        updateNotification(getNowPlayingText());
        applyState();
    }

    /**
     * Loads the playlist's current item into a new player: an asset from the playlist's audio
     * folder, anything else from its URL. Playback starts once it is prepared.
     */
    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        // No current item, for example in an empty list, stops the service instead of leaving an
        // old player loaded.
        if (item == null) {
            stop();
            return;
        }
        requestAudioFocus();
        // Releasing first drops the old player; its pending callbacks no longer match
        // service.player and are ignored.
        releasePlayer();
        currentItem = item;
        // currentItem and nowPlayingText are set before the data source, so an error message names
        // the new track.
        streaming = !item.isAsset();
        nowPlayingText = getCurrentTitle();
        player = new ManagedMediaPlayer(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    // Example: audio folder "tracks" and uri "intro.mp3" open the asset
                    // "tracks/intro.mp3".
                    path = playlist.audioFolder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own reference to the descriptor, so it can be closed once
                // setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so onPrepared, which checks for Preparing,
            // finds it.
            setState(PlayerState.Preparing);
            onSourceChanged(item.uri);
            updateNotification(nowPlayingText);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed open or data source goes to onError, which also stops the service.
            onError(getString(R.string.audio_error_playing, getCurrentTitle()));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void onPrepared(MediaPlayer mp) {
        // startPosition is not cleared here, so it applies to each later track until changed.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        // A track paused while it was preparing stays paused.
        if (state == PlayerState.Preparing) {
            setState(PlayerState.Playing);
        }
        updateNotification(getNowPlayingText());
        // Starts the player only if the state is Playing and focus allows it.
        applyState();
    }

    void onError(String message) {
        // stop() comes first, so the error notification is posted after the playback notification
        // is cancelled.
        stop();
        Intent intent = newBroadcast("com.mivorio.dev598876.app709455.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getErrorId(), buildNotification(message, false));
    }

    /*
     Hooks
    */

    protected void onPlaybackStart() {
        // Uses the notification last built by updateNotification.
        startForeground(getNotificationId(), notification);
    }

    protected void onPlaybackPause() {
        // false keeps the notification showing while paused; onPlaybackStop passes true to remove
        // it.
        stopForeground(false);
    }

    protected void onPlaybackStop() {
        stopForeground(true);
    }

    /**
     * At a track's end the playlist moves on as its repeat mode says; at the end of the list
     * playback stops.
     */
    protected void onPlaybackComplete() {
        if (playlist != null && playlist.next(Playlist.AdvanceSource.AUTO) != null) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    protected void onSourceChanged(String source) {
        // TRACK_CHANGED goes out before the now playing text, so receivers learn of the new track
        // first.
        sendBroadcast(newBroadcast("com.mivorio.dev598876.app709455.broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("com.mivorio.dev598876.app709455.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev598876.app709455.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    protected void onTimeUpdate(String url, long currentTime) {
        Intent intent = newBroadcast("com.mivorio.dev598876.app709455.broadcast.POSITION_CHANGED");
        // Narrowed to int, the same range as the millisecond positions seekTo passes in.
        intent.putExtra("com.mivorio.dev598876.app709455.extra.SEEK_POSITION", (int) currentTime);
        sendBroadcast(intent);
    }

    /*
     Broadcasts and notification
    */

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits every broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        return intent;
    }

    void updateNotification(String text) {
        notification = buildNotification(text, true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), notification);
    }

    private Notification buildNotification(String text, boolean ongoing) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build; creating a channel that already exists only updates its name.
            NotificationChannel channel = new NotificationChannel("playback",
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }

    /**
     * A MediaPlayer that knows its own state and says which operations that state allows.
     * Callbacks of a player the service has already replaced are dropped.
     */
    static class ManagedMediaPlayer extends MediaPlayer {

        enum Operation {
            START, PAUSE, SEEK_TO
        }

        enum Status {
            IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR
        }

        /**
         * Follows the platform player's state, updated after each overridden call returns and in
         * the callbacks.
         */
        private Status status = Status.IDLE;

        ManagedMediaPlayer(final AudioService service) {
            setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    status = Status.PREPARED;
                    // Status is updated even for a replaced player; only the call into the service
                    // is skipped.
                    if (service.player == ManagedMediaPlayer.this) {
                        service.onPrepared(mp);
                    }
                }
            });
            setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    status = Status.COMPLETED;
                    if (service.player == ManagedMediaPlayer.this) {
                        service.onPlaybackComplete();
                    }
                }
            });
            setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    status = Status.ERROR;
                    if (service.player == ManagedMediaPlayer.this) {
                        service.onError(service.getString(R.string.audio_error_playing, service.getCurrentTitle()));
                    }
                    // Returning true marks the error as handled, so the platform does not also
                    // call the completion listener.
                    return true;
                }
            });
        }

        boolean canPerform(Operation operation) {
            if (operation == Operation.PAUSE) {
                // Pause needs a started or paused player, while start and seek also allow PREPARED
                // and COMPLETED. IDLE, INITIALIZED, PREPARING and ERROR allow nothing.
                return status == Status.STARTED || status == Status.PAUSED;
            }
            return status == Status.PREPARED || status == Status.STARTED || status == Status.PAUSED
                    || status == Status.COMPLETED;
        }

        @Override
        public void setDataSource(String path) throws IOException {
            super.setDataSource(path);
            // Set after super returns, so a throwing call leaves the status as it was.
            status = Status.INITIALIZED;
        }

        @Override
        public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            super.setDataSource(fd, offset, length);
            status = Status.INITIALIZED;
        }

        @Override
        public void prepareAsync() {
            super.prepareAsync();
            status = Status.PREPARING;
        }

        @Override
        public void start() {
            super.start();
            status = Status.STARTED;
        }

        @Override
        public void pause() {
            super.pause();
            status = Status.PAUSED;
        }
    }

    /**
     * Requests and abandons audio focus for the service and applies focus changes to it.
     */
    static class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioService service;
        private final AudioManager audioManager;

        AudioFocusHelper(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(int streamType) {
            // Asks for lasting focus; the answer is known at once, and later changes arrive
            // through onAudioFocusChange.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                service.audioFocus = AudioFocus.Focused;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                service.audioFocus = AudioFocus.NoFocusCanDuck;
            } else {
                service.audioFocus = AudioFocus.NoFocusNoDuck;
                // A permanent loss pauses through pause(false), which changes state and the
                // notification. A transient loss only holds the player through applyState, so a
                // later gain resumes it.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    service.pause(false);
                    return;
                }
            }
            service.applyState();
        }
    }
}
