/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, delete and share it. Between onStart and onStop the activity binds to
 * AudioService for playback and AudioCacheService for downloads, cache status and saved positions,
 * and registers three broadcast receivers. Because these services connect asynchronously and are
 * released in onStop, every service field may be null, and each method checks for that before use.
 * loadTrack fills the header and status for currentTrackIndex, while syncSeekBarWithPlayer and
 * positionUpdater keep the millisecond seek bar in step with the player. Broadcasts from the
 * services and the file downloader then update buttons, status text, the progress bar and menu
 * items for whichever episode is shown.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides hooks of AndromoActivity such as setContentView, onToolbarSwatchReady,
 * isParentReachable and the analytics getters. Its fields hold the shown episode, service handles
 * and cached views.
 */
public class Podcast31625_Episode extends AndromoActivity {
	// downloads are allowed/disabled
	private static boolean downloadsEnabled = true;
	
	/**
	 * Static, so one checker serves every instance of this activity. isParentReachable returns its
	 * answer for this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();
	
	// the sharing option in the ActionBar/Toolbar is enabled
	private boolean shareEnabled = true;

	// Data Source
	int podcastId = -1;
	
	// Playlist variables
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, or -1 before any track is loaded. loadTrack
	 * changes it only when the playlist has an item at the new index. onSaveInstanceState stores
	 * it under "Track". It can differ from the service's current index when the user views one
	 * episode while another plays.
	 */
	private int currentTrackIndex = -1;
	
	// Default Play Mode
	private PlayMode playMode = PlayMode.STREAM;
	
	// Handler
	private final Handler handler = new Handler();
	
	// Menu items
	private MenuItem goToCurrentTrackItem;
    /**
     * These references are filled in onCreateOptionsMenu and stay null until the menu exists, so
     * every method that toggles them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

	// Music Controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Container around the play and pause buttons. updatePlayPauseButtons swaps its click
	 * listener, so a tap on it plays or pauses to match what is shown.
	 */
	private View buttonsView;
	/**
	 * Looked up lazily by the status setters and set back to null in onStop, so after a restart
	 * the view is found again.
	 */
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Download progress bar, looked up the first time a receiver needs it.
	 */
	private ProgressBar downloadProgressBar;

	// Colors
	private int toolbarColor;
	/**
	 * Starting tint only; applyColorTheme replaces it when the toolbar theme attribute resolves,
	 * or when a swatch font color arrives.
	 */
	private int accentColor = 0xDFFFFFFF;
	
	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
	 * The null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	// Play Click Listener
	private PlayClickListener playClickListener = new PlayClickListener();
	
	// Pause Click Listener
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * PlayClickListener
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Plays with the mode that onStart read from preferences. Streaming versus downloading
			// is decided inside playCurrentItem.
			playCurrentItem(playMode);
			
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * PauseClickListener
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// pausePlayback does nothing unless the service is on this very episode, so tapping
			// pause here cannot pause another playlist's track.
			pausePlayback();
		}
	}
	
	// Audio Service variables
	private boolean audioServiceBound;
	/**
	 * Set when a bind is requested and cleared only in onStop. Together with audioServiceBound it
	 * stops onStart from binding twice. It also lets onStop unbind a connection whose
	 * onServiceConnected has not yet arrived.
	 */
	private boolean audioServiceBinding;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder. serviceReference.get() may return null, and in
			// that case nothing is marked bound and the rest is skipped.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			
			if (audioService != null) {
				audioServiceBound = true;
				// The seek bar is synced before the playlists are reconciled, using whatever
				// playlist this activity held at that moment.
				syncSeekBarWithPlayer();
				
				// Decides whose playlist the service keeps when this activity has one. An empty
				// service playlist takes ours. An equal one (isSameAs) replaces ours, so index and
				// playback state are shared. A different one is replaced only when it is not
				// preparing, playing or paused, so another list that is actively in use is left
				// alone.
				if (playlist != null) {
					Playlist pl = audioService.getPlaylist();
					
					if ((pl == null) || (pl.size() == 0)) {
						audioService.setPlaylist(playlist);
						// Player type 2 is the same value this activity puts in every PLAYER_TYPE
						// extra. AudioServiceReceiver only reacts to state changes carrying it.
						audioService.playerType = 2;
					}
					else if (playlist.isSameAs(pl)) {
						// The service's instance is adopted, so getCurrentIndex and playbackState
						// read here report what the service is really doing.
						playlist = pl;
					}
					else if ((pl.playbackState != AudioService.PlaybackState.Preparing) && 
									(pl.playbackState != AudioService.PlaybackState.Playing) &&
									(pl.playbackState != AudioService.PlaybackState.Paused)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
			        // The menu is rebuilt because the go-to-current-track and download items
			        // depend on the service that has just become available.
			        supportInvalidateOptionsMenu();
			        
					// After reconnecting to a service that is paused on the shown episode, the
					// elapsed-time blinking resumes so the paused state is visible again.
					if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex)) {
						AudioService.PlaybackState playbackState = audioService.getState();
						
						if (playbackState == AudioService.PlaybackState.Paused) {
							AudioItem item = playlist.getCurrentItem();
							
							if ((item != null) && item.matches(audioService.getCurrentItem())) {
								startBlinking();
							}
						}
					}
				}
				else {
					// With no playlist of its own, the activity adopts the service's playlist.
					// This happens only if the playlist is non-empty, was set for player type 2,
					// and its activityClassName equals this class name or its folder occurs in
					// that name. The service's current track is then loaded.
					Playlist pl = audioService.getPlaylist();
					
					if ((pl != null) && (pl.size() > 0) && (audioService.playerType == 2)) {
						String activityClassName = Podcast31625_Episode.this.getClass().getName();
						
						if ((activityClassName.equals(pl.activityClassName)) || (activityClassName.contains(pl.folder))) {
							playlist = pl;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag and the reference are cleared; audioServiceBinding stays set
			// until onStop.
			audioServiceBound = false;
			audioService = null;
		}
	};

	// Audio Cache Service variables
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			// cacheServiceBound is set before the null check, so onStop unbinds this connection
			// whether or not the reference resolved.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// Points the cache at this podcast's own file, so status and progress lookups
				// below apply to it. onStop saves the same file name.
				audioCacheService.switchCache("Podcast31625_cache.dat");
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					
					if (item != null) {
						updateCacheStatus(item.uri);
						
						if (audioService != null) {
							// Saved progress is restored only when the service is not on this
							// exact episode. When it is, the live position set by
							// syncSeekBarWithPlayer is kept.
							boolean isCurrentlyPlaying = (playlist.isSameAs(audioService.getPlaylist())) && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);
							
							if (!isCurrentlyPlaying) {
								restoreSavedProgress(item.uri);
							}
						}
						else {
							restoreSavedProgress(item.uri);
						}
					}
					
	                // Download, cancel and delete visibility all need the cache service, which is
	                // now present.
	                updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Blink Controller
	private boolean blinkVisible;
	/**
	 * Each run of the BlinkController flips blinkVisible and shows or hides the elapsed time.
	 * startBlinking is used for the paused state, and stopBlinking leaves the text visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The runnable does nothing until setCurrentTimeText has looked up the view at least
			// once.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Position update runnable
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs only while the service is playing or paused and a seek bar is present. A paused
			// state still gets one last update but is not rescheduled.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || (audioService.isPaused()))) {
				// The bar moves only when the service's current track is the one shown. Otherwise
				// it keeps the saved progress restored for this episode.
				boolean isCurrentlyPlaying = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) && 
						  (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);

				if (isCurrentlyPlaying) {
		            int pos = audioService.getPosition();
		            
		            // The bar works in milliseconds, since loadTrack sets its max to
		            // duration * 1000. A position of zero or less is shown as 0:00.
		            if (pos > 0) {
	                    seekBar.setProgress(pos);
	                    setCurrentTimeText(TimeFormatter.format(pos));
		            }
		            else {
	                    seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
		            }
				}

				// While playing, the runnable reposts itself every 1000 ms. Once the service
				// pauses or stops the loop ends, and syncSeekBarWithPlayer starts it again when
				// playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the title, wires the buttons and resolves the section id. Then it restores the
		// saved index, keeps music volume keys active and tints the controls; the playlist itself
		// is fetched in onStart.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast31625_activity_title);

		// Map UI elements
		mapUiElements();
		
		// podcastId starts at -1 and is then looked up by this section's class name. loadTrack
		// later passes it to AppName.get.
		if (this.podcastId == -1) {
			this.podcastId = AppUtils.getSectionId(this, "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625");
		}
		
		if (savedInstanceState != null) {
			// The restored index is kept even when no playlist is present yet, because onStart
			// loads it once the playlist manager supplies one.
			currentTrackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (currentTrackIndex != -1)) {
				loadTrack(currentTrackIndex);
			}
		}
		
		if ((playlist != null) && (currentTrackIndex == -1)) {
			Intent intent = getIntent();
			
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);

				// Get playlist from manager
				playlist = Podcast31625_PlaylistManager.getCurrentPlaylist();

				loadTrack(track);
			}
		}

		findViewById(R.id.contentAdLayout);
		AdHelper.init();
		
		// While this activity is in front, the hardware volume keys adjust the music stream
		// instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyColorTheme to take the color from the toolbar theme attribute.
		applyColorTheme(-1);
	}	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		// The order is: fetch the playlist if none, load a track, reread the play mode, bind both
		// services, register receivers, then sync the seek bar. Service callbacks arrive later, so
		// steps that need a service are repeated from onServiceConnected.
		super.onStart();

		if (this.playlist == null) {
			this.playlist = Podcast31625_PlaylistManager.getCurrentPlaylist();
			this.playlist = Podcast31625_PlaylistManager.getCurrentPlaylist();
		}
		
		if (this.playlist != null) {
			// A restored or previously shown index takes priority over the TRACK_INDEX extra. An
			// extra of -1 or a missing extra loads nothing.
			if (this.currentTrackIndex != -1) {
				loadTrack(this.currentTrackIndex);
			}
			else {
				Intent intent = getIntent();
				
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);

					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Reread on every start, so a change made in PodcastPreferences, which is opened from this
		// activity's menu, applies on return.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
			this.audioServiceBinding = true;

			// The START action carries player type 2. BIND_AUTO_CREATE creates the service if it
			// is not running, and audioService stays null until onServiceConnected runs.
			Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
			
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ((!this.cacheServiceBound) && (!this.cacheServiceBinding)) {
			this.cacheServiceBinding = true;

			Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The audio receiver listens for state, now-playing text, position, track change and error
		// broadcasts.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
			
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
				
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// An inner-class instance, so its onReceive can read and change this activity's fields
			// directly.
			this.audioServiceReceiver = (this.new AudioServiceReceiver());
			
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// The file downloader receiver reacts to progress, cancellation and error broadcasts for
		// the shown episode's URI.
		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED");
			
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR");
				
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.fileDownloaderReceiver = (this.new FileDownloaderReceiver());
			
			if (this.fileDownloaderReceiver != null) {
				this.registerReceiver(this.fileDownloaderReceiver, filter);
			}
		}

		// The cache receiver covers eight actions: loaded, downloading, downloaded, already in
		// cache, deleted, cancelled, error and status change.
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
			
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
				
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.audioCacheServiceReceiver = (this.new AudioCacheServiceReceiver());
			
			if (this.audioCacheServiceReceiver != null) {
				this.registerReceiver(this.audioCacheServiceReceiver, filter);
			}
		}

		// Looks up the seek bar again, since onStop cleared it. The player-dependent part runs
		// again from onServiceConnected once the binding completes.
		syncSeekBarWithPlayer();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Handles a new TRACK_INDEX sent to an existing instance. setIntent makes later getIntent
		// calls in onStart see this intent. The manager's playlist replaces ours only when it is
		// non-null.
		if (intent != null) {
			setIntent(intent);

			Playlist pl = Podcast31625_PlaylistManager.getCurrentPlaylist();
			
			if (pl != null) {
				this.playlist = pl;
			}
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// The cache is saved first, while the binding still exists. A direct call is used if
		// bound; otherwise a SAVE_CACHE start request carries the file name. Then both services
		// are unbound and the receivers unregistered.
		super.onStop();
		
		if (this.audioCacheService != null) {
			audioCacheService.saveCache("Podcast31625_cache.dat");
		}
		else {
			Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", "Podcast31625_cache.dat");
			
			startService(intent);
		}
		
		// Checking both flags also releases a binding that was requested but has not connected
		// yet.
		if ((this.audioServiceBound) || (this.audioServiceBinding)) {
			this.unbindService(this.audioServiceConnection);

			this.audioServiceBound = false;
			this.audioServiceBinding = false;
			this.audioService = null;
		}
		
		if ((this.cacheServiceBound) || (this.cacheServiceBinding)) {
			this.unbindService(this.cacheServiceConnection);
			
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
			this.audioCacheService = null;
		}			
		
		if (this.audioServiceReceiver != null) {			
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {			
			this.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		
		if (this.audioCacheServiceReceiver != null) {			
			this.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		
		// statusText and seekBar are cleared so their lookups after a restart fetch the views
		// again. The other cached views are kept.
		this.statusText = null;
		this.seekBar = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (this.blinkTimer != null) {
			// Stops the blink timer so its runnable no longer changes the time view once the
			// activity is gone.
			this.blinkTimer.stop();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    // Saves -1 when no track has been loaded. onCreate reads it back under the same key.
	    outState.putInt("Track", currentTrackIndex);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// finish() ends this activity directly, and super then runs its default back handling.
		finish();
		
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
	    // These four items are kept so that updateGoToCurrentTrackItem and updateDownloadMenuItems
	    // can toggle them outside menu callbacks.
	    this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    this.downloadItem = menu.findItem(R.id.download);
	    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    this.deleteItem = menu.findItem(R.id.delete);
	    
	    // When sharing is on, the share item is always shown in the action bar with the share
	    // icon. Otherwise it is removed from the menu.
	    if (this.shareEnabled) {
		    // Set up the action item 		    
		    MenuItem item = menu.findItem(R.id.share);
		    
		    if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    
	    	    if (item != null) {
	    		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		    item.setIcon(R.drawable.ic_share_black_24dp);
	    	    }
	    	}
	    }
	    else {
		    menu.removeItem(R.id.share);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    if (this.goToCurrentTrackItem != null) {
	    	// Go-to-current-track is visible only when the service is on our playlist, has a
	    	// current index, and that index differs from the one shown. For example, with the
	    	// service on index 3, viewing 5 shows it and viewing 3 hides it.
	    	if ((playlist != null) && (audioService != null)) {
				boolean isActive = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
			    
			    this.goToCurrentTrackItem.setVisible((isActive) && (index != -1) && (index != currentTrackIndex));
	    	}
	    	else {
	    		this.goToCurrentTrackItem.setVisible(false);
	    	}
	    }
	    
	    // Download shows when the item is downloadable, not cached and in an allowed status.
	    // Cancel shows when it is not cached and is queued or downloading. Delete shows when it is
	    // cached. All three stay hidden when downloads are off, the cache service is unbound, or
	    // there is no playlist.
	    if ((downloadsEnabled) && (this.audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			
			boolean canBeCached = ((item != null) && (item.isDownloadable() && (!this.audioCacheService.isCached(uri))));
			
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(canBeCached && isDownloadable(uri));
			}
			
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(canBeCached && isDownloading(uri));
			}
			
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(this.audioCacheService.isCached(getCurrentUrl()));
			}
	    }
	    else {
	    	if (this.downloadItem != null) {
	    		this.downloadItem.setVisible(false);
	    	}
	    	
	    	if (this.cancelDownloadItem != null) {
	    		this.cancelDownloadItem.setVisible(false);
	    	}
	    	
	    	if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
	    }
	
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		
		switch (itemId) {
			// Jumps the view to the service's current index. After adoption in onServiceConnected,
			// playlist is the service's instance, so that index is the playing track. An index of
			// -1 gives a toast.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
								
					if (index != -1) {
						loadTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
	        	return true;
			}
				
		    case R.id.preferences:
		        startActivity(new Intent(this, PodcastPreferences.class));
		        return true;
		        
			// Acts only when the service is on our playlist. It seeks to 0 and clears the saved
			// progress of the playlist's current item. The on-screen bar is reset only when the
			// shown episode is that current one.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if ((this.getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
								
	        	return true;
			}
				
			// STOP is sent only when the service is on our playlist, so this menu never stops
			// another list's playback.
			case R.id.stop: {
				if (isPlaylistActive()) {
			        startService(new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
	        	return true;
			}
				
			// Calls the cache directly when bound, or starts it with a DELETE request carrying the
			// URI. In both cases the DELETED broadcast later updates the screen.
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(this.getCurrentUrl());
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", this.getCurrentUrl());

					startService(intent);
				}
				
	        	return true;
			}
				
			// Downloads without autoplay. The DOWNLOADED broadcast then marks the item DOWNLOADED
			// instead of starting playback.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(this.getCurrentUrl(), false, false); // Download without playing
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", this.getCurrentUrl());
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false); // Manually play after download completes
					
				    startService(intent);
				}
				
	        	return true;
			}
				
			// Cancel works only through a bound cache service; there is no start-request path
			// here.
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(this.getCurrentUrl());
				}
				
	        	return true;
			}
				
			// Builds the share text as title, then optional details in parentheses, then the URI.
			// For example, title "Intro", artist "Sam" and album "Talks" with a parseable date
			// give "Intro (Sam, Talks, formatted date) uri". With no playlist the activity title
			// is used instead.
			case R.id.share: {
				String activityTitle = "";
				String activityName = this.getTitle().toString();
								
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					
					if (item != null) {
						String title = item.title;
						String artist = item.artist;
						String album = item.album;
						String airDate = item.date;
						
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasAirDate = ((airDate != null) && (airDate.length() > 0));
												
						if ((hasArtist) || (hasAlbum) || (hasAirDate)) {
							String newTitle = title + " (";
							
							if (hasArtist) {
								newTitle += artist;
								
								if (hasAlbum) {
									newTitle += ", " + album;
								}

								if (hasAirDate) {
									Date date = DateParser.parse(airDate);

									if (date != null) {
										newTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								newTitle += album;

								if (hasAirDate) {
									Date date = DateParser.parse(airDate);

									if (date != null) {
										newTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAirDate) {
								Date date = DateParser.parse(airDate);

								if (date != null) {
									newTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							newTitle += ")";
							
							title = newTitle;
						}
						
						title += " ";
						title += item.uri;
												
						activityTitle = title;
					}
				}
				else {
					activityTitle = activityName;
				}
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
				
			    startActivity(sendIntent);
			    
	        	return true;
			}
				
			// Any other item, such as toolbar navigation, goes to the base class.
			default: {
				return super.onOptionsItemSelected(menuItem);
			}
		}
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Built for the play, pause and container views registered in mapUiElements. Item ids 11
		// to 19 must match the cases in onContextItemSelected.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Options are added only when the cache service is bound and a playlist exists.
			// Otherwise the menu holds just the header.
			if ((this.audioCacheService != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(currentTrackIndex);
			
				// Items that are downloadable and not cached get download, cancel, stream, pause
				// and stop choices. Cached or non-downloadable items get play, pause and stop
				// choices.
				if ((item != null) && (item.isDownloadable()) && (!this.audioCacheService.isCached(getCurrentUrl()))) {
					if ((downloadsEnabled) && (isDownloadable(getCurrentUrl()))) {
						ContextMenuItemIfNonExistent(menu, 11, R.string.audio_context_menu_download_and_play);
						ContextMenuItemIfNonExistent(menu, 12, R.string.audio_context_menu_download);
					}
					
					if (isDownloading(getCurrentUrl())) {
						ContextMenuItemIfNonExistent(menu, 13, R.string.audio_context_menu_cancel_download);
					}
				
					// Stream is offered unless the cache already reports STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED for this URI.
					boolean canStream = true;
					String uri = getCurrentUrl();
							
					if (this.audioCacheService != null) { 
						CacheItem.CacheState status = audioCacheService.getStatus(uri);
						
						if ((status == CacheItem.CacheState.STREAMING) || (status == CacheItem.CacheState.DOWNLOADING) || 
								(status == CacheItem.CacheState.DOWNLOADED) || (status == CacheItem.CacheState.PLAYING) ||
								(status == CacheItem.CacheState.PAUSED)) {
							canStream = false;					
						}
					}
	
					if (canStream) {
						ContextMenuItemIfNonExistent(menu, 14, R.string.audio_context_menu_stream);
					}				
					
					// Pause needs the service to be playing this very episode. Stop is also
					// offered while it is paused on it.
					if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
						ContextMenuItemIfNonExistent(menu, 16, R.string.audio_context_menu_pause);	
					}
					
					if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
						ContextMenuItemIfNonExistent(menu, 17, R.string.audio_context_menu_stop);	
					}
				}
				else {
					// isCurrentTrackPlaying is false when audioService is null, so in the else
					// branch the negation short-circuits and only Play is added.
					if (audioService != null) {
						if ((!isCurrentTrackPlaying()) || 
							(!audioService.isPlaying())) {
							ContextMenuItemIfNonExistent(menu, 15, R.string.audio_context_menu_play);	
						}
					
						if ((isCurrentTrackPlaying()) && (audioService.isPlaying())) {
							ContextMenuItemIfNonExistent(menu, 16, R.string.audio_context_menu_pause);	
						}
						
						if ((isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
							ContextMenuItemIfNonExistent(menu, 17, R.string.audio_context_menu_stop);	
						}
					}
					else {
						if ((!isCurrentTrackPlaying()) || 
							(!audioService.isPlaying())) {
							ContextMenuItemIfNonExistent(menu, 15, R.string.audio_context_menu_play);	
						}
					}
				}

				// Rewind appears only when the bar shows progress above zero.
				if ((this.seekBar != null) && (this.seekBar.getProgress() > 0)) {
					ContextMenuItemIfNonExistent(menu, 18, R.string.audio_context_menu_rewind);	
				}
	
				if (this.audioCacheService.isCached(getCurrentUrl())) {
					ContextMenuItemIfNonExistent(menu, 19, R.string.audio_context_menu_delete);	
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// retval stays true for the ids handled here. playbackStarted is set for
		// download-and-play, stream and play.
		boolean retval = true;

		boolean playbackStarted = false;
		
		int itemId = item.getItemId();
		
		switch (itemId) {
			case 11: { // Download and play
				if (audioCacheService != null) {
					audioCacheService.download(this.getCurrentUrl(), false, true); // Download and play when download completes
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", this.getCurrentUrl());
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true); // Play immediately after download completes
					
				    startService(intent);
				}

				// Counts as a playback start even though playback begins only after the download
				// finishes.
				playbackStarted = true;
			    
			    break;
			}
				
			case 12: { // Download
				if (audioCacheService != null) {
					audioCacheService.download(this.getCurrentUrl(), false, false); // Download without playing
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", this.getCurrentUrl());
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false); // Manually play after download completes
					
				    startService(intent);
				}
			    
			    break;
			}

			case 13: { // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(this.getCurrentUrl());
				}
			    
			    break;
			}

			case 14: { // Stream
				// Streams regardless of the play-mode preference.
				playCurrentItem(PlayMode.STREAM);
				
				playbackStarted = true;
			    
			    break;
			}

			case 15: { // Play
				// Uses the preference mode, so a download mode may download first and play
				// afterwards.
				playCurrentItem(this.playMode);
				
				playbackStarted = true;
			    
			    break;
			}
			
			case 16: { // Pause
				// Pausing happens only when the service is on this episode.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
			    
			    break;
			}
			
			case 17: { // Stop
				if (isPlaylistActive()) {
			        startService(new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
			    
			    break;
			}

			case 18: { // Rewind
				// Same steps as the rewind menu item: seek the service to 0, clear the playlist's
				// current item's saved progress, and reset the bar only for the current episode.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if ((this.getSeekBar() != null) && (isCurrentTrackPlaying())) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			    
			    break;
			}
			
			case 19: { // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(this.getCurrentUrl());
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", this.getCurrentUrl());

					startService(intent);
				}
			    
			    break;
			}
				
			default: {				
				retval = super.onContextItemSelected(item); 
			}
		}
		
		if (playbackStarted) {
			getActivityTitleForAnalytics();
		}
		
		return retval;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the key "material" to the shared checker.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Possible parent activities come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Map UI elements
	 */
	private void mapUiElements() {
		// Set click listener for play
		if (this.playButton == null) {
			// Buttons are looked up only when not cached yet. Each gets its click listener and a
			// context menu, and so does the container.
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}
			
		// Set click listener for pause
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}
		
		// Set up context menu for buttons container
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}
	}

	/**
	 * Get seekbar
	 */
	private SeekBar getSeekBar() {
		// Looked up lazily, because onStop clears the field.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return this.seekBar;
	}
	
	/**
	 * Apply color theme to UI elements
	 * @param color The color, or -1 to take it from the toolbar theme
	 */
	private void applyColorTheme(int color) {
		// -1 reads the active color of the toolbar theme style. If the attribute does not resolve
		// (id 0), the previous accentColor is kept.
		if (color == -1) {
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (attrId != 0) {
				this.accentColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, attrId));
			}
		}
		else {
			this.accentColor = color;
		}
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		
		if (playImage != null) {
			// SRC_IN keeps the icon's shape and replaces its color with the accent.
			playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
					
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		
		TextView statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setTextColor(this.accentColor);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);

		if (trackText != null) {
			trackText.setTextColor(this.accentColor);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);

		if (dateText != null) {
			dateText.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void setContentView() {
		// Layout used by the base class when it sets up the content view.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int fontColor) {
		// A swatch of -1 leaves the controls and header backgrounds unchanged. The font color is
		// always applied, and -1 again means the theme color.
		if (swatchColor != -1) {
		    this.toolbarColor = swatchColor;
		    
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
			
			layout = (LinearLayout)findViewById(R.id.episode_header);
			
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyColorTheme(fontColor);
	}

	/**
	 * Load track
	 * @param index The track
	 */
	private void loadTrack(int index) {
		// An index with no item leaves everything unchanged, including currentTrackIndex, so a bad
		// TRACK_INDEX extra is ignored.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				this.currentTrackIndex = index;
				
				String trackTitle = item.title;
				String trackDescription = item.description;
				String dateText = "";

				// A parseable date is shown relative to now, in minute steps, with abbreviations.
				// A date that does not parse is shown as the raw string.
				if ((item.date != null) && (item.date.length() > 0)) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = item.date;
					}
				}
				
				TextView title = (TextView)findViewById(R.id.title_text);
				
				if (title != null) {
					title.setText(trackTitle);
				}
				
				title = (TextView)findViewById(R.id.track_text);
				
				if ((this.currentTrackIndex != -1) && (playlist != null)) {
					// The position is shown 1-based; index 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y string.
					String trackText = getString(R.string.x_of_y, this.currentTrackIndex + 1, playlist.size());

					if (title != null) {
						title.setText(trackText);
						title.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}
				
				title = (TextView)findViewById(R.id.date_text);
				
				if ((dateText != null) && (dateText.length() > 0)) {
					if (title != null) {
						title.setText(dateText);
						title.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (title != null) {
						title.setVisibility(View.GONE);
					}
				}
				
				title = (TextView)findViewById(R.id.description_text);
				
				if (title != null) {
					if (trackDescription != null) {
						title.setText(trackDescription);
					}
					else {
						title.setText(getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				
				String artist = "";
				
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				// Get status from audio cache
				updateCacheStatus(item.uri);
				// Runs after the status update, so a positive saved position moves the bar before
				// the player state below is applied.
				restoreSavedProgress(item.uri);
				
				// Update time
				if (item.duration > 0) {
					// item.duration is in seconds and the bar in milliseconds. A duration of 95
					// gives a max of 95000. A duration of 0 or less leaves the previous max and
					// total text.
					this.setTotalTimeText(TimeFormatter.format(item.duration * 1000));
					
					if (this.getSeekBar() != null) {
						this.getSeekBar().setMax(item.duration * 1000);
					}
				}
				
				// Menu items are refreshed for the new episode before the playback state is shown.
				updateGoToCurrentTrackItem();
				updateDownloadMenuItems();
				
				// Applies the same state handling as AudioServiceReceiver, so a freshly loaded
				// episode shows what the service is doing.
				if (audioService != null) {
					boolean isPlaying = audioService.isPlaying();
					
					updatePlayPauseButtons(isPlaying);

					AudioService.PlaybackState state = audioService.getState();
					
					if (state == AudioService.PlaybackState.Playing) {
						syncSeekBarWithPlayer();
						stopBlinking();
						// resolveCacheState keeps the cache's status, such as DOWNLOADED, and
						// falls back to PLAYING only when the cache reports NONE.
						setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// The buffering message appears only for downloadable items that are not
						// cached yet.
						stopBlinking();
						
						if (playlist != null) {
							AudioItem preparingItem = playlist.getItem(currentTrackIndex);
							
							if ((preparingItem != null) && (preparingItem.isDownloadable())) {
								boolean isCached = ((this.audioCacheService != null) && (this.audioCacheService.isCached(preparingItem.uri)));

								if (!isCached) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				AppName.get(this, podcastId);
			}
		}
	}
	
	/**
	 * Reset SeekBar
	 */
	private void resetSeekBar() {
		// Clears position and elapsed text. Max and total time are left as they were.
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Sync SeekBar with player
	 */
	private void syncSeekBarWithPlayer() {
		// Looked up anew on every call, not lazily, so the reference is fresh after a restart.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((this.seekBar != null) && (this.audioService != null)) {
			// Current means the service holds an equal playlist and its current index is the one
			// shown.
			boolean isCurrent = ((playlist != null) && (playlist.isSameAs(this.audioService.getPlaylist()))) && (this.audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);
			
			if ((this.audioService.isTrackLoaded()) && (isCurrent)) {
				int duration = this.audioService.getDuration();
				
				// The service duration, in milliseconds, replaces the item.duration times 1000
				// estimate set by loadTrack.
				seekBar.setMax(duration);
				
	            int pos = this.audioService.getPosition();
	             
	            if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
	            }
	            else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
	            }
	            
				duration = this.audioService.getDuration();

				if (duration > 0) {
					this.setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					this.setTotalTimeText("0:00");
				}
				
				// The position ticker starts only while playing. positionUpdater keeps
				// rescheduling itself from then on.
				if (this.audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				// When the shown episode is not loaded in the player, the bar shows its saved
				// cache progress, or 0 if there is none.
				AudioItem item = null;
				
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				
				if ((this.audioCacheService != null) && (item != null)) {
				    int seekTo = this.audioCacheService.getProgress(item.uri);
				    
		            if (seekTo > 0) {
		            	seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.format(seekTo));
		            }
		            else {
                    	seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
		            }
				}
				else {
					seekBar.setProgress(0);
				}
			}
			
			// The listener is replaced on each call and reacts only to user drags.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
		        public void onStopTrackingTouch(SeekBar seekBar) {
		        }

				@Override
		        public void onStartTrackingTouch(SeekBar seekBar) {
		        }

				@Override
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		            // A drag seeks the player only when it is on this episode. The new position is
		            // always saved to the cache, so the next play passes it as SEEK_TO.
		            if (fromUser && (audioService != null)) {
		            	boolean isActive = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);

						if (isActive) {
			            	audioService.seekTo(progress);
						}
		            	
                        setCurrentTimeText(TimeFormatter.format(progress));
		            	
		            	if (audioCacheService != null) {
		            		audioCacheService.setProgress(getCurrentUrl(), progress);
		            	}
		            }
		        }
		    });
			
			// Pause shows only when the service is playing this very episode; otherwise play
			// shows.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}
	
	/**
	 * Start blinking the current time
	 */
	private void startBlinking() {
		// Used for the paused state, so the elapsed time flashes.
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Stop blinking and leave the current time visible
	 */
	private void stopBlinking() {
		if ((this.blinkTimer != null) && (this.currentTimeText != null)) {
			// After stopping, the time text is forced visible, so blinking never ends with it
			// hidden.
			this.blinkTimer.stop();

			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update download menu items
	 */
	private void updateDownloadMenuItems() {
		// Visibility changes only when it differs, and the menu is invalidated only then. This
		// keeps frequent PROGRESS broadcasts from rebuilding the menu each time.
		boolean isOptionsMenuUpdateNeeded = false;
	    if ((this.audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUrl();
			AudioItem item = playlist.getItem(currentTrackIndex);
			
			// canBeCached requires a downloadable item whose URI is not cached yet. Download and
			// cancel both depend on it.
			boolean canBeCached = ((item != null) && (item.isDownloadable() && (!audioCacheService.isCached(uri))));
			
			if (this.downloadItem != null) {
				boolean isVisible = this.downloadItem.isVisible();
				boolean newIsVisible = canBeCached && isDownloadable(uri);
				
				if (isVisible != newIsVisible) {
					this.downloadItem.setVisible(newIsVisible);
					isOptionsMenuUpdateNeeded = true;
				}
			}
			
			if (this.cancelDownloadItem != null) {
				boolean isVisible = this.cancelDownloadItem.isVisible();
				// Cancel is visible only while the cache reports DOWNLOADING for this URI.
				boolean newIsVisible = canBeCached && (this.audioCacheService != null) && (this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
				
				if (isVisible != newIsVisible) {
					this.cancelDownloadItem.setVisible(newIsVisible);
					isOptionsMenuUpdateNeeded = true;
				}
			}

			if (this.deleteItem != null) {
				boolean isVisible = this.deleteItem.isVisible();
				boolean newIsVisible = this.audioCacheService.isCached(getCurrentUrl());
				
				if (isVisible != newIsVisible) {
					this.deleteItem.setVisible(newIsVisible);
					isOptionsMenuUpdateNeeded = true;
				}
			}
	    }
	    else {
	    	// Without a cache service or playlist, any visible download, cancel or delete item is
	    	// hidden.
	    	if ((this.downloadItem != null) && (this.downloadItem.isVisible())) {
				this.downloadItem.setVisible(false);
		    	isOptionsMenuUpdateNeeded = true;
	    	}
	    	
	    	if ((this.cancelDownloadItem != null) && (this.cancelDownloadItem.isVisible())) {
				this.cancelDownloadItem.setVisible(false);
		    	isOptionsMenuUpdateNeeded = true;
	    	}
	    	
	    	if ((this.deleteItem != null) && (this.deleteItem.isVisible())) {
				this.deleteItem.setVisible(false);
		    	isOptionsMenuUpdateNeeded = true;
			}
	    }
	    
	    if (isOptionsMenuUpdateNeeded) {
	    	supportInvalidateOptionsMenu();
	    }
	}

	/**
	 * Restore saved progress
	 * @param uri Cached URI
	 */
	private void restoreSavedProgress(String uri) {
		// Only positive saved positions are applied. Zero or none leaves the bar where it was.
		if (audioCacheService != null) {
		    int seekTo = this.audioCacheService.getProgress(uri);
		    
            if (seekTo > 0) {
            	if (this.getSeekBar() != null) {            		
            		seekBar.setProgress(seekTo);
            		setCurrentTimeText(TimeFormatter.format(seekTo));
            	}
            }
		}
	}
	
	/**
	 * Update go to current track list item
	 */
	private void updateGoToCurrentTrackItem() {
	    if (this.goToCurrentTrackItem != null) {
	    	boolean isItemVisible = this.goToCurrentTrackItem.isVisible();
	    	// Visible only when the service is on our playlist, a track is shown, and the
	    	// service's current index differs from it.
	    	boolean shouldItemBeVisible = (this.audioService != null) && (currentTrackIndex != -1) && 
	    							(isPlaylistActive()) && 
	    							((playlist == null) || (playlist.getCurrentIndex() != currentTrackIndex));

	    	if (isItemVisible != shouldItemBeVisible) {
	    		this.goToCurrentTrackItem.setVisible(shouldItemBeVisible);

	    		supportInvalidateOptionsMenu();
	    	}
	    }
	}
	
	/**
	 * Get Current URL
	 * @return The current URL
	 */
	private String getCurrentUrl() {
		// Returns an empty string when there is no playlist or no item at currentTrackIndex.
		// Receivers check uri.length() > 0 before comparing against it.
		if (playlist == null) {
			return "";
		}
		
		AudioItem item = playlist.getItem(currentTrackIndex);
		
		return (item != null ? item.uri : "");
	}
	
	/**
	 * Get seek position
	 * @return The seek position
	 */
	private int getSeekPosition() {
		// Bar progress in milliseconds. playCurrentItem passes it as SEEK_TO so playback starts
		// where the bar shows.
		return ((getSeekBar() != null) ? getSeekBar().getProgress() : 0);
	}

	/**
	 * Update cache status
	 * @param uri The URI
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}
	
	/**
	 * Set status message
	 * @param message The message
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Set status text
	 * @param status Cache status
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
	    	// STOPPED and READY clear the text. Every other state shows its own text from
	    	// getStatusText.
	    	if ((status != CacheItem.CacheState.STOPPED) && (status != CacheItem.CacheState.READY)) {
				statusText.setText(status.getStatusText(this));
			}
	    	else {
				statusText.setText("");
	    	}
		}
	}
	
	/**
	 * Resolve cache state
	 * @param uri The URI
	 * @param defaultStatus The default status
	 * @return The resolved cache status
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultStatus) {
		// The cache status wins unless it is NONE. For example, DOWNLOADED stays DOWNLOADED while
		// playing, and NONE becomes the given default.
		CacheItem.CacheState status = ((audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE);
		
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		
		return status;
	}

	/**
	 * Set total time text
	 * @param value The text
	 */
	private void setTotalTimeText(String value) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(value);
		}
	}

	/**
	 * Set current time text
	 * @param value The text
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(value);
		}
	}

	/**
	 * Play Current Item
	 * @param mode Playback mode
	 */
	private void playCurrentItem(PlayMode mode) {
		// Does nothing for an invalid index. The playlist is handed to the service first, so the
		// TRACK_INDEX in the PLAY request indexes into this playlist.
		if ((playlist != null) && (playlist.isValidIndex(currentTrackIndex))) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			
			AudioItem item = playlist.getItem(currentTrackIndex);
						
			if (item != null) {
				// Local and embedded items bypass the cache and are always played directly.
				if ((item.isLocalFile()) || (item.isAsset())) {
				    Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				    
				    // The bar position goes out as SEEK_TO and is also saved as the item's cache
				    // progress.
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
	
				    int seekPosition = getSeekPosition();
				    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
	
				    startPlaybackService(intent);
				}
				else if ((!item.trackType.isLiveStream()) && (item.isDownloadable())) {
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item.uri)) {
						    Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						    
						    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
						    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
			
						    int seekPosition = getSeekPosition();
						    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
		
							// STREAMING is shown if the service is already streaming this same
							// file; otherwise PLAYING is shown.
							boolean isActive = ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isStreaming()));
							
							if (isActive) {
								setStatusText(CacheItem.CacheState.STREAMING);								
							}
							else {
								setStatusText(CacheItem.CacheState.PLAYING);
							}

						    this.startPlaybackService(intent);
						}
						else if (mode == PlayMode.STREAM) {
						    Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
						    
						    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
						    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
			
						    int seekPosition = getSeekPosition();
						    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);

							// PLAYING is shown if the service is already on this file from the
							// cache; otherwise STREAMING is shown.
							boolean isActive = ((this.audioService != null) && (isCurrentFile(this.audioService.getCurrentItem().uri)) && (this.audioService.isCached()));
							
							if (isActive) {
								setStatusText(CacheItem.CacheState.PLAYING);								
							}
							else {
								setStatusText(CacheItem.CacheState.STREAMING);
							}
	
						    this.startPlaybackService(intent);
						}
						else if (isDownloadable(item.uri)) {
							final String uri = item.uri;
							
							if ((uri != null) && (uri.length() > 0)) {
								if (StorageUtils.isAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									
									// download returns false when it could not start, and a toast
									// reports that.
									if (!audioCacheService.download(uri, false, true)) { // Download and play when download completes
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else {
						// Without a bound cache service a downloadable item cannot be played here;
						// only the toast appears.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * StartPlaybackService
	 */
	private void startPlaybackService(Intent intent) {
        // Starting the service keeps it running after onStop unbinds. If not bound yet, the same
        // intent is used to bind, and onServiceConnected syncs the bar; otherwise it syncs now.
        startService(intent);
		
		if (!this.audioServiceBound) {
			this.audioServiceBinding = true;
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncSeekBarWithPlayer();
		}
	}

	/**
	 * Update Play/Pause buttons
	 * @param isPlaying Whether playback is running
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible. The container's click does whatever the
		// visible button would do.
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
			
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener((isPlaying) ? this.pauseClickListener : this.playClickListener); 
		}
		
		if (this.playButton != null) {
			this.playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE); 
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);   
		}
	}

	/**
	 * Pause playback
	 */
	private void pausePlayback() {
		// Acts only when the service is on this exact episode.
		if ((audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist())) && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex))) {
			// Set to paused so buttons toggle before state change is broadcasted
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}
			
	        startService(new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * True for QUEUED or DOWNLOADING. False while the cache service is unbound.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			
			return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
		}
		
		return false;
	}
	
	/**
	 * True for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, such as NONE,
	 * CANCELLED, ERROR or PAUSED. False while unbound, so download choices stay hidden until the
	 * cache connects.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			
			return (
						(status != CacheItem.CacheState.QUEUED) && 
						(status != CacheItem.CacheState.DOWNLOADING) && 
						(status != CacheItem.CacheState.DOWNLOADED) &&
						(status != CacheItem.CacheState.PLAYING)
					);
		}
		
		return false;
	}
	
	/**
	 * Checks only that the service's current track is the shown one. It is also true when that
	 * track is paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) &&
				  (playlist.isSameAs(audioService.getPlaylist())) &&
				  (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);
	}
	
	/**
	 * True whenever the service holds an equal playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && 
			  (playlist != null) &&
			  (playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Empty or null URIs never match, even when getCurrentUrl is also empty.
	 */
	private boolean isCurrentFile(String uri) {
		return (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUrl()));
	}

	/**
	 * Adds the item only if no item with that id exists yet, so each id appears at most once.
	 */
	private static void ContextMenuItemIfNonExistent(ContextMenu menu, int id, int nameResourceId) {
		MenuItem item = menu.findItem(id);
		
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, nameResourceId);	
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31625_activity_title);
	}
		
	/**
	 * Audio Service Receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Broadcasts from AudioService, matched by action string.
	    	String action = intent.getAction();
	    	
	    	if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateString = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
	    		int playerType = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM");
				
				// A state change is applied only for player type 2 when the item matches our
				// playlist's current item and that index is the one shown. Anything else resets
				// the bar, shows play and stops blinking, so another list's playback leaves this
				// page idle.
				if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == currentTrackIndex) && (item.matches(playlist.getCurrentItem()))) {
		    		// valueOf needs the STATE extra to be the exact name of a PlaybackState
		    		// constant.
		    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					
					if (state == AudioService.PlaybackState.Playing) {					
						syncSeekBarWithPlayer();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						
						if (playlist != null) {
							AudioItem preparingItem = playlist.getItem(currentTrackIndex);
							
							if ((preparingItem != null) && (preparingItem.isDownloadable())) {
								boolean isCached = ((audioCacheService != null) && (audioCacheService.isCached(preparingItem.uri)));

								if (!isCached) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Only a Playing state refreshes the go-to-current-track item.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGoToCurrentTrackItem();
					}
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
	    	}
	    	else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
	    		// The FILE extra is compared with the shown URI. On a match, both the bar and the
	    		// saved cache progress take the new position.
	    		String file = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
	    		
	    		if (isCurrentFile(file)) {
	    			int seekPosition = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
	    			
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
		            }
            	
	            	if (audioCacheService != null) {
	            		audioCacheService.setProgress(file, seekPosition);
	            	}
	    		}
	    	}
	    	else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    	}
	    	else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)) {
	    		// Follows the service to its new track. For example, a service moving from 2 to 3
	    		// while index 2 is shown loads 3. An unchanged index does not reload.
	    		int trackIndex = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", -1);
				
				if (trackIndex != currentTrackIndex) {
					loadTrack(trackIndex);
				}
	    	}
	    	else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
		    		setStatusText(CacheItem.CacheState.ERROR);
				}
	    	}
	    }

	}
		
	/**
	 * Audio Cache Service Receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Broadcasts from AudioCacheService. Most branches act only on the shown episode's
	    	// URI.
	    	String action = intent.getAction();

	    	if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
	    		String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
	    		
	    		// Only the loading of this podcast's own cache file refreshes the menu.
	    		if ((filename != null) && (filename.equals("Podcast31625_cache.dat"))) {
					updateDownloadMenuItems();
	    		}
	    	}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						updateDownloadMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Both a finished download and an already-cached file hide the progress bar and
				// refresh the menu. AUTOPLAY then decides between starting playback and marking
				// the item downloaded.
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setVisibility(View.GONE);
						}
						updateDownloadMenuItems();

						boolean isPlayWhenReady = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);

						if (isPlayWhenReady) {
						    Intent newIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						    
						    setStatusText(CacheItem.CacheState.PLAYING);
							
						    if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
								// -1 means the service is not bound. Then only the status is set,
								// and the saved progress is kept.
								int playbackPosition = ((audioService != null) ? audioService.getPosition() : -1);
						    	
								if (playbackPosition != -1) {
									audioCacheService.setItemProgress(uri, playbackPosition, CacheItem.CacheState.PLAYING);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
						    }

						    // PLAY targets the shown index with player type 2, the same tag used
						    // elsewhere.
						    newIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
						    newIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
						    
							startPlaybackService(newIntent);
						}
						else {
							setStatusText(CacheItem.CacheState.DOWNLOADED);
							
							if ((uri != null) && (audioCacheService != null) && (playlist != null)) {
								int playbackPosition = ((audioService != null) ? audioService.getPosition() : -1);
								
								if (playbackPosition != -1) {
									audioCacheService.setItemProgress(uri, playbackPosition, CacheItem.CacheState.DOWNLOADED);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deleted message and a toast. After 4500 ms the status is replaced by the
				// playback state, or by the cache status.
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The delayed runnable checks both service fields again, since
									// either may have been cleared by then.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										}
										else {
											if (audioCacheService != null) {											
												setStatusText(audioCacheService.getStatus(getCurrentUrl()));
											}
										}
									}
									else {
										if (audioCacheService != null) {											
											setStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									}
									
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						
						Toast.makeText(Podcast31625_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancelled cache download shows CANCELLED and refreshes the menu.
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
				// The service's own error message is preferred; if it is missing or empty, the
				// generic ERROR status is shown.
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
						
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));							
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	    		// The FILE extra holds the URI. STATUS must be the exact name of a CacheState
	    		// constant for valueOf.
	    		String fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
	    		
	    		if ((fileName != null) && (fileName.length() > 0)) {
			    	if (fileName.equals(getCurrentUrl())) {
			    		String stateString = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS");
			    		
			    		if (stateString != null) {
				    		CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);
							
							setStatusText(state);
							updateDownloadMenuItems();
			    		}
					}
				}
			}
	    }

	}
		
	/**
	 * FileDownloader Receiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    /* (non-Javadoc)
	     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	     */
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// Broadcasts from the file downloader. Each branch acts only on the shown episode's
	    	// URI.
	    	String action = intent.getAction();

	    	if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						// Both sizes are in bytes. A total of 0 means an unknown size, so only the
						// byte count is shown and the bar is left unchanged.
						long progress = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", 0);

						if (total > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// Both values are converted to int with TimeFormatter.toScaledSize,
							// since ProgressBar takes int values.
							int intProgress = TimeFormatter.toScaledSize(progress);
							int intTotal = TimeFormatter.toScaledSize(total);

							if (downloadProgressBar == null) {
								downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(intTotal);
								downloadProgressBar.setProgress(intProgress);
								// The bar stays visible while progress is below the total and
								// hides once they are equal.
								downloadProgressBar.setVisibility((intProgress < intTotal) ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						
						updateDownloadMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						// Cancellation shows CANCELLED, hides the bar and refreshes the menu.
						setStatusText(CacheItem.CacheState.CANCELLED);
						
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setVisibility(View.GONE);
						}
						
						updateDownloadMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if ((uri != null) && (uri.length() > 0)) {
					if (uri.equals(getCurrentUrl())) {
						// The downloader's message is preferred over the generic ERROR status. The
						// bar is hidden and the menu refreshed either way.
						String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
						
						if ((errorMessage != null) && (errorMessage.length() > 0)) {							
							setStatusMessage(context.getString(R.string.error_message, errorMessage));							
						}
						else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setVisibility(View.GONE);
						}

						updateDownloadMenuItems();
					}
				}
			}
	    }
	}

}
