/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download or delete it. In onStart the activity binds to an audio playback service
 * and an audio cache service, and in onStop it unbinds from both. The references to these services
 * stay null until the bind callbacks arrive, so almost every method checks them first. Three
 * broadcast receivers, also registered in onStart and unregistered in onStop, turn playback, cache
 * and download events into updates of the status text, seek bar, play/pause buttons and menu
 * items, but only for events about the episode at trackIndex. Playback commands go to the audio
 * service as started-service intents that carry the track index, player type 2 and a seek
 * position.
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
import android.os.Build;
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

public class Podcast31621_Episode extends AndromoActivity {

	/**
	 * Attached to the pause button, and to the buttons container while playing. pausePlayback only
	 * acts when this episode is the track the service currently holds.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in playbackMode, which onStart reads from the podcast preferences; it starts as STREAM
	 * until then.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives the playback service's broadcasts and mirrors them in this screen. Every branch
	 * reads activity fields, so it must stay registered only between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
				int playerType = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM");

				// The new state is applied only when all of these hold: the player type is 2, the
				// broadcast item matches the playlist's current item, and that current index is
				// the episode shown here. Any other broadcast, such as another episode or player,
				// resets the view to a stopped look.
				if ((playerType == 2) && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.matches(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant, because
					// Enum.valueOf throws on any other string and on null.
					PlaybackState which = PlaybackState.valueOf(state);

					updatePlayPauseButtons(which == PlaybackState.Playing);

					if (which == PlaybackState.Playing) {
						// While playing, the seek bar is refilled from the service's live position
						// and duration. The status falls back to PLAYING when the cache has no
						// entry for this URI.
						syncPlaybackUi();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (which == PlaybackState.Paused) {
						// Paused playback makes the current-time label blink, and stopBlinking in
						// the other branches leaves it visible again.
						startBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (which == PlaybackState.Stopped) {
						// Stopped resets the seek bar to 0 and the time label to 0:00. Any idle
						// cache status, such as DOWNLOADED, is shown instead of STOPPED.
						resetProgress();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (which == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								// "Buffering" is shown only for a downloadable item whose file is
								// not cached yet. Cached and local items prepare without that
								// message.
								if (currentItem.isDownloadable() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						// Playing can change which track the service holds, so the
						// goto-current-track menu item is re-evaluated.
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are matched by file URI, not by index. The seek position is in
				// milliseconds, the same unit as the seek bar, whose maximum is duration times
				// 1000.
				String fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
				if (isCurrentFile(fileName)) {
					int currentSeekPos = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentSeekPos);
						setCurrentTime(TimeFormatter.format(currentSeekPos));
					}
					if (cacheService != null) {
						// Storing the position in the cache lets restoreCachedProgress resume at
						// this point after the screen is reopened.
						cacheService.setProgress(fileName, currentSeekPos);
					}
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text changes.
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)) {
				// A -1 default never equals a valid trackIndex. showTrack changes nothing unless
				// the playlist has an item at the new index.
				int newTrackIndex = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
				// Playback errors are reported only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache-service broadcasts. All except LOADED are ignored unless their URI equals
	 * getCurrentUri, which is empty when no episode is shown, so nothing matches then.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				// LOADED refers to a cache file rather than an episode, so it is matched against
				// this podcast's cache file name.
				if ((fileName != null) && fileName.equals(DOWNLOAD_CACHE_FILENAME)) {
					updateDownloadMenuItems();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					// The progress bar is looked up lazily here because this broadcast can arrive
					// before any other code has found it.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
					boolean autoplay = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					// With autoplay, a finished download (or one already cached) starts playback
					// of trackIndex through the audio service. This is how the download-and-play
					// path begins playing.
					if (autoplay == true) {
						Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheState.PLAYING);
						if ((cacheService != null) && (playlist != null)) {
							// When no audio service is bound, the position is -1, so only the
							// status is recorded and any saved progress is kept.
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position != -1) {
								cacheService.setItemProgress(fromUri, position, CacheState.PLAYING);
							} else {
								cacheService.setStatus(fromUri, CacheState.PLAYING);
							}
						}
						serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
						// startAudioService also binds if needed, so later state broadcasts can
						// sync the seek bar.
						startAudioService(serviceIntent);
					} else {
						setStatusText(CacheState.DOWNLOADED);
						if ((cacheService != null) && (playlist != null)) {
							int position = (audioService != null) ? audioService.getPosition() : -1;
							if (position != -1) {
								cacheService.setItemProgress(fromUri, position, CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					// After a delete, a "deleted" message stays for 4.5 seconds. Then the status
					// is rebuilt from the live playback state, or from the cache status when idle.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The delayed runnable reads audioService and cacheService when it runs,
						// not now, so it copes with either having been cleared by onStop in the
						// meantime.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									} else {
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentUri()));
										}
									}
								} else {
									if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentUri()));
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast31621_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
					// A non-empty error text from the service is shown in the formatted error
					// string; otherwise the generic ERROR label is shown.
					if ((error != null) && (error.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
				// STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI. Its STATUS
				// value must name a CacheState constant, because valueOf throws on other strings.
				if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUri())) {
					String state = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS");
					if (state != null) {
						CacheState cacheState = CacheState.valueOf(state);
						setStatusText(cacheState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Receives downloader broadcasts about the current episode: byte progress, cancellation and
	 * errors. Each one hides or updates the progress bar and refreshes the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					long bytes = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. Then only the byte count is shown
					// and the progress bar is left untouched.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Progress and total go through the same toScaledSize conversion, so the
						// int max and progress passed to ProgressBar stay in proportion.
						int progress = TimeFormatter.toScaledSize(bytes);
						int max = TimeFormatter.toScaledSize(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once the scaled progress reaches the scaled
							// total.
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
					if ((error != null) && (error.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, error));
					} else {
						setStatusText(CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Section id used in the analytics title. It is resolved once in onCreate while it is still
	 * -1.
	 */
	int podcastId = -1;

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String SAVED_TRACK_NUMBER = "Track";

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Context-menu item ids. They are Menu.FIRST plus 10 to 18, all distinct, and
	 * onContextItemSelected switches on them.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;

	private static final int MENU_DOWNLOAD = Menu.FIRST + 11;

	private static final int MENU_CANCEL_DOWNLOAD = Menu.FIRST + 12;

	private static final int MENU_STREAM = Menu.FIRST + 13;

	private static final int MENU_PLAY = Menu.FIRST + 14;

	private static final int MENU_PAUSE = Menu.FIRST + 15;

	private static final int MENU_STOP = Menu.FIRST + 16;

	private static final int MENU_REWIND = Menu.FIRST + 17;

	private static final int MENU_DELETE = Menu.FIRST + 18;

	/**
	 * Static, so it is shared by all instances. When false, onCreateContextMenu and
	 * onPrepareOptionsMenu leave out the download entries.
	 */
	private static boolean downloadEnabled = true;

	private AudioService audioService;

	/**
	 * Set only once onServiceConnected gets a non-null service. audioBindRequested, set when
	 * bindService is called, lets onStop unbind even before this becomes true.
	 */
	private boolean audioServiceBound;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	// Toggles the current-time label so that it blinks while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips blinkVisible, so successive runs alternate between visible and
			// invisible. Nothing happens until setCurrentTime or another lookup has found
			// timeCurrent.
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Index of the shown episode in playlist, or -1 when none is shown yet. It survives recreation
	 * through SAVED_TRACK_NUMBER.
	 */
	private int trackIndex = -1;

	private boolean showShareItem = true;

	private Playlist playlist;

	private boolean blinkVisible;

	private TextView timeCurrent;

	private TextView timeTotal;

	private TextView statusText;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	private ProgressBar downloadProgress;

	private boolean audioBindRequested;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it. It is used
	 * for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * Colour used to tint the playback controls and header texts. applyToolbarColor replaces it
	 * from the theme or the toolbar swatch.
	 */
	private int tintColor = 0xdfffffff;

	private Podcast31621_Episode.PlayClickListener playClickListener = new Podcast31621_Episode.PlayClickListener();

	private Podcast31621_Episode.PauseClickListener pauseClickListener = new Podcast31621_Episode.PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service through serviceReference. If that yields null, the
			// activity stays unbound and nothing else is done.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioServiceBound = true;
				syncPlaybackUi();
				if (playlist != null) {
					Playlist p = audioService.getPlaylist();
					// When the service already holds the same playlist, its instance is adopted,
					// so current index and playback state are shared. A different playlist is
					// handed to the service only when it is not preparing, playing or paused, so a
					// running episode from elsewhere is not interrupted.
					if ((p != null) && (p.size() != 0)) {
						if (playlist.isSameAs(p)) {
							playlist = p;
						} else {
							if ((p.playbackState != PlaybackState.Preparing) && (p.playbackState != PlaybackState.Playing) && (p.playbackState != PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// The service has no playlist or an empty one, so this playlist is
						// installed for player type 2.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					// When this screen is reopened while its episode is paused in the service, the
					// time label resumes blinking.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.getState() == PlaybackState.Paused)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if ((currentItem != null) && currentItem.matches(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// No playlist was loaded yet. The service's playlist is adopted only for
					// player type 2 and only if it names this activity class, or if its folder
					// text occurs in the class name.
					Playlist p = audioService.getPlaylist();
					if ((p != null) && (p.size() > 0) && (audioService.playerType == 2)) {
						String myClassName = getClass().getName();
						if (myClassName.equals(p.activityClassName) || myClassName.contains(p.folder)) {
							playlist = p;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// On disconnect, the bound flag and reference are cleared so that null checks
			// elsewhere stop using the dead service.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Keeps the cache service and refreshes the current episode's status, progress and
			// download menu items.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The cache is switched to this podcast's file before any status or progress
				// query, because those queries read the active cache.
				cacheService.switchCache(DOWNLOAD_CACHE_FILENAME);
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							// Cached progress is restored only when the audio service is not on
							// this exact track. Otherwise the live position set by syncPlaybackUi
							// is left in place.
							boolean arePlaylistsIdentical = (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == trackIndex) : false;
							if (!arePlaylistsIdentical) {
								restoreCachedProgress(item.uri);
							}
						} else {
							restoreCachedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	private boolean cacheBindRequested;

	private AudioCacheService cacheService;

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Name of this podcast's cache file. It is loaded through switchCache and written back in
	 * onStop.
	 */
	private static final String DOWNLOAD_CACHE_FILENAME = "Podcast31621_cache.dat";

	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Finds the seek bar lazily. onStop clears the field, so after a restart it is looked up
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A cache status of NONE, or no bound cache service, yields defaultStatus. For example, an
	 * undownloaded episode that is playing shows PLAYING, and a downloaded one shows DOWNLOADED.
	 */
	private CacheState getCacheStatus(String fileName, CacheState defaultStatus) {
		CacheState state = CacheState.NONE;
		if (cacheService != null) {
			state = cacheService.getStatus(fileName);
		}
		if (state == CacheState.NONE) {
			state = defaultStatus;
		}
		return state;
	}

	/**
	 * 0xffffffff means the colour should come from the toolbar_theme attribute. If that attribute
	 * resolves to 0, the previous tintColor is kept. Any other value is used directly.
	 */
	private void applyToolbarColor(int toolbarTextColor) {
		if (toolbarTextColor == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		} else {
			tintColor = toolbarTextColor;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor(tintColor);
		}
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(tintColor);
		}
		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null) {
			timeTotalText.setTextColor(tintColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * The intent is both started and bound. Starting it keeps playback running after onStop
	 * unbinds, and binding gives this screen the service reference. When already bound, only the
	 * UI is re-synced.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * On Android 13 and later the export flag must be given. RECEIVER_NOT_EXPORTED limits the
	 * receivers to broadcasts sent from within this app.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * The item is skipped when its id is already in the menu, so repeated checks in
	 * onCreateContextMenu do not add duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int whichId, int stringId) {
		if (menu.findItem(whichId) == null) {
			menu.add(Menu.NONE, whichId, Menu.NONE, stringId);
		}
	}

	/**
	 * STOPPED and READY clear the label instead of showing text. Every other state shows its own
	 * status text.
	 */
	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((state != CacheState.STOPPED) && (state != CacheState.READY)) {
				statusText.setText(state.getStatusText(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Local files and assets are played directly. For a remote item, only the non-live,
	 * downloadable case is handled below. A cached file plays from the cache. An uncached file is
	 * streamed in STREAM mode; in any other mode it is downloaded with autoplay, and the cache
	 * receiver starts playback when the download completes.
	 */
	private void playTrack(PlayMode playMode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The playlist is handed to the service before the PLAY intent is sent, so the
				// TRACK_INDEX extra refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.trackType.isLiveStream() && item.isDownloadable()) {
						if (cacheService != null) {
							if (cacheService.isCached(item.uri)) {
								Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
								// Playback resumes from the seek bar position, which is also
								// written to the cache so both agree.
								int seekTo = getSeekPosition();
								serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekTo);
								cacheService.setProgress(item.uri, seekTo);
								// If the service is already streaming this same file, the label
								// stays STREAMING even though a cached copy now exists.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									setStatusText(CacheState.STREAMING);
								} else {
									setStatusText(CacheState.PLAYING);
								}
								startAudioService(serviceIntent);
							} else {
								if (playMode == PlayMode.STREAM) {
									Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
									serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekPosition();
									serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekTo);
									cacheService.setProgress(item.uri, seekTo);
									if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
										setStatusText(CacheState.PLAYING);
									} else {
										setStatusText(CacheState.STREAMING);
									}
									startAudioService(serviceIntent);
								} else if (isDownloadable(item.uri)) {
									String fromUri = item.uri;
									if ((fromUri != null) && (fromUri.length() > 0)) {
										if (StorageUtils.isAvailable()) {
											cacheService.setProgress(item.uri, getSeekPosition());
											// The download call starts the download with autoplay
											// on, the same as the download-and-play menu item. A
											// false return only shows a toast.
											boolean success = cacheService.download(fromUri, false, true);
											if (!success) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekTo);
					if (cacheService != null) {
						cacheService.setProgress(item.uri, seekTo);
					}
					setStatusText(CacheState.PLAYING);
					startAudioService(serviceIntent);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The buttons container gets the matching click
	 * listener, so tapping anywhere in it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false when no cache service is bound. Otherwise it returns false for QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, and true for every other status.
	 */
	private boolean isDownloadable(String fileName) {
		boolean isOk = false;
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(fileName);
			isOk = (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
		}
		return isOk;
	}

	/**
	 * Sets trackIndex and redraws the whole screen from the playlist item. It changes nothing when
	 * the playlist is missing or has no item at index. It also refreshes cache status, saved
	 * progress, duration, menus and playback state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String subtitle = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					Date pubDate = DateParser.parse(item.date);
					Date today = new Date();
					if (pubDate != null) {
						// A parsable date is shown relative to now, with minute resolution and
						// abbreviations, for example "2 days ago". An unparsable date string is
						// shown as it is.
						subtitle = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						subtitle = item.date;
					}
				}
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The counter is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
					// x_of_y string.
					String counter = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(counter);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if ((subtitle != null) && (subtitle.length() > 0)) {
					if (dateText != null) {
						dateText.setText(subtitle);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String itemArtist = "";
				// The artist rows are shown only for a non-empty artist string. itemArtist starts
				// empty here, so they are hidden.
				if (itemArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(itemArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				updateCacheStatus(item.uri);
				restoreCachedProgress(item.uri);
				// The item duration is in seconds and the seek bar works in milliseconds. For
				// example, 1800 becomes a maximum of 1,800,000. A duration of 0 leaves the
				// previous maximum and total time in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.format(item.duration * 1000));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				updateGotoTrackItem();
				updateDownloadMenuItems();
				// Applies the same state-to-view mapping as the STATE_CHANGED broadcast, so a
				// newly shown track reflects what the service is doing.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlaybackState pstate = audioService.getState();
					if (pstate == PlaybackState.Playing) {
						syncPlaybackUi();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					} else if (pstate == PlaybackState.Paused) {
						startBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (pstate == PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					} else if (pstate == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								if (currentItem.isDownloadable() && ((cacheService == null) || !cacheService.isCached(currentItem.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				StringBuilder analyticsTitle = new StringBuilder("Podcast (");
				analyticsTitle.append(AppName.get(this, podcastId));
				analyticsTitle.append(")");
			}
		}
	}

	/**
	 * True only when both objects exist and the service holds the same playlist, whichever track
	 * it is on.
	 */
	private boolean isPlaylistLoaded() {
		boolean isOk = false;
		if ((audioService != null) && (playlist != null)) {
			isOk = playlist.isSameAs(audioService.getPlaylist());
		}
		return isOk;
	}

	/**
	 * Pending means QUEUED or DOWNLOADING. It is false whenever no cache service is bound.
	 */
	private boolean isDownloadPending(String fileName) {
		boolean isOk = false;
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(fileName);
			if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
				isOk = true;
			}
		}
		return isOk;
	}

	/**
	 * Stricter than isPlaylistLoaded: the service's current index must also be the track shown
	 * here.
	 */
	private boolean isCurrentTrackActive() {
		boolean active = false;
		if ((audioService != null) && (playlist != null)) {
			active = playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == trackIndex);
		}
		return active;
	}

	/**
	 * An empty name never matches, so when no episode is shown no broadcast counts as current.
	 */
	private boolean isCurrentFile(String fileName) {
		boolean currentFile = false;
		if ((fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUri())) {
			currentFile = true;
		}
		return currentFile;
	}

	/**
	 * The PAUSED status is written to the cache before the PAUSE intent is sent, so the saved
	 * status is already paused while the service handles it.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == trackIndex))) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar has not been found. Playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void updateCacheStatus(String fileName) {
		if (cacheService != null) {
			CacheState state = cacheService.getStatus(fileName);
			setStatusText(state);
		}
	}

	/**
	 * Returns an empty string, never null, when there is no playlist or no item at trackIndex.
	 * Callers rely on this when comparing broadcast URIs.
	 */
	private String getCurrentUri() {
		String currentUri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			currentUri = (item != null) ? item.uri : "";
		}
		return currentUri;
	}

	/**
	 * Only positive saved positions are applied. A 0 or missing position leaves the seek bar as it
	 * is.
	 */
	private void restoreCachedProgress(String fileName) {
		if (cacheService != null) {
			int pos = cacheService.getProgress(fileName);
			if (pos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
		}
	}

	/**
	 * The first flag holds the item's present visibility and the second the wanted one. The item
	 * should show when the service holds this playlist but is on another track. The menu is
	 * invalidated only when the two differ.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean newVisible = gotoTrackItem.isVisible();
			boolean oldVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistLoaded() && (playlist.getCurrentIndex() != trackIndex));
			if (newVisible != oldVisible) {
				gotoTrackItem.setVisible(oldVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}

	/**
	 * Shows Download when the item is downloadable, uncached and not busy. Cancel shows only while
	 * DOWNLOADING, and Delete shows once the item is cached. The menu is invalidated only when
	 * something changed, so broadcasts that change nothing do not rebuild it.
	 */
	private void updateDownloadMenuItems() {
		boolean changed = false;
		boolean ok = false;
		if ((cacheService != null) && (playlist != null)) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			ok = (item != null) && item.isDownloadable() && !cacheService.isCached(fromUri);
			if (downloadItem != null) {
				boolean newVisible = downloadItem.isVisible();
				boolean oldVisible = ok && isDownloadable(fromUri);
				if (newVisible != oldVisible) {
					downloadItem.setVisible(oldVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean newVisible = cancelDownloadItem.isVisible();
				boolean oldVisible = ok && ((cacheService != null) ? (cacheService.getStatus(fromUri) == CacheState.DOWNLOADING) : false);
				if (newVisible != oldVisible) {
					cancelDownloadItem.setVisible(oldVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean newVisible = deleteItem.isVisible();
				boolean oldVisible = (item != null) && item.isDownloadable() && cacheService.isCached(getCurrentUri());
				if (newVisible != oldVisible) {
					deleteItem.setVisible(oldVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	/**
	 * Resets both the seek bar and the current-time label to the start.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is looked up again on each call. When the service has this exact track loaded,
	 * the bar takes the live duration and position, and the progress updater starts if playing.
	 * Otherwise the bar shows the cached progress for this episode, or 0.
	 */
	private void syncPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean arePlaylistsIdentical = (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == trackIndex) : false;
			if (audioService.isTrackLoaded() && arePlaylistsIdentical) {
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				String totalTime;
				if (duration > 0) {
					totalTime = TimeFormatter.format(duration);
				} else {
					totalTime = "0:00";
				}
				setTotalTime(totalTime);
				if (audioService.isPlaying()) {
					// Starts the one-second polling loop in progressUpdater. It is posted on the
					// seek bar, so it runs on that view's UI thread.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((cacheService != null) && (currentItem != null)) {
					int pos = cacheService.getProgress(currentItem.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every sync. Drags seek the service only when it is on
			// this track, but the position is always stored in the cache, so a later play starts
			// there through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean arePlaylistsIdentical = (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == trackIndex) : false;
						if (audioService != null) {
							if (arePlaylistsIdentical) {
								audioService.seekTo(progress);
							}
						}
						setCurrentTime(TimeFormatter.format(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}
			});
			// Pause is shown only when the service is playing this track. Any other episode
			// playing leaves Play visible here.
			updatePlayPauseButtons(audioService.isPlaying() && arePlaylistsIdentical);
		}
	}

	/**
	 * Refreshes the seek bar every second. It reschedules itself only while the service is
	 * playing, so pausing or stopping ends the loop until syncPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean arePlaylistsIdentical = (playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) && (audioService.getPlaylist().getCurrentIndex() == trackIndex) : false;
					if (arePlaylistsIdentical) {
						int progress = audioService.getPosition();
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.format(progress));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The label is forced visible after stopping, because the blinker may have stopped it during
	 * an invisible phase.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (timeCurrent != null)) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31621_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * parentChecker is static, so every instance shares it.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu on the playback controls. When no cache service is bound,
	 * download and delete fall back to intents to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case MENU_PLAY:
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case MENU_REWIND:
				if (isPlaylistLoaded()) {
					// Rewind seeks the service to 0 and clears the saved progress of the
					// playlist's current item. The seek bar is reset only when that item is the
					// episode shown here.
					audioService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem item2 = playlist.getCurrentItem();
							if (item2 != null) {
								cacheService.setProgress(item2.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case MENU_STOP:
				if (isPlaylistLoaded()) {
					Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;
			case MENU_DOWNLOAD_AND_PLAY: {
				if (cacheService != null) {
					// The third argument turns autoplay on, so playback starts through the cache
					// receiver when the download finishes.
					cacheService.download(getCurrentUri(), false, true);
				} else {
					Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}
				getActivityTitleForAnalytics();
			}
			break;
			case MENU_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
			}
			break;
			case MENU_DELETE: {
				if (cacheService != null) {
					cacheService.deleteDownload(getCurrentUri());
				} else {
					Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					startService(serviceIntent);
				}
			}
			break;
			case MENU_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
			}
			break;
			case MENU_STREAM: {
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
			}
			break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Wires the controls and their context menus, resolves the section id and restores trackIndex.
	 * The playlist is filled in onStart, and that is where the restored index is shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast31621_activity_title);
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) {
			podcastId = AppUtils.getSectionId(this, "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621");
		}
		if (savedInstanceState != null) {
			// Restores the saved index. showTrack runs again in onStart once the playlist is
			// available.
			trackIndex = savedInstanceState.getInt(SAVED_TRACK_NUMBER);
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int whichIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31621_PlaylistManager.getCurrentPlaylist();
				showTrack(whichIndex);
			}
		}
		findViewById(R.id.contentAdLayout);
		AdHelper.init();
		// Volume keys on this screen change the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing 0xffffffff makes applyToolbarColor take the tint from the toolbar theme.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Items are added only when the cache service and playlist are both available. A downloadable,
	 * uncached episode gets download, cancel, stream, pause and stop entries. Any other episode
	 * gets play, pause and stop. Rewind and delete depend on the progress and the cache.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((cacheService != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloadPending(getCurrentUri())) {
						addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentUri();
					CacheState state;
					// Streaming is offered unless the status is STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED. The state variable is assigned inside the
					// condition.
					boolean isStreamable = (cacheService != null) && ((state = cacheService.getStatus(uri)) != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
					if (isStreamable) {
						addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind is offered only when the seek bar is past 0.
				if (seekBar != null) {
					if (seekBar.getProgress() > 0) {
						addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
					}
				}
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items, so later broadcasts can
	 * change their visibility without looking them up again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Stops the blinker so that it does not keep toggling the label after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Switches to the track named in the new intent. The playlist is replaced only when the
	 * manager returns one, and an index of -1 leaves the screen as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast31621_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
			int whichIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (whichIndex != -1) {
				showTrack(whichIndex);
			}
		}
	}

	/**
	 * Options-menu counterpart of the context menu, plus goto-current-track, preferences and
	 * share.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// Stop is sent only when the service holds this playlist, even if it is on another
			// track.
			case R.id.stop:
				if (isPlaylistLoaded()) {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.rewind:
				if (isPlaylistLoaded()) {
					audioService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem item2 = playlist.getCurrentItem();
							if (item2 != null) {
								cacheService.setProgress(item2.uri, 0);
							}
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			case R.id.download: {
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}
			}
			break;
			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteDownload(getCurrentUri());
				} else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
			}
			break;
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps to the service's current track. A current index of -1 shows a toast
					// instead.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			break;
			// Builds "title (artist, album, date) uri", leaving out any empty parts. For example,
			// title "Ep 5" with album "Show" and no artist or date gives "Ep 5 (Show) " followed
			// by the URI. That text is wrapped in the listening_to string and sent as plain text.
			case R.id.share: {
				String shareText = "";
				String playlistTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String pubDate = currentItem.date;
						String itemTitle = currentItem.title;
						String itemArtist = currentItem.artist;
						String itemAlbum = currentItem.album;
						boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0));
						boolean hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0));
						boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));
						if (hasArtist || hasAlbum || hasPubDate) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += itemArtist;
								if (hasAlbum) {
									itemTitle += ", " + itemAlbum;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								itemTitle += itemAlbum;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						shareText = itemTitle + currentItem.uri;
					}
				} else {
					// Without a playlist, the share falls back to the activity title. With a
					// playlist but no item at trackIndex, the shared text is empty.
					shareText = playlistTitle;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
			}
			break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes all visibilities from scratch each time the menu is prepared. Here Cancel also
	 * counts a QUEUED download, and goto requires a current index other than -1 and other than
	 * trackIndex.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean oldVisible = playlist.isSameAs(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(oldVisible && (pos != -1) && (pos != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && (cacheService != null) && (playlist != null)) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean ok = (item != null) && item.isDownloadable() && !cacheService.isCached(fromUri);
			if (downloadItem != null) {
				downloadItem.setVisible(ok && isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(ok && isDownloadPending(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves trackIndex, which onCreate reads back after recreation.
		savedInstanceState.putInt(Podcast31621_Episode.SAVED_TRACK_NUMBER, trackIndex);
	}

	/**
	 * Loads the playlist, shows the track and reads the play mode. It then binds both services,
	 * registers the three receivers and syncs the seek bar. The requested flags make sure each
	 * service is bound only once between a start and the matching stop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast31621_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31621_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int whichIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (whichIndex != -1) {
						showTrack(whichIndex);
					}
				}
			}
		}
		// The play mode is re-read on each start, so a change made on the preferences screen
		// applies when the user comes back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound) {
			if (!audioBindRequested) {
				audioBindRequested = true;
				// The START intent is only bound, not started, so the service runs by binding
				// until a PLAY intent starts it.
				Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheBindRequested) {
				cacheBindRequested = true;
				Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerAppReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerAppReceiver(cacheReceiver, filter);
			}
		}
		// Runs before the bind callbacks arrive, so it usually only finds the seek bar.
		// onServiceConnected calls it again once the service is bound.
		syncPlaybackUi();
	}

	/**
	 * Saves the cache, then releases both bindings and all three receivers. Unbinding also runs
	 * when only a bind was requested, because bindService registers the connection before any
	 * callback arrives.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (cacheService != null) {
			// When the cache service is not bound, the save is requested through a SAVE_CACHE
			// intent carrying this podcast's cache file name.
			cacheService.saveCache(DOWNLOAD_CACHE_FILENAME);
		} else {
			Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", DOWNLOAD_CACHE_FILENAME);
			startService(serviceIntent);
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached view references are dropped, so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	private int swatchColor;

	/**
	 * A white swatch leaves the control and header backgrounds unchanged, but the text colour is
	 * applied in every case. White makes applyToolbarColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != 0xffffffff) {
			swatchColor = color;
			LinearLayout line = (LinearLayout) findViewById(R.id.music_controls);
			if (line != null) {
				line.setBackgroundColor(swatchColor);
			}
			line = (LinearLayout) findViewById(R.id.episode_header);
			if (line != null) {
				line.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

}
