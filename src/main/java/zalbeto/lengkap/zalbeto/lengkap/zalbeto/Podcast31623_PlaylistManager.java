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
 * IntentService to load, expand and save playlists on a background thread.
 */
public class Podcast31623_PlaylistManager extends IntentService {
	
	/**
	 * Every action, broadcast and extra name is one of these prefixes joined to a short suffix, so
	 * senders and receivers must build names with the same concat.
	 */
	static final String INTENT_BROADCAST_PREFIX 
			= "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.";
	static final String INTENT_ACTION_PREFIX = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.action.";
	static final String INTENT_EXTRA_PREFIX = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.";

	static final String ACTION_LOAD = "LOAD";
	static final String ACTION_EXPAND = "EXPAND";
	static final String ACTION_SAVE = "SAVE";
	static final String ACTION_CANCEL = "CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "ERROR";

	static final String EXTRA_STATUS = "STATUS";
	static final String EXTRA_FILENAME = "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

	static final String PREFS_NAME = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each service instance. It is read by callers on other
	 * threads and replaced by sendPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Constructor: Required by IntentService */
	public Podcast31623_PlaylistManager() {
		super("Podcast31623_PlaylistManager");
	}

	/** @return  The current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** @param playlist  The new current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone here. Only a load or an expansion is cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_PREFIX.concat(ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_PREFIX.concat(ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME));
				// Defaults to one day
				long maxAge = intent.getLongExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_MAX_AGE_MILLISECS), 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// A maxAge of 0 or less accepts a file of any age. The default 86400000 ms is
					// 24 * 60 * 60 * 1000.
					Playlist p = loadPlaylist(filename, maxAge);
					
					// Send broadcasts to any listeners
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result, so a cancelled load reports
						// an error even if a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if (p != null) {
						sendPlaylist(BROADCAST_PLAYLIST_LOADED, p, filename);
					}
					else {
						// The status extra tells listeners why nothing loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent bIntent = new Intent();
						bIntent.setAction(INTENT_BROADCAST_PREFIX.concat(BROADCAST_PLAYLIST_NOT_LOADED));
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_STATUS), status.name());
						bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME), filename);
						sendBroadcast(bIntent);
					}
				}
				else {
					// A null or empty filename is treated as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (INTENT_ACTION_PREFIX.concat(ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once, so a concurrent setCurrentPlaylist cannot change the
				// template partway through.
				Playlist template = currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;
				Playlist p = null;
				
				if (template != null) {
					playlistId = template.id;
					filesResId = intent.getIntExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILES_RES_ID), 0);
					titlesResId = intent.getIntExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_TITLES_RES_ID), 0);
					descriptionsResId = intent.getIntExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_DESCRIPTIONS_RES_ID), 0);
					trackTypesResId = intent.getIntExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_TRACK_TYPES_RES_ID), 0);
					filename = intent.getStringExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME));
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_SAVE_AFTER_EXPANDING), false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, template.id);
					}
					else if (template != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The template's description, author, category and artwork are
								// copied so the expanded playlist keeps them.
								expander.description = template.description;
								expander.author = template.author;
								expander.category = template.category;
								expander.artwork = template.artwork;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Send a broadcast to any listeners
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancellation was already reported above
				}
				else if (template != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
				}
				else if (p != null) {
					// The playlist is broadcast, and made current, before the optional save.
					// Listeners get it without waiting for the file write.
					setStatus(PlaylistStatus.EXPANDED);
					sendPlaylist(BROADCAST_PLAYLIST_EXPANDED, p, null);
					if (saveAfterExpanding) {
						savePlaylist(p, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
				}
			} else if (INTENT_ACTION_PREFIX.concat(ACTION_SAVE).equals(action)) {
				// This saves whatever is current. A null playlist or filename ends in ERROR_SAVING
				// plus an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME)));
			} else if (INTENT_ACTION_PREFIX.concat(ACTION_CANCEL).equals(action)) {
				// Most of the logic is handled in onStartCommand - just ignore it here
			}
		}
	}

	/**
	 * Update the status and store it in the shared preferences.
	 * @param newStatus The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The status is persisted because the static getters read it from preferences, not from
		// this instance. commit writes synchronously, so a status read right after this sees the
		// new value.
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor es = settings.edit();
			if (es != null) {
				es.putString(PREFS_STATUS, newStatus.name());
				es.commit();
			}
		}
	}
	
	/**
	 * @param context  The context from which the service is started
	 * @return  True if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context  The context from which the service is started
	 * @return  True if a playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context  The context from which the service is started
	 * @return  True if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expansion can end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get the current status, based on the last status stored in the shared preferences.
	 * @param context  The context from which the service is started
	 * @return  The current status
	 */
	static private PlaylistStatus getStatus(ContextWrapper context) {
		// No stored status means UNKNOWN. A stored value is always an enum name written by
		// setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(
					settings.getString(PREFS_STATUS, 
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcast an error message in response to an intent.
	 * @param filename     Name of file being loaded or saved, if any
	 * @param playlistId   ID of playlist being expanded, if any
	 */
	private void sendError(String filename, String playlistId) {
		Intent bIntent = new Intent();
		bIntent.setAction(INTENT_BROADCAST_PREFIX.concat(BROADCAST_ERROR));
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The reported status is whatever setStatus last recorded, so callers must set it before
		// calling this.
		bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_STATUS), status.name());
		if (filename != null) {
			bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME), filename);
		}
		if (playlistId != null) {
			bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_PLAYLIST_ID), playlistId);
		}
		sendBroadcast(bIntent);
	}
	
	/**
	 * Load the playlist from the specified file.
	 * @param filename Name of file to load
	 * @param maxAge   Maximum age, in milliseconds, of the loaded playlist (0 or less for any age)
	 * @return         The playlist, if loaded successfully, or null if not
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The clock is read before loading, so load time does not add to the age. With
				// maxAge one day, a file modified 23 h earlier is FRESH and one modified 25 h
				// earlier is STALE. A future timestamp gives a negative age, which is STALE
				// unless maxAge <= 0.
				long loaded = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// Nothing to do if loading was cancelled or failed
				}
				else {
					long age = loaded - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Broadcast an intent containing the specified playlist.
	 * @param intentAction  Name of the intent being broadcast (e.g. BROADCAST_PLAYLIST_EXPANDED)
	 * @param playlist      The playlist to send
	 * @param filename     Name of file being loaded, if any; without one the playlist ID is sent
	 */
	private void sendPlaylist(String intentAction, Playlist playlist, String filename) {
		if (playlist != null) {
			Intent bIntent = new Intent();
			bIntent.setAction(INTENT_BROADCAST_PREFIX.concat(intentAction));
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist becomes current before the broadcast goes out, so receivers calling
			// getCurrentPlaylist see it.
			currentPlaylist = playlist;
			if (filename != null) {
				bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME), filename);
			}
			else {
				bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_PLAYLIST_ID), playlist.id);
			}
			sendBroadcast(bIntent);
		}
	}

	/**
	 * Save the specified playlist to a file.
	 * @param playlist  The playlist to save
	 * @param filename  Name of the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Send a broadcast to any listeners
					Intent bIntent = new Intent();
					bIntent.setAction(INTENT_BROADCAST_PREFIX.concat(BROADCAST_PLAYLIST_SAVED));
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra(INTENT_EXTRA_PREFIX.concat(EXTRA_FILENAME), filename);
					sendBroadcast(bIntent);
					// Returning here skips the error path below, which any rejected argument or
					// IOException falls through to.
					return;
				} catch (IOException e) {
					// pass through
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
}
