package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 * <p>
 */
public class Podcast31625_PlaylistManager extends IntentService
{
	
	
	// Intent actions.
	
	//
	// The action to load a Playlist from a file. 
	//
	//
	// The action to `expand` (that is, process) a raw Playlist that has been
	// constructed from resources.
	//
	//
	// The cancel action is handled in `onStartCommand`, not in
	// `onHandleIntent`.
	//
	
	// Broadcast actions.
	//
	// Request to load a Playlist from a specific file.
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	//   Optional extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS [long]
	//
	// Success: Loaded a Playlist from file.
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	// Not loaded:
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS [String]
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	//
	// Request to `expand` a raw Playlist that has been constructed from 
	// resources, by loading metadata from additional resources and constructing 
	// a fully expanded Playlist.
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID [int]
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID [int]
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID [int]
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID [int]
	//   Optional extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING [boolean]
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	//
	// Success: Successfully expanded Playlist.
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID [String]
	//
	//
	// Request to `save` the <em>current playlist</em> to a specific file.
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	//
	// Success: Saved a Playlist to file.
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	// Fail:
	//   Extras:
	//     zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME [String]
	//
	
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The current playlist; static, so it outlives the service instance.
	private static Playlist currentPlaylist;
	
	
	//
	// Helper method for returning the current playlist.
	//
	
	static Playlist getCurrentPlaylist()
	{
		// This holds whichever playlist the last successful load or expand stored. It stays null
		// until one of them succeeds, or until setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	
	//
	// Helper method for setting the current playlist.
	//
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	//
	// Helper method for broadcasting an error (when loading, expanding or
	// saving a Playlist).
	//
	
	private void broadcastError(String filename, String playlistId)
	{
		// Callers must call setStatus first, because the STATUS extra carries the value of status
		// at the moment of sending.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.ERROR"
			);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status and request parameters let receivers handle the error.
		broadcastIntent.putExtra(
			"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS",
			status.name()
			);
		if (filename != null)
		{
			broadcastIntent.putExtra(
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
				filename
				);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
				);
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	//
	// Helper method for setting the request's status.
	//

	private void setStatus(PlaylistStatus status)
	{
		// The status is also persisted, so the static isExpanding-style checks can read it without
		// a service instance. commit() writes it before returning, so a reader sees it straight
		// away.
		this.status = status;
		SharedPreferences prefs = 
			getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager",
			                     Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		return;
	}
	
	
	//
	// Helper method for loading an existing playlist from a file.
	//
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		
		{
			playlistStore = new Playlist.PlaylistStore();
			if (playlistStore != null)
			{
				try
				{
					// The time is taken before the load, so time spent reading the file does not
					// add to the playlist's age.
					long now = System.currentTimeMillis();
					playlistStore.read(this, filename);
					if (!(playlistStore.isCancelled() || playlistStore.hasError()))
					{
						// NOTE A negative age (the clock went back) is treated
						// as stale.
						long age = (now - playlistStore.timestamp);
						// A maxAgeInMillis of zero or less turns off the freshness check. For
						// example, with a one-day limit of 86400000, a file modified 90000000 ms
						// ago is STALE.
						if ((maxAgeInMillis > 0) && 
							 ((age < 0) || (age > maxAgeInMillis)))
						{
							setStatus(PlaylistStatus.STALE);
						}
						else
						{
							playlist = playlistStore.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				}
				catch (FileNotFoundException fileEx)
				{
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch (IOException ioEx)
				{
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		
		// This is null when the file is stale, missing, unreadable, cancelled or failed. The status
		// tells the first three apart; a cancelled or failed load leaves it at LOADING.
		return playlist;
	}
	
	
	//
	// Helper method for saving a playlist to a file.
	//
		
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename skips saving entirely and ends in ERROR_SAVING plus an error
		// broadcast.
		if ((playlist != null) && 
			(filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
					filename
					);
				sendBroadcast(broadcastIntent);
				// Returning here means the error steps below run only when a save did not
				// complete.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// This point is reached when the playlist or filename was rejected, or when save threw an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	//
	// Boolean value indicating whether any part of the Playlist's expanding 
	// is in progress.
	//

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	//
	// Boolean value indicating whether any part of the Playlist's loading or
	// expanding is in progress.
	//

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	
	//
	// Boolean value indicating whether any part of the Playlist's saving or
	// expanding is in progress.
	//

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	
	//
	// The status of any Playlist load / expand / save request.
	//
	
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		// A missing STATUS key reads as UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager",
			                             Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
				                            		        PlaylistStatus.UNKNOWN.name())
				                            );
		}
		return status;
	}
	
	
	//
	// Construct the service.
	//
	
	public Podcast31625_PlaylistManager()
	{
		super("Podcast31625_PlaylistManager");
	}
	
	
	//
	// `onCreate()` for lifecycle info.
	//

	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	//
	// `onDestroy()` for lifecycle info.
	//

	@Override
	public void onDestroy()
	{
		// NOTE The current playlist is not cleared.
		
		// Cancel the loader, unless it is saving.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistStore != null))
		{
			// The store is left alone while SAVING, so a write in progress is not marked
			// cancelled.
			if (playlistStore.isPending() || playlistStore.isRunning())
			{
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		// Cancel the builder.
		if ((playlistBuilder != null) &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}


	//
	// `onHandleIntent()` for lifecycle info.
	//

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.LOAD".equals(action))
			{
				// Attempt to load the Playlist from a file.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
				long maxAgeInMillis = intent.getLongExtra(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);   // Default: One day.
				Playlist playlist = null;
				
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result. A cancelled load therefore
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled ||
						((playlistStore != null) && playlistStore.isCancelled()) ||
						((playlistBuilder != null) && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is stored before broadcasting, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
								"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
								filename
								);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The STATUS extra carries what loadPlaylist set, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status and request parameters let receivers handle
						// the failure.
						broadcastIntent.putExtra(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS",
							status.name()
							);
						broadcastIntent.putExtra(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
							filename
							);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is copied to a local, so a concurrent setCurrentPlaylist
				// cannot switch playlists in the middle of expanding.
				final Playlist expandingPlaylist = currentPlaylist;
				
				if (expandingPlaylist != null)
				{
					Playlist expandedPlaylist = null;
					// The id is captured up front, so every error broadcast below names the
					// playlist that was being expanded.
					String playlistID = expandingPlaylist.id;
					// Resource ids of the metadata arrays.
					final int filesResID =
						intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResID =
						intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID =
						intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResID =
						intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
						intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces saving off. A null filename is later rejected
					// by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding =
						((!"".equals(filename)) ? intent.getBooleanExtra(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					}
					else if (expandingPlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							playlistBuilder =
								new Playlist.PlaylistExpander(expandingPlaylist.id,
												     expandingPlaylist.title);
							if (playlistBuilder != null)
							{
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								final Playlist.PlaylistExpander expander = playlistBuilder;
								expander.category = expandingPlaylist.category;
								expander.description = expandingPlaylist.description;
								expander.artwork = expandingPlaylist.artwork;
								expandedPlaylist =
									expander.addTracks(files, titles, descriptions,
									                trackTypes)
									        .build();
							}
						}
					}
					// A builder cancelled during addTracks() wins over any playlist it returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
								);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting, so receivers
							// read the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
								"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id
								);
							sendBroadcast(broadcastIntent);
						}
						// Save the playlist (if called for).
						if (saveAfterExpanding)
						{
							// The status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (cancelled)
					{
						// Already reported as CANCELLED_EXPANDING above.
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded yet, this is null, and the save ends
				// in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.CANCEL".equals(action))
			{ 
				// Handled in `onStartCommand`.
			}
		}
	}


	//
	// `onStartCommand` for lifecycle info.
	//

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Respond immediately to a cancel action instead of queueing it.
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.CANCEL".equals(action))
			{
				// This runs on the main thread right away. A queued intent would only run after
				// the current work finished.
				cancelled = true;
				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				// stopSelf ends the service. Its onDestroy cancels the builder, and it also drops
				// intents that are still queued.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued. It reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
