/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile field and in SharedPreferences, so other components can poll progress through the
 * static readStatus helpers. The loaded or expanded playlist is kept in a static field, which
 * links the actions: a load or expand sets it, and a later expand or save reads it. A cancel
 * request is acted on in onStartCommand, before it is queued, so it can reach a loader or expander
 * that is already running.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Subclass of IntentService, which queues the intents it receives and stops itself once the queue
 * is empty, so these fields last for one service instance only.
 */
public class Audioplayer_1585552364_eff54154ab_PlaylistManager extends IntentService
{
	private static final String SERVICE_NAME = "Audioplayer_1585552364_eff54154ab_PlaylistManager";

	private static final String QUALIFIED_NAME = "com.elvovex.lagu_via_vallen_terbaru.Audioplayer_1585552364_eff54154ab.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.elvovex.lagu_via_vallen_terbaru.PlaylistManager";

	private static final String ACTION_LOAD = QUALIFIED_NAME + ".action.LOAD";

	private static final String ACTION_EXPAND = QUALIFIED_NAME + ".action.EXPAND";

	private static final String ACTION_SAVE = QUALIFIED_NAME + ".action.SAVE";

	private static final String ACTION_CANCEL = QUALIFIED_NAME + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = QUALIFIED_NAME + ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = QUALIFIED_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = QUALIFIED_NAME + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = QUALIFIED_NAME + ".broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = QUALIFIED_NAME + ".broadcast.ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS = "STATUS";

	/**
	 * Default age limit when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86400000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field rather than a local so that onStartCommand and onDestroy can mark a running
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance that loaded it, and so
	 * getLoadedPlaylist and setLoadedPlaylist can reach it without a service object.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Every action and broadcast name starts with this prefix, so a receiver can match all of them
	 * by it.
	 */
	public static String getActionPrefix()
	{
		return QUALIFIED_NAME + '.';
	}

	public Audioplayer_1585552364_eff54154ab_PlaylistManager()
	{
		super(SERVICE_NAME);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Builds an intent that asks for a load of the given file with no age limit. The caller
		// still has to start the service with it.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585552364_eff54154ab_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Carries the current status name, so a receiver can tell which kind of failure happened.
	 * Filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the playlist only when the saved copy is within the age limit. Otherwise it returns
	 * null, and status becomes STALE, NOT_FOUND or ERROR_LOADING (also for a failed load). A
	 * cancelled load returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long ageThresholdMillisecs)
	{
		Playlist loadedPlaylist = null;
		// Stored in the volatile field before the load starts, so a cancel that arrives meanwhile
		// can flag this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so the time spent reading the file does not count
				// towards the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed()))
				{
					// Example: with the one-day limit and a timestamp 90000000 ms old, the age
					// exceeds 86400000 and the status becomes STALE. A timestamp in the future
					// gives a negative age, which is rejected unless there is no limit.
					long age = currentTime - loader.timestamp;
					if (ageThresholdMillisecs <= 0 || // no age threshold
					    (age >= 0 && age <= ageThresholdMillisecs))
					{
						loadedPlaylist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the load before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		// commit() writes synchronously, so readStatus in another component sees the new status as
		// soon as this returns.
		SharedPreferences prefs = getSharedPreferences(QUALIFIED_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts as true and is cleared only after save() returns without an exception. A null
		// playlist or a null or empty filename therefore ends as ERROR_SAVING with an error
		// broadcast.
		boolean errorSaving = true;
		if (!(playlist == null || filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader that wraps the playlist is also stored in the field, so onDestroy can
			// recognise the save. While the status is SAVING it does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(QUALIFIED_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			// putStatus always stores an enum name, so valueOf maps it back. A key that was never
			// written yields UNKNOWN.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone. A load or save seen while the status is anything other
		// than SAVING is flagged as cancelled.
		if (status != PlaylistStatus.SAVING &&
		    loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
		    (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so readers see LOADING even for a request
				// that fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long ageThresholdMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, ageThresholdMillisecs);

					// Catches a cancel that arrived while loadPlaylist was running. In that case
					// the status is still LOADING, and it is replaced here.
					if (cancelled ||
					    (loader != null && loader.isCancelled()) ||
					    (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// status now holds STALE, NOT_FOUND or ERROR_LOADING, as set inside
						// loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static playlist, so a change to that field during expansion
				// does not affect this run.
				final Playlist playlistToExpand = loadedPlaylist;

				String playlistId = null;
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					// All four array resource ids must be supplied. A missing extra defaults to 0,
					// and getStringArray(0) throws Resources.NotFoundException.
					final int audioFilesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int audioTitlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int audioDescriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int audioTrackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the save flag is true and the filename is not
					// empty. A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Assigned to the volatile field before the tracks are added, so
							// onStartCommand or onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null)
							{
								final String[] audioFiles = resources.getStringArray(audioFilesResource);
								final String[] audioTitles = resources.getStringArray(audioTitlesResource);
								final String[] audioDescriptions = resources.getStringArray(audioDescriptionsResource);
								final String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResource);
								// The expanded playlist keeps the artist, artwork, album and genre
								// of the playlist it was built from.
								expander.artist = playlistToExpand.artist;
								expander.artwork = playlistToExpand.artwork;
								expander.album = playlistToExpand.album;
								expander.genre = playlistToExpand.genre;
								expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a later SAVE action writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);

						if (savePlaylistAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here as well as inside savePlaylist, so readers see SAVING even when the
				// arguments are invalid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No need to do anything here
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued. This lets a cancel
		// reach the worker that is busy in onHandleIntent, where the queued CANCEL action later
		// does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing shown resets this flag, so later load and expand requests handled by this
			// instance also end as cancelled.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stops the service once the current intent finishes. Further queued intents may be
			// dropped.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
