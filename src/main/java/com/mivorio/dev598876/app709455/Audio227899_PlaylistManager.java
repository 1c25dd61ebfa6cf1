/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a full playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Results go out as broadcasts, and a loaded or expanded
 * playlist is kept in a static field that other code reads through getCurrentPlaylist. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving helpers can query it with only a Context. CANCEL is
 * acted on in onStartCommand as soon as it arrives, not when the worker reaches it.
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

public class Audio227899_PlaylistManager extends IntentService
{
	/**
	 * Last status set by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
	 * so a status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The PlaylistFile of the most recent load or save; onDestroy and onStartCommand mark it
	 * CANCELLED from the main thread while the worker may be using it, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never reset here, so once true every later LOAD and EXPAND
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Shared across service instances and callers; written here only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio227899_PlaylistManager()
	{
		super("Audio227899_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads, isn't cancelled and passes the age check;
	 * otherwise it returns null. The clock is read before load, so age is measured from the start
	 * of the load. Example: maxAge of one day (86,400,000 ms) and a timestamp 2 hours earlier
	 * gives an age of 7,200,000 and FRESH; 25 hours gives STALE; a timestamp later than now gives
	 * a negative age and STALE, unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load sets no status here, as the caller reports it; a failed one is
				// stored as ERROR_LOADING. Either returns null.
				if( ! loader.isCancelled() && ! loader.hasFailed() )
				{
					long playlistAge = now - loader.timestamp;

					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge))
					{   // No age limit, or the file is recent enough to be read
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if( loader.hasFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && ! "".equals(filename))
		{
			Intent intent;

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile( playlist );

			if( loader != null )
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager", MODE_PRIVATE);

		if( preferences != null )
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if( prefsEditor != null )
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failing status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent;

		intent = new Intent();
		intent.setAction("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.STATUS", status.name());
		if( filename != null )
			intent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
		if( playlistId != null )
			intent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading( ContextWrapper context )
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving( ContextWrapper context )
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when no STATUS key exists; the stored string is parsed with valueOf,
	 * so it must be a PlaylistStatus name.
	 */
	private static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager", MODE_PRIVATE);
		if( preferences != null && preferences.contains("STATUS") )
		{
			status =  PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel any ongoing playlist loading, unless a save is in progress
		if( status != PlaylistStatus.SAVING )
		{
			// While saving, the loader is the one savePlaylist created, so it is left unmarked and
			// the write can finish.
			if( loader != null && ( loader.isPending() || loader.isRunning() ) )
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		// Cancel any ongoing playlist expanding
		if( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles one intent at a time in arrival order on the worker thread; each action first sets
	 * its in-progress status so the static helpers report it while the work runs.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( "com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.action.LOAD".equals(action) )
			{
				Intent resultIntent;
				String filename;
				long maxAgeMillis;
				Playlist playlist = null;
				
				setStatus( PlaylistStatus.LOADING );
				
				filename = intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME");
				// The default is one day.
				maxAgeMillis = intent.getLongExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if( filename != null && ! "".equals( filename ) )
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: a playlist that did load is dropped if a
					// CANCEL arrived meanwhile.
					if (cancelled
									|| (loader != null && loader.isCancelled())
									|| (expander != null && expander.isCancelled())
							)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory("android.intent.category.DEFAULT");

							// The playlist is published before the broadcast goes out
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(resultIntent);
						}
						else
						{
							resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							resultIntent.addCategory("android.intent.category.DEFAULT");
							// The status here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							resultIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.STATUS", status.name());
							resultIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(resultIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if( "com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.action.EXPAND".equals(action) )
			{
				Intent resultIntent;
				String playlistId = null;
				boolean save = false;
				String filename = null;
				Playlist playlist = null;
				
				setStatus( PlaylistStatus.EXPANDING );
				
				// A local copy of the static playlist, so the whole expansion works from one
				// source even if currentPlaylist is reassigned.
				Playlist source = currentPlaylist;
				if( source != null )
				{
					playlistId = source.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME");
					// A null filename still reads the save flag; savePlaylist then rejects it with
					// ERROR_SAVING.
					if( ! "".equals(filename) )
						save = intent.getBooleanExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, source.id );
						return;
					}
					else
					{
						Resources res;
						if( source != null && null != (res = getResources()))
						{
							expander = new Playlist.PlaylistExpander( source.id, source.name );
							if( expander != null )
							{
								String[] files;
                files = res.getStringArray(filesResId);
          String[] titles = res.getStringArray(titlesResId);
          String[] descriptions = res.getStringArray(descriptionsResId);
          String[] trackTypes = res.getStringArray(trackTypesResId);
          // The result inherits the source's cache location and its expand, shuffle, repeat and
          // owner settings; only the tracks come from the resource arrays.
          expander.cacheLocation = source.cacheLocation;
          expander.expandMode = source.expandMode;
          expander.shuffleMode = source.shuffleMode;
          expander.repeatMode = source.repeatMode;
          expander.ownerClassName = source.ownerClassName;
          playlist = expander.setTracks(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					
					if( (expander != null && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					}
					else if( playlist != null )
					{
						// EXPANDED is set and broadcast before any save, so a following save
						// replaces it with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if( playlist != null )
						{
							resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory("android.intent.category.DEFAULT");

							// The playlist is published before the broadcast goes out
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(resultIntent);
						}

						if( save )
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError( null, null );
				}
			}
			else if( "com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.action.SAVE".equals(action) )
			{
				String filename;

				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.mivorio.dev598876.app709455.PlaylistManager.extra.FILENAME");

				// savePlaylist sets SAVING again and reports the outcome for the shared current
				// playlist.
				savePlaylist(currentPlaylist, filename);
			}
			else if( "com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Already handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL can
	 * flag the running loader and expander at once; the intent still goes to super, which queues
	 * it, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null && "com.mivorio.dev598876.app709455.Audio227899.PlaylistManager.action.CANCEL".equals( intent.getAction()) )
		{
			cancelled = true;
			// Cancel any ongoing playlist loading or saving
			if( loader != null )
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;

			// Cancel any ongoing playlist expanding
			if( expander != null )
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
