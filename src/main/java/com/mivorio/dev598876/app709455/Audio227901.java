/*
 * An Android screen that lists a fixed set of audio tracks, drives a bound playback service
 * through start-service intents, and offers per-track ringtone, notification, alarm, share and
 * track-info actions. The playlist is built straight from four array resources, or, when those
 * resources make it expandable, comes from a playlist manager service that loads, expands and
 * saves it and answers by broadcast. onStart binds the playback service and registers three
 * receivers, and onStop undoes all of it. The service connection and refreshPlaylistView share the
 * needsInitialLoad flag, so the first track starts only once both the playlist and the service
 * exist.
 */
package com.mivorio.dev598876.app709455;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev598876.app709455.Playlist.ExpandMode;
import com.mivorio.dev598876.app709455.Playlist.RepeatMode;
import com.mivorio.dev598876.app709455.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the music-control buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so every user action on the screen ends up in a
 * method of this class.
 */
public class Audio227901 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Named store for the shuffle and repeat modes. Keeping them here, rather than in the
     * getPreferences store used for scroll position, lets loadShuffleMode and loadRepeatMode read
     * them from any point in the lifecycle.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev598876.app709455.AudioActivity";

    /**
     * Values 11 to 19 are matched against item.getGroupId() in onContextItemSelected, in the same
     * switch as the CONTEXT_GROUP_* values, so they must not collide with 1 to 6.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CLEAR_CACHE_TRACK = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_TRACK = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET_POSITION = 18;
    private static final int CONTEXT_REMOVE_TRACK_FROM_CACHE = 19;

    /**
     * Each context action has its own group ID, because the menu item ID is taken up by the
     * adapter position of the row. onContextItemSelected reads the group to pick the action and
     * the item ID to pick the track.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * IDs for the managed dialogs. showDialog with one of them reaches onCreateDialog the first
     * time and onPrepareDialog on every showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These codes are stored in permissionRequestCode and handed to
     * ActivityCompat.requestPermissions. handleStoragePermission and onRequestPermissionsResult
     * each map them to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and it
     * stays apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * File name the playlist manager loads from and saves to. The same name is passed on the LOAD,
     * EXPAND and SAVE intents so that all three use one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio227901_playlist.json";
    private static final String PLAYLIST_CACHE_LOCATION = "Audio227901/playlist_709455_598876_227901";
    /**
     * Keys in the activity's own getPreferences store. savePlaybackState writes all three, and
     * refreshPlaylistView reads PREFERENCES_CURRENT_ITEM back to restore the list scroll.
     */
    private static final String PREFERENCES_CURRENT_ITEM = "listIndex";
    private static final String PREFERENCES_PLAYER_STATE = "playerState";
    private static final String PREFERENCES_AUDIO_INDEX = "currentTrack";
    /**
     * Four parallel array resources: files, titles, descriptions and types. They feed
     * Playlist.isExpandable, the direct build in onCreate and the EXPAND intent.
     */
    private static final int PLAYLIST_FILES_RES_ID = R.array.Audio227901_track_files;
    private static final int PLAYLIST_TITLES_RES_ID = R.array.Audio227901_track_titles;
    private static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Audio227901_track_descriptions;
    private static final int PLAYLIST_TYPES_RES_ID = R.array.Audio227901_track_types;

    private static boolean firstRun = true;
    /**
     * A static checker shared by every instance. isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.AppChecker appChecker = new MivorioActivity.AppChecker();

    /**
     * Declared volatile, so a write made on one thread is visible to others. When it holds the uri
     * of a live-stream item, hasNewHtml returns false for that uri and onPrepareDialog shows empty
     * stream info instead of starting a lookup. It is restored in onCreate and saved in
     * onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager. It decides whether onStop saves the playlist and whether onRestart notifies the ad
     * loader.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh create, with no saved state. Whichever of refreshPlaylistView or the
     * playback connection first sees both a playlist and a service clears it, so the auto-start of
     * track 0 happens at most once per fresh launch.
     */
    private boolean needsInitialLoad;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item is null until onCreateOptionsMenu finds it. startProgressWhenReady records
     * a request to show refresh progress that arrived before the menu existed, and it is saved
     * across configuration changes.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Track-info dialog state. It is restored in onCreate, filled in by showTrackInfo and read by
     * onPrepareDialog, so the dialog can be rebuilt after a rotation with the same text and scroll
     * offset.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The lookup currently running for the progress dialog. Cancelling the progress dialog and
     * onDestroy both cancel it and set it to null.
     */
    AsyncTask<?, ?, ?> infoTask;

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and share falls back to that
     * label when no track text is available.
     */
    int appLabelResId;
    /**
     * A pending ringtone-type request and the playlist index it applies to. They must survive the
     * trip through the rationale dialog, the system permission prompt or the write-settings
     * screen. -1 in both means nothing is pending, and every exit path resets them to -1.
     */
    private int permissionRequestCode;
    private int permissionIndex;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is true after onServiceConnected. serviceBinding is set as soon as bindService
     * is called. Together they stop onStart and playTrackAt from binding twice, and onStop unbinds
     * when either one is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * While this is null, the download and delete actions fall back to start-service intents, and
     * hasCachedFile reports false. cacheConnection sets it when the cache service connects.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheStore cacheStore;

    /**
     * Feature switches for the context-menu entries and the share action in the toolbar. The
     * constructor sets all of them to true, and both menu building and item handling check them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    /**
     * One Toast is reused, so repeated shuffle or repeat toggles replace the text of the toast on
     * screen instead of queueing new ones.
     */
    private Toast toast;
    /**
     * These start with the constructor's value. applyThemeColors replaces them, and the shuffle
     * and repeat indicators are tinted with activeColor or inactiveColor depending on their mode.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlayerType playerType;
    /**
     * Flipped by each progressHider tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created on the thread that constructs the activity. showTrackInfo and the track-info error
     * paths post through it so their dialog changes run on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    private Audio227901.TrackCacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * The field values are set here instead of in their declarations. appLabelResId and the
     * permission fields start at -1, the value the rest of the class treats as unset.
     */
    public Audio227901() {
        playlistExpandable = false;
        blinkVisible = false;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        toast = null;
        serviceBound = false;
        serviceBinding = false;
        appLabelResId = -1;
        permissionRequestCode = -1;
        permissionIndex = -1;
        playerType = PlayerType.STREAM;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio227901_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores saved dialog and toolbar state, then gets a playlist one of
     * three ways: from the manager, when it is expandable and no load is running; built directly
     * from resources; or left to a manager load already in progress, whose broadcast delivers it
     * later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio227901_activity_title);

        // The control bar lives in a ViewStub. With View.NO_ID, the inflated root keeps the id
        // from its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is still null, and listeners are attached only to
        // buttons that exist, so a layout without some controls still works.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is dereferenced without a null check, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppInfo.getLabelResId(this);

        boolean restoringTrackInfo;

        // Restores the track-info dialog fields and the toolbar flags written by
        // onSaveInstanceState. The status text is pushed back into the title view right away so it
        // shows before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in flight (trackInfoItem saved) or the dialog was open.
            // Either case sets maxAge to 0 below.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A recreated activity does not auto-start playback. Only a launch with no saved state
        // lets the connection or the first playlist refresh start track 0.
        needsInitialLoad = savedInstanceState == null;

        // Skipped when the manager is already loading for this activity, for example after a
        // rotation during a load. That avoids a second LOAD, and the pending broadcast delivers
        // the playlist instead.
        if (!Audio227901_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);

            if (playlistExpandable) {
                // Expandable playlists always keep the refresh action in the menu.
                needRefreshAction = true;

                // A cached playlist is used for up to a day unless track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // A saved file older than maxAge is reported as PLAYLIST_NOT_LOADED, which triggers
                // an expansion.
                Intent playlistManagerIntent =
                        new Intent(
                                "com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.LOAD",
                                null,
                                this,
                                Audio227901_PlaylistManager.class);
                // The manager receives only the file name and the maximum age. It answers with
                // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call
                // expandPlaylist.
                playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(playlistManagerIntent);
            } else {
                // Non-expandable playlists are built synchronously from the four array resources
                // with the persisted shuffle and repeat modes. refreshPlaylistView then attaches
                // them to the list at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheLocation = PLAYLIST_CACHE_LOCATION;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        PLAYLIST_FILES_RES_ID,
                        PLAYLIST_TITLES_RES_ID,
                        PLAYLIST_DESCRIPTIONS_RES_ID,
                        PLAYLIST_TYPES_RES_ID);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is in progress, the expandable flag is recomputed only on a fresh
            // launch. After a recreation it was already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, PLAYLIST_TYPES_RES_ID, PLAYLIST_FILES_RES_ID);
            }

            // If an expansion is running, the refresh spinner comes back. With no menu yet, this
            // only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
            if (Audio227901_PlaylistManager.isExpanding(this)) {
                setRefreshActionButtonState(true);
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme instead of an
        // explicit colour.
        applyThemeColors(-1);
    }

    /**
     * Lazy lookup: the view is cached on first use. A missing view makes the call a no-op.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is updated even when the view is missing. onSaveInstanceState saves it and
     * onCreate re-applies it, so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Builds share text for one item. Title "Song", album "Hits", no year, artist "Band" gives
     * "Song (Hits, Band)". A web URL item also gets " " plus its uri. An item with no title falls
     * back to its uri or "". The result is always wrapped by the listening_to format string, even
     * for a null item.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackDisplay;

        if (audioItem != null) {
            trackDisplay = audioItem.title;

            if (trackDisplay != null && trackDisplay.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                // Parts join with ", " in the order album, year, artist. Whichever part comes
                // first opens the list, so no separator leads it.
                if (hasAlbum || hasYear || hasArtist) {
                    trackDisplay += " (";

                    String extraInfo;

                    if (hasAlbum) {
                        extraInfo = album;

                        if (hasYear)
                            extraInfo += ", " + year;

                        if (hasArtist)
                            extraInfo += ", " + artist;
                    } else if (hasYear) {
                        extraInfo = year;

                        if (hasArtist)
                            extraInfo += ", " + artist;
                    } else {
                        extraInfo = artist;
                    }

                    trackDisplay += extraInfo + ")";
                }

                if (audioItem.isWebUrl()) {
                    // trackDisplay is never empty at this point because it starts with a non-empty
                    // title. The length check only guards the separating space.
                    if (trackDisplay.length() > 0)
                        trackDisplay += " ";

                    trackDisplay += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                trackDisplay = uri != null && uri.length() > 0 ? audioItem.uri : "";
            }
        } else {
            trackDisplay = "";
        }

        return getString(R.string.listening_to, trackDisplay);
    }

    /**
     * With -1, activeColor comes from the toolbar theme's text colour, or keeps its old value if
     * the theme attribute is missing. inactiveColor starts as activeColor and is then derived from
     * it through the same theme. Example: applyThemeColors(-1) in onCreate, and later the swatch
     * text colour from onToolbarSwatchReady.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.activeColor);
        }

        View view;
        ImageView iv;

        // Playback buttons, the title and both time labels get the active colour. The shuffle and
        // repeat indicators get the inactive colour here, and updateShuffleIndicator and
        // updateRepeatIndicator later re-tint them to match the mode.
        if ((view = findViewById(R.id.play)) != null && (iv = (ImageView) view) != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((view = findViewById(R.id.pause)) != null && (iv = (ImageView) view) != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        if ((view = findViewById(R.id.track_title)) != null && (tv = (TextView) view) != null) {
            tv.setTextColor(this.activeColor);
        }
        if ((view = findViewById(R.id.time_current)) != null && (tv = (TextView) view) != null) {
            tv.setTextColor(this.activeColor);
        }
        if ((view = findViewById(R.id.prev)) != null && (iv = (ImageView) view) != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((view = findViewById(R.id.next)) != null && (iv = (ImageView) view) != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((view = findViewById(R.id.indicator_shuffle)) != null && (iv = (ImageView) view) != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((view = findViewById(R.id.indicator_repeat)) != null && (iv = (ImageView) view) != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((view = findViewById(R.id.time_total)) != null && (tv = (TextView) view) != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Paints the control bar with the toolbar swatch colour unless it is -1, then always
     * re-applies text colours. A textColor of -1 again means the colour is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            View view = findViewById(R.id.music_controls);
            if (view != null) {
                LinearLayout controls = (LinearLayout) view;
                if (controls != null) {
                    controls.setBackgroundColor(this.toolbarColor);
                }
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Overridden with an empty body and no super call, so whatever the parent class does on this
     * callback does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Null or empty text shows nothing, which is how setPlaylistMode and setRepeatMode stay silent
     * when the options menu calls them with a null message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the `which` argument. A
     * back-press dismissal goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone entry and gets the "unable on wifi" toast.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * The main gate for syncing the UI with the service: the service must be bound and its
     * playlist must come from the same source as this screen's. The play and pause buttons, the
     * seek bar and the broadcast handling all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
    }

    /**
     * True only with the cache service bound and a non-empty uri whose mapped file exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void startBlinking() {
        if (progressHider != null) {
            progressHider.start();
        }
    }

    /**
     * Leaves the elapsed time visible after stopping, in case the last blink tick hid it. The
     * label must already have been looked up.
     */
    private void stopBlinking() {
        if (progressHider != null && currentTimeView != null) {
            progressHider.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parent is reachable only when the static checker reports it for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return appChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the pending request first, so later callbacks know what to do. Without storage
     * permission, it shows a rationale dialog or asks directly. With permission already granted,
     * it applies the ringtone type at once and clears the pending state.
     */
    private void handleStoragePermission(int requestCode, int contextMenuIndex) {
        permissionRequestCode = requestCode;
        permissionIndex = contextMenuIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field, not the parameter. The field is the
                                        // value this anonymous listener can read, and it still
                                        // holds requestCode unless another request replaced it.
                                        ActivityCompat.requestPermissions(Audio227901.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request, so a later permission result has no stale index
                                        // to act on.
                                        permissionRequestCode = -1;
                                        permissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the system prompt appears and onRequestPermissionsResult
                // picks up the request through permissionIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already held. Codes other than the three ringtone types do nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setMediaAsRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setMediaAsRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setMediaAsRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionIndex = -1;
        }
    }

    /**
     * Always explains first, then sends the user to the system write-settings page.
     * onActivityResult rechecks the permission and continues into handleStoragePermission, which
     * still needs the pending code and index kept here.
     */
    private void handleWriteSettingsPermission(int requestCode, int contextMenuIndex) {
        permissionRequestCode = requestCode;
        permissionIndex = contextMenuIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev598876.app709455"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * An empty grantResults array, which comes back when the prompt is interrupted, counts as a
     * denial. The permissionIndex saved by handleStoragePermission picks the track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including codes passed on to super, so
        // each request is acted on once at most.
        permissionRequestCode = -1;
        permissionIndex = -1;
    }

    /**
     * resultCode is ignored. canWriteSettings re-queries the system, which is the only reliable
     * sign that the user granted write access on that screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set. A dialog cancel in between resets them and ends
                // the chain here.
                if (permissionRequestCode != -1
                        && permissionIndex != -1) {
                    handleStoragePermission(permissionRequestCode, permissionIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the three RingtoneManager types to labels for failure messages. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks in this order: external storage mounted, playlist present, valid index, item not a
     * live stream, and phone service for ringtones. Each failure shows its own long toast. Only
     * when all pass is the item handed to SetRingtoneService.
     */
    private void setMediaAsRingtone(int playlistIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(playlistIndex)) {
                    item = playlist.get(playlistIndex);
                }

                if ((item != null)) {
                    if (item.type.isLiveStream()) {
                        String failureMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        // This device does not have telephony services, so there's no Ringtone on it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();

                    else {
                        // Hand the item over to the ringtone service.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item as a parcelable extra, plus the playlist's
                        // audio folder and the requested type. This activity does not build the
                        // file path itself.
                        intent.putExtra("com.mivorio.dev598876.app709455.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev598876.app709455.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            String failureMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, failureMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index, gives the whole playlist to the service with auto-start
     * off and position 0, then sends the play action with the track index. The row is taken from
     * the adapter, so a position the adapter cannot resolve, or no bound service, does nothing
     * beyond the index change.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            final Intent playbackIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playbackIntent.putExtra("com.mivorio.dev598876.app709455.extra.TRACK_INDEX", position);

            startService(playbackIntent);
            // Clearing the cached view is what makes bindPlaybackControls re-read the now-playing
            // text, because it only sets the title while trackTitleView is null.
            trackTitleView = null;

            // If the service is not bound yet, bind with the same intent. The connection callback
            // then wires the controls. Otherwise wire them now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                bindPlaybackControls();
            }
        }
    }

    /**
     * SHUFFLE only re-tints and keeps the current drawable. SEQUENTIAL and any other mode reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (iv != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both active modes use activeColor, while OFF and
     * unknown modes use the plain repeat icon with inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, reshuffles when it is
     * turned on, updates the indicator, then persists it. The persisted value is what
     * loadShuffleMode returns next.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Reshuffle the current playlist
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Reshuffle the service's playlist unless it is the same list as ours.
                boolean doShuffle = this.playlist != null
                        ? !servicePlaylist.isSameList(this.playlist)
                        : true;

                if (doShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so a loadShuffleMode right after this call, as in
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name wins. Enum valueOf either returns a constant or throws, so the fallback
     * below runs only when getSharedPreferences yields null.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // Get the initial shuffle mode from the loaded playlist or the playback
            // service, giving the playlist higher priority.
            shuffleMode = playlist != null
                    ? playlist.shuffleMode
                    : audioService != null
                    ? audioService.getShuffleMode()
                    : ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Pushes the mode to the service before the local playlist, so a playing track picks it up
     * even if no playlist is loaded. The mode is then persisted the same way as the shuffle mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirror of loadShuffleMode: the stored REPEAT_MODE name, else OFF. The playlist or service
     * fallback applies only without a preferences store.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            repeatMode = RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // Get the initial repeat mode from the loaded playlist or the playback
            // service, giving the playlist higher priority.
            repeatMode = (playlist != null)
                    ? playlist.repeatMode
                    : (audioService != null)
                    ? audioService.getRepeatMode()
                    : RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Re-finds the seek bar each time, because onStop clears it. It is enabled only when the
     * service is playing this screen's playlist. A prepared player fills the range, position,
     * times and title, and starts the one-second updater while playing. Otherwise the bar is
     * disabled.
     */
    private void bindPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 is the service's answer for an unknown position, shown as "0:00" with
                    // progress 0.
                    int np = audioService.getPosition();

                    if (np != -1) {
                        seekBar.setProgress(np);
                        setCurrentTime(TimeFormatter.format(np));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second polling loop. seekBarUpdater re-posts itself only
                    // while the service keeps playing, so a pause ends the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags act: the
                // service seeks only if still on this playlist, but the elapsed label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Playing state counts only for this screen's playlist, so while the service plays another
     * list this screen shows Play. Exactly one of the two buttons is visible after the call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Blinks the elapsed-time label on and off.
    private Blinker progressHider = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The state flips after being applied, so successive ticks alternate. The first
                // tick after creation hides the label, since blinkVisible starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Example: at 65000 the bar moves to 65000 and
     * the label gets TimeFormatter's text for it. When the service stops playing, the runnable
     * stops posting itself.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs after either bindService call. It captures the service, wires the controls, resumes
     * blinking if paused, then reconciles playlists. An empty service list receives this screen's
     * playlist. A same-source service list replaces ours, so that the service's current index and
     * state show in the list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. Dereferencing it here assumes the
            // service is still alive when the connection fires.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            bindPlaybackControls();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Hand our playlist to the service, or adopt the service's copy of it.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameSource(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Start the first track on a fresh launch, under the same conditions as in
                // refreshPlaylistView.
                if (needsInitialLoad) {
                    // Same auto-start rule as refreshPlaylistView: start track 0 when the service
                    // is stopped, or paused on a different playlist. needsInitialLoad is cleared
                    // even when playback is not started.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameSource(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Indicators are refreshed from persisted modes after any playlist swap above, since
            // the adopted service playlist may hold other mode values.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it takes the cache service and loads its cache file by name. On disconnect it
     * drops the bound flag and cacheStore.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio227901_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Refresh progress is the refresh item's action view. With no menu yet, a start request is
     * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu. Stopping always
     * clears the remembered request.
     */
    private void setRefreshActionButtonState(boolean refreshing) {
        if (refreshing) {
            if (refreshMenuItem != null) {
                MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            } else {
                startProgressWhenReady = true;
            }
        } else {
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            startProgressWhenReady = false;
        }
    }

    /**
     * Creates the adapter on first call and swaps the playlist in later. It then scrolls to the
     * position saved by savePlaybackState and, on a fresh launch with the service already bound,
     * runs the auto-start check.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227901));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences dataStore;

            // getPreferences is this activity's private store, separate from PREFERENCES_NAME. The
            // saved first-visible row defaults to 0.
            if ((dataStore = getPreferences(Context.MODE_PRIVATE)) != null) {
                int firstItem = dataStore.getInt(PREFERENCES_CURRENT_ITEM, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }

            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean serviceHasCurrentPlaylist = playlist.isSameSource(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceHasCurrentPlaylist)) {
                    playTrackAt(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the track the service is on. If the
     * service's list differs from this screen's and comes from another source, nothing changes.
     * Otherwise the current index is carried over, found by item or by uri, and the service's
     * player state is copied before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.debugCheck();

                // When the service already holds a list equal to ours, index matching is skipped
                // and only the state copy and hand-over below run.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameSource(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is on in the new playlist.
                    int savedTrackIndex = serviceList.getCurrentIndex();

                    // The service list's own index is trusted only while it still points at the
                    // item the service reports as current. Otherwise the item is searched for in
                    // the new list.
                    if (savedTrackIndex == -1
                            || !AudioItem.areSame(serviceList.get(savedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Looks for the item by identity first and by uri second. Example: a
                            // re-expanded list with a new item object but the same uri is still
                            // found at its new index.
                            savedTrackIndex = newPlaylist.indexOf(currentItem);

                            if (savedTrackIndex == -1) {
                                savedTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            savedTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(savedTrackIndex)) {
                        newPlaylist.setCurrentIndex(savedTrackIndex);
                    }
                }

                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called from onPause and before a refresh. It records the first fully visible row and, with a
     * playlist, its player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int mostVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list or one tall row. That case stores 0.
            if (mostVisibleItem == -1)
                mostVisibleItem = 0;

            // Save the position of the first fully visible item in the list view and the
            // currently playing track.
            SharedPreferences dataStore;

            if ((dataStore = getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor = dataStore.edit();

                if (editor != null) {
                    editor.putInt(PREFERENCES_CURRENT_ITEM, mostVisibleItem);

                    if (playlist != null) {
                        editor.putString(PREFERENCES_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREFERENCES_AUDIO_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the builder's settings and
     * persisted modes, then sends EXPAND with the four resource IDs, the file name and
     * save-after-expanding. The result comes back as PLAYLIST_EXPANDED to the receiver, and the
     * refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent =
                new Intent(
                        "com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio227901_PlaylistManager.class);
        Playlist.PlaylistExpander playlistToExpand = new Playlist.PlaylistExpander(this);
        playlistToExpand.cacheLocation = PLAYLIST_CACHE_LOCATION;
        playlistToExpand.expandMode = ExpandMode.AUTOMATIC;
        playlistToExpand.shuffleMode = loadShuffleMode();
        playlistToExpand.repeatMode = loadRepeatMode();
        playlistToExpand.ownerClassName = getClass().getName();
        // The playlist passes through a static setter rather than the intent. It must be set
        // before startService, so the manager finds it when it handles EXPAND.
        Audio227901_PlaylistManager.setCurrentPlaylist(playlistToExpand.build());
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILES_RES_ID",
                PLAYLIST_FILES_RES_ID);
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.TITLES_RES_ID",
                PLAYLIST_TITLES_RES_ID);
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                PLAYLIST_DESCRIPTIONS_RES_ID);
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                PLAYLIST_TYPES_RES_ID);
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerIntent);
        setRefreshActionButtonState(true);
    }

    /**
     * Like expandPlaylist, the playlist goes through the manager's static slot before SAVE is
     * sent. Only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent =
                new Intent(
                        "com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio227901_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio227901_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Adapter positions below zero, which RecyclerView uses for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrackAt(adapterPosition);
        }
    }

    /**
     * Builds the per-track menu only for valid indices. Every entry uses the adapter position as
     * its item ID, which onContextItemSelected reads back as the track index. The info entry
     * appears only when an item exists.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.get(adapterPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        CONTEXT_GROUP_TRACK_INFO,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony never see the ringtone entry. Notification and alarm
            // depend only on their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(
                        CONTEXT_GROUP_SET_RINGTONE,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                        CONTEXT_GROUP_SET_NOTIFICATION,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                        CONTEXT_GROUP_SET_ALARM,
                        adapterPosition,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Items this method does not mark as handled also go to super. The shuffle items never set
     * handled, so super always sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Share what is playing as plain text.
                String trackText = "";

                // A prepared service supplies the share text: its now-playing text, unless that
                // equals the no_track placeholder, plus the uri for web items. Without one, the
                // playlist's current item goes through buildTrackText.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildTrackText(playlist.getCurrentItem());
                }

                // With nothing playing or selected, the share text names the app label instead.
                trackText = trackText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId))
                        : trackText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Scroll position is saved first, so refreshPlaylistView can restore it when the
            // expanded playlist comes back.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu need a loaded playlist. Without one, the item is left
            // for super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            // This item only shows the no_current_track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item ID is the track index set in onCreateContextMenu, and the group picks the action.
     * -1 goes straight to super. Unknown groups return super's answer at once, and every known
     * group counts as handled even when its guard did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Without it the user is sent to
                        // Settings, and storage permission is asked for only after returning with
                        // write access.
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    break;

                // Builds the share text for the selected row, falling back to the app label, and
                // starts ACTION_SEND. A missing item or playlist shows a toast and no chooser
                // opens.
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        // Share the selected track
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.get(trackIndex);

                            if (selectedItem != null) {
                                String trackText = buildTrackText(selectedItem);
                                trackText = trackText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId))
                                        : trackText;
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Remembers the item and opens the progress dialog. onPrepareDialog for that
                // dialog starts the actual lookup.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Downloads apply only to downloadable, non-live items. With the cache service
                // bound the call is direct; otherwise a DOWNLOAD intent with the uri and the
                // autoplay flag starts the service instead.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivorio.dev598876.app709455.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", true);
                                startService(i);
                            }
                        }
                    }
                    break;

                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivorio.dev598876.app709455.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;

                // Cancels any download of the track's uri. This needs the bound cache service and
                // has no intent fallback.
                case CONTEXT_CLEAR_CACHE_TRACK:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_PLAY:
                    playTrackAt(trackIndex);
                    break;

                case CONTEXT_PLAY_TRACK:
                    playTrackAt(trackIndex);
                    break;

                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track. Rows other than the one playing are ignored.
                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_STOP:
                    if (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // For the current track, this seeks the service to 0 and clears saved progress in
                // the cache. For any other track, only the cache progress is cleared. The list
                // redraws only if one of these happened, since the rows may show progress.
                case CONTEXT_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the uri, directly through the bound service or with
                // a DELETE intent otherwise.
                case CONTEXT_REMOVE_TRACK_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivorio.dev598876.app709455.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else  {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The dialog scroll offset is read only while the dialog is showing. Otherwise the last stored
     * trackInfoScrollY is not saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is pending. On restore, its presence alone sets
        // restoringTrackInfo in onCreate.
        if (trackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo",  trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",  showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",  trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle",  trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",  trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",  trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",  trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",  trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",  trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",  startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",  needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",  playlistExpandable);
        savedInstanceState.putString("StatusText",  statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Playback state and scroll position are saved on every pause, before the activity may be
     * stopped or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists forward the restart to the ad loader.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
            AdLoader.onActivityRestart();
    }

    /**
     * Reads the player type, binds the service unless a bind is bound or pending, registers the
     * three receivers if they are not already registered, and wires the controls. onStop reverses
     * each step, so repeated start/stop cycles stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound (and so created) with the START action and player type 0.
        // serviceBinding blocks a second bind until onStop resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceStartIntent =
                    new Intent("com.mivorio.dev598876.app709455.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev598876.app709455.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so the next onStart registers it once again.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.mivorio.dev598876.app709455.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev598876.app709455.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev598876.app709455.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev598876.app709455.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.mivorio.dev598876.app709455.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceIntentFilter =
                    new IntentFilter("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("com.mivorio.dev598876.app709455.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Runs before the new bind completes. On a first start audioService is still null and the
        // seek bar is just disabled. After a restart it uses the reference kept from the previous
        // connection.
        bindPlaybackControls();
    }

    /**
     * Undoes onStart. It also saves an expandable playlist unless a save is already running,
     * cancels the cache sync task, and drops the cached views so they are looked up again next
     * time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio227901_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is given up too, so it does not outlive the stop.
        if (serviceBound || serviceBinding) {
            // Both flags are cleared together. Clearing serviceBinding lets the next onStart bind
            // again even if the earlier bind never connected.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The seek bar reference is dropped, so seekBarUpdater and the position broadcasts do
        // nothing until bindPlaybackControls finds it again.
        trackTitleView = null;
        seekBar = null;

        setRefreshActionButtonState(false);
    }

    /**
     * Cancels any track-info lookup still running, so its listener has no task to report to, then
     * drops the item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The share item stays only with the share action enabled, pinned as an always-visible action.
     * The refresh item stays only for expandable playlists, and a progress request that came in
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                setRefreshActionButtonState(true);
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on". Unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                int checkedItem = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem item = shuffleModeMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int checkedItem;
                switch (repeatMode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons, matched by view ID. Play, pause and stop go to the service as intents. Prev
     * and next use the service only while it is on this playlist, and otherwise move the local
     * index and redraw. The two indicators cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and asks for its current
                    // index, or 0 with no playlist. Auto-start is left as it is, unlike in
                    // playTrackAt.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    playIntent.putExtra("com.mivorio.dev598876.app709455.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev598876.app709455.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, prev and next only move this playlist's
                // selection. Nothing starts playing until play is pressed.
                if (isPlayingCurrentPlaylist()) {
                    final Intent previousIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored value. A stored value other
                // than SEQUENTIAL always turns shuffle off.
                ShuffleMode mode = loadShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode. Any other stored value leaves the mode as it is.
                RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * For the info dialog, fills the inflated view from the trackInfo* fields. For the progress
     * dialog, starts the lookup that will later replace it. This runs on every showDialog,
     * including the re-show after a rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section has a heading, a divider and a text view that are shown or
                // hidden together. A section appears only when its field is non-empty, and a
                // missing title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View vh = trackInfoView.findViewById(R.id.artist_heading);
                    View vl = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (vh != null) vh.setVisibility(View.VISIBLE);
                        if (vl != null) vl.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vh != null) vh.setVisibility(View.GONE);
                        if (vl != null) vl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    vh = trackInfoView.findViewById(R.id.album_heading);
                    vl = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (vh != null) vh.setVisibility(View.VISIBLE);
                        if (vl != null) vl.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vh != null) vh.setVisibility(View.GONE);
                        if (vl != null) vl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    vh = trackInfoView.findViewById(R.id.year_heading);
                    vl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (vh != null) vh.setVisibility(View.VISIBLE);
                        if (vl != null) vl.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vh != null) vh.setVisibility(View.GONE);
                        if (vl != null) vl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    vh = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (vh != null) vh.setVisibility(View.VISIBLE);
                        if (vl != null) vl.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vh != null) vh.setVisibility(View.GONE);
                        if (vl != null) vl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    vh = trackInfoView.findViewById(R.id.description_heading);
                    vl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (vh != null) vh.setVisibility(View.VISIBLE);
                        if (vl != null) vl.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the ScrollView has laid out
                            // the new text. Scrolling earlier would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vh != null) vh.setVisibility(View.GONE);
                        if (vl != null) vl.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }

                break;

            // Picks one of three lookups for the item: stream metadata for live streams, tags from
            // a bundled asset, or tags from the remote file. Each stores its task in infoTask so
            // the progress dialog's cancel can stop it.
            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    final AudioItem item = trackInfoItem;

                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // A live-stream uri equal to lastBadHtml skips the network lookup and
                            // goes straight to showTrackInfo with TrackInfo.empty(), which shows
                            // only the item's title and description.
                            if (hasNewHtml(item.uri)) {
                                trackInfoItem = item;
                                AudioItemLoadListener l = new AudioItemLoadListener(this, item);
                                TrackInfoTask t = new TrackInfoTask(l);
                                infoTask = t;
                                t.execute(new String [] {item.uri});
                            } else {
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        } else {
                            // Read the track's tags from the bundled asset or from the remote file.
                            trackInfoItem = item;
                            TrackInfoReadyListener l = new TrackInfoReadyListener(this, item);

                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3". An
                            // empty or missing folder opens the uri as given.
                            if (item.isAsset()) {
                                AssetTrackInfoTask t = new AssetTrackInfoTask(l);
                                infoTask = t;
                                try {
                                    String trackPath = item.uri;
                                    String audioFolder = playlist != null ? playlist.audioFolder : null;

                                    if (audioFolder != null && !"".equals(audioFolder)) {
                                        trackPath = audioFolder
                                                + "/" + trackPath;
                                    }

                                    t.execute(new AssetFileDescriptor[] {getAssets().openFd(trackPath)});
                                } catch (IOException e) {
                                    // If the asset cannot be opened, the dialog still appears,
                                    // with the item's title and description only.
                                    e.printStackTrace();
                                    // With no task to cancel, the pending state is cleared here.
                                    // The posted runnable then shows the dialog from the item
                                    // alone.
                                    infoTask = null;
                                    trackInfoItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new ShowTrackDialogRunnable(this, item));
                                    }
                                }
                            } else {
                                StreamTrackInfoTask t = new StreamTrackInfoTask(l);
                                infoTask = t;
                                t.execute(new String [] {item.uri});
                            }
                        }
                    } else {
                        // Without an item there is nothing to look up, so an error runnable is
                        // posted instead of starting a task.
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoErrorRunnable(this));
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs once per ID until removeDialog. The info view is inflated here and kept in
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll offset
     * from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later rotation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next request builds a
                // fresh one. A cancel with no task running leaves everything untouched.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called with a lookup result. The task and item are cleared at once, and the UI work is
     * posted to uiHandler: remove the progress dialog, fill the trackInfo* fields, then show the
     * info dialog, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Stream statistics are built only for a result other than the
                    // TrackInfo.empty() instance. Any other result keeps the item title and leaves
                    // the stream section empty, which hides it.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String lineFeed = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // A stream song title goes below the item title after a blank line.
                            // Example: item "Radio One" with song "Tune" gives "Radio One", an
                            // empty line, then "Tune".
                            trackInfoTitle = item.title + lineFeed + lineFeed + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // Any non-zero stream status counts as online. The lines that follow show
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        if (trackInfo.streamStatus != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }

                        sb.append(lineFeed)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners)))
                                .append(lineFeed)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackInfo.peakListeners)))
                                .append(lineFeed)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(trackInfo.maxListeners)))
                                .append(lineFeed)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(trackInfo.bitrate)));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked, so their sections stay hidden for
                    // every lookup. The description comes from the playlist item, and the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo that the lookup helpers take themselves: forget the task, forget
     * the item, and start the newly shown dialog scrolled to the top.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri counts as not new. Any other uri is new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded results are adopted, a
     * missing saved file triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service
                // against the old list. A service with no list counts as being on the same list.
                boolean serviceOnSameList =
                        audioService != null
                                ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist)
                                : false;
                // Persisted modes are read first and then forced onto the loaded playlist, so
                // whatever modes the saved file held are overridden by the user's current
                // settings.
                RepeatMode rm = loadRepeatMode();
                ShuffleMode sm = loadShuffleMode();
                Playlist loadedPlaylist = Audio227901_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is saved back at once, through the same static slot and
                    // SAVE intent used by onStop.
                    savePlaylist();

                    // When the service was on the previous version of this list, it gets the new
                    // object directly, after syncServicePlaylist has already carried its current
                    // index over.
                    if (serviceOnSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    bindPlaybackControls();

                    // Blinking resumes if the service is paused on this list, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, either missing or older than the maxAge sent with
                // LOAD, so the playlist is rebuilt from resources through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOnSameList =
                        audioService != null
                                ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist)
                                : false;
                RepeatMode rm = loadRepeatMode();
                ShuffleMode sm = loadShuffleMode();
                Playlist loadedPlaylist = Audio227901_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceOnSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to return.
                setRefreshActionButtonState(false);
            } else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action
            } else if ("com.mivorio.dev598876.app709455.Audio227901.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            setRefreshActionButtonState(false);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Playback broadcasts are ignored unless the service is playing this screen's playlist, so
     * another list's progress never moves this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev598876.app709455.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.mivorio.dev598876.app709455.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev598876.app709455.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.STATE");
                    // The STATE extra must name a PlayerState constant. After any state, the list
                    // redraws so rows can reflect the new state.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // A new track is loading: the title comes from the service, Pause shows,
                        // blinking stops and the position resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            bindPlaybackControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        // A real title is blanked, but the no_track placeholder stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev598876.app709455.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText =
                            intent.getStringExtra("com.mivorio.dev598876.app709455.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a new text replaces a real title with "", as the Stopped branch does.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }

                    setTrackTitle(newText);
                }  else if ("com.mivorio.dev598876.app709455.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev598876.app709455.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev598876.app709455.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the player's state.
    final class TrackCacheSyncTask extends AsyncTask {
        /**
         * The owning activity whose playlist, services and list the task reads and updates. It
         * must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio227901 activity;

        /**
         * Walks every track in the background and returns true when any cache entry changed. It
         * clears downloaded flags whose file is gone or whose caching is disabled, queues
         * auto-downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED status from the service.
         */
        @Override
        protected final Object doInBackground(Object [] unused) {
            boolean saveCache;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean haveCurrentTrack = activity.playlist.isSameSource(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            haveCurrentTrack
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    saveCache = false;

                    // isCancelled is checked on every iteration, so the cancel in onStop ends the
                    // walk after the current track.
                    for (int idx = 0;
                         idx < trackCount && !isCancelled();
                         idx++) {
                        AudioItem displayItem = activity.playlist.get(idx);

                        if (displayItem != null) {
                            String uri = displayItem.uri;
                            boolean isCurrentTrack = displayItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded entry is reset when caching is off or its file no
                                // longer exists, so the row stops claiming a local copy.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    saveCache = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued entries start downloading only with auto-download on, and
                                // only for downloadable tracks that are not live streams. The call
                                // is made from this background thread.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (displayItem.isDownloadable() && !displayItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(displayItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!haveCurrentTrack || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    saveCache = true;
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it as it is.
                            if (haveCurrentTrack && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        saveCache = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        saveCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    saveCache = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    saveCache = false;

                    for (int idx = 0; idx < trackCount && !isCancelled(); idx++) {
                        AudioItem displayItem = activity.playlist.get(idx);

                        if (displayItem != null) {
                            String uri = displayItem.uri;

                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                saveCache = true;
                            }
                        }
                    }
                }
            } else {
                saveCache = false;
            }

            // The boolean is boxed as the raw AsyncTask's Object result and unboxed again in
            // onPostExecute.
            return saveCache;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled, something changed, and the
         * recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean saveCache = (Boolean) result;

            if (!isCancelled() && saveCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
