/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * delete and share it. In onStart it takes the playlist from Podcast31624_PlaylistManager, shows
 * the track chosen by saved state or the intent, binds to AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves the cache and undoes the binds and
 * registrations. Playback is requested by sending action intents to AudioService, and downloads go
 * to AudioCacheService directly when it is bound or as service intents when it is not. Broadcasts
 * from the player, the cache and the downloader update the status text, seek bar, play/pause
 * buttons and menu items after checking that they concern the track on screen. The fields playlist
 * and trackIndex are the shared state most methods read to decide whether the service is working
 * on this very track.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast31624_Episode extends AndromoActivity {
	
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getSectionId and showTrack
	 * passes it to AppName.get.
	 */
	int podcastId = -1;
	
	/**
	 * Index into playlist of the episode on screen. It stays -1 until showTrack accepts an index
	 * the playlist has an item for, and it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = true;

	// DATA -----------------------------------------------------------------------------------------------------------
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The Bound flags are set when a connection delivers a service; the Binding flags are set as
	 * soon as bindService is requested. onStart checks both so it does not bind twice, and onStop
	 * checks both so a bind that has not connected yet is released too.
	 */
	private boolean audioServiceBound;
	private boolean cacheServiceBound;
	private boolean audioServiceBinding;
	private boolean cacheServiceBinding;
	/**
	 * Each receiver is null while unregistered: onStart creates and registers it only when null,
	 * and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Mode used by the play button and the context menu's Play item; onStart reloads it from
	 * PodcastPreferences. STREAM plays an uncached remote track through the service, any other
	 * mode downloads it first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Static switch that hides the download entries in both the context menu and the options menu
	 * when false.
	 */
	private static boolean downloadsAllowed = true;
	/**
	 * Created with the activity, so the delayed status restore after a delete runs on the main
	 * thread.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	/**
	 * Tint for the play/pause icons and the time, status, track and date texts; applyToolbarColor
	 * replaces it with the theme colour or the swatch text colour.
	 */
	private int toolbarColor = Color.WHITE & ~0x20000000;
	/**
	 * Last background colour received in onToolbarSwatchReady, applied to the controls and header.
	 */
	private int swatchColor;
	
	// Navigation
	private static ParentChecker navigationHelper = new ParentChecker();

	// Menu
	private MenuItem gotoTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every method that changes
	 * their visibility checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	// Views
	private TextView statusText;
	/**
	 * Views are looked up lazily on first use; onStop clears statusText and seekBar so they are
	 * found again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Visibility applied on the next blink tick; it flips after each tick so the current time
	 * alternates between shown and hidden while paused.
	 */
	private boolean blinkVisible;
	
	// Toggles the visibility of the current time on each tick
	private BlinkController blinkTimer = new BlinkController( new Runnable() {
		@Override
		public final void run() {
			// currentTimeText is set lazily by setCurrentTimeText, so ticks before any time has
			// been shown do nothing.
			if ( currentTimeText != null ) {
				currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );
	
	// Click handlers
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
    /**
     * Container around the play and pause buttons; it gets a context menu and whichever click
     * listener matches the current playing state.
     */
    private View buttonsView;

	/**
	 * Plays the track on screen using the mode from the preferences, so a tap may stream, play
	 * from cache or start a download.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick ( View view ) {
			playTrack( playMode );
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * pausePlayback does nothing unless the service is on this screen's track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick ( View view ) {
			pausePlayback();
		}
	}
	
	/**
	 * Callers check the result for null and then use the seekBar field directly, which this method
	 * has just filled.
	 */
	private SeekBar getSeekBar() {
		if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
		return seekBar;
	}
	
	/**
	 * The cache's state wins unless it is NONE or there is no bound cache service. For example,
	 * with a cached episode the cache says DOWNLOADED and that is returned; with an uncached one
	 * it says NONE and the given default, such as PLAYING, is returned.
	 */
	private CacheItem.CacheState getStateOrDefault ( String uri, CacheItem.CacheState defaultState ) {
		CacheItem.CacheState state = ( cacheService != null ? cacheService.getStatus( uri ) : CacheItem.CacheState.NONE );
		return ( state == CacheItem.CacheState.NONE ? defaultState : state );
	}
	
	// Service connections
	private ServiceConnection audioServiceConnection = new ServiceConnection() {		
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder ) {
			// The binder hands the service over through serviceReference; if get() yields null
			// nothing is marked bound and the screen waits for a later connection.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if ( audioService != null ) {
				audioServiceBound = true;
				
				// Done first so the seek bar, times and buttons reflect the service before the
				// playlist is reconciled.
				refreshPlayerUi();
				
				// With a playlist of our own: if the service holds the same one, our field
				// switches to the service's instance so the current index and playback state are
				// shared; if it holds a different one, ours replaces it only when that one is not
				// preparing, playing or paused, so playback started elsewhere is not cut off.
				if ( playlist != null ) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
						if ( playlist.isSameAs( servicePlaylist ) ) {
							playlist = servicePlaylist;
						} else {
							if ( servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
									servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
									servicePlaylist.playbackState != AudioService.PlaybackState.Paused ) {
								audioService.setPlaylist( playlist );
								// Player type 2 marks the service as driven by this kind of
								// screen; the receiver ignores state broadcasts with any other
								// type.
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}

					// Asks the framework to run onPrepareOptionsMenu again so the
					// go-to-current-track item matches the new service state.
					supportInvalidateOptionsMenu();
					
					// If the service is paused on exactly this track, the current time starts
					// blinking to show the pause.
					if ( audioService != null && playlist.getCurrentIndex() == trackIndex &&
						 audioService.getState() == AudioService.PlaybackState.Paused ) {
						AudioItem item = playlist.getCurrentItem();
						if ( item != null && item.matches( audioService.getCurrentItem() ) ) {
							startBlinking();
						}
					}
				} else {	
					// Without a playlist of our own, the service's playlist is adopted only when
					// it was set by this type of screen, that is when this class name equals its
					// activityClassName or contains its folder.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ( servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2 ) {
						String className = Podcast31624_Episode.this.getClass().getName();
						if ( className.equals( servicePlaylist.activityClassName ) || className.contains( servicePlaylist.folder ) ) {
							playlist = servicePlaylist;
							showTrack( playlist.getCurrentIndex() );
						}
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			// Dropping the reference makes every service-dependent method fall back to its
			// not-bound path.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {		
		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder ) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// The flag is set even if get() returned null; the rest of the setup below runs only
			// with a service.
			cacheServiceBound = true;
			if ( cacheService != null ) {
				
				// Selects this podcast's cache file; the same name is saved in onStop and matched
				// in the LOADED broadcast.
				cacheService.switchCache( "Podcast31624_cache.dat" );

				if ( playlist != null ) {
					AudioItem item = playlist.getItem( trackIndex );
					if ( item != null ) {
						updateCacheStatus( item.uri );
						
						// The saved position is restored only when the service is not on this
						// track, because then the seek bar follows the live position instead.
						if ( audioService != null ) {
							boolean serviceActive = ( playlist.isSameAs( audioService.getPlaylist() ) &&
									audioService.getPlaylist().getCurrentIndex() == trackIndex );
							if ( serviceActive == false ) {
								restoreProgress( item.uri );
							}
						} else {
							restoreProgress( item.uri );
						}
					}
					
					// The cache service decides which download, cancel and delete items apply, so
					// they can only be settled now.
					updateMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	
	// Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive ( Context context, Intent intent ) {
    		String action = intent.getAction();
    		// State changes are applied only when the broadcast comes from player type 2, this
    		// screen has a playlist, the service's current index is this track and its item
    		// matches the broadcast item; otherwise the controls fall back to idle.
    		if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals( action ) ) {
    			String stateString = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE" );
    			int playerType = intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0 );
    			AudioItem updatedItem = (AudioItem) intent.getParcelableExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM" );

    			if ( playerType == 2 && playlist != null && updatedItem != null &&
    					playlist.getCurrentIndex() == trackIndex &&
    					updatedItem.matches( playlist.getCurrentItem() ) ) {
    				// Enum.valueOf throws if the STATE extra is missing or is not a state name, so
    				// the sender must include a valid one.
    				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
    				updatePlayButtons( state == AudioService.PlaybackState.Playing );

    				if ( state == AudioService.PlaybackState.Playing ) {
    					refreshPlayerUi();
    					stopBlinking();
    					// While playing, a cache state such as DOWNLOADED or STREAMING is shown if
    					// there is one, else PLAYING.
    					setStatusState( getStateOrDefault( getCurrentUri(), CacheItem.CacheState.PLAYING ) );
    				} else if ( state == AudioService.PlaybackState.Paused ) {
    					startBlinking();
    					setStatusState( CacheItem.CacheState.PAUSED );
    				} else if ( state == AudioService.PlaybackState.Stopped ) {
    					resetSeekBar();
    					stopBlinking();
    					setStatusState( getStateOrDefault( getCurrentUri(), CacheItem.CacheState.STOPPED ) );
    				} else if ( state == AudioService.PlaybackState.Preparing ) {
    					stopBlinking();
                    	if ( playlist != null ) {
                    		AudioItem item = playlist.getItem( trackIndex );
                    		if ( item != null && item.isDownloadable() && ( cacheService == null || cacheService.isCached( item.uri ) == false ) ) {
                    			setStatusMessage( getString( R.string.buffering ) );
                    		}
                    	}
    				}
    				
    				// Once playback starts the service's current index may differ from the track
    				// on screen, so the go-to item is re-evaluated.
    				if ( AudioService.PlaybackState.valueOf( stateString ) == AudioService.PlaybackState.Playing ) {
    					updateGotoItemVisibility();
    				}
    			} else {				
    				// Another track or player is active, so this screen shows an idle seek bar and
    				// the play button.
    				resetSeekBar();
    				updatePlayButtons( false );
    				stopBlinking();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals( action ) ) {
    			String eventFilename = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE" );
    			// Positions for other files are ignored; isCurrentFile rejects null and empty
    			// names.
    			if ( isCurrentFile( eventFilename ) ) {
    				int position = intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0 );
    				if ( getSeekBar() != null ) {
    					seekBar.setProgress( position );
    					setCurrentTimeText( TimeFormatter.format( position ) );
    				}
    				if ( cacheService != null ) {
    					// Storing the position in the cache lets restoreProgress put the seek bar
    					// back there on a later visit.
    					cacheService.setProgress( eventFilename, position );
    				}
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
        	} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals( action ) ) {
    			int index = intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", -1 );
    			// Follows the service to its new track; showTrack ignores an index the playlist
    			// has no item for, including the -1 default.
    			if ( index != trackIndex ) showTrack( index );
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals( action ) ) {
    			if ( audioService != null ) {
    				// Shown only while a service is bound, since the broadcast does not say which
    				// track failed.
    				setStatusState( CacheItem.CacheState.ERROR );
    			}
    		}
    	}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive ( Context context, Intent intent ) {
    		String action = intent.getAction();
    		
    		if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals( action ) ) {
    			String filename = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME" );
    			// Only the load of this podcast's cache file matters; loads of other podcasts'
    			// caches are ignored.
    			if ( filename != null && filename.equals( "Podcast31624_cache.dat" ) ) {
    				updateMenuItems();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING".equals( action ) ) {
    			String fromUri = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			// A download of another episode leaves this screen's menu alone.
    			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) ) {
    				updateMenuItems();	
    			}
        	} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
        			    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
    			String fromUri = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) ) {
    				// The progress bar is shown by the downloader's PROGRESS broadcast and hidden
    				// here once the file is complete.
    				if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
    				if ( downloadProgress != null ) downloadProgress.setVisibility( View.GONE );
    				updateMenuItems();
    				
    				// AUTOPLAY is set by download-and-play requests, so the finished file is
    				// started at once.
    				boolean autoPlay = intent.getBooleanExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false );
    				if ( autoPlay ) {
    					Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
    					
        				setStatusState( CacheItem.CacheState.PLAYING );
        				if ( cacheService != null && playlist != null ) {        				
        					// -1 marks that no audio service is bound; then only the state is
        					// stored and the saved progress is kept.
        					int seekToMilliseconds = ( audioService != null ? audioService.getPosition() : -1 );
        					
        					if ( seekToMilliseconds != -1 ) {
        						// The service's position is stored with the new state so playback
        						// of the downloaded file resumes where it was.
        						cacheService.setItemProgress( fromUri, seekToMilliseconds, CacheItem.CacheState.PLAYING );
        					} else {
        						cacheService.setStatus( fromUri, CacheItem.CacheState.PLAYING );
        					}
        				}
        				
    					// The play intent names the track by index in the playlist that was handed
    					// to the service.
    					playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
    					playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
    					startPlaybackService( playIntent );
    				} else {
        				// A plain download only records the DOWNLOADED state, keeping the position
        				// as in the autoplay branch.
        				setStatusState( CacheItem.CacheState.DOWNLOADED );
        				if ( cacheService != null && playlist != null ) {        				
        					int seekToMilliseconds = ( audioService != null ? audioService.getPosition() : -1 );
        					
        					if ( seekToMilliseconds != -1 ) {
        						cacheService.setItemProgress( fromUri, seekToMilliseconds, CacheItem.CacheState.DOWNLOADED );
        					} else {
        						cacheService.setStatus( fromUri, CacheItem.CacheState.DOWNLOADED );
        					}
        				}    					
    				}
    			}
        	} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals( action ) ) {
    			String fromUri = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) ) {
    				// The deleted notice is shown first and replaced after the delay by the real
    				// state.
    				setStatusMessage( context.getString( R.string.status_deleted ) );
    				
    				if ( handler != null ) {
    					// After 4500 ms the status is recomputed: the service's playing or paused
    					// state wins, otherwise the cache's state for this track is shown.
    					handler.postDelayed( new Runnable() {
    						@Override
    						public void run() {
    	    					if ( audioService != null ) {
    	    						if ( audioService.isPlaying() ) {
    	    							setStatusState( CacheItem.CacheState.PLAYING );
    	    						} else if ( audioService.isPaused() ) {
    	    							setStatusState( CacheItem.CacheState.PAUSED );
    	    						} else if ( cacheService != null ) {
    	    							setStatusState( cacheService.getStatus( getCurrentUri() ) );
    	    						}
    	    					} else if ( cacheService != null ) {
    							    setStatusState( cacheService.getStatus( getCurrentUri() ) );
    	    					}
    	    					updateMenuItems();
    						}
    					}, 4500 );
    				}    				
    				
    				Toast toast = Toast.makeText( Podcast31624_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG );
    				toast.show();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals( action ) ) {
    			String fromUri = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) ) {
    				// Cancelled downloads change which menu items apply, so the menu is refreshed
    				// too.
    				setStatusState( CacheItem.CacheState.CANCELLED );
    				updateMenuItems();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals( action ) ) {
    			String fromUri = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentUri() ) ) {
    				String message = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE" );
    				// A message from the cache service is shown in the error_message format;
    				// without one the generic ERROR status text is used.
    				if ( message != null && message.length() > 0 ) {
    					setStatusMessage( context.getString( R.string.error_message, message ) );
    				} else {
    					setStatusState( CacheItem.CacheState.ERROR );
    				}
    				updateMenuItems();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
    			String filename = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE" );
    			// Here the uri comes in the FILE extra rather than FROM_URI, and like the others
    			// must equal the current track's uri.
    			if ( filename != null && filename.length() > 0 && filename.equals( getCurrentUri() ) ) {
    				String statusString = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS" );
    				if ( statusString != null ) {
    					// Enum.valueOf throws if the STATUS extra is not a cache state name.
    					CacheItem.CacheState state = CacheItem.CacheState.valueOf( statusString );
    					setStatusState( state );
    					updateMenuItems();
    				}
    			}    			
    		}
    	}
	};
	
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive ( Context context, Intent intent ) {
    		String action = intent.getAction();
    		
    		// Download progress is shown as text and, when the total size is known, on the
    		// progress bar.
    		if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
    			String url = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( url != null && url.length() > 0 && url.equals( getCurrentUri() ) ) {
    				long bytesRead = intent.getLongExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", 0 );
    				long totalBytes = intent.getLongExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", 0 );
    				
    				// With a known size both values are scaled by TimeFormatter.toScaledSize
    				// before going to the progress bar; the bar stays visible while the scaled
    				// amount read is below the scaled total and is hidden once they are equal.
    				if ( totalBytes > 0 ) {
        				String sizeText = TimeFormatter.formatProgress( context, bytesRead, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize ) );
        				setStatusMessage( sizeText );
        				
        				int bytesReadKb = TimeFormatter.toScaledSize( bytesRead );
        				int totalBytesKb = TimeFormatter.toScaledSize( totalBytes );
        				if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
        				if ( downloadProgress != null ) {
        					downloadProgress.setMax( totalBytesKb );
        					downloadProgress.setProgress( bytesReadKb );
        					downloadProgress.setVisibility( bytesReadKb < totalBytesKb ? View.VISIBLE : View.GONE );
        				}
    				} else {
    					// A total of 0 means the size is unknown, so only the bytes read so far
    					// are shown and the bar is left as it is.
    					String sizeText = TimeFormatter.formatProgress( context, bytesRead, context.getString( R.string.downloading_x_bytesize ) );
        				setStatusMessage( sizeText );    					
    				}
    				
    				updateMenuItems();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
    			String url = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( url != null && url.length() > 0 && url.equals( getCurrentUri() ) ) {
    				// The cancelled state replaces the progress text, and the bar is hidden
    				// because no more progress will come.
    				setStatusState( CacheItem.CacheState.CANCELLED );

    				if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
    				if ( downloadProgress != null ) downloadProgress.setVisibility( View.GONE );

    				updateMenuItems();
    			}
    		} else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals( action ) ) {
    			String url = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
    			if ( url != null && url.length() > 0 && url.equals( getCurrentUri() ) ) {
    				String message = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE" );
    				// As in the cache receiver, a sender's message wins over the generic error
    				// text.
    				if ( message != null && message.length() > 0 ) {
    					setStatusMessage( context.getString( R.string.error_message, message ) );
    				} else {
    					setStatusState( CacheItem.CacheState.ERROR );
    				}

    				if ( downloadProgress == null ) downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
    				if ( downloadProgress != null ) downloadProgress.setVisibility( View.GONE );

    				updateMenuItems();
    			}
        	}
    	}
	};
	
	// ACTIVITY LIFE CYCLE --------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		setToolbarTitle( R.string.Podcast31624_activity_title );

		// Registering the buttons for context menus gives them the long-press menu built in
		// onCreateContextMenu.
		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			playButton.setOnClickListener( playClickListener );
			registerForContextMenu( playButton );
		}
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}
		
		if ( buttonsView == null ) buttonsView = findViewById( R.id.buttons );
		if ( buttonsView != null ) {
			registerForContextMenu( buttonsView );
		}
		
		// The id is looked up once per instance; -1 is the not-yet-looked-up marker.
		if ( podcastId == -1 ) podcastId = AppUtils.getSectionId( this, "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624" );
		
		if ( savedInstanceState != null ) {
			// The saved index is kept so that onStart can show it once a playlist is available.
			trackIndex = savedInstanceState.getInt( "Track" );
			if ( playlist != null && trackIndex != -1 ) showTrack( trackIndex );
		}
		
		if ( playlist != null && trackIndex == -1 ) {
			Intent intent = getIntent();
			if ( intent != null ) {
    			int index = intent.getIntExtra( "TRACK_INDEX", -1 );
    			playlist = Podcast31624_PlaylistManager.getCurrentPlaylist();
    			showTrack( index );
			}
		}
		
		findViewById( R.id.contentAdLayout );
		AdHelper.init();
		
		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		// -1 asks for the theme's toolbar colour; onToolbarSwatchReady may later replace it.
		applyToolbarColor( -1 );
	}
		
	@Override
	protected void setContentView ( ) {
		// This activity's layout, which must contain the ids looked up throughout the class.
		setContentView( R.layout.audio_episode_main );
	}
	
	@Override
	protected String getActivityTitleForAnalytics ( ) {
		return getString( R.string.Podcast31624_activity_title );
	}
	
	@Override
	protected String getActivityTypeForAnalytics ( ) {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor ( ) {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled ( ) {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
    protected boolean isParentReachable() {
 	   return navigationHelper.isReachable( this, "material" );
    }
	
	@Override
	public void onBackPressed ( ) {
		// finish is called before the base handling, so back always closes this screen rather than
		// running other navigation first.
		finish();
		super.onBackPressed( );
	}

	@Override
	protected void onNewIntent ( Intent intent ) {			
		if ( intent != null ) {
			// Storing the new intent makes later getIntent calls, such as in onStart, see the new
			// TRACK_INDEX.
			setIntent( intent );
			
			// The manager's current playlist replaces ours only when it has one, so a null result
			// keeps the shown playlist.
			Playlist intentPlaylist = Podcast31624_PlaylistManager.getCurrentPlaylist();
			if ( intentPlaylist != null ) this.playlist = intentPlaylist;
			
			int index = intent.getIntExtra( "TRACK_INDEX", -1 );
			if ( index != -1 ) showTrack( index );
		}
	}
	
	@Override
	protected void onResume ( ) {
		super.onResume( );
	}
	
	@Override
	protected void onPause ( ) {
		super.onPause( );
	}
	
	@Override
	protected void onRestoreInstanceState ( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	public void onSaveInstanceState ( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Restored in onCreate so the same episode is shown after recreation.
		outState.putInt( "Track", trackIndex );
	}
	
	@Override
	protected void onStop ( ) {
		super.onStop();
		
		// When the cache service is bound it saves directly; otherwise a SAVE_CACHE intent asks
		// the service to do it.
		if ( cacheService != null ) {
			cacheService.saveCache( "Podcast31624_cache.dat" );
		} else {
			Intent intent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class );
			intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", "Podcast31624_cache.dat" );
			startService( intent );
		}
		
		if ( audioServiceBound || audioServiceBinding ) {
		    // unbindService is called only for connections bound here, keeping binds and unbinds
		    // paired across start and stop.
		    unbindService( audioServiceConnection );
		    audioServiceBound = false;
			audioServiceBinding = false;
		    audioService = null;
		}
		if ( cacheServiceBound || cacheServiceBinding ) {
		    unbindService( cacheServiceConnection );
		    cacheServiceBound = false;
			cacheServiceBinding = false;
		    cacheService = null;
		}
		// Receivers are unregistered so no broadcast reaches this screen while it is stopped;
		// onStart registers fresh ones.
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( fileDownloaderReceiver != null ) {
			unregisterReceiver( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		if ( cacheServiceReceiver != null ) {
			unregisterReceiver( cacheServiceReceiver );
			cacheServiceReceiver = null;
		}
		
		// Clearing these lets progressRunnable stop on its next tick and makes the views be looked
		// up again after restart.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onStart ( ) {
		super.onStart(); 
		
		if ( playlist == null ) {
			playlist = Podcast31624_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31624_PlaylistManager.getCurrentPlaylist();
		}
		if ( playlist != null ) {
			// An index already shown or restored takes priority over the intent's TRACK_INDEX.
			if ( trackIndex != -1 ) {
				showTrack( trackIndex );
			} else {
		    	Intent intent = getIntent();
		        if ( intent != null ) {
	        		int index = intent.getIntExtra( "TRACK_INDEX", -1 );
		        	if ( index != -1 ) {
		        		showTrack( index );
		        	}
		    	}
		    }
		}
		// Reading the preference here picks up changes made in the preferences screen.
		playMode = PodcastPreferences.getDefaultPlayMode( Podcast31624_Episode.this );
			
		// Bind to Audio Service
		if ( ! audioServiceBound && ! audioServiceBinding ) {
			// The flag is set before bindService so a second onStart before the connection arrives
			// does not bind again.
			audioServiceBinding = true;
		    // The START action and player type 2 go to the service with the bind.
		    Intent intent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, getApplicationContext(), AudioService.class );
		    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
		    bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Bind to Cache Service
		if ( ! cacheServiceBound && ! cacheServiceBinding ) {
			cacheServiceBinding = true;
		    Intent intent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
		    bindService( intent, cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}
		
		// Set up broadcast receivers
		if ( audioServiceReceiver == null ) {
			// The audio receiver handles state, position, track change and error broadcasts; the
			// now-playing text action is registered but needs no handling here.
			IntentFilter intentFilter = new IntentFilter( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) registerReceiver( audioServiceReceiver, intentFilter ); 
		}
		if ( fileDownloaderReceiver == null ) {
			// The downloader receiver reacts to progress, cancel and error broadcasts for the
			// current uri.
			IntentFilter intentFilter = new IntentFilter( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver();			
			if ( fileDownloaderReceiver != null ) registerReceiver ( fileDownloaderReceiver, intentFilter ); 
		}
		if ( cacheServiceReceiver == null ) {
			// The cache receiver covers the whole download life cycle plus status changes and
			// cache loads.
			IntentFilter intentFilter = new IntentFilter( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheServiceReceiver = new AudioCacheServiceReceiver();			
			if ( cacheServiceReceiver != null ) registerReceiver ( cacheServiceReceiver, intentFilter ); 
		}		
		
		// This changes nothing until audioService is set, because refreshPlayerUi needs a service;
		// the connection callback calls it again once bound.
		refreshPlayerUi();
	}
	
	@Override
	protected void onDestroy ( ) {
		super.onDestroy( );		
		if ( blinkTimer != null ) {
			// Stopping the timer ends the blink ticks when the activity goes away.
			blinkTimer.stop();
		}
	}
	
	@Override
	protected void onToolbarSwatchReady ( int backgroundColor, int textColor ) {
		// -1 means no swatch colour, so the backgrounds keep their layout colour; the text colour
		// is applied either way.
		if ( backgroundColor != -1 ) {
			swatchColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
			if ( musicControls != null ) {
				musicControls.setBackgroundColor( swatchColor );
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById( R.id.episode_header );
			if ( episodeHeader != null ) {
				episodeHeader.setBackgroundColor( swatchColor );
			}
		}
		applyToolbarColor( textColor );
	}
	
	/**
	 * Updates the player UI from the state of the audio service.
	 */
	private void refreshPlayerUi ( ) {
		// The seek bar is looked up again each time because onStop clears the field.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null && audioService != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// Active means the service holds this playlist and its current index is the track on
			// screen; for example, service on track 2 while showing track 4 is not active.
			boolean serviceActive = ( playlist != null && playlist.isSameAs( servicePlaylist ) &&
									  audioService.getPlaylist().getCurrentIndex() == trackIndex );
			if ( audioService.isTrackLoaded() && serviceActive ) {				
				// Seek bar units are milliseconds, matching getPosition, getDuration and the
				// POSITION_CHANGED broadcasts.
				seekBar.setMax( audioService.getDuration() );
				
				int currentPosition = audioService.getPosition();
				if ( currentPosition > 0 ) {
					seekBar.setProgress( currentPosition );
					setCurrentTimeText( TimeFormatter.format( currentPosition ) );
				} else {
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}
				
				int duration = audioService.getDuration();
				if ( duration > 0 ) {
					setTotalTimeText( TimeFormatter.format( duration ) );
				} else {
					setTotalTimeText( "0:00" );
				}
				
				// Starts the once-a-second polling that moves the seek bar while the service is
				// playing.
				if ( audioService.isPlaying() ) seekBar.postDelayed( progressRunnable, 1000 );
			} else {
				// When the service is busy elsewhere, the seek bar shows the position saved in the
				// cache for this track, or 0.
				AudioItem item = ( playlist != null ? playlist.getItem( trackIndex ) : null );
				if ( cacheService != null && item != null ) {
					int progress = cacheService.getProgress( item.uri );
					if ( progress > 0 ) {
						seekBar.setProgress( progress );
						setCurrentTimeText( TimeFormatter.format( progress ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				} else {
					seekBar.setProgress( 0 );
				}
			}
			
			// Dragging seeks the service only when it is on this track, but the dragged position
			// is always saved to the cache, so a later play of this track starts there via
			// getSeekPosition.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
					if ( fromUser && audioService != null ) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean serviceActive = ( playlist != null && playlist.isSameAs( servicePlaylist ) &&
								  audioService.getPlaylist().getCurrentIndex() == trackIndex );
						if ( serviceActive ) {
							audioService.seekTo( progress );
						}
						setCurrentTimeText( TimeFormatter.format( progress ) );
						if ( cacheService != null ) {
							cacheService.setProgress( getCurrentUri(), progress );
						}
			    	}
				}

				@Override
				public void onStartTrackingTouch( SeekBar bar ) { }
				@Override
				public void onStopTrackingTouch( SeekBar bar ) { }
			} );
			
			// The pause button shows only if the service is playing this track; playing another
			// track still shows play here.
			boolean playing = audioService.isPlaying() && serviceActive;
			
			updatePlayButtons( playing );
		}
	}
	
	private void applyToolbarColor ( int newToolbarColor ) {
		if ( newToolbarColor == -1 ) {
			// The theme attribute is resolved to a style; 0 means it could not be resolved and the
			// previous colour is kept.
			int resId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( resId != 0 ) {
				toolbarColor = ThemeUtils.getActiveColor( ThemeUtils.obtainStyle( this, resId ) );
			}
		} else {
			toolbarColor = newToolbarColor;
		}
		
		ImageView play = (ImageView) findViewById( R.id.play );
		if ( play != null ) {
			// SRC_IN replaces the icon's colours with the tint while keeping its shape.
			play.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
		}
		
		ImageView pause = (ImageView) findViewById( R.id.pause );
		if ( pause != null ) {
			pause.setColorFilter( toolbarColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView currentTime = (TextView) findViewById( R.id.time_current );
		if ( currentTime != null ) {
			currentTime.setTextColor( toolbarColor );
		}
		
		TextView statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null ) {
			statusText.setTextColor( toolbarColor );
		}
		
		TextView totalTime = (TextView) findViewById( R.id.time_total );
		if ( totalTime != null ) {
			totalTime.setTextColor( toolbarColor );
		}
		
		TextView track = (TextView) findViewById( R.id.track_text );
		if ( track != null ) {
			track.setTextColor( toolbarColor );
		}
		
		TextView date = (TextView) findViewById( R.id.date_text );
		if ( date != null ) {
			date.setTextColor( toolbarColor );
		}
	}
	
	/**
	 * Starts the blinking (for current time).
	 */
	private void startBlinking ( ) {
		// BlinkController runs the runnable declared with blinkTimer, which toggles the current
		// time on each tick.
		if ( blinkTimer != null ) blinkTimer.start();
	}
	
	/**
	 * Stops the blinking and leaves the current time visible.
	 */
	private void stopBlinking ( ) {
		// Nothing is stopped until the time view has been found, since blinking only matters once
		// it is shown.
		if ( blinkTimer != null && currentTimeText != null ) {
			blinkTimer.stop();
			currentTimeText.setVisibility( View.VISIBLE );
		}
	}
	
	private void setCurrentTimeText ( String text ) {
		// The view is found on first use and cached in the field.
		if ( currentTimeText == null ) currentTimeText = (TextView) findViewById( R.id.time_current );
		if ( currentTimeText != null ) {
			currentTimeText.setText( text );
		}
	}
	
	private void setTotalTimeText ( String text ) {
		if ( totalTimeText == null ) totalTimeText = (TextView) findViewById( R.id.time_total );
		if ( totalTimeText != null ) {
			totalTimeText.setText( text );
		}
	}	

	/**
	 * Resets seekbar.
	 */
	private void resetSeekBar() {
		// Resets both the bar and the time text to 0:00, used when playback stops.
		if ( seekBar == null ) seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}
	
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {			
			// Polling continues only while the service is playing or paused and the seek bar field
			// is set.
			if ( seekBar != null && audioService != null &&
				( audioService.isPlaying() || audioService.isPaused() ) ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean serviceActive = ( playlist != null && playlist.isSameAs( servicePlaylist ) &&
						  audioService.getPlaylist().getCurrentIndex() == trackIndex );
				
				if ( serviceActive ) {
					int seekPosition = audioService.getPosition();
					if ( seekPosition > 0 ) {
						seekBar.setProgress( seekPosition );
						setCurrentTimeText( TimeFormatter.format( seekPosition ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}
				
				// Reschedules itself after 1000 ms only while playing, so pausing or stopping ends
				// the loop until refreshPlayerUi starts it again.
				if ( audioService.isPlaying() ) seekBar.postDelayed( progressRunnable, 1000 );
			}
		}
	};
	
	/**
	 * True only when the service is on this playlist and at this track; callers rely on it to be
	 * false when no service is bound.
	 */
	private boolean isCurrentTrackActive() {
		return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) &&
				 audioService.getPlaylist().getCurrentIndex() == trackIndex );
	}
	
	/**
	 * Looser than isCurrentTrackActive: any track of this playlist may be active, which is enough
	 * for stop and rewind.
	 */
	private boolean isPlaylistActive() {
		return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
	}

	private boolean isCurrentFile( String filename ) {
		// An empty current uri cannot match, because the filename must be non-empty.
		return filename != null && filename.length() > 0 && filename.equals( getCurrentUri() );
	}
	
	/**
	 * Updates the playButton and pauseButton visibility as well as buttonsView click listener,
	 * based on the passed playing state.
	 * 
	 * @param playing		boolean indicating current playing state.
	 */
	private void updatePlayButtons ( boolean playing ) {
		if ( playButton == null ) playButton = (ImageButton) findViewById( R.id.play );
		if ( pauseButton == null ) pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( buttonsView == null ) buttonsView = (View) findViewById( R.id.buttons );
		
		if ( buttonsView != null ) {
			// Tapping the button area then acts as a toggle: pause while playing, play otherwise.
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
		}
		if ( playButton != null ) {
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		}
		if ( pauseButton != null ) {
			pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
		}
	}

	private void setStatusMessage ( String text ) {
		if ( statusText == null ) statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null ) {
			statusText.setText( text );
		}
	}

	private void setStatusState ( CacheItem.CacheState state ) {
		if ( statusText == null ) statusText = (TextView) findViewById( R.id.status_text );
		if ( statusText != null ) {
			// STOPPED and READY blank the status line instead of showing a text; other states use
			// their own status text.
			if ( state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY ) {
				statusText.setText( state.getStatusText( this ) );
			} else {
				statusText.setText( "" );
			}
		}
	}
	
	private int getSeekPosition ( ) {
		// The seek bar position in milliseconds, sent as SEEK_TO so playback starts where the user
		// left or dragged to.
		return ( getSeekBar() != null ? seekBar.getProgress() : 0 );
	}
	
	private void updateCacheStatus ( String uri ) {
		if ( cacheService != null ) {
			// Without a bound cache service the status text is left unchanged.
			setStatusState( cacheService.getStatus( uri ) );
		}
	}
	
	private String getCurrentUri ( ) {
		// Empty when there is no playlist or no item at the index, so uri comparisons elsewhere fail.
		AudioItem item = ( playlist != null ? playlist.getItem( trackIndex ) : null );
		return ( item != null ? item.uri : "" );
	}
	
	private void restoreProgress ( String uri ) {
		if ( cacheService != null ) {
			// Only a positive saved position moves the bar; 0 or nothing saved leaves it as it is.
			int progress = cacheService.getProgress( uri );
			if ( progress > 0 && getSeekBar() != null ) {
				seekBar.setProgress( progress );
				setCurrentTimeText( TimeFormatter.format( progress ) );
			}
		}
	}
	
	private boolean canDownload ( String uri ) {
		// False while the cache service is unbound. With a service, QUEUED, DOWNLOADING,
		// DOWNLOADED and PLAYING block a new download, while states such as CANCELLED or ERROR
		// allow one.
		boolean result = false;
		if ( cacheService != null ) {
			CacheItem.CacheState status = cacheService.getStatus( uri );
			result = ( status != CacheItem.CacheState.QUEUED &&
					   status != CacheItem.CacheState.DOWNLOADING &&
					   status != CacheItem.CacheState.DOWNLOADED &&
					   status != CacheItem.CacheState.PLAYING );
		}
		return result;
	}
	
	private boolean isQueuedOrDownloading ( String uri ) {
		boolean result = false;
		if ( cacheService != null ) {
			CacheItem.CacheState status = cacheService.getStatus( uri );
			// False while unbound; used to offer the cancel entries.
			result = ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING );
		}
		return result;
	}
	
	private void pausePlayback ( ) {
		if ( audioService != null && isCurrentTrackActive() ) {
			if ( cacheService != null ) {
				// The cache records PAUSED first; the state broadcast from the service then
				// updates buttons and blinking.
				cacheService.setStatus( getCurrentUri(), CacheItem.CacheState.PAUSED );
			}
			startService( new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PAUSE", null, getApplicationContext(), AudioService.class ) );
		}
	}
	
	private void playTrack ( PlayMode playMode ) {
		// Nothing happens without a playlist or for an index it does not accept.
		if ( playlist != null && playlist.isValidIndex( trackIndex ) ) {
			
			if ( audioService != null ) {
				// The service gets this playlist first so the TRACK_INDEX extra refers to the same
				// list.
				audioService.setPlaylist( playlist );
				audioService.playerType = 2;
				audioService.setCacheEnabled( true );
			}
			
			AudioItem item = playlist.getItem( trackIndex );
			if ( item != null ) {
				// Local and bundled files play directly from their source, starting at the seek
				// bar position.
				if ( item.isLocalFile() || item.isAsset() ) {
					/* 
					 * Track is stored locally on the device or is embedded in the APK - read directly from that.
					 */
					Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class );

					playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
					playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
					int seekTo = getSeekPosition();
					playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekTo );
					
					if ( cacheService != null ) {
						// Saving the starting position keeps the cache in step with the requested
						// seek.
						cacheService.setProgress( item.uri, seekTo );
					}
					
					setStatusState( CacheItem.CacheState.PLAYING );
					startPlaybackService( playIntent );
				} else if ( item.trackType.isLiveStream() == false && item.isDownloadable() ) {
					/*
					 * Track is accessed through a URL.
					 * If cached, provide that to the player. Otherwise, try to stream or download the file.
					 */
					if ( cacheService != null ) {
						// A cached copy plays without network; the status says STREAMING only if
						// the service is already streaming this same file.
						if ( cacheService.isCached( item.uri ) ) {
							Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class );

							playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
							playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
							int seekTo = getSeekPosition();
							playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekTo );
							
							cacheService.setProgress( item.uri, seekTo );
							
	        				// getCurrentItem is read before isCurrentFile checks it, so the
	        				// service must have a current item at this point.
	        				if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) &&
	        					 audioService.isStreaming() ) {
	        					setStatusState( CacheItem.CacheState.STREAMING );
	        				} else {
	        					setStatusState( CacheItem.CacheState.PLAYING );
	        				}
	        				
							startPlaybackService( playIntent );
							
						} else {
							// In STREAM mode an uncached track is streamed; PLAYING is shown
							// instead only when the service already has this file cached.
							if ( playMode == PlayMode.STREAM ) {
								/* 
								 * Track is not currently in the cache, play through streaming.
								 */

								Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class );

								playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
								playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
								int seekTo = getSeekPosition();
								playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekTo );
								
								cacheService.setProgress( item.uri, seekTo );
								
		        				if ( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) &&
		        					 audioService.isCached() ) {
		        					setStatusState( CacheItem.CacheState.PLAYING );
		        				} else {
		        					setStatusState( CacheItem.CacheState.STREAMING );
		        				}

		        				startPlaybackService( playIntent );
							} else {
								/* 
								 * Track is not currently in the cache, download to read from storage.
								 */
								if ( canDownload( item.uri ) ) {
									// Downloads need a non-empty uri and available storage; each
									// failure is reported with a toast.
									if ( item.uri != null && item.uri.length() > 0 ) {
										
										if ( StorageUtils.isAvailable() ) {
												/* Save off the current playback time so that we can restore later. */
												cacheService.setProgress( item.uri, getSeekPosition() );
												
												// The third argument true means play after download,
												// like the download-and-play menu entry; the
												// finished download arrives as a DOWNLOADED
												// broadcast with AUTOPLAY and playback starts there.
												boolean response = cacheService.download( item.uri, false, true );
												if ( response == false ) {
													Toast toast = Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG );
													toast.show();
												}
										} else {
											Toast toast = Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG );
											toast.show();
										}

									}
								}
							}
						}
					} else {
						// Remote tracks cannot be checked or downloaded without the cache service,
						// so the user is told and nothing plays.
						Toast toast = Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG );
						toast.show();
					}
				}
			}
		}
	}
	
	private void showTrack ( int index ) {
		if ( playlist != null ) {
			// An index with no item is ignored, leaving trackIndex and the screen unchanged.
			AudioItem item = playlist.getItem( index );
			if ( item != null ) {
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;

				String dateString = "";
				// A parseable date is shown relative to now with abbreviated wording; an
				// unparseable one is shown as stored, and an empty one hides the date line.
				if ( item.date != null && item.date.length() > 0 ) {
					Date date = DateParser.parse( item.date );
					Date now = new Date();
					if ( date != null ) dateString = DateUtils.getRelativeTimeSpanString( date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
					else dateString = item.date;
				}

				TextView titleText = (TextView) findViewById( R.id.title_text );
				if ( titleText != null ) titleText.setText( title );
				
				TextView trackText = (TextView) findViewById( R.id.track_text );
				if ( trackIndex != -1 && playlist != null ) {
					// The label counts from one: trackIndex 0 in a playlist of 12 gives the
					// arguments 1 and 12.
					String trackString = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );				
					if ( trackText != null ) {
						trackText.setText( trackString );
						trackText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( trackText != null ) trackText.setVisibility( View.GONE );
				}
	
				TextView dateText = (TextView) findViewById( R.id.date_text );
				if ( dateString != null && dateString.length() > 0 ) {
					if ( dateText != null ) {
						dateText.setText( dateString );
						dateText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( dateText != null ) dateText.setVisibility( View.GONE );
				}
	
				TextView descriptionText = (TextView) findViewById( R.id.description_text );
				if ( descriptionText != null ) {
					// Items without a description show the no_description text.
					if ( description != null ) {
						descriptionText.setText( description );
					} else {
						descriptionText.setText( getString( R.string.no_description ) );
					}
				}
				
				TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
				View artistLine = (View) findViewById( R.id.artist_line );
				TextView artistText = (TextView) findViewById( R.id.artist_text );
				
				String artist = "";
				if ( artist.length() > 0 ) {
					if ( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null ) {
						artistText.setText( artist );
						artistText.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeading != null ) artistHeading.setVisibility( View.GONE );
					if ( artistLine != null ) artistLine.setVisibility( View.GONE );
					if ( artistText != null ) artistText.setVisibility( View.GONE );
				}
				
				// Status and saved progress are refreshed for the new track before the service's
				// state is applied on top.
				updateCacheStatus( item.uri );
				restoreProgress( item.uri );
				
				// Durations are in seconds while the seek bar uses milliseconds: 1800 gives a
				// maximum of 1800000.
				if ( item.duration > 0 ) {
					setTotalTimeText( TimeFormatter.format( item.duration * 1000 ) );
					if ( getSeekBar() != null ) seekBar.setMax( item.duration * 1000 ); // seconds to milliseconds
				}
				
				updateGotoItemVisibility();
				updateMenuItems();
				
				// The service's state is mirrored the same way the STATE_CHANGED receiver does it,
				// so a freshly shown track matches what is playing.
				if ( audioService != null ) {
					updatePlayButtons( audioService.isPlaying() );
					
					AudioService.PlaybackState state = audioService.getState();
					if ( state == AudioService.PlaybackState.Playing ) {
						refreshPlayerUi();
						stopBlinking();
						setStatusState( getStateOrDefault( getCurrentUri(), CacheItem.CacheState.PLAYING ) );
					} else if ( state == AudioService.PlaybackState.Paused ) {
						startBlinking();
						setStatusState( CacheItem.CacheState.PAUSED );
					} else if ( state == AudioService.PlaybackState.Stopped ) {
						resetSeekBar();
						stopBlinking();
						setStatusState( getStateOrDefault( getCurrentUri(), CacheItem.CacheState.STOPPED ) );
					} else if ( state == AudioService.PlaybackState.Preparing ) {
						stopBlinking();
                    	if ( playlist != null ) {
                    		AudioItem playlistItem = playlist.getItem( trackIndex );
                    		if ( playlistItem != null && playlistItem.isDownloadable() &&
                    			 ( cacheService == null || cacheService.isCached( playlistItem.uri ) == false ) ) {
                    			setStatusMessage( getString( R.string.buffering ) );
                    		}
                    	}
					}
				}
				
				getActivityTitleForAnalytics();
				
				new StringBuilder( "Podcast (" ).append( AppName.get( this, podcastId ) ).append( ")" );
			}
		}
	}

	// MENU OPTIONS ---------------------------------------------------------------------------------------------------
	
	private void updateGotoItemVisibility ( ) {
		if ( gotoTrackItem != null ) {
			boolean visible = gotoTrackItem.isVisible();
			// Visible when the service plays this playlist but its current index is a different
			// track, so the user can jump to it.
			boolean shouldBeVisible = ( audioService != null && trackIndex != -1 && isPlaylistActive() &&
										playlist.getCurrentIndex() != trackIndex );
			// The menu is invalidated only on an actual change, avoiding needless rebuilds on
			// every call.
			if ( visible != shouldBeVisible ) {
				gotoTrackItem.setVisible( shouldBeVisible );
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateMenuItems ( ) {		
		boolean optionsUpdated = false;
    	if ( cacheService != null && playlist != null ) {    		
    		String uri = getCurrentUri();        			
    		AudioItem item = playlist.getItem( trackIndex );
    		// Only downloadable tracks that are not yet cached can be downloaded or cancelled.
    		boolean updatableTrack = ( item != null && item.isDownloadable() && cacheService.isCached( uri ) == false );

    		if ( downloadItem != null ) {
    			boolean downloadVisible = downloadItem.isVisible();        				
    			// Download shows for such tracks while canDownload allows a new download.
    			boolean allowDownloadVisible = updatableTrack && canDownload( uri );
    			if ( downloadVisible != allowDownloadVisible ) {
    				downloadItem.setVisible( allowDownloadVisible );
    				optionsUpdated = true;
    			}        			
    		}

    		if ( cancelDownloadItem != null ) {
    			boolean cancelVisible = cancelDownloadItem.isVisible();
    			// Cancel shows only while the cache reports DOWNLOADING.
    			boolean allowCancelVisible = updatableTrack && cacheService != null && cacheService.getStatus( uri ) == CacheItem.CacheState.DOWNLOADING;
    			
    			if ( cancelVisible != allowCancelVisible ) {
    				cancelDownloadItem.setVisible( allowCancelVisible );
    				optionsUpdated = true;
    			}
    		}

    		if ( deleteItem != null ) {
    			boolean deleteVisible = deleteItem.isVisible();
    			// Delete needs a cached copy of a downloadable track.
    			boolean allowDeleteVisible = item != null && item.isDownloadable() && cacheService.isCached( getCurrentUri() );
    			
    			if ( deleteVisible != allowDeleteVisible ) {
    				deleteItem.setVisible( allowDeleteVisible );
    				optionsUpdated = true;
    			}         			
    		}
    	} else {
			// Without a cache service or playlist all three download items are hidden.
			if ( downloadItem != null && downloadItem.isVisible() ) {
				downloadItem.setVisible( false );
				optionsUpdated = true;
			}
			if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() ) {
				cancelDownloadItem.setVisible( false );
				optionsUpdated = true;
			}
			if ( deleteItem != null && deleteItem.isVisible() ) {
				deleteItem.setVisible( false );
				optionsUpdated = true;
			}        		
    	}
    	
    	if ( optionsUpdated ) {
    		// Invalidation makes the framework call onPrepareOptionsMenu, which recomputes the
    		// same items.
    		supportInvalidateOptionsMenu();
    	}
	}
	
	private static void addMenuItemIfMissing ( ContextMenu menu, int id, int titleId ) {
    	// Skips ids already in the menu, so an item is not added twice.
    	if ( menu.findItem( id ) == null ) {
    		menu.add( Menu.NONE, id, Menu.NONE, titleId );
    	}
	}
	
	@Override
	public void onCreateContextMenu ( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		
		if ( menu != null ) {
			// Item ids 11 to 19 added below are handled by the same numbers in
			// onContextItemSelected.
			menu.setHeaderTitle( R.string.audio_context_menu_title );

			if ( cacheService != null && playlist != null ) {    		
				
				AudioItem item = playlist.getItem( trackIndex );
				
				boolean downloadable = ( item != null && item.isDownloadable() );
				// Uncached downloadable tracks get download, cancel and stream choices depending
				// on their cache state.
				if ( downloadable && cacheService.isCached( getCurrentUri() ) == false ) {
		    		if ( downloadsAllowed && canDownload( getCurrentUri() ) ) {
		    			addMenuItemIfMissing( menu, 11, R.string.audio_context_menu_download_and_play );    		
		    			addMenuItemIfMissing( menu, 12, R.string.audio_context_menu_download );
		    		}
					if ( isQueuedOrDownloading( getCurrentUri() ) ) {
		    			addMenuItemIfMissing( menu, 13, R.string.audio_context_menu_cancel_download );
					}

					// NONE is the default when the cache has no state, which lets Stream show.
					CacheItem.CacheState status = getStateOrDefault( getCurrentUri(), CacheItem.CacheState.NONE );
					boolean showStreamItem = ( status != CacheItem.CacheState.STREAMING &&
											   status != CacheItem.CacheState.DOWNLOADING &&
											   status != CacheItem.CacheState.DOWNLOADED &&
											   status != CacheItem.CacheState.PLAYING && 
											   status != CacheItem.CacheState.PAUSED );
					
					if ( showStreamItem ) {
						addMenuItemIfMissing( menu, 14, R.string.audio_context_menu_stream );    		
					}
					
					// isCurrentTrackActive is false without a service, so && short-circuits before
					// audioService is touched.
					if ( isCurrentTrackActive() && audioService.isPlaying() ) {
						addMenuItemIfMissing( menu, 16, R.string.audio_context_menu_pause );
					}
					if ( isCurrentTrackActive() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						addMenuItemIfMissing( menu, 17, R.string.audio_context_menu_stop );
					}
				} else if ( audioService != null ) {
					if ( isCurrentTrackActive() == false || audioService.isPlaying() == false ) {
						addMenuItemIfMissing( menu, 15, R.string.audio_context_menu_play );
					}
					if ( isCurrentTrackActive() && audioService.isPlaying() ) {
						addMenuItemIfMissing( menu, 16, R.string.audio_context_menu_pause );
					}
					if ( isCurrentTrackActive() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
						addMenuItemIfMissing( menu, 17, R.string.audio_context_menu_stop );
					}
				} else {
					// Here audioService is null, so isCurrentTrackActive is false, the ||
					// short-circuits and Play is added without calling the service.
					if ( isCurrentTrackActive() == false || audioService.isPlaying() == false ) {
						addMenuItemIfMissing( menu, 15, R.string.audio_context_menu_play );
					}
				}
				// Rewind is offered only when the seek bar is past the start.
				if ( seekBar != null && seekBar.getProgress() > 0 ) {
					addMenuItemIfMissing( menu, 18, R.string.audio_context_menu_rewind );    		
				}			
				// Delete appears whenever a cached copy exists, including for the
				// download-and-play path once finished.
				if ( cacheService.isCached( getCurrentUri() ) ) {
					addMenuItemIfMissing( menu, 19, R.string.audio_context_menu_delete );    		
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected ( MenuItem item ) {
		boolean result = false;
		
		switch ( item.getItemId() ) {
			// Play uses the preferred mode while Stream forces streaming for an uncached remote
			// track.
			case 15: // play
				playTrack( playMode );
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 14: // stream
				playTrack( PlayMode.STREAM );
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 12: // download
				// Without a bound cache service the request goes as a DOWNLOAD intent; AUTOPLAY
				// false means the file is only stored.
				if ( cacheService != null ) {
					cacheService.download( getCurrentUri(), false, false );
				} else {
					Intent downloadIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
					downloadIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false );
					startService( downloadIntent );
				}
				result = true;
				break;
			case 11: // download and play
				if ( cacheService != null ) {
					// The third argument true and the AUTOPLAY true extra both ask for playback
					// when the download completes.
					cacheService.download( getCurrentUri(), false, true );
				} else {
					Intent downloadIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
					downloadIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true );
					startService( downloadIntent );
				}
				getActivityTitleForAnalytics();
				result = true;
				break;
			case 19: // delete
				if ( cacheService != null ) {
					// The result arrives as the DELETED broadcast, which shows the deleted notice
					// and restores status later.
					cacheService.deleteDownload( getCurrentUri() );
				} else {
					Intent deleteIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					deleteIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
					startService( deleteIntent );
				}
				result = true;								
				break;
			case 13: // cancel download
				if ( cacheService != null ) {
					// Cancelling only works through a bound cache service; the item is consumed
					// either way.
					cacheService.cancelDownload( getCurrentUri() );
				}
				result = true;
				break;

			case 16: // pause
				if ( isCurrentTrackActive() ) pausePlayback();
				result = true;
				break;
			case 17: // stop
				if ( isPlaylistActive() ) {
					// Stop acts on whatever track of this playlist the service is on.
					startService( new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class ) );
				}
				result = true;
				break;
			case 18: // rewind
				if ( isPlaylistActive() ) {
					// The saved progress reset is for the service's current item; the seek bar is
					// reset only if that item is this screen's track.
					audioService.seekTo( 0 );
					if ( cacheService != null && playlist != null ) {
						AudioItem currentItem = playlist.getCurrentItem();
						if ( currentItem != null ) cacheService.setProgress( currentItem.uri, 0 );
					}
					if ( getSeekBar() != null && isCurrentTrackActive() ) {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}
				}
				result = true;
				break;						
			default:
				result = super.onContextItemSelected( item );
				break;
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate( R.menu.podcast_episode_options_menu, menu );

	    // These references let updateMenuItems and onPrepareOptionsMenu change visibility without
	    // searching the menu again.
	    gotoTrackItem = menu.findItem( R.id.goto_current_track );
	    downloadItem = menu.findItem( R.id.download );
	    cancelDownloadItem = menu.findItem( R.id.cancel_download );
	    deleteItem = menu.findItem( R.id.delete );
	    
	    if ( shareEnabled ) {
		    MenuItem shareItem = (MenuItem) menu.findItem( R.id.share );
		    if ( shareItem != null ) {
		    	// The share action is kept on the toolbar rather than in the overflow.
		    	shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null ) {
			    	shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
			    	shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
	    } else {
			// With sharing disabled the item is removed from the inflated menu.
			menu.removeItem( R.id.share );    		
	    }
	    
	    return super.onCreateOptionsMenu( inflater, menu, true );
	}
	
	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {		
		// Visibility is recomputed on each prepare; the item shows when the service uses this
		// playlist, its current index is set and differs from the one on screen.
		if ( gotoTrackItem != null ) {
			if ( playlist != null && audioService != null ) {
				boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
				int currentIndex = playlist.getCurrentIndex();
				
				// For example, service on track 3 while track 5 is shown makes it visible, and
				// choosing it shows track 3.
				boolean visible = ( isPlaying && currentIndex != -1 && currentIndex != trackIndex );
				gotoTrackItem.setVisible( visible );
			} else {
				gotoTrackItem.setVisible( false );
			}
		}
		
		// Download items need downloadsAllowed, a bound cache service and a playlist; otherwise
		// all are hidden.
		if ( downloadsAllowed && cacheService != null && playlist != null ) {    		
    		String uri = getCurrentUri();        			
    		AudioItem item = playlist.getItem( trackIndex );
    		boolean updatableTrack = ( item != null && item.isDownloadable() && cacheService.isCached( uri ) == false );

    		if ( downloadItem != null ) {
    			downloadItem.setVisible( updatableTrack && canDownload( uri ) );
    		}    		
    		if ( cancelDownloadItem != null ) {
    			// Unlike updateMenuItems, cancel is shown here for QUEUED as well as DOWNLOADING.
    			cancelDownloadItem.setVisible( updatableTrack && isQueuedOrDownloading(  uri ) );
    		}    		
    		if ( deleteItem != null ) {    			
    			deleteItem.setVisible( item != null && item.isDownloadable() && cacheService.isCached( getCurrentUri() ) );
    		}
		} else {
			if ( downloadItem != null ) {
				downloadItem.setVisible( false );
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible( false );
			}
			if ( deleteItem != null ) {
				deleteItem.setVisible( false );
			}
		}
			
		return super.onPrepareOptionsMenu( menu );
	}
	
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		switch ( item.getItemId() ) {
		case R.id.share:
			String text = "";
			// The activity title is the fallback when there is no playlist.
			String title = getTitle().toString();
			if ( playlist != null ) {
				AudioItem currentItem = playlist.getItem( trackIndex );
				if ( currentItem != null ) {
					title = currentItem.title;
					String artist = currentItem.artist;
					String album = currentItem.album;
					String date = currentItem.date;
					boolean includeArtist = ( artist != null && artist.length() > 0 ); 
					boolean includeAlbum = ( album != null && album.length() > 0 ); 
					boolean includeDate = ( date != null && date.length() > 0 );
					// Artist, album and date that are present are put in brackets after the title,
					// for example "Title (Artist, Album, date) " followed by the uri; a date that
					// cannot be parsed is left out.
					if ( includeArtist || includeAlbum || includeDate ) {
						title += " (";
						if ( includeArtist ) {
							title += artist;
							if ( includeAlbum ) title += ", " + album;
							if ( includeDate ) {
								Date parsedDate = DateParser.parse( date );
								if ( parsedDate != null ) title += ", " + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
							}
						} else if ( includeAlbum ) {
							title += album;
							if ( includeDate ) {
								Date parsedDate = DateParser.parse( date );
								if ( parsedDate != null ) title += ", " + DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
							}
						} else if ( includeDate ) {
							Date parsedDate = DateParser.parse( date );
							if ( parsedDate != null ) title += DateUtils.formatDateTime( this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
						title += ")";
					}
					title += " ";
					text = title + currentItem.uri;
				}	    			
			} else {
				text = title;
			}
			Intent shareIntent = new Intent();
			shareIntent.setAction( Intent.ACTION_SEND );
			shareIntent.setType( "text/plain" );
			// The composed text is wrapped by the listening_to string and sent as plain text to
			// any app that accepts ACTION_SEND.
			shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, text ) );
			startActivity( shareIntent );

	        return true;
	        
		case R.id.preferences:
	        Intent preferencesIntent = new Intent( this, PodcastPreferences.class );
	        startActivity( preferencesIntent );
	        return true;
	
		case R.id.goto_current_track:
	    	if ( playlist != null ) {
	    		int currentIndex = playlist.getCurrentIndex();
	    		// -1 means the playlist has no current track yet, which is reported with a toast.
	    		if ( currentIndex != -1 ) {
	            	showTrack( currentIndex );
	    		} else {
	    			Toast toast = Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG );
	    			toast.show();
	    		}
	    	} else {
    			Toast toast = Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG );
    			toast.show();
	    	}			
	
            return true;
            
		case R.id.stop:
        	// As in the context menu, stop is sent only while the service uses this playlist.
        	if ( isPlaylistActive() ) {
        		startService( new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class ) );
        	}
	        
            return true;
            
		case R.id.rewind:
        	if ( isPlaylistActive() ) {
        		// Same steps as the context menu rewind: service to 0, cache progress of its
        		// current item to 0, seek bar reset only for this track.
        		audioService.seekTo( 0 );
				if ( cacheService != null && playlist != null ) {
					AudioItem currentItem = playlist.getCurrentItem();
					if ( currentItem != null ) cacheService.setProgress( currentItem.uri, 0 );
				}
				if ( getSeekBar() != null && isCurrentTrackActive() ) {
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}
        	}
	        
            return true;
            
		case R.id.download:
	        if ( cacheService != null ) {
	        	// Plain download without autoplay, sent through the service when bound or as a
	        	// DOWNLOAD intent otherwise.
	        	cacheService.download( getCurrentUri(), false, false );
	        } else {
				Intent downloadIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				downloadIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
				downloadIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false );
				startService( downloadIntent );
	        }

	        return true;

		case R.id.cancel_download:
	        if ( cacheService != null ) {
	        	// Like the context menu entry, cancel needs a bound cache service.
	        	cacheService.cancelDownload( getCurrentUri() );
	        }

	        return true;

		case R.id.delete:
	        if ( cacheService != null ) {
	        	// Deletion goes through the bound service or a DELETE intent; the DELETED
	        	// broadcast updates the screen.
	        	cacheService.deleteDownload( getCurrentUri() );
	        } else {
	        	Intent deleteIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
	        	deleteIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
	        	startService( deleteIntent );
	        }

	        return true;
		}

	    return super.onOptionsItemSelected( item );
	}
	
	// UTILITY FUNCTIONS ----------------------------------------------------------------------------------------------
	
	private void startPlaybackService ( Intent playIntent ) {
		// Starting the service before binding lets it keep playing after this screen unbinds in
		// onStop.
		startService( playIntent );
		// If not bound yet, the bind's connection callback refreshes the player UI; when already
		// bound it is refreshed at once.
		if ( audioServiceBound == false ) {
			audioServiceBinding = true;
			bindService( playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		} else {
			refreshPlayerUi();
		}
	}

}
