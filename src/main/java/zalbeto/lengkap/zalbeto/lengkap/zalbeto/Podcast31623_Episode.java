/*
 * Shows one episode from the podcast playlist that Podcast31623_PlaylistManager holds, and drives
 * its playback through a bound AudioService and its offline copy through a bound
 * AudioCacheService. onStart loads the playlist, shows the track, binds both services and
 * registers three broadcast receivers; onStop saves the cache file, unbinds the services and
 * unregisters the receivers. The receivers act only on broadcasts about the shown track, compared
 * by URI or by the service's current index, and update the status text, seek bar, play/pause
 * buttons and download menu items. Play, pause and menu actions call a bound service directly, or
 * start it with an action intent when it is not bound. The shared state is playlist, trackIndex
 * and the two service references; trackIndex is compared with the service playlist's current index
 * to decide whether the shown track is the one playing.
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
 * Activity for playing a single podcast episode.
 */
public class Podcast31623_Episode extends AndromoActivity {

    /**
     * Gates the download entries in both the context menu and the options menu; while false,
     * onPrepareOptionsMenu hides Download, Cancel and Delete.
     */
    private static boolean offlineEnabled = true;
	/**
	 * Shared by every instance and queried in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate resolves it with AppUtils.getSectionId; showTrack passes it to
	 * AppName.get.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown item in playlist, with -1 meaning none is shown. showTrack sets it only
	 * when the index has an item. onSaveInstanceState saves it under "Track" so a recreated
	 * activity shows the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is pinned to the toolbar with its icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and the context menu's Play entry; onStart replaces it with the
	 * preference default on every start. The Stream entry ignores it and always passes STREAM.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	// Service Receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			// STATE_CHANGED carries the state name, the player type and the item the service is
			// on.
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {

				final String stateName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");

				// A broadcast without the player type extra reads as 0, so it fails the type-2
				// test below and is treated as coming from another player.
				final int playerTypeIndex = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);

				final AudioItem item = (AudioItem) intent.getParcelableExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM");

				// The state applies to this screen only if it comes from player type 2, the value
				// this activity puts in its PLAY intents and sets on the service, and only if the
				// service is on the shown index with a matching item. In every other case the else
				// branch resets the controls.
				if (playerTypeIndex == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.matches(playlist.getCurrentItem())) {

					// stateName must name a PlaybackState constant; Enum.valueOf throws on an
					// unknown name and on null.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					// Update Play/Pause buttons
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					// When playing, syncPlaybackUi resyncs the seek bar and schedules seekUpdater.
					// The status shows the cache state if there is one, so a cached file reads
					// DOWNLOADED; PLAYING is shown only when the cache reports NONE or is unbound.
					if (state == AudioService.PlaybackState.Playing) {
						// Sync UI with player state
						syncPlaybackUi();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// While paused, the current time blinks to show that playback is held.
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// On stop the bar and time return to 0:00. The STOPPED fallback makes
						// setStatusText show an empty line unless the cache holds a status.
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// Buffering is shown only for downloadable items that are not cached, or
						// whenever the cache service is unbound, since those items are streamed.
						stopBlink();
						if (playlist != null) {
							final AudioItem current = playlist.getItem(trackIndex);
							if (current != null && current.isDownloadable() && (audioCacheService == null || !(audioCacheService.isCached(current.uri)))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The go-to-track item is rechecked only on Playing, which is when the
					// service's current index can have moved.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						// See if we should enable or disable the GoToCurrentTrack menu item
						updateGoToTrackItem();
					}

				}
				else {
					// Another track or player is active
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}

			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
				
				// FILE holds the URI of the item the service is playing; isCurrentFile rejects
				// null and empty values.
				String currentFile = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
				
				if (isCurrentFile(currentFile)) {
					// The position uses the seek bar's scale, the same value that is stored in the
					// cache and later read back by restoreSavedProgress.
					int seekPos = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					// Storing each tick in the cache lets the episode resume from here after the
					// activity or the service is restarted.
					if (audioCacheService != null)
						audioCacheService.setProgress(currentFile, seekPos);
				}
				
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player when it advances on its own. An index equal to trackIndex is
				// skipped, and showTrack ignores an index that has no item.
				int index = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					showTrack(index);
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the player service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
			
		}
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, and acts only when
	 * FROM_URI equals the shown track's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				// getCurrentUri returns an empty string when no track is shown, so the length
				// check keeps an empty FROM_URI from counting as a match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					long dlNow = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", 0);
					long dlTotal = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", 0);

					// With a known total, the status shows "x of y" and the bar fills. When the
					// total is 0 or unknown, only the byte count is shown and the bar is left as
					// it is.
					if (dlTotal > 0) {
						String progress = context.getString(R.string.downloading_x_of_y_bytesize);
						setStatusMessage(TimeFormatter.formatProgress(context, dlNow, dlTotal, progress));
						// Both counts pass through the same toScaledSize so that the int max and
						// the int progress share a scale even when the byte counts exceed the int
						// range.
						final int max = TimeFormatter.toScaledSize(dlTotal);
						final int progress2 = TimeFormatter.toScaledSize(dlNow);
						// The view is looked up once and kept in the field for later broadcasts.
						if (downloadProgress == null) {
							downloadProgress =  (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress2);
							// The bar hides once progress reaches max; for example, 5 of 5 scaled
							// units gives GONE.
							downloadProgress.setVisibility(progress2 < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						String progress = context.getString(R.string.downloading_x_bytesize);
						setStatusMessage(TimeFormatter.formatProgress(context, dlNow, progress));
					}

					// Progress changes the cache status (QUEUED to DOWNLOADING), which decides
					// whether Download and Cancel are visible.
					updateDownloadMenuItems();

				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals(action)) {

				// A cancelled download shows CANCELLED and hides the progress bar.
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The downloader's own message is shown when it has one; otherwise the generic
					// ERROR status text is used.
					String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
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
	 * Handles cache-service broadcasts: cache loaded, download lifecycle, deletion and status
	 * changes for the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only reacts to the cache file this activity uses, the same name passed to
			// switchCache and saveCache.
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				if (filename != null && filename.equals("Podcast31623_cache.dat")) {
					updateDownloadMenuItems();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				// Refreshing the menu here lets Cancel appear as soon as a download starts.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// A finished download and a file already in the cache are handled the same way.
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();

					// AUTOPLAY is true for downloads requested as "download and play", including
					// the fallback download in playTrack.
					boolean autoplay = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);

					if (autoplay) {
						// The parameter is reused to hold a new PLAY intent for the player
						// service.
						intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						setStatusText(CacheItem.CacheState.PLAYING);

						if (fromUri != null && audioCacheService != null && playlist != null) {
							// A position of -1 means the player is unbound; then only the status
							// is stored, and the saved progress stays untouched.
							int pos = audioService != null ? audioService.getPosition() : -1;
							if (pos != -1) {
								audioCacheService.setItemProgress(fromUri, pos, CacheItem.CacheState.PLAYING);
							}
							else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}

						// Player type 2 makes the service's later STATE_CHANGED broadcasts pass
						// this activity's filter.
						intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
						// Starts playback and binds if needed; see startAndBindAudio.
						startAndBindAudio(intent);
					}
					else {
						// Without autoplay the file is only marked DOWNLOADED, keeping any
						// position the player reports.
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						if (fromUri != null && audioCacheService != null && playlist != null) {
							int pos = audioService != null ? audioService.getPosition() : -1;
							if (pos != -1) {
								audioCacheService.setItemProgress(fromUri, pos, CacheItem.CacheState.DOWNLOADED);
							}
							else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}

				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					// A "deleted" message is shown first; the runnable below replaces it with the
					// real state after 4500 ms.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The handler was created on the main thread, so the runnable touches
						// views on the UI thread. It prefers the player's playing or paused state
						// and otherwise shows the cache status of whatever track is shown when it
						// runs.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								}
								else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					// The toast uses the activity as context, not the broadcast context.
					Toast.makeText(Podcast31623_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// A cancelled cache download shows CANCELLED and refreshes the Download and
					// Cancel items.
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
					// As in the downloader error case, a non-empty message wins over the generic
					// status.
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					updateDownloadMenuItems();
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names the file in FILE rather than FROM_URI.
				String file = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
					String statusName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS");
					if (statusName != null) {
						// statusName must match a CacheState constant, or valueOf throws.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Non-null only while registered. onStart creates a receiver only when its field is null and
	 * onStop nulls it, so each start registers exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Null until onCreateOptionsMenu runs; every use is null-checked.
	 */
	private MenuItem goToTrackItem;

	/**
	 * Looked up lazily by setStatusText and setStatusMessage and cleared in onStop.
	 */
	private TextView statusText;
	/**
	 * getSeekBar fills it lazily and syncPlaybackUi looks it up again on each call; onStop clears
	 * it.
	 */
	private SeekBar seekBar;

	/**
	 * Set before bindService so that a second onStart does not bind twice and onStop unbinds even
	 * if the connection has not arrived yet.
	 */
	private boolean audioBindRequested;
	private boolean audioBound;
	/**
	 * Non-null from onServiceConnected until disconnect or onStop.
	 */
	private AudioService audioService;
	
	/**
	 * Same request and bound protocol as the player service, for the cache service.
	 */
	private boolean cacheBindRequested;
	private boolean cacheBound;
	/**
	 * Non-null from cacheConnection's onServiceConnected until disconnect or onStop.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Comes from Podcast31623_PlaylistManager, or is adopted from the player service when the
	 * service holds this activity's list.
	 */
	private Playlist playlist;

	/**
	 * Posts the delayed status restore after a deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last swatch colour applied to the controls and the episode header.
	 */
	private int toolbarSwatch;
	/**
	 * Tint for the play/pause icons and the text views; applyToolbarColor replaces this default.
	 */
	private int toolbarColor = 0xdfffffff;

	private TextView timeCurrentText;
	/**
	 * Flipped on each blink run so that successive runs alternate between showing and hiding the
	 * time.
	 */
	private boolean timeVisible;
	private TextView timeTotalText;
	/**
	 * Looked up lazily by the download receivers.
	 */
	private ProgressBar downloadProgress;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * A single instance of each listener is kept so that updatePlayPauseButtons can swap them on
	 * the buttons container.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Null until the options menu is created. updateDownloadMenuItems and onPrepareOptionsMenu
	 * toggle their visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title for analytics, taken from the same string resource as the toolbar title.
		return getString(R.string.Podcast31623_activity_title);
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
		// Parent activity class names are read from the resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish is called before super, so the activity closes even if the base back handling
		// does something else.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids match the ones onCreateContextMenu adds through addMenuItem: 11 to 19.
		switch (item.getItemId()) {
			// Stream forces STREAM mode whatever the preference says.
			case 14: {
				// Stream
				playTrack(PlayMode.STREAM);

				getActivityTitleForAnalytics();
				break;
			}
			// Play uses the preference mode, which may download the track instead of streaming it;
			// see playTrack.
			case 15: {
				// Play
				playTrack(playerMode);
				
				getActivityTitleForAnalytics();
				break;
			}
			// Pause applies only when the service is on this screen's track.
			case 16: {
				// Pause
				if (isCurrentTrackActive()) {
					pauseTrack();
				}
				break;
			}
			// Stop applies whenever the service holds the same playlist, even if another track of
			// that list is playing.
			case 17: {
				// Stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			// isPlaylistActive ensures audioService is non-null here. Rewind seeks the service's
			// current track, which may not be the shown one.
			case 18: {
				// Rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Set progress to 0
					if (audioCacheService != null && playlist != null) {
						// The zero position is stored for the item the service is on, not
						// necessarily the shown one.
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						// The seek bar resets only when the shown track is the one that was
						// rewound.
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			}


			// When bound, the call's last argument mirrors the AUTOPLAY extra of the fallback
			// intent, here false.
			case 12: {
				// Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Download and play: autoplay is true, so the DOWNLOADED broadcast later starts
			// playback in AudioCacheServiceReceiver.
			case 11: {
				// Download and play
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, true);
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
					startService(intent);
				}
				
				// For Analytics
				getActivityTitleForAnalytics();
				break;
			}
			// Cancel has no fallback intent; without a bound cache service it does nothing.
			case 13: {
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;
			}
			// Delete uses the service when bound, otherwise a DELETE intent carrying the same URI.
			case 19: {
				// Delete
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentUri());
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}


			default:
				// Ids not added by this activity go to the base class.
				return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast31623_activity_title);

		// The play, pause and container views all open the same context menu on a long press.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The section id is looked up once per instance.
		if (podcastId == -1) {
			podcastId = AppUtils.getSectionId(this, "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623");
		}

		// Restore saved state first in case we have a track index saved
		if (savedInstanceState != null) {
			// The saved index is shown here only if the playlist already exists; otherwise onStart
			// shows it after loading the playlist, since trackIndex is no longer -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Load track from intent if not loaded yet from saved state
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast31623_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// Load ad
		findViewById(R.id.contentAdLayout);
		AdHelper.init();

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize toolbar color to a default value
		applyToolbarColor(-1);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Entries are added only when the cache service is bound and a playlist is loaded;
		// otherwise the menu has just its header.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Downloadable items that are not yet cached get download, cancel and stream
				// entries; other items get play-type entries.
				if (item != null && item.isDownloadable() && !(audioCacheService.isCached(getCurrentUri()))) {
					// Download entries appear only while the cache status allows a new download;
					// see canDownload.
					if (offlineEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Stream is hidden while the file is already streaming, downloading,
					// downloaded, playing or paused.
					if (ableToStream(getCurrentUri())) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// isCurrentTrackActive is false while audioService is null, so the negation
					// short-circuits and audioService.isPlaying is not reached.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				// Rewind is offered only when there is progress to undo.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete appears for any cached copy, whichever branch ran above.
				if (audioCacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
			
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// References to the toggled items are kept so that the receivers can change their
		// visibility without the Menu object.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Keep a reference to the Go To menu item
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);


		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The share item is pinned to the toolbar and given the share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Inflater and menu go to the base overload with true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blink is stopped so that it does not keep toggling the time view after destruction.
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			// setIntent makes later getIntent calls, as in onStart, see the new TRACK_INDEX.
			setIntent(intent);  // Need to update the activity's intent

			// If a new playlist, reload it in this activity
			final Playlist newPlaylist = Podcast31623_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager keeps the current one.
			if (newPlaylist != null) {
				// Save the new playlist
				playlist = newPlaylist;
			}

			// Now get the new --current-- track, which may have changed
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX leaves the shown track unchanged.
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Jumps to the track the playlist marks as current. A -1 index or a missing playlist
			// shows a toast instead.
			case R.id.goto_current_track: {

				if (playlist != null) {
					final int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			// Builds "Title (artist, album, date) uri" from whichever parts exist. For example,
			// artist A, album B and an unparsable date give "Title (A, B) uri": a date that fails
			// to parse is dropped. With no playlist the activity title is shared; with a playlist
			// but no item at trackIndex the text is empty.
			case R.id.share: {
				String shareText = "";
				String activityTitle = getTitle().toString();

				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String itemTitle = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String pubDate = item2.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += artist;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}
								if (hasPubDate) {
									Date pubaDate = DateParser.parse(pubDate);
									if (pubaDate != null) {
										// The date is formatted abbreviated, date only, in the
										// device locale.
										itemTitle += ", " + DateUtils.formatDateTime(this, pubaDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum) {
								itemTitle += album;
								if (hasPubDate) {
									Date pubaDate = DateParser.parse(pubDate);
									if (pubaDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, pubaDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasPubDate) {
								Date pubaDate = DateParser.parse(pubDate);
								if (pubaDate != null) {
									itemTitle += DateUtils.formatDateTime(this, pubaDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle += ")";
						}
						itemTitle += " ";
						itemTitle += item2.uri;
						shareText = itemTitle;
					}

				}
				else {
					shareText = activityTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is wrapped by the listening_to string before being sent as plain text.
				String msg = getString(R.string.listening_to, shareText);
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;
			}

			// Same rewind as the context menu entry: it seeks the service's current track and
			// resets the bar only if that track is shown.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Set progress to 0
					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null) {
							audioCacheService.setProgress(item2.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}



			case R.id.preferences: {
				// Opens the podcast preferences; the new play mode takes effect at the next
				// onStart.
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}

			case R.id.download: {
				// Download without autoplay, directly or through a DOWNLOAD intent.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else {

					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					startService(intent);
				}

				break;
			}
			case R.id.cancel_download: {

				if (audioCacheService != null) {
					// Cancel does nothing without a bound cache service.
					audioCacheService.cancelDownload(getCurrentUri());
				}

				break;
			}
			case R.id.delete: {

				if (audioCacheService != null) {
					audioCacheService.deleteDownload(getCurrentUri());
				}
				else {
					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				break;
			}

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go-to-track is visible only when both lists are the same and the service's current index
		// exists and differs from the shown one. For example, the service on track 3 and the
		// screen on track 1 makes it visible.
		if (goToTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				goToTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				goToTrackItem.setVisible(false);
			}
		}

		// Enable/disable Download and Delete options
		if (offlineEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			final AudioItem item2 = playlist.getItem(trackIndex);
			boolean downloadable = item2 != null && item2.isDownloadable() && !(audioCacheService.isCached(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item2 != null && item2.isDownloadable() && (audioCacheService.isCached(getCurrentUri())));
			}
		}
		else {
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
		// Only the track index is saved; the playlist is fetched again from the manager.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A playlist kept from an earlier start is reused.
		if (playlist == null) {
			// Get saved playlist
			playlist = Podcast31623_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast31623_PlaylistManager.getCurrentPlaylist();
		}

		// Update UI with play state
		if (playlist != null) {
			// If we have a track, show it
			if (trackIndex != -1) {
				// A track already shown, or restored from saved state, wins over the intent's
				// TRACK_INDEX.
				showTrack(trackIndex);
			}
			else {
				// See if we should jump to a specific track
				Intent intent = getIntent();
				if (intent != null) {
					// This local shadows the field; showTrack sets the field when the index has an
					// item.
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		// Get default mode
		playerMode = PodcastPreferences.getDefaultPlayMode(Podcast31623_Episode.this);

		// Bind to the Audio service
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent bindIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			bindIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the Cache service
		if (!cacheBound && !cacheBindRequested) {
			// The cache connection selects this activity's cache file once connected.
			cacheBindRequested = true;

			Intent bindIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive messages about player state and position
		if (audioReceiver == null) {
			// Each filter adds CATEGORY_DEFAULT and matches the actions its receiver handles.
			IntentFilter intentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null) {

			IntentFilter restFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED");
			restFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS");
			restFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED");
			restFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR");
			restFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, restFilter);
			}

		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// See if we're playing audio in the background (and if we are, update the UI accordingly)
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save cache
		if (audioCacheService != null) {
			// The cache is saved under the same file name that switchCache loads, by direct call
			// or through a SAVE_CACHE intent.
			audioCacheService.saveCache("Podcast31623_cache.dat");
		}
		else {
			Intent cacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", "Podcast31623_cache.dat");
			startService(cacheIntent);
		}

		// Unbind from the Audio service
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		// Unbind from the Audio Cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Unregister receivers
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Set unneeded references to null to allow them to be GC'd
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch; the backgrounds are then left as they are and only the tint changes.
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;

			LinearLayout musicControls =  (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatch);
			}

			LinearLayout episodeHeader =  (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatch);
			}
		}

		// Update UI, for example, to change icon color based on background swatch
		applyToolbarColor(textColor);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private static void addMenuItem(ContextMenu menu, int menuId, int stringId) {
		// Existing ids are skipped so that no entry is added twice.
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, Menu.NONE, stringId);
		}

	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over the service through serviceReference; a null result leaves
			// audioBound false and skips all syncing.
			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			if (audioService != null) {
				audioBound = true;

				// Sync UI with player state
				syncPlaybackUi();

				// With a playlist of its own, the activity reconciles it with the service's list.
				// The same list is replaced by the service's copy, which carries its current index
				// and state. A different list is pushed only when the service is not preparing,
				// playing or paused, so another player's playback is left alone. An empty or
				// missing service list is always replaced.
				if (playlist != null) {
					// If we have a playlist, update the service
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null
							&& newPlaylist.size() != 0) {
						if (playlist.isSameAs(newPlaylist)) {
							// Update playlist to the new one
							playlist = newPlaylist;
						}
						else {
							// Load it into the service, but don't overwrite current info
							if (!(newPlaylist.playbackState == AudioService.PlaybackState.Preparing
									|| newPlaylist.playbackState == AudioService.PlaybackState.Playing
									|| newPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					else {
						// Either no playlist when we found the service, or just an empty one
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// The menu is rebuilt so that onPrepareOptionsMenu recomputes go-to-track with
					// the service now known.
					supportInvalidateOptionsMenu();

					// Paused on the shown track: the time blinks, as in the Paused handling.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						final AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null && item2.matches(audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
				else {
					// We don't have a playlist. See if the service holds one for this activity.
					Playlist newPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the activity adopts the service's list only if
					// it is non-empty, belongs to player type 2, and names this class or a folder
					// contained in this class name; it then shows the service's current track.
					if (newPlaylist != null && newPlaylist.size() > 0 && audioService.playerType == 2) {
						
						String className2 = Podcast31623_Episode.this.getClass().getName();
						if (className2.equals(newPlaylist.activityClassName) || className2.contains(newPlaylist.folder)) {
							playlist = newPlaylist;
							showTrack(playlist.getCurrentIndex());
						}					
					}
				}
				
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// audioBindRequested stays true, so onStart does not bind again while onStop still
			// unbinds.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			
			// cacheBound is set whether or not the reference resolved.
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects this activity's cache file, the one onStop saves and LOADED filters on.
				audioCacheService.switchCache("Podcast31623_cache.dat");
				
				// Show status
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Shows the cached status of the shown track.
						refreshCacheStatus(item.uri);

						// Get the audio progress, if it exists
						boolean playingFile = false;
						// When the service is on this track its live position comes from
						// syncPlaybackUi, so the saved progress is restored only for other tracks.
						if (audioService != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (audioService.getPlaylist().getCurrentIndex() == trackIndex) {
									playingFile = true;
								}
							}
						}
						
						if (!playingFile) {
							restoreSavedProgress(item.uri);
						}
					}
					// The Download, Cancel and Delete items change visibility once the cache
					// status is known.
					updateDownloadMenuItems();
				}

			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each run shows or hides the current time according to timeVisible, then flips it. startBlink
	 * and stopBlink start and stop the controller.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (timeVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Repeats every 1000 ms, reposting itself only while playing. After a pause one more run
	 * updates the bar and the loop ends. The bar moves only if the service is on this screen's
	 * track.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean playingFile = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
				if (playingFile) {
					int pos = audioService.getPosition();
					// A position of 0 or less shows 0:00.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}

			}
		}
	};


	/**
	 * Prefers the cache's view of the file over the player's. For example, a cache status of
	 * DOWNLOADED gives DOWNLOADED, while NONE or an unbound cache gives fallbackState.
	 */
	private CacheItem.CacheState resolveCacheState(String uri2, CacheItem.CacheState fallbackState) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;

		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri2);
		}

		if (status == CacheItem.CacheState.NONE) {
			status = fallbackState;
		}

		return status;
	}

	private void applyToolbarColor(int textColor) {
		// -1 reads the colour from the theme's toolbar style; a missing attribute (resId 0) keeps
		// the current colour.
		if (textColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.toolbarColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, resId));
			}
		}
		else {
			this.toolbarColor = textColor;
		}

		final ImageView image2 = (ImageView)findViewById(R.id.play);
		if (image2 != null) {
			// SRC_IN recolours the icon with the tint while keeping its shape from the icon's
			// alpha.
			image2.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView image3 = (ImageView)findViewById(R.id.pause);
		if (image3 != null) {
			image3.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeText2 = (TextView)findViewById(R.id.time_current);
		if (timeText2 != null) {
			timeText2.setTextColor(this.toolbarColor);
		}

		TextView statusText2 = (TextView)findViewById(R.id.status_text);
		if (statusText2 != null) {
			statusText2.setTextColor(this.toolbarColor);
		}

		TextView timeText3 = (TextView)findViewById(R.id.time_total);
		if (timeText3 != null) {
			timeText3.setTextColor(this.toolbarColor);
		}
		TextView trackText2 = (TextView)findViewById(R.id.track_text);
		if (trackText2 != null) {
			trackText2.setTextColor(this.toolbarColor);
		}
		TextView dateText2 = (TextView)findViewById(R.id.date_text);
		if (dateText2 != null) {
			dateText2.setTextColor(this.toolbarColor);
		}

	}

	// Start the media
	private void startAndBindAudio(Intent intent) {
		// startService comes first so that playback does not depend on this activity's binding.
		startService(intent);
		// When already bound, onServiceConnected will not fire again, so the UI is synced
		// directly.
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncPlaybackUi();
		}
	}


	/** Called when the user clicks the play image */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays with the preference mode, then reads the analytics title.
			playTrack(playerMode);
			
			// For Analytics
			getActivityTitleForAnalytics();
		}
	}

	/** Called when the user clicks the pause image */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pauses only if the shown track is the one playing; see pauseTrack.
			pauseTrack();
		}
	}

	// Play the specified track
	private void playTrack(PlayMode playerMode) {

		// Nothing happens unless the shown index is valid in the loaded playlist.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			if (audioService != null) {
				// Update playlist in case it has changed since the last time
				audioService.setPlaylist(playlist);

				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}

			final AudioItem item2 = playlist.getItem(trackIndex);

			if (item2 != null) {

				// Local files and assets play directly, resuming from the seek bar's position.
				if (item2.isLocalFile() || item2.isAsset()) {
					// Try playing the track directly

					Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);

					// The seek bar's position becomes the start point and is stored as progress.
					int seekPos = getSeekPosition();
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPos);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item2.uri, seekPos);
					}

					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindAudio(intent);
				}
				else if (item2.trackType.isLiveStream()) {
					// Nothing to do here
				}
				else if (item2.isDownloadable()) {

					// Downloadable items need the cache service: cached files play, STREAM mode
					// streams, and otherwise the file is downloaded with autoplay. Without the
					// cache service only a toast appears.
					if (audioCacheService != null) {
						if (audioCacheService.isCached(item2.uri)) {
							// The item is cached, so launch the audio player
							Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);

							int seekPos = getSeekPosition();
							intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item2.uri, seekPos);

							// A cached file that the service is already streaming keeps the
							// STREAMING label.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							else {
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							startAndBindAudio(intent);
						}
						else if (playerMode == PlayMode.STREAM) {
							// Play the file in streaming mode

							Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);

							int seekPos = getSeekPosition();
							intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPos);
							audioCacheService.setProgress(item2.uri, seekPos);

							// In stream mode the label reads PLAYING when the service reports the
							// current file as cached.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
								setStatusText(CacheItem.CacheState.PLAYING);
							}
							else {
								setStatusText(CacheItem.CacheState.STREAMING);
							}
							startAndBindAudio(intent);
						}
						else if (canDownload(item2.uri)) {
							// Download the track (and auto-play it).

							String uri2 = item2.uri;
							if (uri2 != null && uri2.length() > 0) {
								// Check if storage is available
								if (StorageUtils.isAvailable()) {
									// Save track progress so far
									audioCacheService.setProgress(item2.uri, getSeekPosition());

									// The third argument requests autoplay; the DOWNLOADED
									// broadcast then starts playback in AudioCacheServiceReceiver.
									if (!audioCacheService.download(uri2, false, true)) {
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
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	}


	private boolean canDownload(String uri2) {
		// False while the cache is unbound or the file is QUEUED, DOWNLOADING, DOWNLOADED or
		// PLAYING; for example NONE, CANCELLED and ERROR allow a download.
		boolean downloadable = false;

		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri2);
			if (!(status == CacheItem.CacheState.QUEUED
					|| status == CacheItem.CacheState.DOWNLOADING
					|| status == CacheItem.CacheState.DOWNLOADED
					|| status == CacheItem.CacheState.PLAYING)) {
				downloadable = true;
			}
		}
		return downloadable;
	}

	// Pause the media player and save the progress
	private void pauseTrack() {

		if (audioService != null && playlist != null) {
			// Pausing applies only to the track the service is on; the cache is marked PAUSED
			// before the PAUSE intent is sent.
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
				}
				Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}

	}

	private int getSeekPosition() {
		int seekPos = 0;
		// Without a seek bar playback starts from 0.
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	private boolean ableToStream(String uri2) {
		// False while the cache is unbound or the file is STREAMING, DOWNLOADING, DOWNLOADED,
		// PLAYING or PAUSED.
		boolean ableToStream = false;

		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri2);
			if (!(status == CacheItem.CacheState.STREAMING
					|| status == CacheItem.CacheState.DOWNLOADING
					|| status == CacheItem.CacheState.DOWNLOADED
					|| status == CacheItem.CacheState.PLAYING
					|| status == CacheItem.CacheState.PAUSED)) {
				ableToStream = true;
			}
		}
		return ableToStream;
	}

	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other state shows its own text.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getStatusText(this));
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Shows a free-form message in place of a state text.
			statusText.setText(message);
		}
	}

	private void refreshCacheStatus(String uri2) {
		// Does nothing while the cache service is unbound.
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri2));
		}
	}

	private String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex; callers
		// reject empty URIs before comparing.
		final AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
		return current != null ? current.uri : "";
	}

	private boolean isCurrentFile(String currentFile) {
		// True only for a non-empty URI equal to the shown track's URI.
		return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentUri());
	}

	private void restoreSavedProgress(String uri2) {
		if (audioCacheService != null) {
			int seekPos = audioCacheService.getProgress(uri2);
			// Only positive saved positions move the bar; 0 leaves it as it is.
			if (seekPos > 0 && getSeekBar() != null) {
				seekBar.setProgress(seekPos);
				setCurrentTimeText(TimeFormatter.format(seekPos));
			}
		}
	}

	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean oldVisible = goToTrackItem.isVisible();
			// Visible when the service is bound, a track is shown, both lists are the same and the
			// playlist's current index is not the shown one.
			final boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			// The menu is invalidated only when visibility actually changes.
			if (oldVisible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private SeekBar getSeekBar() {
		// Looked up once and cached.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private boolean isCurrentTrackActive() {
		// True when the service holds the same playlist and its current index is the shown track.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.getPlaylist().getCurrentIndex() == trackIndex;
	}

	private boolean isPlaylistActive() {
		// Same as isCurrentTrackActive without the index test.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isQueued(String uri2) {
		boolean queued = false;

		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri2);
			// Both the waiting and the running state count as queued.
			queued = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
		}

		return queued;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text resets even when no seek bar is found.
		setCurrentTimeText("0:00");
	}

	private void updateDownloadMenuItems() {
		boolean dirty = false;
		// Enable/disable Download and Delete options
		if (audioCacheService != null && playlist != null) {
			String uri2 = getCurrentUri();
			final AudioItem item2 = playlist.getItem(trackIndex);
			// Downloadable means an item that can be downloaded and is not cached yet; Download,
			// Cancel and Delete all derive from it.
			boolean downloadable = item2 != null && item2.isDownloadable() && !(audioCacheService.isCached(uri2));
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = downloadable && canDownload(uri2);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					dirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, Cancel here shows only while DOWNLOADING, not while
				// QUEUED.
				boolean newVisible = downloadable && audioCacheService != null && audioCacheService.getStatus(uri2) == CacheItem.CacheState.DOWNLOADING;
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					dirty = true;
				}
			}
			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item2 != null && item2.isDownloadable() && (audioCacheService.isCached(getCurrentUri()));
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					dirty = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				dirty = true;
			}
		}
		// Invalidating only on a change avoids rebuilding the menu on every PROGRESS broadcast.
		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}

	// Update the title, artist and time text UI elements with information about the specified track
	@SuppressWarnings("deprecation")
	private void showTrack(int index) {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				// trackIndex is set before anything else so that getCurrentUri and the helpers
				// below refer to the new track.
				trackIndex = index;

				final String title = item.title;
				final String description = item.description;
				final String pubDate = item.date;

				String formattedDate = "";
				if (pubDate != null && pubDate.length() > 0) {
					Date newsDate = DateParser.parse(pubDate);
					Date nowDate = new Date();
					if (newsDate != null) {
						// Parsed dates become a relative span at minute resolution with
						// abbreviated units; an unparsable date string is shown raw.
						formattedDate = DateUtils.getRelativeTimeSpanString(newsDate.getTime(), nowDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						formattedDate = pubDate;
					}
				}
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				final TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The label is one-based: index 2 in a list of 10 gives 3 and 10 to the x_of_y
					// string.
					String trackString = this.getString(R.string.x_of_y, trackIndex +1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				final TextView dateText = (TextView)findViewById(R.id.date_text);
				if (formattedDate != null && formattedDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(formattedDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
					// A missing description shows the no_description text.
					if (description != null) {
						descriptionText.setText(description);
					}
					else {
						descriptionText.setText(getString(R.string.no_description));
					}
                }

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// Only show the Details section if there is a non-empty item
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

				// Status and saved progress come from the cache, so they are set before the
				// duration.
				refreshCacheStatus(item.uri);

				restoreSavedProgress(item.uri);

				// The duration is multiplied by 1000 to match the seek bar's scale; for example,
				// 90 gives a max of 90000. Non-positive durations leave max and total as they
				// were.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.format(item.duration * 1000));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// See if we should enable or disable the GoToCurrentTrack menu item
				updateGoToTrackItem();

				// See if we should disable the Download and Delete menu items
				updateDownloadMenuItems();

				// With the player bound, its state is applied to the controls the same way
				// STATE_CHANGED handles it.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					// Play or pause based on actual player state
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));

					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							final AudioItem current = playlist.getItem(trackIndex);
							if (current != null && current.isDownloadable() && (audioCacheService == null || !(audioCacheService.isCached(current.uri)))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				// For Analytics
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppName.get(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * The view is kept in timeCurrentText, which stopBlink needs before it acts.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}


	// Update the seek bar elements with information about the specified track
	private void syncPlaybackUi() {

		// The seek bar is looked up on every call.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean playingFile = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;

			// For the loaded track the service supplies both max and position, and a playing track
			// starts the seekUpdater loop.
			if (audioService.isTrackLoaded() && playingFile) {
				seekBar.setMax(audioService.getDuration());

				// Set progress to saved progress, if applicable
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);

					String pos = TimeFormatter.format(seekPos);
					setCurrentTimeText(pos);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// A non-positive service duration shows 0:00 as the total.
				int dur = audioService.getDuration();
				if (dur > 0) {
					setTotalTimeText(TimeFormatter.format(dur));
				}
				else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}

			}
			else {
				// Pick up progress if saved to cache
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// For any other track the bar shows the cache's saved position, or 0.
				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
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

			// A fresh listener is installed on each sync. A user drag seeks the service only if it
			// is on this track, but always updates the time and stores the position in the cache.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						final boolean playingFile = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;

						if (playingFile) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));

						// Save progress
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
			});

			// Update the buttons
			updatePlayPauseButtons(audioService.isPlaying() && playingFile);

		}

	}

	private void updatePlayPauseButtons(boolean playingFile) {

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// Tapping the container pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(playingFile ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			// Exactly one of the play and pause buttons is visible.
			playButton.setVisibility(playingFile ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playingFile ? View.GONE : View.VISIBLE);
		}
	}
	
	private void stopBlink() {
		// Blinking stops, leaving the time visible, only once timeCurrentText has been resolved
		// by setCurrentTimeText. Before that, this call does nothing.
		if (blinkController != null && timeCurrentText != null) {
			blinkController.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlink() {
		// The current time blinks while playback is paused.
		if (blinkController != null) {
			blinkController.start();
		}
	}

}
