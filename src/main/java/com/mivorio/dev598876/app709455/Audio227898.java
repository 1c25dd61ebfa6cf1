/*
 * Shows one track list and drives the bound AudioService with intents for play, pause, stop,
 * previous and next. The list is either built straight from resource arrays or, when expandable,
 * loaded or expanded by Audio227898_PlaylistManager, whose broadcasts hand it back through a
 * static field. Most controls and all service broadcasts act only while the service is on the same
 * list as this screen, which isServicePlayingPlaylist checks. Row context menus start ringtone,
 * share, track info and cache actions. Setting a sound goes through a settings-then-storage
 * permission chain, and track info uses a dialog-driven fetch whose state survives recreation.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Handles its own button clicks, row taps and row context menu creation. setupAdapter passes this
 * activity to PlaylistAdapter for the context and both listener roles.
 */
public class Audio227898 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuCreateListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so all instances share it. isParentReachable asks it for the "material" check.
	 */
	private static MivorioActivity.AppChecker appChecker = new MivorioActivity.AppChecker();

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Preferences file for repeat and shuffle; the list position uses getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev598876.app709455.AudioActivity";
	/**
	 * Stores the RepeatMode constant's name. getRepeatMode parses it back with valueOf, so
	 * renaming an enum constant would make an already stored value fail to parse.
	 */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Stores the ShuffleMode constant's name, read back with valueOf in getShuffleMode.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	
	/**
	 * The cache file that the cache service is switched to as soon as its connection binds.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "Audio227898_cache.dat";
	/**
	 * One file name is used for every load, save and expand request sent to the playlist manager,
	 * so all three act on the same stored list.
	 */
	private static final String DEFAULT_PLAYLIST_FILENAME = "Audio227898_playlist.json";
	/**
	 * Passed as the cache location to every PlaylistExpander this class builds, both in onCreate
	 * and in expandPlaylist.
	 */
	private static final String DEFAULT_PLAYLIST_CACHE_PATH = "Audio227898/playlist_709455_598876_227898";
	
	// Request codes
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	// Saved state keys
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Keeps lastBadHtml across recreation, so hasNewHtml goes on skipping the same live URI after
	 * a restore.
	 */
	private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * The refresh-action and expandable flags are restored because onCreate recomputes them only
	 * on a fresh launch while the manager is still loading.
	 */
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Keeps a spinner request that was made before the menu existed, so onCreateOptionsMenu can
	 * start it after recreation.
	 */
	private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	/**
	 * Restored in onCreate and passed back to setTrackTitle, so the title view shows the same text
	 * after recreation.
	 */
	private static final String EXTRA_STATUS_TEXT = "StatusText";

	// Defaults
	private static final boolean DEF_RINGTONE_ALLOWED = true;
	/**
	 * All five permission flags default to true, and nothing in this class changes them, so every
	 * sound entry, the share entry and the share action are offered.
	 */
	private static final boolean DEF_NOTIFICATION_SOUND_ALLOWED = true;
	private static final boolean DEF_ALARM_SOUND_ALLOWED = true;
	private static final boolean DEF_SHARE_ALLOWED = true;
	private static final boolean DEF_SHARE_MENU_ENABLED = true;

	/**
	 * A fixed category label that the base class uses for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Holds the last swatch color from onToolbarSwatchReady. A swatch of -1 never overwrites it.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text passed to setTrackTitle. It goes into saved state, and the receivers
	 * compare it with the no-track placeholder.
	 */
	private String statusText;
	
	/**
	 * onCreate replaces this with the manifest label id. AppInfo.getLabel treats any id of 0 or
	 * below as no resource and loads the label text instead.
	 */
	int appLabelResId = -1;
	
	/**
	 * -1 in both fields means no permission request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionPosition = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType preferredStreamType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so a new message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * applyToolbarTheme recomputes both tints before any control is colored, so these starting
	 * values matter only if the theme cannot be read.
	 */
	private int iconColorOn = 0xdfffffff;
	private int iconColorOff = 0xdfffffff;
	
	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested marks a bind that was
	 * sent but may not have connected yet. onStop unbinds when either flag is set and then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. Callers either check it
	 * for null or go through isServicePlayingPlaylist, which is false while it is null.
	 */
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered in onStop. Null means it is not registered, and the
	 * three receiver fields all follow this rule.
	 */
	private AudioServiceReceiver audioReceiver;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean cacheBound;
	/**
	 * Set when the cache connection binds. The cache actions in the context menu call it directly
	 * when it is present, and send an intent to AudioCacheService otherwise.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;
	/**
	 * onStop cancels and nulls it, so a sync never runs past a stop.
	 */
	private CacheSyncTask cacheTask;
	
	private boolean ringtoneAllowed = DEF_RINGTONE_ALLOWED;
	private boolean notificationSoundAllowed = DEF_NOTIFICATION_SOUND_ALLOWED;
	private boolean alarmSoundAllowed = DEF_ALARM_SOUND_ALLOWED;
	private boolean shareAllowed = DEF_SHARE_ALLOWED;
	private boolean shareMenuEnabled = DEF_SHARE_MENU_ENABLED;
	/**
	 * True means the next blink run shows the time; false means it hides it.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so runnables posted to it run on that thread. showTrackInfo and
	 * the asset open failure path post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	/**
	 * Used to scroll back to the saved row in setupAdapter and to read the first fully visible row
	 * in saveListPosition.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Each run flips the current time between visible and hidden, starting with hidden. Stopping
	 * it can leave the time hidden, so callers set it visible after stop.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is cached only by setCurrentTime. Until that has run, the blink does
			// nothing.
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * This screen's list. It is replaced by a loaded or expanded list from the manager, or by the
	 * service's own instance when onServiceConnected finds both share a source.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Looked up lazily and then kept for the activity's lifetime, because onStop does not clear
	 * these two.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * The display rotation, read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * The fetch in flight, of whichever task type suits the item. Every cancel path checks it for
	 * null, and showTrackInfo clears it when a fetch ends.
	 */
	AsyncTask<?, ?, ?> trackInfoTask;
	/**
	 * True when the track arrays contain expandable entries. It decides whether the list goes
	 * through the playlist manager, whether onStop saves it, and whether onRestart notifies
	 * AdLoader.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Title first, then any details in brackets. For example, title "Song", artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; with only album "Live" it gives "Song (Live)".
	 */
	private String formatTrackTitle(AudioItem item)
	{
		// A null item gives an empty string.
		String s = "";
		if (item != null)
		{
			// Another example: title "Song", no artist, album "Live" and year "2001" give "Song
			// (Live, 2001)".
			s = item.title;
			if (s == null || s.length() <= 0)
			{
				// An untitled item shows its URI, or nothing, and never the bracketed details.
				s = item.uri;
				if (s == null || s.length() <= 0)
				{
					s = "";
				}
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// With no details at all, the bare title is returned without brackets.
				if (hasArtist || hasAlbum || hasYear)
				{
					s += " (";
					
					if (hasArtist)
					{
						s += artist;
						// After the first present detail, each further one is joined by a comma
						// and a space, always in the order artist, album, year.
						if (hasAlbum)
						{
							s += ", " + album;
						}
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						// Without an artist, the album leads. Album "Live" plus year "2001" gives
						// "Live, 2001" inside the brackets.
						s += album;
						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}
					
					s += ")";
				}
			}
		}
		
		return s;
	}

	private String describeItem(AudioItem item)
	{
		String s = formatTrackTitle(item);
		// The URI is only appended to a titled item; an untitled one already shows its URI
		if (item != null && item.title != null && item.title.length() > 0 && item.isWebUrl() == true)
		{
			if (s.length() > 0)
			{
				s += " ";
			}
			s += item.uri;
		}
		
		// The result is always wrapped in the "listening to" text.
		return getString(R.string.listening_to, s);
	}
	
	/**
	 * Most controls act on the service only when this is true; otherwise they act on the local
	 * list.
	 */
	private boolean isServicePlayingPlaylist()
	{
		// Also false when either list is null, so a caller can use audioService after a true
		// result without checking it again.
		return (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist()) == true);
	}

	/**
	 * -1 means the icon color is read from the toolbar theme. Shuffle and repeat use iconColorOff;
	 * all other controls use iconColorOn.
	 */
	private void applyToolbarTheme(int iconColor)
	{
		if (iconColor == -1)
		{
			// A theme id of 0 means the attribute is not set. iconColorOn then keeps its previous
			// value.
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				iconColorOn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			iconColorOn = iconColor;
		}
		
		// The off color falls back to the on color when the theme can't be resolved.
		iconColorOff = iconColorOn;

		// The theme is looked up again here because the first lookup runs only on the -1 path, and
		// the inactive tint is needed on both paths.
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// ThemeUtils derives the inactive tint from the on color, so shuffle and repeat follow
			// whatever on color was just chosen.
			iconColorOff = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), iconColorOn);
		}
		
		// Each lookup is null-checked because the controls come from the stub inflated in
		// onCreate, and it may have produced nothing.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(iconColorOn);
		}
		
		// A local variable is used here, so the currentTimeView field is not updated by this
		// lookup.
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(iconColorOn);
		}
		
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(iconColorOn);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists, so it still reaches saved state and
		// the placeholder checks.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String text)
	{
		// Caching the view here is also what lets the blink runnable toggle it, since that
		// runnable never looks the view up itself.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Draws the seek bar only when the service is playing this list; otherwise the bar is
	 * disabled.
	 */
	private void updateSeekBar()
	{
		// Looked up each time because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Stays false without a service, which disables the bar below.
			boolean trackPlaying = false;
			if (audioService != null)
			{
				trackPlaying = isServicePlayingPlaylist();
			}
			
			if (trackPlaying == true)
			{
				seekBar.setEnabled(true);
				// Before the player is prepared, the bar is enabled but reset to 0, and neither
				// the max nor the time texts are set.
				if (audioService.isPrepared() == true)
				{
					// Max and progress use the service's duration and position directly, in the
					// same unit that TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());
					// setTrackTitle caches the view again, so later calls leave the title to the
					// NOW_PLAYING_TEXT broadcasts.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 means an unknown position and shows as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// The duration is read a second time for the total text. -1 here also shows as
					// 0:00.
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// The once-a-second refresh starts only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Setting a new listener replaces the previous one, so redrawing the bar never
				// stacks listeners.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service still plays this list.
						// The time text follows the drag even when no seek is sent.
						if (fromUser == true && audioService != null)
						{
							if (isServicePlayingPlaylist() == true)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Whenever the bar is drawn for this list, the play and pause buttons are set from
				// the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// A disabled bar keeps whatever progress it last showed.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays, so a pause or stop ends the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// seekBar is null after onStop, which also ends the chain at the next run.
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Pause shows only when playing is true and the service plays this list. Exactly one of play
	 * and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing == true && isServicePlayingPlaylist() == true)
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// GONE rather than INVISIBLE, so the hidden button takes no layout space and the
			// visible one sits in the same spot.
			if (playing == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stores the request, then opens the WRITE_SETTINGS screen for this package, and
	 * onActivityResult continues from there. Declining or cancelling clears the stored request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Settings opens its screen for the package named in this fixed string, so
						// the string must match the application id.
						intent.setData(Uri.parse("package:com.mivorio.dev598876.app709455"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					}
					// The cancel button and any other choice both drop the pending request, so a
					// later result finds nothing to resume.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			// Dismissing with back is handled the same way as the cancel button.
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		});
	}
	
	/**
	 * type picks the sound kind (1 ringtone, 2 notification, 3 alarm) and doubles as the
	 * permission request code. position is the playlist row. Both stay in the pending fields
	 * until a result arrives.
	 */
	private void requestStoragePermission(final int type, final int position)
	{
		// Example: choosing notification on row 4 with WRITE_SETTINGS granted stores type 2 and
		// position 4. If storage must still be asked for, a grant comes back as request code 2,
		// and onRequestPermissionsResult runs setAsRingtone(4, TYPE_NOTIFICATION).
		pendingPermissionType = type;
		pendingPermissionPosition = position;
		
		// The rationale path and the direct request both end in onRequestPermissionsResult, with
		// the type as the request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// A rationale dialog is shown first only when the system asks for one. Its positive
			// button requests the permission with the same request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field rather than type. The field still holds the same
								// value unless another request replaced it while this dialog was
								// open.
								ActivityCompat.requestPermissions(Audio227898.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// With the permission already held, the sound is set at once and the pending request
			// is cleared.
			switch (type)
			{
				// A type other than 1, 2 or 3 sets nothing but still clears the pending request
				// below.
				case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
			}
			
			pendingPermissionType = -1;
			pendingPermissionPosition = -1;
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the previous one.
	 */
	private void showToast(String text)
	{
		// Null or empty text shows nothing and leaves any current toast as it is.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				// Created with empty text and filled through setText, so the same instance can
				// carry any later message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The preference is read first, and OFF is the default when none is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}

	/**
	 * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the plain icon and differ only
	 * in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			switch (mode)
			{
				case OFF:
				{
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					v.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Any other mode gets the OFF look: the plain icon with the off tint.
				default:
				{
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist, the indicator and the preferences. The
	 * preference is what getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(REPEAT_MODE_PREF, mode.name());
				// commit writes synchronously, so the new mode is stored before the toast appears
				// and before any later getRepeatMode call.
				edit.commit();
			}
		}
		
		// Menu calls pass null and show no toast.
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}
	
	/**
	 * The preference is read first, and SEQUENTIAL is the default when none is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException when the stored name matches no ShuffleMode
			// constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Shuffle on and off share the shuffle icon and differ only in tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton v = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			switch (mode)
			{
				// SHUFFLE only retints the button. It keeps whatever drawable it already shows,
				// which the layout or the SEQUENTIAL branch has set.
				case SHUFFLE:
				{
					v.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
				{
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Only SHUFFLE reorders a list here; SEQUENTIAL just sets the mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			// Each switch to SHUFFLE reshuffles, even when shuffle was already on, for example
			// when it is chosen again from the menu.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle again if both lists are the same
				if (playlist == null || serviceList.isSameList(playlist) == false)
				{
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PLAYLIST_MODE_PREF, mode.name());
				edit.commit();
			}
		}
		
		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}
	
	/**
	 * Any type other than the three RingtoneManager kinds throws IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		String s;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				s = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				s = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				s = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return s;
	}
	
	/**
	 * Below API 23 there is no runtime check, so this is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Settings.System.canWrite exists only from API 23, hence the version check.
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}

	/**
	 * Without a TelephonyManager the device is assumed to have a phone.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			// PHONE_TYPE_NONE marks a device without a voice radio, where only notification and
			// alarm sounds can be set.
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}
		
		return hasPhone;
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist, a valid position, a non-live
	 * item. A ringtone also needs a phone radio; notification and alarm sounds do not.
	 */
	private void setAsRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An invalid position leaves the item null, which leads to the could-not-get-item
				// toast below.
				if (playlist.isValidIndex(position) == true)
				{
					item = playlist.get(position);
				}
				
				if (item != null)
				{
					// Live items are rejected before the phone check, with the sound type's name
					// in the message.
					if (item.type.isLiveStream() == true)
					{
						// getTypeName needs a RingtoneManager type here, not the 1 to 3 codes used
						// for permissions.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (hasPhone() == true || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, its playlist folder and the type go to SetRingtoneService.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev598876.app709455.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev598876.app709455.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// The list index is set before the service is handed the list.
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			// The item only gates the request; the service receives the position as TRACK_INDEX.
			item = adapter.getItem(position);
		}
		
		// Without a bound service nothing is played; only the list's index has moved.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// These are set on the service object before the intent is sent, so the service
			// already holds them when it handles the play action.
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			
			// The play action string comes from the service itself, and the intent targets the
			// service's own class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev598876.app709455.extra.TRACK_INDEX", position);
			startService(intent);
			// Nulling the view makes updateSeekBar take the title from the service again.
			trackTitleView = null;
			// When the service is not bound yet, the seek bar is drawn later, in
			// onServiceConnected.
			if (serviceBound == false)
			{
				serviceBindRequested = true;
				// Binds with the same intent. serviceBindRequested keeps onStart from binding a
				// second time before this connection arrives.
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void expandPlaylist()
	{
		// PlaylistManagerReceiver stops the spinner started below when PLAYLIST_EXPANDED arrives
		// or an ERROR carries ERROR_EXPANDING.
		Intent intent = new Intent(Audio227898_PlaylistManager.Actions.EXPAND, null, getApplicationContext(), Audio227898_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheLocation = DEFAULT_PLAYLIST_CACHE_PATH;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The expander takes the stored modes, so the rebuilt list keeps the current shuffle and
		// repeat choices.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClassName = getClass().getName();
		// The playlist goes over through a static field. The intent carries only resource ids, the
		// file name and the save flag.
		Audio227898_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The track arrays are sent by resource id, not by their contents.
		intent.putExtra(Audio227898_PlaylistManager.Extras.FILES_RES_ID, R.array.Audio227898_track_files);
		intent.putExtra(Audio227898_PlaylistManager.Extras.TITLES_RES_ID, R.array.Audio227898_track_titles);
		intent.putExtra(Audio227898_PlaylistManager.Extras.DESCRIPTIONS_RES_ID, R.array.Audio227898_track_descriptions);
		intent.putExtra(Audio227898_PlaylistManager.Extras.TRACK_TYPES_RES_ID, R.array.Audio227898_track_types);
		intent.putExtra(Audio227898_PlaylistManager.Extras.FILENAME, DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra(Audio227898_PlaylistManager.Extras.SAVE_AFTER_EXPANDING, true);
		startService(intent);
		
		// If the menu is not built yet, the spinner starts once it is.
		startRefreshAnimation();
	}

	/**
	 * The adapter is created once; later calls only swap its playlist.
	 */
	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// The activity is passed for the context and for both listener roles: row taps and
				// context menu creation.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio227898));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// getPreferences is private to this activity and separate from the PREFS_NAME file
			// that holds the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Scrolls back to the row saved by saveListPosition, or to 0 when nothing was
				// saved.
				int selected = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					// Example: if saveListPosition stored 12, the list reopens scrolled to row 12;
					// with nothing stored it opens at row 0.
					layoutManager.scrollToPosition(selected);
				}
			}
			
			// onServiceConnected also clears pendingStart, so the first track starts from
			// whichever of the two runs first with both a list and a service present.
			if (pendingStart == true && playlist != null && audioService != null)
			{
				boolean isMatching = playlist.isSameSource(audioService.getPlaylist());
				// On a fresh launch the first track plays only when the service has ended, or is
				// paused on a different list. Once both sides are present, pendingStart is cleared
				// either way.
				if (audioService.isStopped() == true || (audioService.isPaused() == true && isMatching == false))
				{
					playTrack(0);
				}
				
				pendingStart = false;
			}
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Only the first fully visible row is stored, so a partly scrolled-off top row is not
			// kept.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is saved instead.
			if (position == -1)
			{
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", position);
					if (playlist != null)
					{
						// The list's state name and current index are stored in the same file,
						// next to the scroll row.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void startRefreshAnimation()
	{
		// With no menu item yet, the request is remembered in startProgressWhenReady and kept in
		// saved state.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a queued spinner request is dropped as well.
		startProgressWhenReady = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(Audio227898_PlaylistManager.Actions.SAVE, null, this, Audio227898_PlaylistManager.class);
		intent.putExtra(Audio227898_PlaylistManager.Extras.FILENAME, DEFAULT_PLAYLIST_FILENAME);
		// The list goes over through a static field before the save starts.
		Audio227898_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping the track it is on. If
	 * the service list fails both isEqualTo() and isSameSource() against the new list, the method
	 * returns early and the service keeps its own list. With no service list at all, the new list
	 * is handed over as is.
	 */
	private void syncServicePlaylist(Playlist list)
	{
		if (audioService != null && list != null)
		{
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null)
			{
				Playlist.debugCheck();
				// isEqualTo is checked against the playlist field, while isSameSource and the
				// index lookup use the list argument. Every caller here passes the field itself,
				// so both refer to the same list.
				if (currentServicePlaylist.isEqualTo(playlist) == false)
				{
					if (currentServicePlaylist.isSameSource(list) == false)
					{
						return;
					}

					int currentIndex = currentServicePlaylist.getCurrentIndex();
					// The service index is trusted only while it still points at the item the
					// service is on. Otherwise the item is looked up in the new list, first as an
					// item and then by its URI. For example, if the service reports index 3 but
					// the playing item sits at 5 in the new list, the new list's index becomes 5.
					if (currentIndex == -1 || AudioItem.areSame(currentServicePlaylist.get(currentIndex), audioService.getCurrentItem()) == false)
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = list.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = list.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// A lookup that finds nothing leaves -1, and then the new list keeps the index
					// it already had.
					if (list.isValidIndex(currentIndex) == true)
					{
						list.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state even when no index was changed.
				list.state = audioService.getState();
			}

			// As everywhere in this class, startPosition is reset to 0 whenever a list is handed to
			// the service.
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}
	
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Each item id is the
	 * row's position, read back in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position) == true)
		{
			AudioItem item = playlist.get(position);
			if (item != null)
			{
				// The track info entry is offered only for a real item. A null item gets a generic
				// header and only the sound and share entries.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone is offered only on devices with a phone radio.
			if (ringtoneAllowed == true && hasPhone() == true)
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed == true)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed == true)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed == true)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio227898_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screen's class list is the launcher's class array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return appChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_MANAGE_WRITE_SETTINGS:
			{
				// Back from the system settings screen. With the permission granted, the stored
				// request moves on to the storage step; otherwise it is dropped.
				if (canWriteSettings() == true)
				{
					// Both fields must still be set. A cancel in the meantime leaves nothing to
					// resume.
					if (pendingPermissionType != -1 && pendingPermissionPosition != -1)
					{
						requestStoragePermission(pendingPermissionType, pendingPermissionPosition);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
				}
			}
		}
		
		// The base class also receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service is handed this list before every play, so pressing play switches
					// it to this screen's list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the list's current index, or at 0 with no playlist.
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev598876.app709455.extra.TRACK_INDEX", trackIndex);
					// Carries the same PLAYER_TYPE value as the bind intent sent in onStart.
					intent.putExtra("com.mivorio.dev598876.app709455.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to the service whatever list it is on, unlike previous and
					// next.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on another list, prev and next only move this list's index
				// and redraw the rows.
				if (isServicePlayingPlaylist() == true)
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// The local list moves its index, and notifyDataSetChanged redraws the rows so
					// the new current row shows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServicePlayingPlaylist() == true)
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes. Any mode other than SEQUENTIAL counts as
				// on and is turned off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	private boolean retainingInstance;
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The first visible row is saved on every pause, so setupAdapter can scroll back to it
		// after recreation.
		saveListPosition();
		
		retainingInstance = false;
	}

	/**
	 * Saved and restored so the track info dialog shows the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set by the track info menu choice and cleared by
	 * showTrackInfo, a cancel, a failed asset open or onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the refresh
	 * action is removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it true only for
	 * expandable lists.
	 */
	private boolean needRefreshAction;

	/**
	 * Returns false for a null URI or one equal to lastBadHtml, and a fresh fetch is then skipped.
	 */
	private boolean hasNewHtml(String uri)
	{
		boolean newHtml = true;
		if (uri == null || uri.equals(lastBadHtml) == true)
		{
			newHtml = false;
		}
		
		return newHtml;
	}
	
	/**
	 * The steps of showTrackInfo that the lookup helpers take themselves: forget the pending item,
	 * forget the task, and start the newly shown dialog scrolled to the top.
	 */
	static void clearPendingTrackItem(Audio227898 activity)
	{
		activity.pendingTrackItem = null;
	}
	
	static void clearTrackInfoTask(Audio227898 activity)
	{
		activity.trackInfoTask = null;
	}
	
	static void resetTrackInfoScroll(Audio227898 activity)
	{
		activity.trackInfoScrollY = 0;
	}
	
	/**
	 * Called when a fetch ends. All dialog work is posted to the handler, which runs on the thread
	 * that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Cleared first so a state save after this point does not restart the fetch.
		pendingTrackItem = null;
		trackInfoTask = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the progress dialog rather than just hiding it, so the
					// next fetch builds a new one through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");
					// TrackInfo.empty() is compared by identity and means no stream data came
					// back.
					if (info != null && info != TrackInfo.empty())
					{
						if (info.getSongTitle().length() > 0)
						{
							// The stream's own title goes under the item title, after a blank
							// line.
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String status;
						// Any non-zero status counts as online.
						if (info.streamStatus != 0)
						{
							status = getString(R.string.metadata_status_online);
						}
						else
						{
							status = getString(R.string.metadata_status_offline);
						}
						// Builds one line each for status, current and unique listeners, peak,
						// maximum and bitrate, joined by the platform line separator.
						trackInfoShoutcast = 
							status + newline
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always blank here, so their sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description always comes from the item itself, whatever the stream
					// returned.
					trackInfoDescription = item.description;
					// A newly shown dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					// Set before showDialog, because onPrepareDialog fills the fields only while
					// this is true.
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				// Cancelable, so the back key reaches the cancel listener below.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closing the dialog either way clears showingTrackInfo, so saved state no
						// longer records it as open.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// No buttons are added, so cancelling is the only way to stop the fetch from this
				// dialog.
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and forgets the item.
						if (trackInfoTask != null)
						{
							// cancel(true) may interrupt the background thread. A cancelled
							// AsyncTask never calls onPostExecute, so no result dialog follows.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				// Any other id goes to the base class.
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		// One listener serves both buttons and tells them apart by the which argument.
		alertBuilder.setPositiveButton(android.R.string.ok, listener);
		alertBuilder.setNegativeButton(android.R.string.cancel, listener);
		alertBuilder.setOnCancelListener(cancelListener);
		alertBuilder.create().show();
	}
	
	/**
	 * The group id picks the action and the item id carries the playlist position, as set in
	 * onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		// An item id of -1 carries no position and goes to the base class.
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					// Ringtone, notification and alarm first need WRITE_SETTINGS on API 23 and up.
					// The storage step then follows from onActivityResult.
					if (ringtoneAllowed == true)
					{
						if (canWriteSettings() == true)
						{
							requestStoragePermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationSoundAllowed == true)
					{
						if (canWriteSettings() == true)
						{
							requestStoragePermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmSoundAllowed == true)
					{
						if (canWriteSettings() == true)
						{
							requestStoragePermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4:
				{
					if (shareAllowed == true)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem pitem = playlist.get(position);
							if (pitem != null)
							{
								String text = describeItem(pitem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId));
								}
								// ACTION_SEND with text/plain offers every app that accepts shared
								// text.
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(Audio227898.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio227898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem pitem = playlist.get(position);
						if (pitem != null)
						{
							// The fetch itself starts in onPrepareDialog, which reads
							// pendingTrackItem.
							pendingTrackItem = pitem;
							
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem pitem = playlist.get(position);
						// Live streams and items that are not cacheable are never downloaded.
						if (pitem != null && pitem.isDownloadable() == true && pitem.type.isLiveStream() == false)
						{
							// Calls the bound cache service directly. Without one, the same
							// request goes as an intent that also starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.download(pitem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev598876.app709455.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", pitem.uri);
								// AUTOPLAY is true here and false in group 12.
								intent.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem pitem = playlist.get(position);
						if (pitem != null && pitem.isDownloadable() == true && pitem.type.isLiveStream() == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(pitem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev598876.app709455.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", pitem.uri);
								intent.putExtra("com.mivorio.dev598876.app709455.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem pitem = playlist.get(position);
						if (pitem != null)
						{
							audioCacheService.cancelDownload(pitem.uri);
						}
					}
					break;
				}
				case 14:
				{
					// Groups 14 and 15 both play the row through playTrack.
					playTrack(position);
					break;
				}
				case 15:
				{
					playTrack(position);
					break;
				}
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop act only when the row is the item the service is playing
						// from this list.
						if (playlist.isSameSource(audioService.getPlaylist()) == true && playlist.isCurrentIndex(position) == true)
						{
							// startPosition and autoStart are reset before pausing, just as before
							// every play.
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameSource(audioService.getPlaylist()) == true && playlist.isCurrentIndex(position) == true)
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean tryPlayAgain = false;
						boolean updateList = false;
						if (playlist.isSameSource(audioService.getPlaylist()) == true)
						{
							// For the playing row, playback seeks to 0 and the cached progress is
							// reset. For any other row only the cached progress is reset, which
							// needs a bound cache service.
							if (playlist.isCurrentIndex(position) == true)
							{
								updateList = true;
								audioService.startPosition = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
							}
							else
							{
								tryPlayAgain = true;
							}
						}
						else
						{
							tryPlayAgain = true;
						}

						if (tryPlayAgain == true)
						{
							if (audioCacheService != null)
							{
								updateList = true;
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
						}
						
						if (updateList == true)
						{
							// The rows are redrawn so the reset progress shows.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem pitem = playlist.get(position);
						if (pitem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(pitem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev598876.app709455.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev598876.app709455.extra.FROM_URI", pitem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					// Unknown groups go to the base class.
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio227898_activity_title);
		
		// The controls layout replaces the stub before any control is looked up below.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			View inflated = null;
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set inside the inflated layout, rather than giving the inflated
			// view a new one.
			stub.setInflatedId(View.NO_ID);
			inflated = stub.inflate();

			if (inflated == null)
			{
				// If inflation gives nothing, the stub is hidden, and the lookups below find no
				// controls.
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton ib;
		
		ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}

		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used here and elsewhere without a null check, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean isLoading = false;
		boolean wasShowingTrackInfo = false;
		
		// -1 marks an app label that has not been read yet.
		if (appLabelResId == -1)
		{
			appLabelResId = AppInfo.getLabelResId(this);
		}
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);
			// A non-null item means a fetch was running when state was saved. The restored
			// progress dialog calls onPrepareDialog, which starts the fetch again for this item.
			pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				// A track info fetch in progress counts as showing track info, so the playlist
				// load below uses a max age of 0.
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_IS_EXPANDABLE);
		}
		
		// pendingStart is set only on a fresh launch, never after a restore, so recreating the
		// screen does not restart playback.
		pendingStart = false;
		if (savedInstanceState == null)
		{
			pendingStart = true;
		}
		
		// While the manager is still loading, its broadcast delivers the playlist, and this start
		// only restores the refresh state.
		isLoading = Audio227898_PlaylistManager.isLoading(this);
		if (isLoading == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio227898_track_types, R.array.Audio227898_track_files);
			if (playlistExpandable == true)
			{
				long expireMilliseconds = 0;
				if (showingTrackInfo == false && wasShowingTrackInfo == false)
				{
					// One day, passed as MAX_AGE_MILLISECS. 0 is passed instead when track info was
					// showing or being fetched.
					expireMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				// PlaylistManagerReceiver sets up the list on PLAYLIST_LOADED and expands it on
				// PLAYLIST_NOT_LOADED.
				Intent intent = new Intent(Audio227898_PlaylistManager.Actions.LOAD, null, this, Audio227898_PlaylistManager.class);
				intent.putExtra(Audio227898_PlaylistManager.Extras.FILENAME, DEFAULT_PLAYLIST_FILENAME);
				intent.putExtra(Audio227898_PlaylistManager.Extras.MAX_AGE_MILLISECS, expireMilliseconds);
				startService(intent);
				
				// The refresh action is offered only for lists that can be expanded.
				needRefreshAction = true;
			}
			else
			{
				// A list without expandable resource tracks is built right here from the resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheLocation = DEFAULT_PLAYLIST_CACHE_PATH;
				expander = expander.fromResources(this, R.array.Audio227898_track_files, R.array.Audio227898_track_titles, R.array.Audio227898_track_descriptions, R.array.Audio227898_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				// This runs before onStart binds the service, so on a fresh launch the first track
				// is started later, from onServiceConnected.
				setupAdapter();
			}
		}
		else
		{
			// After a restore these values come from the bundle; only a fresh launch works them
			// out again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio227898_track_types, R.array.Audio227898_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A refresh that is already running keeps its spinner after recreation.
			if (Audio227898_PlaylistManager.isExpanding(this) == true)
			{
				startRefreshAnimation();
			}
		}
		
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContainer;
		
		adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);
		
		Display disp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
		{
			rotation = disp.getRotation();
		}

		// -1 makes applyToolbarTheme read the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// A running track info fetch is cancelled so it does not outlive the activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		// With the reference gone, isServicePlayingPlaylist returns false for anything that still
		// runs afterwards.
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled == true)
		{
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept only while the refresh action is shown. A spinner requested
		// before the menu existed starts here.
		if (needRefreshAction == true)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(infl, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// Stop is sent whatever list the service is on.
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Shuffle choices leave handled false, so the base class also sees them.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat changes from the menu need a loaded playlist; shuffle changes do not.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String text = "";
				// Only a prepared player supplies the now-playing text. Otherwise the list's
				// current item is described, if it has one.
				if (audioService != null && audioService.isPrepared() == true)
				{
					String title = "";
					title = audioService.getNowPlayingText();
					// The "no track" placeholder is never shared as a title.
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
					{
						text = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					// A URI is added only for items whose isWebUrl() is true.
					if (currentItem != null && currentItem.isWebUrl() == true)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}

				// With nothing else to share, the app label goes into the "listening to" text.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelResId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				// Started directly rather than through a chooser.
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved first so the rebuilt list can return to it.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This entry only shows a toast; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
		}

		if (handled == false)
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs before every show of a managed dialog, including the shows restored after
		// recreation.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// The fields are filled only while showingTrackInfo is set. Each empty section hides
			// its heading, divider and text together.
			if (showingTrackInfo == true)
			{
				// onCreateDialog sets trackInfoView, and it always runs before the first prepare
				// of the same id.
				if (trackInfoView != null)
				{
					TextView tv;
					
					View header;
					View divider;
					
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							tv.setText(trackInfoTitle);
						}
						else
						{
							// An empty title shows the no-title text rather than a blank line.
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					
					header = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
						
					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
						
					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
						
					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
						
					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							// Only the description branch restores the scroll, so a dialog without
							// a description opens at the top.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			if (pendingTrackItem != null)
			{
				AudioItem item = pendingTrackItem;
				// Live items go to TrackInfoTask with their URI. Other items have their tags read
				// from an asset or from their URI.
				if (item.type.isLiveStream() == true)
				{
					// A live item is fetched only when its URI differs from lastBadHtml. Otherwise
					// the dialog shows empty info straight away.
					boolean newHtml = hasNewHtml(item.uri);
					if (newHtml == true)
					{
						Audio227898_LiveInfoListener listener = new Audio227898_LiveInfoListener(this, item);
						TrackInfoTask task = new TrackInfoTask(listener);
						// Stored before execute, so the progress dialog's cancel listener can
						// reach the task.
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// showTrackInfo posts its dialog work, so the progress dialog is removed
						// only after this prepare has returned.
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					Audio227898_FileInfoListener listener = new Audio227898_FileInfoListener(this, item);
					if (item.isAsset() == true)
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						
						try
						{
							String filename = item.uri;
							AssetFileDescriptor afd = null;

							// Asset items are opened under the playlist folder when one is set.
							// For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							String subfolder = (playlist != null) ? playlist.audioFolder : null;
							if (subfolder != null && "".equals(subfolder) == false)
							{
								filename = subfolder + "/" + filename;
							}

							// openFd throws IOException when the asset cannot be opened as a
							// descriptor.
							afd = getAssets().openFd(filename);
							// AssetTrackInfoTask closes the descriptor when it finishes, whether
							// or not the tags were read.
							task.execute(afd);
						}
						catch (IOException ioex)
						{
							// On a failed open the pending state is cleared and the failure is
							// reported through the handler.
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio227898_InfoFailureRunnable(Audio227898.this, item));
							}
						}
					}
					else
					{
						// Items that are neither live nor assets have their tags read from their
						// URI by StreamTrackInfoTask.
						StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, Audio227898_NoItemRunnable is posted instead of starting a fetch.
				if (handler != null)
				{
					handler.post(new Audio227898_NoItemRunnable(Audio227898.this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entry matching the stored shuffle mode is checked.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				
				int modeId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeId = R.id.shuffle_mode_off;
				}
				else
				{
					modeId = R.id.shuffle_mode_on;
				}
				MenuItem sel = subMenu.findItem(modeId);
				if (sel != null)
				{
					sel.setChecked(true);
				}
			}
		}
		
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu subMenu = mi.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				
				int modeId;
				switch (mode)
				{
					case ONE_TRACK:
					{
						modeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						modeId = R.id.repeat_mode_all;
						break;
					}
					// default sits with OFF, so any other mode checks the off entry.
					default:
					case OFF:
					{
						modeId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem sel = subMenu.findItem(modeId);
				if (sel != null)
				{
					sel.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the type passed to requestStoragePermission: 1 ringtone, 2
		// notification, 3 alarm. The row position comes from pendingPermissionPosition.
		switch (requestCode)
		{
			case 1:
			{
				// An empty result array means the request was interrupted, and it is treated the
				// same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Request codes other than 1 to 3 belong to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared after any result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// AdLoader is told of the restart only for expandable lists.
		if (playlistExpandable == true)
		{
			AdLoader.onActivityRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set here and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// A pending fetch is saved so that onCreate counts it as showing track info.
		if (pendingTrackItem != null)
		{
			state.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
		}
		state.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);
		state.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read only while the dialog is showing. Otherwise it is not stored
		// and restores as 0.
		if (showingTrackInfo == true && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		state.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(EXTRA_IS_EXPANDABLE, playlistExpandable);
		state.putString(EXTRA_STATUS_TEXT, statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read on every start, so a changed preference takes effect on return.
		preferredStreamType = PodcastPreferences.getPlayerType(this);
		
		// serviceBindRequested prevents a second bind while the first connection is still pending.
		// Both flags are reset in onStop after unbinding.
		if (this.serviceBound != true && this.serviceBindRequested == false)
		{
			serviceBindRequested = true;
			// The bind intent carries the START action and the same PLAYER_TYPE value as the play
			// button.
			Intent intent = new Intent("com.mivorio.dev598876.app709455.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev598876.app709455.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and unregistered in onStop. The null checks
		// keep each register paired with one unregister.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev598876.app709455.broadcast.STATE_CHANGED");
			audioReceiver = new AudioServiceReceiver();
			filter.addAction("com.mivorio.dev598876.app709455.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev598876.app709455.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev598876.app709455.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev598876.app709455.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev598876.app709455.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Manager broadcasts reach this screen only between onStart and onStop, since this
			// receiver is unregistered in onStop.
			IntentFilter filter = new IntentFilter(Audio227898_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
			filter.addAction(Audio227898_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
			filter.addAction(Audio227898_PlaylistManager.Broadcasts.PLAYLIST_SAVED);
			filter.addAction(Audio227898_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED);
			filter.addAction(Audio227898_PlaylistManager.Broadcasts.ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the seek bar from a service that is already bound. A new binding redraws it in
		// onServiceConnected.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable == true)
		{
			// An expandable list is written to its file on every stop, unless a save is still
			// running.
			if (Audio227898_PlaylistManager.isSaving(this) == false)
			{
				savePlaylist();
			}
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still pending is given up too, so it does not outlive the stop.
		if (serviceBound == true || serviceBindRequested == true)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so these views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// This also resets startProgressWhenReady.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor)
	{
		// -1 means no swatch color, and the controls keep their background.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}

		// The swatch's text color tints the controls. -1 makes applyToolbarTheme read the theme
		// instead.
		applyToolbarTheme(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private boolean pendingStart;
	/**
	 * Inflated in onCreateDialog and kept, so onPrepareDialog and onSaveInstanceState can find its
	 * views.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * volatile, so a write from any thread is seen by reads on the main thread.
	 */
	volatile String lastBadHtml;
	

	/**
	 * This is where the local list is merged with the service's own list. On a first launch,
	 * playback may begin here.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder, or the cast throws ClassCastException.
			ServiceBinder binder = (ServiceBinder)service;
			// The service instance comes from the reference held by the binder.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			
			AudioService.PlayerState state = audioService.getState();
			// A paused player shows a blinking time from the moment the screen binds.
			if (state == AudioService.PlayerState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist svclist = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list without
				// starting it.
				if (svclist == null || svclist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// When the lists match, this activity adopts the service's instance, so index
					// and mode changes made in the service show in the rows.
					boolean synced = playlist.isSameSource(svclist);
					if (synced == true)
					{
						playlist = svclist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				
				// On a fresh launch the first track starts once the service is bound, under the
				// same conditions as in setupAdapter.
				if (pendingStart == true)
				{
					if (audioService.isStopped() == true || (audioService.isPaused() == true && playlist.isSameSource(audioService.getPlaylist()) == false))
					{
						playTrack(0);
					}
					
					pendingStart = false;
				}
			}

			// The indicators read their modes from the preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// audioService keeps its reference after a disconnect; only the bound flag drops.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// Gets the cache service the same way, through the binder's reference.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			// Points the cache service at this activity's own cache file.
			audioCacheService.switchCache(DEFAULT_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheStore = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache service's per-item flags with the files on disk and with what the audio
	 * service is playing. activity must be set before execute, since every access goes through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity is held explicitly, and its fields are read from the background thread.
		 */
		Audio227898 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changedAnything = false;
			
			// Without both a list and a cache service nothing is checked, and the result is false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Read once per run, so every item in the loop sees the same rule.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean matches = activity.playlist.isSameSource(activity.audioService.getPlaylist());
					
					// When the service is on a different list, current stays the empty item and no
					// row counts as playing.
					AudioItem current = AudioItem.empty();
					if (matches == true)
					{
						current = activity.audioService.getCurrentItem();
					}
					
					int count = activity.playlist.size();
					
					// Cancellation is checked before each item, so the cancel in onStop ends the
					// loop early.
					for (int i = 0; i < count && isCancelled() == false; ++i)
					{
						AudioItem item = activity.playlist.get(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(current);
							
							if (activity.audioCacheService.hasItem(uri) == true)
							{
								// Example: an item marked downloaded whose cached file was deleted
								// gives fileExists false. Its flag is then cleared, and the rows
								// are redrawn in onPostExecute.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded == true)
								{
									// When the cache is disabled, the file is treated as
									// missing. The downloaded flag is then cleared even if the
									// file is still on disk.
									boolean fileExists = (cacheEnabled == true && fileExists(uri) == true);
									if (fileExists == false)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changedAnything = true;
									}
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items are downloaded only when downloads are allowed and
								// the item is cacheable and not live.
								if (downloadAllowed == true && status == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() == true)
									{
										if (item.type.isLiveStream() == false)
										{
											activity.audioCacheService.download(item.uri, false, false);
										}
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									// A PLAYING or STREAMING status left on any item other than
									// the current one is reset to STOPPED.
									if (matches == false || isPlaying == false)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changedAnything = true;
									}
								}
							}
							
							// The current item then gets its live status. A stopped service leaves
							// the status as set above.
							if (matches == true && isPlaying == true)
							{
								if (activity.audioService.isPlaying() == true)
								{
									// isStreaming chooses STREAMING over PLAYING for the current
									// item.
									if (activity.audioService.isStreaming() == true)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changedAnything = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changedAnything = true;
									}
								}
								else if (activity.audioService.isPaused() == true)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changedAnything = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flags are checked; play
					// statuses are left unchanged.
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; ++i)
					{
						AudioItem item = activity.playlist.get(i);
						if (item != null)
						{
							String uri = item.uri;
	
							if (activity.audioCacheService.hasItem(uri) == true)
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded == true)
								{
									boolean fileExists = (cacheEnabled == true && fileExists(uri) == true);
									if (fileExists == false)
									{
										activity.audioCacheService.setDownloaded(uri, false);
										changedAnything = true;
									}
								}
							}
						}
					}
				}
			}
			
			// Tells onPostExecute whether the list needs redrawing.
			return changedAnything;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a boxed boolean, so the cast and unboxing hold for a
			// run that was not cancelled.
			Boolean changed = (Boolean)result;
			// A cancelled run or an unchanged cache leaves the list as it is.
			if (isCancelled() == false && changed.booleanValue() == true)
			{
				RecyclerView rv = activity.recyclerView;
				if (rv != null)
				{
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		private boolean fileExists(String uri)
		{
			boolean exists = false;
			// A null or empty URI, or no cache service, counts as a missing file.
			if (activity.audioCacheService != null && uri != null && uri.length() > 0)
			{
				String filename = activity.audioCacheService.getFilePath(uri);
				File file = new File(filename);
				exists = file.exists();
			}
			
			return exists;
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String intentAction = intent.getAction();

			// Every broadcast is ignored unless the service is playing a list that matches this
			// activity's list. Playback of any other list never drives these controls.
			if (isServicePlayingPlaylist() == true)
			{
				if ("com.mivorio.dev598876.app709455.broadcast.STATE_CHANGED".equals(intentAction) == true)
				{
					// The STATE extra must name a PlayerState constant. A missing or unknown name
					// makes valueOf throw.
					String s = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.STATE");
					
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
					switch (state)
					{
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							
							updatePlayPauseButtons(false);
							
							if (blinkHelper != null)
							{
								if (currentTimeView != null)
								{
									blinkHelper.stop();
									// Stopping the blink can leave the time hidden, so it is
									// forced visible.
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The "no track" placeholder stays in place; any other title is
							// cleared when playback stops.
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							{
								setTrackTitle("");
							}
							break;
						}
						case Preparing:
						{
							if (audioService != null)
							{
								// Preparing already counts as playing for the buttons, so pause
								// shows before playback begins.
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);
							
							if (blinkHelper != null)
							{
								if (currentTimeView != null)
								{
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}
						case Playing:
						{
							// Redrawing the whole bar also restarts the once-a-second progress
							// updater.
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							
							if (blinkHelper != null)
							{
								if (currentTimeView != null)
								{
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused:
						{
							updatePlayPauseButtons(false);
							
							if (blinkHelper != null)
							{
								// Paused starts the blink. Playing, Preparing and Stopped all stop
								// it and force the time visible.
								blinkHelper.start();
							}
							break;
						}
					}
					// The rows are redrawn after every state change so they show the new play
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev598876.app709455.broadcast.POSITION_CHANGED".equals(intentAction) == true)
				{
					if (seekBar != null)
					{
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mivorio.dev598876.app709455.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev598876.app709455.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) == true)
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.NOW_PLAYING_TEXT");
					// An empty text is shown as the "no track" placeholder. While stopped, a
					// non-empty text is blanked unless the current status is already that
					// placeholder.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							AudioService.PlayerState state = audioService.getState();
							if (state == AudioService.PlayerState.Stopped)
							{
								if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
								{
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev598876.app709455.broadcast.TRACK_CHANGED".equals(intentAction) == true)
				{
				}
				else if ("com.mivorio.dev598876.app709455.broadcast.ERROR".equals(intentAction) == true)
				{
					String s = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE");
					if (s != null)
					{
						// The error message replaces the title until the next text change.
						setTrackTitle(s);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_SET".equals(intentAction) == true)
			{
			}
			else if ("com.mivorio.dev598876.app709455.SetRingtoneService.ERROR".equals(intentAction) == true)
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if (Audio227898_PlaylistManager.Broadcasts.PLAYLIST_LOADED.equals(intentAction) == true)
			{
				// autoStart is decided against the list held before the replacement below. It is
				// true when the service had no list or was already on this one.
				boolean autoStart = false;
				if (audioService != null)
				{
					Playlist svclist = audioService.getPlaylist();
					if (svclist == null || svclist.isSameSource(playlist) == true)
					{
						autoStart = true;
					}
				}
				// The modes stored in the preferences win over whatever modes the loaded list
				// carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				
				// The manager hands the list back through a static getter, the counterpart of
				// setCurrentPlaylist.
				Playlist list = Audio227898_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					// Synced before setupAdapter, so the rows show the index the service is on.
					syncServicePlaylist(playlist);
					
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved again at once. The expanded branch below relies on
					// SAVE_AFTER_EXPANDING in the expand intent instead.
					savePlaylist();

					if (autoStart == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist() == true)
					{
						AudioService.PlayerState state = audioService.getState();
						// A paused service on this list gets the blinking time, as in
						// onServiceConnected.
						if (state == AudioService.PlayerState.Paused)
						{
							if (blinkHelper != null)
							{
								blinkHelper.start();
							}
						}
					}
				}
			}
			else if (Audio227898_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED.equals(intentAction) == true)
			{
				// When no saved list could be loaded, the list is rebuilt through expandPlaylist
				// instead.
				expandPlaylist();
			}
			else if (Audio227898_PlaylistManager.Broadcasts.PLAYLIST_EXPANDED.equals(intentAction) == true)
			{
				boolean autoStart = false;
				if (audioService != null)
				{
					Playlist svclist = audioService.getPlaylist();
					if (svclist == null || svclist.isSameSource(playlist) == true)
					{
						autoStart = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist list = Audio227898_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
	
					syncServicePlaylist(playlist);
					
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (autoStart == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner stops even when no list came back from the manager.
				stopRefreshAnimation();
			}
			else if (Audio227898_PlaylistManager.Broadcasts.PLAYLIST_SAVED.equals(intentAction) == true)
			{
			}
			else if (Audio227898_PlaylistManager.Broadcasts.ERROR.equals(intentAction) == true)
			{
				// STATUS carries a PlaylistStatus name. An unknown name makes valueOf throw.
				String s = intent.getStringExtra(Audio227898_PlaylistManager.Extras.STATUS);
				if (s != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					
					// Only an expansion error ends the refresh spinner; other statuses are ignored
					// here.
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}
}
