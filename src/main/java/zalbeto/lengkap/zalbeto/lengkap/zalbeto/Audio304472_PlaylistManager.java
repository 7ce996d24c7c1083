/*
 * Loads, expands and saves a shared playlist on the service's worker thread, and reports each
 * outcome with a broadcast. The current playlist is held in a static field that other components
 * read through getCurrentPlaylist. The status is written to private SharedPreferences so that the
 * static isLoading, isSaving and isExpanding checks can read it from any context. LOAD reads a
 * file through Playlist.PlaylistStore and rejects it when it is too old. EXPAND builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander and can then save
 * it, and SAVE writes the current playlist. CANCEL is handled in onStartCommand on the main
 * thread, so it sets volatile flags that the worker checks.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304472_PlaylistManager extends IntentService {
	
	public Audio304472_PlaylistManager() {
		super("Audio304472_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading in isLoading and as saving in isSaving, so during an expansion
	 * all three checks return true.
	 */
	static boolean isExpanding(ContextWrapper _contextWrapper) {
		return (readStatus(_contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper _contextWrapper) {
		PlaylistStatus _status = readStatus(_contextWrapper);
		return (_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Only SAVING or EXPANDING count: after a save finishes the status is SAVED or ERROR_SAVING,
	 * so this returns false.
	 */
	static boolean isSaving(ContextWrapper _contextWrapper) {
		PlaylistStatus _status = readStatus(_contextWrapper);
		return (_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio304472_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Static, so it outlives the service instance; this file sets it only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status, which the broadcasts read; volatile because onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because the worker assigns it while onStartCommand and onDestroy, on the main
	 * thread, cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Only ever set to true, so once CANCEL arrives it stays set for the life of this instance.
	 */
	private volatile boolean cancelRequested;
	
	private volatile Playlist.PlaylistStore playlistStore;
	
	/**
	 * Returns null on every failure, setting NOT_FOUND, ERROR_LOADING or STALE; on a cancelled or
	 * failed read it returns null and leaves the status as it was (LOADING when called from
	 * onHandleIntent).
	 */
	private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs) {
		Playlist _playlist = null;
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore == null) {
			return _playlist;
		}
		try {
			// The time is taken before the read, so the time the read takes is not counted toward
			// the playlist's age.
			long _currentTimeMillisecs = System.currentTimeMillis();
			this.playlistStore.read(this, _filename);
			if (this.playlistStore.isCancelled() || this.playlistStore.hasError()) {
				return _playlist;
			}
			long _timeDiffMillisecs = _currentTimeMillisecs - this.playlistStore.timestamp;
			// With a max age of 86400000 and a stored timestamp 90000000 ms before now, the
			// difference exceeds the limit and gives STALE; a timestamp in the future gives a
			// negative difference, also STALE; a max age of zero or less turns the check off.
			if (_maxAgeMillisecs > 0 && (_timeDiffMillisecs < 0 || _timeDiffMillisecs > _maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return _playlist;
			}
			_playlist = this.playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException _e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException _e) {
			_e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return _playlist;
	}
	
	/**
	 * The ERROR broadcast carries the current status name so receivers can tell which step failed;
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String _filename, String _playlistId) {
		Intent _intent = new Intent();
		_intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.broadcast.ERROR");
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
		if (_filename != null) {
			_intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", _filename);
		}
		if (_playlistId != null) {
			_intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
		}
		sendBroadcast(_intent);
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * outcome is SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist _playlist, String _filename) {
		if (_playlist == null || _filename == null || "".equals(_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		this.playlistStore = new Playlist.PlaylistStore(_playlist);
		if (this.playlistStore == null) {
			return;
		}
		try {
			this.playlistStore.save(this, _filename);
			setStatus(PlaylistStatus.SAVED);
			Intent _intent = new Intent();
			_intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			_intent.addCategory(Intent.CATEGORY_DEFAULT);
			_intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", _filename);
			sendBroadcast(_intent);
		} catch (IOException _e) {
			_e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; the stored string must be a PlaylistStatus
	 * name, as written by setStatus.
	 */
	private static PlaylistStatus readStatus(ContextWrapper _contextWrapper) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences _preferences = _contextWrapper.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager", MODE_PRIVATE);
		if (_preferences != null) {
			if (_preferences.contains("STATUS")) {
				_status = PlaylistStatus.valueOf(_preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return _status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after returns the new value.
	 */
	private void setStatus(PlaylistStatus _status) {
		this.status = _status;
		SharedPreferences _preferences = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager", MODE_PRIVATE);
		if (_preferences != null) {
			SharedPreferences.Editor _editor = _preferences.edit();
			if (_editor != null) {
				_editor.putString("STATUS", _status.name());
				_editor.commit();
			}
		}
	}
	
	/**
	 * Runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at once
	 * instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A store is not cancelled while the status is SAVING, so a save in progress can finish
		// writing its file.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null) {
				if ((this.playlistStore.isPending()) || (this.playlistStore.isRunning())) {
					this.playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent _intent) {
		if (_intent == null) {
			return;
		}
		String _action = _intent.getAction();
		if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.action.LOAD".equals(_action)) {
			setStatus(PlaylistStatus.LOADING);
			String _filename = _intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
			// If the extra is absent, the max age defaults to 86400000 ms, which is one day.
			long _maxAgeMillisecs = _intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (_filename == null || "".equals(_filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(_filename, null);
				return;
			}
			Playlist _loadedPlaylist = loadPlaylist(_filename, _maxAgeMillisecs);
			// Cancellation is checked after the read, so a cancel from any of the three sources
			// gives CANCELLED_LOADING and an ERROR broadcast instead of LOADED or NOT_LOADED.
			if (this.cancelRequested || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(_filename, null);
				return;
			}
			if (_loadedPlaylist != null) {
				if (_loadedPlaylist != null) {
					Intent _broadcastIntent = new Intent();
					_broadcastIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED");
					_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast goes out, so receivers that
					// call getCurrentPlaylist get the new one.
					setCurrentPlaylist(_loadedPlaylist);
					_broadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", _filename);
					sendBroadcast(_broadcastIntent);
				}
			} else {
				Intent _broadcastIntent = new Intent();
				_broadcastIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, or still
				// LOADING if the store reported an error.
				_broadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
				_broadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", _filename);
				sendBroadcast(_broadcastIntent);
			}
		} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.action.EXPAND".equals(_action)) {
			// Expanding needs a current playlist; without one the result is ERROR_EXPANDING and an
			// ERROR broadcast with no id. Each resource id defaults to 0 when its extra is absent.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist _playlist = getCurrentPlaylist();
			String _playlistId = null;
			if (_playlist != null) {
				_playlistId = _playlist.id;
				int _filesResId = _intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", 0);
				int _titlesResId = _intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
				int _descriptionsResId = _intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int _trackTypesResId = _intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String _filename = _intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
				// True only when SAVE_AFTER_EXPANDING is set and the filename is not the empty
				// string; a null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean _savePlaylist = !"".equals(_filename);
				_savePlaylist &= _intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist _expandedPlaylist = null;
				if (this.cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, _playlist.id);
					return;
				} else if (_playlist != null) {
					Resources _resources = getResources();
					if (_resources != null) {
						// The expander takes its id, title and metadata from the current playlist,
						// and addTracks followed by build produces a new playlist.
						this.playlistExpander = new Playlist.PlaylistExpander(_playlist.id, _playlist.title);
						if (this.playlistExpander != null) {
							String[] _tracks = _resources.getStringArray(_filesResId);
							String[] _titles = _resources.getStringArray(_titlesResId);
							String[] _descriptions = _resources.getStringArray(_descriptionsResId);
							String[] _trackTypes = _resources.getStringArray(_trackTypesResId);
							this.playlistExpander.description = _playlist.description;
							this.playlistExpander.category = _playlist.category;
							this.playlistExpander.author = _playlist.author;
							this.playlistExpander.artwork = _playlist.artwork;
							_expandedPlaylist = this.playlistExpander.addTracks(_tracks, _titles, _descriptions, _trackTypes).build();
						}
					}
				}
				// If the resources are unavailable, the expander is not created and the expanded
				// playlist stays null, which leads to ERROR_EXPANDING.
				if (this.playlistExpander == null || !(this.playlistExpander.isCancelled())) {
					if (_expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (_expandedPlaylist != null) {
							Intent _broadcastIntent = new Intent();
							_broadcastIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							_broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(_expandedPlaylist);
							_broadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID", _expandedPlaylist.id);
							sendBroadcast(_broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (_savePlaylist) {
							savePlaylist(_expandedPlaylist, _filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, _playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, _playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.action.SAVE".equals(_action)) {
			// Saves whatever getCurrentPlaylist holds; savePlaylist reports ERROR_SAVING if it is
			// null.
			setStatus(PlaylistStatus.SAVING);
			Playlist _playlist = getCurrentPlaylist();
			String _filename = _intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
			savePlaylist(_playlist, _filename);
		} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304472.PlaylistManager.action.CANCEL".equals(_action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
}
