/*
 * An IntentService that loads, expands and saves a playlist in response to LOAD, EXPAND and SAVE
 * intents, and reports each outcome by broadcast. The playlist it produces is kept in a static
 * field. EXPAND and SAVE work on that field, so a LOAD or a call to setCurrentPlaylist must come
 * first. Every status change goes both to a volatile field and to SharedPreferences, which lets
 * the static helpers answer from any ContextWrapper. CANCEL is caught in onStartCommand on the
 * calling thread, which sets a flag and cancels the active loader or expander while onHandleIntent
 * keeps working through queued intents on its worker thread.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31621_PlaylistManager extends IntentService {

	public Podcast31621_PlaylistManager() {
		super("Podcast31621_PlaylistManager");
	}

	/**
	 * Static, so it outlives service instances and is readable by callers; it is replaced only
	 * after a successful LOAD or EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change the loader's state from another thread
	 * while the worker is still using it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this, and nothing shown clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only if the read was not cancelled, hit no error and the file is
	 * not too old; in every other case it returns null. For example, with a limit of 86400000 and
	 * a timestamp 90000000 ms old, the status becomes STALE and null is returned. A limit of zero
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading is not counted as
                // age.
                final long now = System.currentTimeMillis();
                loader.read(Podcast31621_PlaylistManager.this, filename);
                // A cancelled or failed read leaves the status unchanged and returns null, and the
                // caller then checks for cancellation.
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    // reject a playlist whose age is negative or above the limit
                    if (maxAgeMillisecs > 0L && ((age < 0L) || (age > maxAgeMillisecs))) {
                        // the playlist is too old, so null is returned
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(Podcast31621_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

		return playlist;
	}

	/**
	 * Callers set the status before calling this, so the STATUS extra says why the operation
	 * failed; filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent localIntent = new Intent();
		localIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(localIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a new store that replaces the loader, so onDestroy and a cancel act on the
	 * save. A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// save the given playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Podcast31621_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, which reflects the most recent setStatus call of any instance;
     * it is UNKNOWN if no status has been written yet.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = wrapper.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While a save is running the loader is left alone, so the file write finishes; an active
	 * expander is cancelled in all cases.
	 */
	@Override
	public void onDestroy() {
        // saving is never interrupted
        if (status != PlaylistStatus.SAVING) {
            // interrupt the loading if service is shutdown by the system
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        // interrupt any expanding if service is shutdown by the system
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
            // if the action is to load
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
				// If the intent has no age limit, 86400000 ms (24 hours) is used.
				final long maxAgeMillisecs = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// check if the user asked to cancel
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // can read it through getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
							localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(localIntent);
						}
					} else {
						// tell listeners that the playlist failed to load, and why
						final Intent localIntent = new Intent();
						// STATUS carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS",
								status.name());
						localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(localIntent);
					}
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from the current playlist's metadata and four string-array
				// resources whose ids come from extras, each defaulting to 0.
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				Playlist playlist = null;
				String playlistId = null;
				final Playlist currentPlaylist = Podcast31621_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					filesResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING is honoured and
					// savePlaylist then ends in ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) ?
							intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// don't continue if the user asked to cancel
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						final Resources resources = currentPlaylist != null ? getResources() : null;
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] trackFiles = resources.getStringArray(filesResId);
								final String[] trackTitles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
								playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked again after the build, because the expander can be
					// cancelled from another thread while it is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								localIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(localIntent);
							}
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so playlistId is still null here.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
		}
	}

	/**
	 * This runs before the intent is queued, so CANCEL takes effect during a long load or expand;
	 * the intent still goes to super and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
