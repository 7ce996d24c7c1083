/*
 * Drives the detail screen for one episode of a podcast playlist: it shows the selected track's
 * text, seek bar, status line and play/pause buttons, and routes play, pause, stop, rewind,
 * download, cancel, delete and share actions to an audio playback service and an audio cache
 * service. onStart takes the playlist from Podcast31620_PlaylistManager, binds both services and
 * registers three broadcast receivers. onStop saves the cache, unbinds and unregisters everything.
 * The service connections, receivers and menus all read and write the same shared state: playlist,
 * currentTrackIndex, audioService and cacheService. Whatever the services report is written back
 * into the views only when it concerns the file at currentTrackIndex.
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

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioService.PlaybackState;
import zalbeto.lengkap.zalbeto.lengkap.zalbeto.CacheItem.CacheState;

public class Podcast31620_Episode extends AndromoActivity {
	/**
	 * Gates the download-related context and options menu entries; it is private and only read in
	 * this class.
	 */
	private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Last swatch colour received in onToolbarSwatchReady; it is applied to the music controls and
	 * the episode header.
	 */
	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate looks it up from the section class name, and showTrack
	 * passes it to AppName.get.
	 */
	int sectionId = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between onServiceConnected with a non-null service and the next disconnect or
	 * onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set before bindService is called, so a second onStart or play request does not bind again
	 * while the connection is still pending; onStop unbinds if either this flag or serviceBound is
	 * set.
	 */
	private boolean serviceBindRequested;

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;

	/**
	 * Index of the track shown on screen, or -1 before one is chosen; showTrack sets it only when
	 * the playlist has an item at that index.
	 */
	private int currentTrackIndex = -1;
	private Playlist playlist;

	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and the Play context entry; onStart overwrites it from
	 * PodcastPreferences on every start.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * These four menu items stay null until onCreateOptionsMenu captures them, so updateMenuItems
	 * and updateGotoMenuItem do nothing before the menu exists.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private ProgressBar downloadProgressBar;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;

	/**
	 * The visibility the next blink tick applies to the current-time label; the tick then inverts
	 * it.
	 */
	private boolean blinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; the DELETED handler uses it for its delayed status refresh.
	 */
	private final Handler handler = new Handler();

	/**
	 * Item ids for the playback context menu, added by onCreateContextMenu and dispatched in
	 * onContextItemSelected; they only need to differ from one another.
	 */
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

	/**
	 * Default tint for the controls until applyToolbarTint replaces it with a theme colour or the
	 * swatch's body text colour.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Finds the seek bar lazily and caches it; onStop clears the cache, and syncSeekBar always
	 * looks the view up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = ((SeekBar)this.findViewById(R.id.seekbar)); 
		}
		
		return seekBar;
	}
	
	/**
	 * Starts playback of the shown track in the current playMode; attached to the play button and,
	 * while nothing plays, to the buttons container.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}		
	}
	
	/**
	 * Single shared instances, so updatePlayPauseButtons can swap the container's click handler
	 * between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}		
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the bindService calls in onStart or startAndBindService complete, and reconciles
	 * this screen's playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get() may return null, in which case nothing below runs and serviceBound stays
			// false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService != null)
			{
				serviceBound = true;
				
				// Runs before the playlist reconciliation, so the bar reflects whichever playlist
				// this screen held when the connection arrived.
				syncSeekBar();
				
				// With a local playlist there are three outcomes: the same playlist adopts the
				// service's instance, so its current index and playback state are seen here; a
				// different playlist replaces the service's playlist only if the service is idle;
				// a different playlist while the service is busy is left alone, so audio from
				// another screen keeps playing.
				if (playlist != null)
				{
					// just connected to audio service - try to sync the playlist
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
					{
						if (playlist.isSameAs(audioServicePlaylist))
						{
							// sync our local playlist with the service
							playlist = audioServicePlaylist;
						}
						else
						{
							// Idle means any state other than Preparing, Playing or Paused.
							if ((audioServicePlaylist.playbackState != PlaybackState.Preparing) && (audioServicePlaylist.playbackState != PlaybackState.Playing) && (audioServicePlaylist.playbackState != PlaybackState.Paused))
							{
								// the service playlist is different and idle - set the audio service playlist to the one associated with this section
								audioService.setPlaylist(playlist);
								// Marks the service with player type 2, the same value the
								// broadcast receiver and the adoption check below compare against.
								audioService.playerType = 2;
							}
						}
					}
					else
					{
						// no (or an empty) service playlist - just set ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Rebuilds the options menu so the go-to-current-track and download entries
					// are computed against the service that has just connected.
					supportInvalidateOptionsMenu();
					
					if (audioService != null)
					{
						// When the service is paused on the track shown here, the time blinks,
						// matching the Paused handling in the receiver.
						if (playlist.getCurrentIndex() == currentTrackIndex)
						{
							// currently showing current track
							if (audioService.getState() == PlaybackState.Paused)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null)
								{
									if (currentItem.matches(audioService.getCurrentItem()))
									{
										startBlinking();
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a local playlist, this screen adopts the service's playlist only
					// when it is non-empty, tagged with player type 2, and belongs here: the
					// playlist's activity class name equals this class's name, or this class's
					// name contains the playlist's folder string.
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0) && (audioService.playerType == 2))
					{
						String classFullName = getClass().getName();
						
						if (classFullName.equals(audioServicePlaylist.activityClassName) || classFullName.contains(audioServicePlaylist.folder))
						{
							playlist = audioServicePlaylist;
							
							// ensure we display the track information 
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes every null check in this class fall back to its
			// no-service path until the next bind.
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Connects the cache service, points it at this screen's cache file and then brings the
	 * status, saved progress and menu items up to date for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			
			// Set even when the reference turns out to be null, so onStop still unbinds this
			// connection.
			cacheServiceBound = true;
			
			if (cacheService != null)
			{
				// The same file name is used when saving in onStop and to filter LOADED
				// broadcasts, so all three must stay in step.
				cacheService.switchCache("Podcast31620_cache.dat");
				
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if (currentItem != null)
					{
						// has current media been loaded?
						refreshCacheStatus(currentItem.uri);

						// When the shown track is the one the service is on, the service's live
						// position wins and the saved progress is not applied.
						boolean playingSelectedFile = false;
						
						if (audioService != null)
						{
							// is the currently selected track playing?
							playingSelectedFile = (playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex));
						}
						
						if (!playingSelectedFile)
						{
							restoreSavedProgress(currentItem.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Receives playback broadcasts from the audio service and mirrors them in the buttons, seek
	 * bar, blinking time and status line, but only for the track shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
				// The default 0 never equals 2, so a broadcast without this extra always takes the
				// reset branch below.
				int playerType = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM"); 
				
				// A state change applies only when it comes from player type 2, carries an item,
				// the shown track is the playlist's current index, and the broadcast item matches
				// that current item; any other state change resets the seek bar and shows the play
				// button.
				if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrackIndex) && currentItem.matches(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws for a missing or unknown name, so the STATE extra must
					// hold an exact PlaybackState constant name.
					PlaybackState playState = PlaybackState.valueOf(playbackState);
					
					updatePlayPauseButtons(playState == PlaybackState.Playing);

					if (playState == PlaybackState.Playing)
					{
						syncSeekBar();

						stopBlinking();
						
						// The cache's own state wins; PLAYING is used only when the cache reports
						// NONE or is not bound.
						CacheState quickCacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						
						updateStatusFromState(quickCacheState);
					}
					else if (playState == PlaybackState.Paused)
					{
						startBlinking();

						updateStatusFromState(CacheState.PAUSED);
					}
					else if (playState == PlaybackState.Stopped)
					{
						resetProgress();

						stopBlinking();
						
						CacheState quickCacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
						
						updateStatusFromState(quickCacheState);
					}
					else if (playState == PlaybackState.Preparing)
					{
						stopBlinking();

						// Preparing shows the buffering text only for a downloadable item that is
						// not yet in the cache; local, asset and cached tracks keep their current
						// status.
						AudioItem playlistCurrentItem = playlist.getItem(currentTrackIndex);
						if (playlistCurrentItem != null)
						{
							if (playlistCurrentItem.isDownloadable())
							{
								boolean isCached = false; 
								if (cacheService != null)
								{
									isCached = cacheService.isCached(playlistCurrentItem.uri);
								}
								
								if (!isCached)
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					// Parsed a second time from the same extra; the go-to-current-track item is
					// refreshed only while playing.
					PlaybackState currentPlaybackState = PlaybackState.valueOf(playbackState);
					if (currentPlaybackState == PlaybackState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					// the current playlist item has changed - reset the seekbar
					resetProgress();

					updatePlayPauseButtons(false);
					
					stopBlinking();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates for any other file are dropped, so a different track playing
				// elsewhere does not move this seek bar.
				String fileUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
				if (isCurrentFile(fileUri))
				{
					int seekPosition = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);

					SeekBar seekBar = getSeekBar();
					if (seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						
						String formattedTime = TimeFormatter.format(seekPosition);
						
						setCurrentTime(formattedTime);
					}

					if (cacheService != null)
					{
						// Stores every reported position as the file's saved progress;
						// restoreSavedProgress and syncSeekBar later read it back from the cache.
						cacheService.setProgress(fileUri, seekPosition);
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// intentionally ignored
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action))
			{
				// Defaults to -1 when the extra is missing.
				int trackIndex = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", -1);
				
				// Reloading only on a real change avoids redrawing the views and reapplying saved
				// progress when the service repeats the shown index.
				if (trackIndex != currentTrackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound; the broadcast does not say which file failed.
				if (audioService != null)
				{
					updateStatusFromState(CacheState.ERROR);
				}
			}
		}		
	}

	/**
	 * Shows raw download progress for the shown file in the status line and the download progress
	 * bar, and hides the bar on cancellation or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				// A null or empty source uri, or one for another file, is ignored.
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						long bytesRead = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", 0);
						
						// A positive total means the size is known, giving an "x of y" status and
						// a determinate bar; otherwise only the bytes read so far are shown and
						// the bar is left as it was.
						if (totalBytes > 0)
						{
							// set the status 
							
							String progressText = TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							
							setStatusText(progressText);
							
							// Both counts go through the same toScaledSize, so max and progress
							// are on one scale and fit the bar's int values.
							int progress = TimeFormatter.toScaledSize(bytesRead);
							int max = TimeFormatter.toScaledSize(totalBytes);
							
							if (downloadProgressBar == null)
							{
								downloadProgressBar = (ProgressBar)Podcast31620_Episode.this.findViewById(R.id.download_progress);
							}
							
							if (downloadProgressBar != null)
							{
								downloadProgressBar.setMax(max);
								downloadProgressBar.setProgress(progress);
								// The bar stays visible while progress is below max and hides once
								// they are equal; for example 40 of 100 shows it, 100 of 100 hides
								// it.
								downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String progressText = TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
							
							setStatusText(progressText);
						}

						// Called on each progress broadcast, but the options menu is rebuilt only
						// when an item's visibility actually changes.
						updateMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						updateStatusFromState(CacheState.CANCELLED);
						
						// hide the progress bar
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)Podcast31620_Episode.this.findViewById(R.id.download_progress);
						}
						
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			}			
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0))
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							// A non-empty message from the downloader is shown verbatim inside the
							// error_message string; otherwise the generic ERROR status text is
							// used.
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							updateStatusFromState(CacheState.ERROR);
						}
						
						// hide the progress bar
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)Podcast31620_Episode.this.findViewById(R.id.download_progress);
						}
						
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}
						
						updateMenuItems();
					}
				}
			}
		}		
	}

	/**
	 * Each tick flips the current-time label between visible and invisible; it does nothing until
	 * setCurrentTime has looked the label up. Started on Paused and stopped on other states.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives cache service broadcasts and keeps the status text, progress bar and download menu
	 * items in step with the cache entry of the shown file; a finished download can also start
	 * playback.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String fromUri;
			String fileName;

			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action))
			{
				fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				
				// Only a load of this screen's cache file refreshes the menus, since another
				// screen's cache says nothing about these items.
				if ((fileName != null) && (fileName.equals("Podcast31620_cache.dat")))
				{
				    updateMenuItems();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// is the updated item the current file?

						// hide the progress bar
						if (downloadProgressBar == null)
						{
							downloadProgressBar = (ProgressBar)Podcast31620_Episode.this.findViewById(R.id.download_progress);
						}
						
						if (downloadProgressBar != null)
						{
							downloadProgressBar.setVisibility(View.GONE);
						}

						updateMenuItems();
						
					    // Missing extra means false, so only a download requested with autoplay
					    // starts playback here.
					    boolean autoplay = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					    if (autoplay)
					    {
					    	// switch to audio service, have it start play immediately upon binding
							Intent playIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							// play the track from the disk file instead of streaming it
							updateStatusFromState(CacheState.PLAYING);
							
							if ((fromUri != null) && (cacheService != null) && (playlist != null))
							{
								// store the current position and the PLAYING state for the file
								int currentPosition = -1;
								// -1 stays as the "no position" value when the audio service is
								// not bound; then only the state is stored and any saved progress
								// is kept.
								if (audioService  != null)
								{
									currentPosition = audioService.getPosition();
								}
								
								if (currentPosition != -1)
								{
									cacheService.setItemProgress(fromUri, currentPosition, CacheState.PLAYING);
								}
								else
								{
									cacheService.setStatus(fromUri, CacheState.PLAYING);
								}
							}
							
							// Same extras as playTrack's PLAY intent, but without SEEK_TO, so the
							// service is not given a start position here.
							playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
							playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
							
							// Starts the service and binds it if needed; once bound, the
							// connection callback syncs the seek bar.
							startAndBindService(playIntent);
					    }
					    else
					    {
							updateStatusFromState(CacheState.DOWNLOADED);
							
							if ((fromUri != null) && (cacheService != null) && (playlist != null))
							{
								// store the current position and the DOWNLOADED state for the file
								int currentPosition = -1;
								if (audioService  != null)
								{
									currentPosition = audioService.getPosition();
								}
								
								if (currentPosition != -1)
								{
									cacheService.setItemProgress(fromUri, currentPosition, CacheState.DOWNLOADED);
								}
								else
								{
									cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
								}
							}
					    }
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action))
			{
				fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						// The deleted notice stays for 4500 ms; the posted runnable then replaces
						// it with the real state of the shown file.
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
				            {
				                @Override
				                public void run()
				                {
				                	// Live playback state takes priority over the cache's stored
				                	// state: Playing and Paused are shown directly, anything else
				                	// falls back to the cache's status when bound.
				                	if (audioService != null)
				                	{
				                		if (audioService.isPlaying())
				                		{
				                			updateStatusFromState(CacheState.PLAYING);
				                		}
				                		else if (audioService.isPaused())
				                		{
				                			updateStatusFromState(CacheState.PAUSED);
				                		}
				                		else
				                		{
											if (cacheService != null)
											{
												updateStatusFromState(cacheService.getStatus(getCurrentFileUri()));
											}
				                		}
				                	}
				                	else
				                	{
										if (cacheService != null)
										{
											updateStatusFromState(cacheService.getStatus(getCurrentFileUri()));
										}
				                	}
				                	
				                	updateMenuItems();
				                }
				            }, 4500);
						}
						
						// The toast is shown immediately, alongside the temporary status text.
						Toast.makeText(Podcast31620_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						updateStatusFromState(CacheState.CANCELLED);
						
						updateMenuItems();
					}
				}
			}			
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentFileUri()))
					{
						String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							updateStatusFromState(CacheState.ERROR);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Unlike the other actions, this one names the file in the FILE extra, not
				// FROM_URI.
				fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0))
				{
					if (fileName.equals(getCurrentFileUri()))
					{
						String status = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS");
						if (status != null)
						{
							// valueOf throws for an unknown name, so STATUS must be an exact
							// CacheState constant name; a null STATUS is skipped.
							CacheState cacheState = CacheState.valueOf(status);
							
							updateStatusFromState(cacheState);
							
							updateMenuItems();
						}
					}
				}				
			}
		}		
	}

	/**
	 * No-op while the cache service is unbound, so the status line keeps its previous text.
	 */
	private void refreshCacheStatus(String currentItemFileUri)
	{
		if (cacheService != null)
		{
			CacheState cacheState = cacheService.getStatus(currentItemFileUri);
			
			updateStatusFromState(cacheState);
		}
	}
	
	/**
	 * True when the service holds this playlist and its current index is the shown track, whatever
	 * the playback state; callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex));
	}
	
	/**
	 * True when the service holds the same playlist as this screen, whichever track is current.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}
	
	/**
	 * Returns "" when there is no playlist or no item at currentTrackIndex.
	 */
	private String getCurrentFileUri()
	{
		String fromUri = "";
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null)
			{
				fromUri = currentItem.uri;
			}
		}
		
		return fromUri;
	}
	
	/**
	 * Null and empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentFileUri())));
	}
	
	/**
	 * False while the cache is unbound; otherwise a download may start unless the file is QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE, CANCELLED, ERROR, STREAMING and
	 * PAUSED all return true.
	 */
	private boolean isDownloadable(String fileUri)
	{
		boolean result = false;
		
		if (cacheService != null)
		{
			CacheState cacheState = cacheService.getStatus(fileUri);
			
			result = (
					(cacheState != CacheState.QUEUED) 
					&& (cacheState != CacheState.DOWNLOADING)
					&& (cacheState != CacheState.DOWNLOADED)
					&& (cacheState != CacheState.PLAYING)
					);
		}
		
		return result;
	}
	
	/**
	 * False while the cache is unbound; QUEUED counts as downloading as well as DOWNLOADING.
	 */
	private boolean isDownloading(String fileUri)
	{
		boolean result = false;
		
		if (cacheService != null)
		{
			CacheState cacheState = cacheService.getStatus(fileUri);
			
			result = ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING));
		}
		
		return result;
	}
	
	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int result = 0;

		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			result = seekBar.getProgress();
		}
		
		return result;
	}
	
	/**
	 * startService keeps the service running independently of this screen's binding, so playback
	 * survives onStop's unbind.
	 */
	private void startAndBindService(Intent intent)
	{
		// start the service to begin play
		startService(intent);

		// if the service isn't bound, bind it now. Otherwise, sync the seek bar
		if (!serviceBound)
		{
			serviceBindRequested = true;
			
			// this will bind the service and sync the seek bar
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncSeekBar();
		}
	}
	
	/**
	 * Picks a playback route for the shown track: local files and assets play directly;
	 * downloadable, non-live items play from the cache if cached, stream in STREAM mode, or
	 * otherwise start a download with autoplay. Remote items that are live or not downloadable
	 * start nothing here. An invalid index or a missing playlist does nothing.
	 */
	private void playTrack(PlayMode mode)
	{
		if (playlist != null && playlist.isValidIndex(currentTrackIndex))
		{
			if (audioService != null)
			{
				// Handing over the playlist first makes the PLAY intent's TRACK_INDEX refer to
				// this screen's playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			
			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			if (currentItem != null)
			{
				if (currentItem.isLocalFile() || currentItem.isAsset())
				{
					// switch to audio service, have it start play immediately upon binding
					Intent playIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

					playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
					// The start position comes from the seek bar, so dragging it before pressing
					// play starts from the dragged position.
					int seekPosition = getSeekPosition();
					playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);

					// update the progress
					if (cacheService != null)
					{
						cacheService.setProgress(currentItem.uri, seekPosition);
					}

					// Shown at once, before the service reports its state through a STATE_CHANGED
					// broadcast.
					updateStatusFromState(CacheState.PLAYING);
					
					startAndBindService(playIntent);
				}
				else
				{
					if (!currentItem.trackType.isLiveStream() && currentItem.isDownloadable())
					{
						if (cacheService != null)
						{
							if (cacheService.isCached(currentItem.uri))
							{
								// switch to audio service, have it start play immediately upon binding
								Intent playIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								// play the track from the disk file instead of streaming it
								playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
								playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);

								// update the progress
								cacheService.setProgress(currentItem.uri, seekPosition);

								// If the service is already streaming this same file, the status
								// stays STREAMING until it switches to the cached copy; otherwise
								// PLAYING.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								{
									updateStatusFromState(CacheState.STREAMING);
								}
								else
								{
									updateStatusFromState(CacheState.PLAYING);
								}
								
								// start the service and bind
								startAndBindService(playIntent);
							}
							else if (mode == PlayMode.STREAM)
							{
								// switch to audio service, have it start play immediately upon binding
								Intent playIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

								playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", currentTrackIndex);
								playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);

								// update the progress
								cacheService.setProgress(currentItem.uri, seekPosition);

								// The mirror of the cached case: a service already playing this
								// file from the cache shows PLAYING, otherwise STREAMING.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached())
								{
									updateStatusFromState(CacheState.PLAYING);
								}
								else
								{
									updateStatusFromState(CacheState.STREAMING);
								}
								
								// start the service and bind
								startAndBindService(playIntent);
							}
							else if (isDownloadable(currentItem.uri))
							{
								String fromUri = currentItem.uri;
								
								if ((fromUri != null) && (fromUri.length() > 0))
								{
									if (StorageUtils.isAvailable())
									{
										// update the progress
										cacheService.setProgress(currentItem.uri, getSeekPosition());

										// start downloading immediately
										if (!cacheService.download(fromUri, false, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
						{
							// Without a bound cache service, a downloadable remote track can
							// neither be checked nor streamed here, so only a toast is shown.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Marks the file PAUSED in the cache before sending PAUSE through startService, which needs no
	 * binding.
	 */
	private void pausePlayback()
	{
		// only pause if the selected track is the one playing in the audio service
		if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex))
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}
			
			Intent pauseIntent;
			pauseIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Makes currentIndex the shown track and fills every view from its item; an index with no item
	 * leaves everything unchanged. It then restores the cache status and saved progress and, when
	 * bound, applies the service's state as the state broadcast would.
	 */
	private void showTrack(int currentIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null)
			{
				currentTrackIndex = currentIndex;
				
				String title = item.title;
				String text = item.description;

				String timeSpan = "";
				
				// A parsable date is shown as a relative span to the minute, abbreviated; an
				// unparsable one is shown as the raw string; no date hides the date view.
				if ((item.date != null) && (item.date.length() > 0))
				{
					Date itemDate = DateParser.parse(item.date);
					Date now = new Date();
					if (itemDate != null)
					{
						timeSpan = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						timeSpan = item.date;
					}
				}
				
				TextView titleTextView = ((TextView)findViewById(R.id.title_text));
				if (titleTextView != null)
				{
					titleTextView.setText(title);
				}
				
				final TextView trackTextView = ((TextView)findViewById(R.id.track_text));
				
				if ((currentTrackIndex != -1) && (playlist != null))
				{
					// Displayed one-based: index 0 of a 12-item playlist passes 1 and 12 to the
					// x_of_y string.
					String trackText = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
					
					if (trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}					
				}
				else
				{
					if (trackTextView != null)
					{
						trackTextView.setVisibility(View.GONE);
					}
				}
				
				final TextView dateTextView = ((TextView)findViewById(R.id.date_text));
				if ((timeSpan != null) && (timeSpan.length() > 0))
				{
					if (dateTextView != null)
					{
						dateTextView.setText(timeSpan);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				
				final TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				if (descriptionTextView != null)
				{
					if (text != null)
					{
						descriptionTextView.setText(text);
					}
					else
					{
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}
				
				String artistTag = "";
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				
				if (artistTag.length() > 0)
				{
					// artist info available
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistTextView != null)
					{
						artistTextView.setText(artistTag);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// no artist info available
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				String fileUri = item.uri; 
				
				// Status first, then progress, so the bar shows the saved position even when
				// nothing is playing.
				refreshCacheStatus(fileUri);
				
				restoreSavedProgress(fileUri);

				// Durations of 0 or less leave the total label and the bar's max as they were.
				// Otherwise the value is scaled by 1000 to the seek bar's units: 95 becomes a max
				// of 95000, formatted like the position labels.
				if (item.duration > 0)
				{
					String totalTimeText = TimeFormatter.format(item.duration * 1000);
					setTotalTime(totalTimeText);
					
					if (getSeekBar() != null)
					{
						// Uses the field directly because getSeekBar has just filled it.
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoMenuItem();
				
				updateMenuItems();
				
				if (audioService != null)
				{
					// Shows the pause button whenever the service plays anything; syncSeekBar
					// narrows this to the shown track.
					updatePlayPauseButtons(audioService.isPlaying());
					
					PlaybackState playbackState = audioService.getState();
					
					if ((playbackState == PlaybackState.Playing))
					{
						syncSeekBar();
	
						stopBlinking();
						
						CacheState quickCacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
						
						updateStatusFromState(quickCacheState);
					}
					else if (playbackState == PlaybackState.Paused)
					{
						startBlinking();
	
						updateStatusFromState(CacheState.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress();
	
						stopBlinking();
						
						CacheState quickCacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
						
						updateStatusFromState(quickCacheState);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						stopBlinking();
	
						AudioItem playlistCurrentItem = playlist.getItem(currentTrackIndex);
						if (playlistCurrentItem != null)
						{
							if (playlistCurrentItem.isDownloadable())
							{
								boolean isCached = false; 
								if (cacheService != null)
								{
									isCached = cacheService.isCached(playlistCurrentItem.uri);
								}
								
								if (!isCached)
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				
				new StringBuilder("Podcast (").append(AppName.get(this, sectionId)).append(")");
		    }			
		}
	}
	
	/**
	 * Adds the item only if its id is not already in the menu, so repeated adds leave a single
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int title)
	{
		MenuItem existingItem = menu.findItem(itemId);
		if (existingItem == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, title);
		}
	}
	
	/**
	 * Prefers the state stored in the cache; the fallback applies only when the cache reports NONE
	 * or is unbound. For example, DOWNLOADED in the cache yields DOWNLOADED, and NONE with
	 * fallback PLAYING yields PLAYING.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState calculatedCacheState)
	{
		CacheState cacheState;

		if (cacheService != null)
		{
			cacheState = cacheService.getStatus(fileUri);
		}
		else
		{
			cacheState = CacheState.NONE;
		}
		
		if (cacheState == CacheState.NONE)
		{
			cacheState = calculatedCacheState;
		}
		
		return cacheState;
	}
	
	/**
	 * Looks the status view up lazily, because onStop clears the cached reference.
	 */
	private void updateStatusFromState(CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = ((TextView)findViewById(R.id.status_text));
		}
		
		if (statusText != null)
		{
			// stopped and ready states show no status text
			if ((cacheState != CacheState.STOPPED) && (cacheState != CacheState.READY))
			{
				statusText.setText(cacheState.getStatusText(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = ((TextView)findViewById(R.id.status_text));
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}
	
	/**
	 * Exactly one of play and pause is shown, and the container's click handler matches the
	 * visible button, so tapping anywhere on the buttons area toggles.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Caches the label; stopBlinking and the blink tick only work after this first lookup.
	 */
	private void setCurrentTime(String currentTimeTextString)
	{
		if (currentTimeText == null)
		{
			currentTimeText = ((TextView)Podcast31620_Episode.this.findViewById(R.id.time_current));
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTimeTextString);
		}
	}

	private void setTotalTime(String totalTimeTextString)
	{
		if (totalTimeText == null)
		{
			totalTimeText = ((TextView)Podcast31620_Episode.this.findViewById(R.id.time_total));
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTimeTextString);
		}
	}
	
	/**
	 * Polls the service once a second while it is playing, updating the bar and label only when
	 * the service is on the shown track. It stops rescheduling when playback pauses or stops, or
	 * once onStop has cleared seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null)
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						boolean serviceOnCurrentPlaylist = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
						boolean serviceOnCurrentTrack = serviceOnCurrentPlaylist && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);
						
						if (serviceOnCurrentTrack)
						{
							// this is currently playing audio, not a previous track - keep the seek bar and time updated
							int currentPosition = audioService.getPosition();
							// Positions of 0 or below show as the start: bar at 0, label 0:00.
							if (currentPosition > 0)
							{
								seekBar.setProgress(currentPosition);
								
								String formattedTime = TimeFormatter.format(currentPosition);
								
								setCurrentTime(formattedTime);
							}
							else
							{
								seekBar.setProgress(0);

								setCurrentTime("0:00");
							}
						}

						// reschedule this runnable to run in 1 second
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Takes the position from the service when it has this exact track loaded, or else from the
	 * cache's saved progress. It reinstalls the drag listener each time and shows pause only when
	 * the service is playing the shown track. Without a bound service it only refreshes the seek
	 * bar reference.
	 */
	private void syncSeekBar()
	{
		seekBar = ((SeekBar)findViewById(R.id.seekbar)); 

		if (seekBar != null)
		{
			if (audioService != null)
			{
				// make sure the seekbar and labels are in sync with the service
				boolean serviceOnCurrentPlaylist;
				boolean serviceOnCurrentTrack = false;

				serviceOnCurrentPlaylist = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
				if (serviceOnCurrentPlaylist)
				{
					serviceOnCurrentTrack = (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);
				}
				
				if (audioService.isTrackLoaded() && serviceOnCurrentPlaylist && serviceOnCurrentTrack)
				{
					// this is currently playing audio, not a previous track - keep the seek bar and time updated
					seekBar.setMax(audioService.getDuration());

					int currentPosition = audioService.getPosition();
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						
						String formattedTime = TimeFormatter.format(currentPosition);
						
						setCurrentTime(formattedTime);
					}
					else
					{
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime > 0)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Starts the once-a-second polling; progressRunnable keeps rescheduling
						// itself while playing.
						seekBar.postDelayed(progressRunnable, 1000);						
					}
				}
				else
				{
					AudioItem playlistCurrentItem = null;
					if (playlist != null)
					{
						playlistCurrentItem = playlist.getItem(currentTrackIndex);
					}
					
					if ((cacheService != null) && (playlistCurrentItem != null))
					{
						// update the seek bar for the currently selected track
						int seekTo = cacheService.getProgress(playlistCurrentItem.uri);
						if (seekTo > 0)
						{
							seekBar.setProgress(seekTo);

							String formattedTime = TimeFormatter.format(seekTo);
							setCurrentTime(formattedTime);
						}
						else
						{
							seekBar.setProgress(0);

							setCurrentTime("0:00");
						}
					}
					else
					{
						// Neither service data nor a current item is available, so the bar starts
						// at 0 and the label is left unchanged.
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act; programmatic setProgress calls from the polling and
						// broadcasts come with fromUser false and are ignored.
						if ((audioService != null) && (fromUser))
						{
							// update our local seek time
							
							boolean serviceOnCurrentPlaylist = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
							boolean serviceOnCurrentTrack = serviceOnCurrentPlaylist && (audioService.getPlaylist().getCurrentIndex() == currentTrackIndex);
							
							if (serviceOnCurrentTrack)
							{
								// the user has selected the currently playing track - set the new position in the audio service
								audioService.seekTo(progress);
							}
							
							String formattedTime = TimeFormatter.format(progress);
							setCurrentTime(formattedTime);
							
							if (cacheService != null)
							{
								cacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				});

				// serviceOnCurrentTrack is already false when the playlists differ, so pause shows
				// only for the shown track.
				updatePlayPauseButtons(audioService.isPlaying() && serviceOnCurrentTrack);
			}
		}
	}
	
	/**
	 * Puts the bar and label back to the start; saved progress in the cache is left untouched.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = ((SeekBar)findViewById(R.id.seekbar));
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}
	
	/**
	 * The current time blinks while playback is paused.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing until setCurrentTime has looked up the time view. The text is left visible when
	 * blinking stops.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeText != null)
			{
				blinkTimer.stop();

				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only positive saved progress is applied, so a file with no progress does not reset a bar
	 * that is already positioned.
	 */
	private void restoreSavedProgress(String fileUri)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getProgress(fileUri);
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					
					String formattedTime = TimeFormatter.format(progress);
					setCurrentTime(formattedTime);
				}
			}
		}
	}

	/**
	 * Shows "go to current track" when the service holds this playlist but its current index is
	 * not the shown track; for example, with the service on index 4 and index 2 shown, it becomes
	 * visible. The options menu is rebuilt only on a change.
	 */
	private void updateGotoMenuItem()
	{
		if (goToCurrentTrackItem != null)
		{
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean newVisible = (audioService != null) && (currentTrackIndex != -1) && (isCurrentPlaylistActive() && !((playlist != null) && (playlist.getCurrentIndex() == currentTrackIndex)));
			
			if (visible != newVisible)
			{
				goToCurrentTrackItem.setVisible(newVisible);

				supportInvalidateOptionsMenu();
			}
		}		
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes explicitly before handing off to the default back handling.
		finish();
	    
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back under the same key in onCreate to restore the shown track.
		outState.putInt("Track", currentTrackIndex);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31620_activity_title);
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			// Registering the play, pause and container views for a context menu lets a long press
			// open the playback options built in onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);

			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (sectionId == -1)
		{
			// try to look up our section ID
			String sectionClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620";
			// Resolves the section from a fixed class name string; the result is used in
			// showTrack.
			sectionId = AppUtils.getSectionId(this, sectionClassName);
		}

        // Only if saved instance state is specified... 
        if (savedInstanceState != null)
        {
            // Bundle.getInt returns 0 for a missing key, so a bundle without "Track" selects the
            // first track.
            int trackIndex = savedInstanceState.getInt("Track");
            currentTrackIndex = trackIndex;
            
            if ((playlist != null) && (currentTrackIndex != -1))
            {
                // get the saved instance state
                showTrack(currentTrackIndex);
            }
        }
        
        // Uses the launching intent's TRACK_INDEX only while a playlist is held and no track was
        // restored; -1 is the default when the extra is missing.
        if (playlist != null && currentTrackIndex == -1)
        {
	        // now process any intent information
			Intent intent = getIntent();
	        if (intent != null)
	        {
	        	int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast31620_PlaylistManager.getCurrentPlaylist();
				
				showTrack(trackIndex);
	        }	        
        }
		
		findViewById(R.id.contentAdLayout);

		AdHelper.init();

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
		applyToolbarTint(-1);
	}
	
	/**
	 * Recomputes download, cancel and delete visibility for the shown file and rebuilds the
	 * options menu only if something changed. Here cancel shows only in the DOWNLOADING state; all
	 * three are hidden without a cache service or playlist.
	 */
	private void updateMenuItems()
	{
		boolean modified = false;
		
		if ((cacheService != null) && (playlist != null))
		{
			String fileUri = getCurrentFileUri();

			AudioItem currentItem = playlist.getItem(currentTrackIndex);
			// Download options only concern downloadable items that are not yet cached; delete
			// uses the opposite cache test.
			boolean showDownloadOptions = ((currentItem != null) && (currentItem.isDownloadable() && !cacheService.isCached(fileUri)));

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = showDownloadOptions && isDownloadable(fileUri);
				
				if (visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					
					modified = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = showDownloadOptions && ((cacheService != null) && (cacheService.getStatus(fileUri) == CacheState.DOWNLOADING));
				
				if (visible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					
					modified = true;
				}				
			}
			
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean newVisible = ((currentItem != null) && currentItem.isDownloadable() && cacheService.isCached(getCurrentFileUri()));
				
				if (visible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					
					modified = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					modified = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					modified = true;
				}				
			}
			
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					modified = true;
				}				
			}
		}
		
		if (modified)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// The new intent replaces the old one, so a later onStart reading getIntent sees the
		// newest TRACK_INDEX.
		if (intent != null)
		{
			setIntent(intent);
			
            Playlist intentPlaylist = Podcast31620_PlaylistManager.getCurrentPlaylist();
            
            // A null playlist from the manager keeps the one already held.
            if (intentPlaylist != null)
            {
            	playlist = intentPlaylist;
            }
            
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            
            if (trackIndex != -1)
            {
            	showTrack(trackIndex);
            }
		}
	}
	
	/**
	 * Order matters: load the playlist and show a track, read the play mode, bind both services,
	 * register the receivers, then sync the seek bar. The bind and register steps are guarded so
	 * repeated starts without an onStop do not duplicate them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast31620_PlaylistManager.getCurrentPlaylist();
			
			playlist = Podcast31620_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// A track index kept from before (saved state or an earlier start) takes priority over
			// the intent's TRACK_INDEX.
			if (currentTrackIndex != -1)
			{
				// get the saved instance state
				showTrack(currentTrackIndex);
			}
			else
			{
				Intent newIntent = this.getIntent();
				if (newIntent != null)
				{
					int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on every start, so a change made in PodcastPreferences applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);		

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			
			// bind to the audio service
			Intent bindIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, getApplicationContext(), AudioService.class);
			
			bindIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
			
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheServiceBound && !cacheServiceBindRequested)
		{
			cacheServiceBindRequested = true;

			// bind to the audio file cache service
			Intent bindCacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache connection then switches to this screen's cache file and refreshes status,
			// progress and menus.
			bindService(bindCacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			// register the audio service receiver
			IntentFilter audioIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
			// The receivers' filters add CATEGORY_DEFAULT, so the broadcasts must carry a category
			// this filter accepts.
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			// register the file downloader receiver
			IntentFilter fileIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED");
			fileIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS");
			fileIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED");
			fileIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR");
			fileIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, fileIntentFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null)
		{
            // register the download receiver
            IntentFilter itemCachedIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
            itemCachedIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
            itemCachedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
            {
                registerReceiver(audioCacheServiceReceiver, itemCachedIntentFilter);
            }			
		}
        
		// Service connections complete asynchronously, so this may run before either service is
		// bound; onServiceConnected calls syncSeekBar again.
		syncSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Saves the cache while the reference is still valid, falling back to a SAVE_CACHE intent when
	 * unbound. It then unbinds both services, unregisters all three receivers and drops cached
	 * views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (cacheService != null)
		{
			cacheService.saveCache("Podcast31620_cache.dat");
		}
		else
		{
			Intent saveCacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

			saveCacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", "Podcast31620_cache.dat");
			
			startService(saveCacheIntent);
		}
		
		if (serviceBound || serviceBindRequested)
		{
			// Unbinds even when only a request is pending, and clears both flags so the next
			// onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBindRequested)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			cacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// clear our references so we aren't holding references to dead objects
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops any blinking left running from a paused state.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Builds the long-press menu for the play, pause and buttons views. It has two branches: a
	 * downloadable, uncached item offers download, cancel, stream, pause and stop; any other item
	 * offers play, pause and stop. Rewind and delete are then added by progress and cache state.
	 * Without a bound cache service or a playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService != null)
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrackIndex);
					if ((currentItem != null) && currentItem.isDownloadable() && !cacheService.isCached(getCurrentFileUri()))
					{
						// Offered only when downloads are enabled and the cache state allows a new
						// download.
						if (downloadsEnabled && isDownloadable(getCurrentFileUri()))
						{
							addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
						}
						
						if (isDownloading(getCurrentFileUri()))
						{
							addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
						}
						
						boolean streamable = false;
						
						String fileUri = getCurrentFileUri();

						if (cacheService != null)
						{
							CacheState cacheState = cacheService.getStatus(fileUri);
							
							// Streaming is offered only when the file is not already streaming,
							// downloading, downloaded, playing or paused.
							streamable = (
									(cacheState != CacheState.STREAMING)
									&& (cacheState != CacheState.DOWNLOADING)
									&& (cacheState != CacheState.DOWNLOADED)
									&& (cacheState != CacheState.PLAYING)
									&& (cacheState != CacheState.PAUSED)
									);
						}
						
						if (streamable)
						{
							addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
						}
						
						if (isCurrentTrackPlaying())
						{
							if (audioService.isPlaying())
							{
								addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
							}
						}

						if (isCurrentTrackPlaying())
						{
							if (audioService.isPlaying() || audioService.isPaused())
							{
								addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
							}
						}
					}
					else
					{
						if (audioService != null)
						{
							if (!isCurrentTrackPlaying() || !audioService.isPlaying())
							{
								addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
							}
							
							if (isCurrentTrackPlaying())
							{
								if( audioService.isPlaying())
								{
									addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
								}
							}
							
							if (isCurrentTrackPlaying())
							{
								if (audioService.isPlaying() || audioService.isPaused())
								{
									addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
								}
							}
						}
						else
						{
							if (!isCurrentTrackPlaying() || !audioService.isPlaying())
							{
								addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
							}
						}
					}
					
					// Rewind is offered whenever the bar is past the start, for whatever track is
					// shown.
					if (seekBar != null)
					{
						if ((seekBar.getProgress() > 0))
						{
							addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
						}
					}		

					if (cacheService.isCached(getCurrentFileUri()))
					{
						addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}

	/**
	 * Dispatches the context menu ids. Download and delete fall back to cache service intents when
	 * unbound, and the download-and-play fallback sets AUTOPLAY so the cache receiver starts
	 * playback on completion. Unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		switch(item.getItemId())
		{
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUri(), false, true);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentFileUri());
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
					
					startService(cacheServiceIntent);
				}

				// The returned title is not used here.
				getActivityTitleForAnalytics();
				
				result = true;
				
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentFileUri());
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					
					startService(cacheServiceIntent);
				}
				
				result = true;
				
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
				
				result = true;
				
				break;
				
			case CONTEXT_MENU_PLAY:
				playTrack(playMode);
				
				getActivityTitleForAnalytics();
				
				result = true;
				
				break;

			case CONTEXT_MENU_STREAM:
				playTrack(PlayMode.STREAM);
				
				getActivityTitleForAnalytics();
				
				result = true;
				
				break;
	
			case CONTEXT_MENU_REWIND:
				// Rewinds the service whenever it holds this playlist; the saved progress of the
				// service's current item is reset, while the bar moves only if that item is the
				// shown one.
				if (isCurrentPlaylistActive())
				{
					audioService.seekTo(0);
					
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
	
							setCurrentTime("0:00");
						}
					}
				}
				
				result = true;
				
				break;
				
			case CONTEXT_MENU_PAUSE:
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
	
				result = true;
	
				break;

			case CONTEXT_MENU_DELETE:
				if (cacheService != null)
				{
					cacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					Intent cacheServiceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentFileUri());
					
					startService(cacheServiceIntent);
				}
				
				result = true;
				
				break;

			case CONTEXT_MENU_STOP:
				// STOP goes through startService, so it needs no binding; it is sent only when the
				// service holds this playlist.
				if (isCurrentPlaylistActive())
				{
					// this playlist is the service playlist - stop playback
					Intent stopIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
	
				result = true;
	
				break;
				
			default:
				result = super.onContextItemSelected(item);
				
				break;
		}
		
		return result;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
	    // Parent activity class names come from a string array resource.
	    return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates the reachability check to the shared helper with the "material" argument.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Inflates the episode menu and keeps references to the four items whose visibility
	 * updateMenuItems and onPrepareOptionsMenu manage later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		
		MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			
			if (shareMenuItem != null)
			{
				// Pins the share action to the toolbar with its own icon when sharing is enabled;
				// otherwise the item is removed.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		result = super.onCreateOptionsMenu(inflater, menu, true);
		
		return result;
	}
	
	/**
	 * Recomputes every item's visibility each time the menu is prepared. Go-to shows when the
	 * service holds this playlist and the playlist's current index is set and differs from the
	 * shown track. Download items follow the same cache rules as updateMenuItems, except that
	 * cancel also shows while QUEUED.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result;
		
		if (goToCurrentTrackItem != null)
		{
			if ((playlist != null) && (audioService != null)) 
			{
				boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				
				int currentTrack = playlist.getCurrentIndex();
				
				goToCurrentTrackItem.setVisible(servicePlaylistActive && (currentTrack != -1) && (currentTrack != currentTrackIndex));
			}
			else
			{
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		if (downloadsEnabled)
		{
			if ((cacheService != null) && (playlist != null))
			{
				String fileUri = getCurrentFileUri();

				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				boolean showDownloadOptions = ((currentItem != null) && (currentItem.isDownloadable() && !cacheService.isCached(fileUri)));
	
				if (downloadItem != null)
				{
					downloadItem.setVisible(showDownloadOptions && isDownloadable(fileUri));
				}
				
				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible(showDownloadOptions && isDownloading(fileUri));
				}
				
				if (deleteItem != null)
				{
					deleteItem.setVisible((currentItem != null) && currentItem.isDownloadable() && cacheService.isCached(getCurrentFileUri()));
				}
			}
			else
			{
				if (downloadItem != null)
				{
					downloadItem.setVisible(false);
				}
				
				if (cancelDownloadItem != null)
				{
					cancelDownloadItem.setVisible(false);
				}
				
				if (deleteItem != null)
				{
					deleteItem.setVisible(false);
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch(item.getItemId())
		{
			// The toolbar download never autoplays, matching the Download context entry.
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.download(getCurrentFileUri(), false, false);
				}
				else
				{
					Intent cacheServiceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentFileUri());
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					
					startService(cacheServiceIntent);
				}
				
				result = true;
				
				break;

			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileUri());
				}
				
				result = true;
				
				break;

			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteDownload(getCurrentFileUri());
				}
				else
				{
					Intent cacheServiceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		
					cacheServiceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentFileUri());
					
					startService(cacheServiceIntent);
				}
				
				result = true;
				
				break;

			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current index; -1 means the playlist has no
				// current track, which is reported by a toast.
				if (playlist != null)
				{
					int currentPlaylistIndex = playlist.getCurrentIndex();
					if (currentPlaylistIndex != -1)
					{
						showTrack(currentPlaylistIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				result = true;
				
				break;
				
			// Builds share text as title, optional details in parentheses, then the item uri. For
			// example, title T, artist A, album B and a parsable date give "T (A, B, <date>)
			// <uri>"; an unparsable date is dropped. Without a playlist the activity title is
			// shared instead, wrapped in the listening_to string.
			case R.id.share:
			{
				String shareText = "";

				String audioTitle = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrackIndex);
					if (audioItem != null)
					{
						String trackTitle = audioItem.title;
						String trackArtist = audioItem.artist;
						String trackAlbum = audioItem.album;
						String trackDate = audioItem.date;

						boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0); 
						boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0); 
						boolean hasDate = (trackDate != null) && (trackDate.length() > 0); 
						
						if (hasArtist || hasAlbum || hasDate)
						{
							// Dates in share text show the date only, with all parts abbreviated.
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							
							trackTitle += " (";
							
							if (hasArtist)
							{
								trackTitle += trackArtist;
								
								if (hasAlbum)
								{
									trackTitle += ", " + trackAlbum;
								}
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(trackDate);
									if (parsedDate != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
									}
								}
							}
							else if (hasAlbum)
							{
								trackTitle += trackAlbum;
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(trackDate);
									if (parsedDate != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
									}
								}								
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(trackDate);
								if (parsedDate != null)
								{
									trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
								}
							}
								
							trackTitle += ")";
						}
						
						trackTitle += " ";
						
						String trackUrl = audioItem.uri;
						
						shareText = trackTitle + trackUrl;
					}
				}
				else
				{
					shareText = audioTitle;
				}

	    	    Intent sendIntent = new Intent();
	    	    sendIntent.setAction(Intent.ACTION_SEND);
	    	    sendIntent.setType("text/plain");
	    	    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
    	    	
				startActivity(sendIntent);
	
				result = true;
				
				break;
			}

			// Same rewind logic as the context menu entry.
			case R.id.rewind:
				if (isCurrentPlaylistActive())
				{
					audioService.seekTo(0);
					
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
	
							setCurrentTime("0:00");
						}
					}				
				}
				
				result = true;
				
				break;
	
			case R.id.stop:
				if (isCurrentPlaylistActive())
				{
					// this playlist is the service playlist - stop playback
					Intent stopIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
	
				result = true;
	
				break;
				
			// Play mode changes made there take effect on the next onStart.
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				
				result = true;
				
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				
				break;
		}

		return result;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Colours the music controls and episode header with the swatch colour unless it is -1, then
	 * retints the controls with the body text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			
			final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}			
		}
		
		applyToolbarTint(bodyTextColor);
	}

	/**
	 * Picks the tint (theme colour for -1, else the given colour) and applies it to the play and
	 * pause icons with SRC_IN and to five text views. A theme attribute that resolves to 0 leaves
	 * the previous tint in place.
	 */
	private void applyToolbarTint(int bodyTextColor)
	{
		// -1 means the tint is taken from the toolbar theme
		if (bodyTextColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				tintColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else
		{
			tintColor = bodyTextColor;
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			// SRC_IN replaces the icon's colours with the tint and keeps its alpha shape.
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Analytics uses the same title resource as the toolbar title set in onCreate.
		return getString(R.string.Podcast31620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
}
