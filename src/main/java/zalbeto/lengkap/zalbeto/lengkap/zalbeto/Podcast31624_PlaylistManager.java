package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Playlist.PlaylistExpander;
import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Playlist.PlaylistStore;
import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Playlist.PlaylistStore.LoaderState;

/**
 * IntentService handling LOAD, EXPAND, SAVE and CANCEL actions. onHandleIntent runs them one at a
 * time on a single worker thread. The status is mirrored into shared preferences so the static
 * isLoading/isSaving/isExpanding helpers can read it from other components.
 */
public class Podcast31624_PlaylistManager extends IntentService {
	
	/**
	 * This static is shared by every caller. LOAD and a successful EXPAND replace it; EXPAND and
	 * SAVE read it.
	 */
	private static Playlist sCurrentPlaylist = null;
    
    /**
     * Keep track of playlist processing status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Instance of class which loads and saves playlist files
     */
    private volatile PlaylistStore store;
	
    /**
     * Instance of class which builds an expanded playlist from resource arrays
     */
    private volatile PlaylistExpander expander;
    
    /**
     * Whether a cancellation of the {@link #onHandleIntent(Intent)} was received
     */
    private volatile boolean cancelled = false;
    
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Podcast31624_PlaylistManager() {
		super("Podcast31624_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return sCurrentPlaylist; }
	
	/**
	 * Load a playlist from a local file
	 * @param filename File containing playlist
	 * @param maxAge Maximum age in milliseconds that saved playlist can be to
	 * load. When not positive the age of the playlist is not checked.
	 * @return Playlist loaded from file, or <code>null</code> if it could not
	 * be loaded or is too old
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// This stays null on every path except a successful read, so the caller treats null as not
		// loaded.
		Playlist playlist = null;
		
		// The store is kept in a field so onStartCommand and onDestroy can cancel it while open()
		// or reading is in progress.
		store = new PlaylistStore();
		
		if (store != null) {
			try {
				// The time is taken before open(), so time spent opening does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				store.read(this, filename);
				
				/*
				 * Only continue when opening was neither cancelled nor failed
				 */
				if (!store.isCancelled() && !store.hasError()) {
					/*
					 * Check maximum age of playlist
					 */
					final long age = now - store.timestamp;
					
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// With maxAge 86,400,000 (one day), a file saved 25 hours earlier has age
					// 90,000,000 and is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);	/* load in playlist */
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				/*
				 * File does not exist
				 */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
    /**
     * Send broadcast as a result of an error during processing
     * @param filename Local file causing error if relevant
     * @param playlistId Playlist ID causing error if relevant
     */
    private void broadcastError(String filename, String playlistId) {
		// The STATUS extra carries the current status, so callers must call setStatus before
		// broadcasting.
		Intent internalIntent = new Intent();
		internalIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast."
				+ "ERROR");
		internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
		internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra."
					+ "PLAYLIST_ID", playlistId);
		}
		sendBroadcast(internalIntent);
    }
    
    static void setCurrentPlaylist(Playlist playlist) { sCurrentPlaylist = playlist; }
	
    /**
     * Save current playlist to file
     * @param playlist Playlist to save
     * @param filename File to save playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	/*
    	 * Check that a playlist and a filename exist to do this
    	 */
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		// This is set before the store is created, so isSaving reports true for the whole
    		// write.
    		setStatus(PlaylistStatus.SAVING);
    		
			/*
			 * Create new store for saving playlist
			 */
			store = new PlaylistStore(playlist);
			
			/*
			 * Check store exists
			 */
			if (store == null) {
				return;
			}
    		try {
    			/*
    			 * save() declares IOException itself, so this dead throw changes nothing
    			 */
    			if (false) {
    				throw (IOException) null;
    			}
    			store.save(this, filename);
    			
    			setStatus(PlaylistStatus.SAVED);
    			
    			Intent internalIntent = new Intent();
    			internalIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624."
    					+ "PlaylistManager.broadcast.PLAYLIST_SAVED");
    			internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
    					+ "extra.FILENAME", filename);
    			sendBroadcast(internalIntent);
    			
    			// Returning here skips the error status and broadcast below.
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	
		/*
		 * Saving failed
		 */
		setStatus(PlaylistStatus.ERROR_SAVING);
    	
    	// Reached for a null playlist, a null or empty filename, or an IOException.
    	broadcastError(filename, null);
    }
    
    /**
     * Save processing status in the local field and in shared preferences
     * @param status Playlist processing status
     */
    private void setStatus(PlaylistStatus status) {
    	
    	/*
    	 * Save in local field
    	 */
    	this.status = status;
    	
    	/*
    	 * Save value so other components can check status of class
    	 */
    	SharedPreferences state = getSharedPreferences(
    			"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager",
    			Context.MODE_PRIVATE);
		
    	if (state != null) {
    		SharedPreferences.Editor edit = state.edit();
    		
    		if (edit != null) {
    			// Readers look up this key and convert it with PlaylistStatus.valueOf, so the
    			// value must stay the enum name.
    			edit.putString("STATUS", status.name());
    			// commit() writes synchronously, so other components see the new status as soon as
    			// setStatus returns.
    			edit.commit();
    		}
    	}
    }
    
    /**
     * Check status to see if a loading operation is being performed
     * @param context Application context for reading preferences
     * @return Whether a loading operation is being performed
     */
    static boolean isLoading(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING
				/*
				 * Expanding also counts as loading
				 */
				|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check status to see if a saving operation is being performed
     * @param context Application context for reading preferences
     * @return Whether a saving operation is being performed
     */
    static boolean isSaving(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
		// An EXPAND can end in a save when SAVE_AFTER_EXPANDING is set.
		return(status == PlaylistStatus.SAVING
				/*
				 * Expanding also counts as saving
				 */
				|| status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Check status to see if an expanding operation is being performed
     * @param context Application context for reading preferences
     * @return Whether an expanding operation is being performed
     */
    static boolean isExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Read last saved status
     * @param context Application context for reading preferences
     * @return Playlist processing status
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences state = context.getSharedPreferences(
    			"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager",
    			Context.MODE_PRIVATE);
		
    	if (state != null && state.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
			// or removing a PlaylistStatus constant breaks reading a previously stored value.
			status = PlaylistStatus.valueOf(state.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return(status);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	/*
		 * Stop loading playlist when the service is destroyed
		 */
		if (status != PlaylistStatus.SAVING && store != null 
				&& (store.isPending() || store.isRunning())) {
			store.state = LoaderState.CANCELLED;
		}
		/*
		 * Stop expanding playlist when the service is destroyed
		 */
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
    	
    	super.onDestroy();
    }
    
	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			/*
			 * Check what action is requested
			 */
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoading reports true while the file is opened and read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day. A value of 0 or less
				// disables the age check.
				final long maxAge = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
						+ "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				/*
				 * Just in case
				 */
				if (filename != null && !"".equals(filename)) {
					/*
					 * Result is null when the file is missing, stale,
					 * unreadable or loading was cancelled
					 */
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					/*
					 * Loading was cancelled
					 */
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result. A playlist returned by a
						// cancelled load is discarded and does not replace sCurrentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent internalIntent = new Intent();
			    			internalIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager"
			    					+ ".broadcast.PLAYLIST_LOADED");
			    			internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The current playlist is replaced only on a successful, uncancelled
			    			// load.
			    			sCurrentPlaylist = loadedPlaylist;
			    			internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra."
			    					+ "FILENAME", filename);
			    			sendBroadcast(internalIntent);
						}
					}
					/*
					 * Loading failed
					 */
					else {
						// STATUS here is whatever loadPlaylist last set, such as NOT_FOUND, STALE
						// or ERROR_LOADING.
						Intent internalIntent = new Intent();
		    			internalIntent.setAction(
		    					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast."
		    					+ "PLAYLIST_NOT_LOADED");
		    			internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra."
		    					+ "STATUS", status.name());
		    			internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra."
		    					+ "FILENAME", filename);
		    			sendBroadcast(internalIntent);
					}
				}
				/*
				 * File name is invalid
				 */
				else {
					// The filename extra was null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.EXPAND"
					.equals(
					action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/*
				 * Load the playlist to be expanded
				 */
				final Playlist currentPlaylist = sCurrentPlaylist;
				
				Playlist expandedPlaylist = null;
				
				String playlistId = null;
				
				/*
				 * Check that playlist to be expanded exists
				 */
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					
					// All four resource IDs must be supplied. 0 is never a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for an ID it cannot find.
					final int filesResourceId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
							+ "extra.FILES_RES_ID",
							0);
					final int titlesResourceId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
							+ "extra.TITLES_RES_ID",
							0);
					final int descriptionsResourceId = intent.getIntExtra(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
							+ "extra.DESCRIPTIONS_RES_ID",
							0);
					final int typesResourceId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
							+ "extra.TRACK_TYPES_RES_ID",
							0);
					/*
					 * Save playlist after expanding if requested
					 */
					final String filename = intent.getStringExtra(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra."
									+ "SAVE_AFTER_EXPANDING", false);
					
					/*
					 * Check whether cancellation has already happened
					 */
					if (cancelled) {
						// The cancelled flag was set by a CANCEL handled in onStartCommand before
						// this intent was reached.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, currentPlaylist.id);
					}
					/*
					 * Cancellation hasn't happened yet
					 */
					else {
						/*
						 * Create a class to perform the work of playlist expansion
						 */
						final Resources resources = getResources();
						
						/*
						 * Just in case
						 */
						if (resources != null) {
							// The expander is kept in a field so CANCEL and onDestroy can cancel
							// it while expand() runs.
							expander = new PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							
							/*
							 * Check expander exists
							 */
							if (expander != null) {
								/*
								 * Read the track details from the resource arrays
								 */
								final String[] files = resources.getStringArray(
										filesResourceId);
								final String[] titles = resources.getStringArray(
										titlesResourceId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResourceId);
								final String[] types = resources.getStringArray(
										typesResourceId);
								
								/*
								 * Copy playlist details to the expander
								 */
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.artwork = currentPlaylist.artwork;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										types).build();
								
							}
						}
					}
					/*
					 * Expansion was cancelled
					 */
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					/*
					 * Expansion succeeded
					 */
					else if (expandedPlaylist != null) {
						// When saving follows, savePlaylist moves the status on to SAVING, SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							/*
							 * Save the new playlist in place of the old
							 */
							Intent internalIntent = new Intent();
							internalIntent.setAction(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624."
									+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sCurrentPlaylist = expandedPlaylist;
							internalIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
									+ "extra.PLAYLIST_ID",
						        	expandedPlaylist.id);
							sendBroadcast(internalIntent);
						}
						
						// The save runs after PLAYLIST_EXPANDED is sent, so receivers see the
						// expansion before PLAYLIST_SAVED or the save error.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					/*
					 * Expansion failed or resulted in a null playlist
					 */
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				/*
				 * Playlist was null
				 */
				else {
					// There is no current playlist to expand, so the broadcast carries neither
					// filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid, or ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist currentPlaylist = sCurrentPlaylist;
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager."
						+ "extra.FILENAME");
				
				savePlaylist(currentPlaylist, filename);
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.CANCEL".equals(
					action)) {
				/*
				 * NOP - will be handled in onStartCommand()
				 */
			}
		}
	}
	/**
	 * Action to be performed when started by {@link Context#startService(Intent)}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request, before the intent is queued for the
		// worker. This is why CANCEL can stop a LOAD or EXPAND that is still running.
		if (intent != null) {
			final String action = intent.getAction();
			
			/*
			 * Check what action is requested
			 */
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.CANCEL".equals(
					action)) {				
				/*
				 * Set flag to prevent further processing
				 */
				cancelled = true;
				
				/*
				 * Stop loading playlist if a stop request is received
				 */
				if (store != null) {
					// Both fields are volatile, so the worker thread sees the cancellation.
					store.state = LoaderState.CANCELLED;
				}
				/*
				 * Stop expanding playlist if a stop request is received
				 */
				if (expander != null) {
					expander.cancel();
				}
				
				// cancelled is never reset. After the service stops, a later start runs on a new
				// instance where it is false again.
				stopSelf();
			}
		}
		
		// This queues the intent for onHandleIntent, including CANCEL, which is a no-op there.
		return super.onStartCommand(intent, flags, startId);
    }
	
}
