/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and sends playback
 * to a bound AudioService while download state goes through an AudioCacheService reference set by
 * `cacheConnection`. The list is either built straight from resource arrays or, when it is
 * expandable, loaded and expanded by the playlist manager service, whose broadcasts swap the new
 * list into `playlist` and, in some cases, into the player service. onStart binds the player and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so service replies
 * and cached views are only live between those two calls. Shuffle and repeat modes live in one
 * shared-preferences file and are copied onto both the activity's list and the service's list.
 * Context-menu actions set a track as a system sound after write-settings and storage permission
 * steps, share text, manage the cache, or open a two-stage track-info dialog filled by background
 * tasks.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio306232 extends AndromoActivity implements View.OnClickListener,
		TrackListCallbacks.OnTrackSelectedListener,
		TrackListCallbacks.OnItemContextMenuListener {

	/**
	 * Ids for the managed-dialog calls: onCreateDialog builds each dialog once per id, and
	 * onPrepareDialog fills it in or starts the lookup each time it is shown.
	 */
	private static final int DLG_ID_TRACK_INFO = 2;
	private static final int DLG_ID_GETTING_TRACK_INFO = 3;

	// Context menu group ids.
	private static final int RINGTONE_MENU_ITEM_ID = 1;
	/**
	 * Each group id is a case in onContextItemSelected, while the item id of every entry carries
	 * the track index, so a selection needs both values to act.
	 */
	private static final int NOTIFICATION_SOUND_MENU_ITEM_ID = 2;
	private static final int ALARM_SOUND_MENU_ITEM_ID = 3;
	private static final int SHARE_MENU_ITEM_ID = 4;
	private static final int TRACK_INFO_MENU_ITEM_ID = 6;
	private static final int STREAM_TO_CACHE_MENU_ITEM_ID = 11;
	private static final int DOWNLOAD_TO_CACHE_MENU_ITEM_ID = 12;
	private static final int CANCEL_DOWNLOAD_MENU_ITEM_ID = 13;
	private static final int PLAY_NOW_MENU_ITEM_ID = 14;
	private static final int PLAY_MENU_ITEM_ID = 15;
	private static final int PAUSE_MENU_ITEM_ID = 16;
	private static final int STOP_MENU_ITEM_ID = 17;
	private static final int SEEK_TO_BEGINNING_MENU_ITEM_ID = 18;
	private static final int DELETE_FROM_CACHE_MENU_ITEM_ID = 19;

	private static boolean initialized = true;

	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker sharedHelper = new AndromoActivity.ParentChecker();

	private int swatchColor;
	/**
	 * Text last given to setTrackTitle, kept even when the view is missing; it is saved under
	 * "StatusText" and compared with the no_track string to decide whether a stop blanks the
	 * title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by `cacheConnection`.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated layout of the track-info dialog, made in onCreateDialog and read by onPrepareDialog
	 * and onSaveInstanceState; null until that dialog has been built once.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved across recreation and applied after the
	 * description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo, saved in onSaveInstanceState and restored
	 * in onCreate so the info dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up; it is parcelled on save so a lookup in progress
	 * survives recreation, and it is cleared when the lookup ends or is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Compared with a stream uri by hasNewHtml; when they are equal the network lookup is skipped
	 * and an empty result is shown. Volatile so a write made on another thread is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it chooses
	 * between loading through the manager and building locally, and gates saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean refreshProgress;
	/**
	 * Keeps the refresh entry in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * This screen's list. It may be a different object from the service's list; isSameAs decides
	 * whether the two are treated as one.
	 */
	private Playlist playlist;
	private CacheList cacheLoader;
	/**
	 * These view fields are looked up lazily, and onStop drops trackTitleView and seekBar so the
	 * next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 is passed to AppName.get when no track text is available.
	 */
	int sourceIndex = -1;
	/**
	 * Remembers a sound-setting request across permission dialogs and the settings screen; -1 in
	 * both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	private Toast statusToast = null;
	/**
	 * Both colours start from the same constant and are replaced by applyTheme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * True from bindService until the connection or onStop, so onStart and playTrackAt do not bind
	 * twice.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Flipped by the blink runnable on every tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity and used to post dialog work after a lookup ends.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation taken in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * On connect the service reference is stored, the seek bar is refreshed and a paused service
	 * starts the blink; then the two lists are reconciled. A non-empty service list that isSameAs
	 * ours replaces `playlist`, so both sides share one object; a missing or empty service list is
	 * replaced by ours. Disconnect only clears the bound flag.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder holding the service in `serviceReference`; any
			// other binder fails the cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object lets index and state changes made by the
					// service show in the rows without copying.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setCacheEnabled(false);
				}
				// A refresh asked for before the service was bound starts track 0 once the list is
				// in place.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are drawn from the stored modes, not from the service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at this screen's cache data file.
			cacheService.switchCache("Audio306232_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, so a paused track
	 * blinks; stopBlinking stops the controller and forces the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once, shows the position and reposts itself after 1000 ms only while the
	 * service is playing, so the loop ends on its own after a pause or stop. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTimeMs = audioService.getPosition();
					if (currentTimeMs != -1) {
						seekBar.setProgress(currentTimeMs);
						setCurrentTime(TimeFormatter.format(currentTimeMs));
					} else {
						seekBar.setProgress(currentTimeMs);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio306232.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. The title comes first, followed in parentheses by
	 * whichever of artist, album and year are non-empty, joined by ", ". For example, title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", and album "B" alone gives
	 * "Song (B)". A shoutcast item gets a space and its uri appended. With no title the uri alone
	 * is used, or "" when that is empty too. The result is always passed through the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String shareText;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (!hasArtist && !hasAlbum && !hasYear) {
					shareText = title;
				}
				else {
					shareText = title + " (";
					if (hasArtist) {
						shareText = shareText + artist;
						if (hasAlbum) {
							shareText = shareText + ", " + album;
						}
						if (hasYear) {
							shareText = shareText + ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							shareText = shareText + album;
							if (hasYear) {
								shareText = shareText + ", " + year;
							}
						}
						else {
							if (hasYear) {
								shareText = shareText + year;
							}
						}
					}
					shareText = shareText + ")";
				}
				if (audioItem.isShoutcast()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + audioItem.uri;
				}
			}
			else {
				String displayUri = audioItem.uri;
				if (displayUri != null && displayUri.length() > 0) {
					shareText = audioItem.uri;
				}
				else {
					shareText = "";
				}
			}
		}
		else {
			shareText = "";
		}
		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Sets a track as a sound after the storage write permission. The request is recorded first,
	 * because the permission result comes back asynchronously to onRequestPermissionsResult under
	 * the same request code. Without the permission, either a rationale dialog is shown first or
	 * the system dialog is requested at once. With it, request codes 1, 2 and 3 map to sound types
	 * 1, 2 and 4, and the pending values are cleared.
	 */
	private void saveTrackWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which equals `requestCode` as set on
								// entry.
								ActivityCompat.requestPermissions(Audio306232.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							// showPermissionDialog wires this listener to the negative button too,
							// so a Cancel press lands here and forgets the request.
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share `okListener`, so each caller tells them apart by `which`; dismissing with
	 * back or an outside tap goes to `cancelListener` instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * `DownloadResult.empty()` is compared by identity and means no stream metadata. This serves
	 * live streams only, which have no tags, so artist, album and year are blanked here. A stream
	 * song title is appended after a blank line under the track title.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult info) {
		if (info != null && info != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// For example, title "Radio X" with stream title "Now Song" gives "Radio X", a blank
			// line, then "Now Song".
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Five lines: online when status is non-zero and offline otherwise, then current and
			// unique listeners, peak listeners, max listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup ends. The task and item are cleared at once so a later save does not
	 * restore a finished lookup, and the dialog work is posted through `handler` so it runs on the
	 * handler's thread. The runnable removes the progress dialog, stores the info, resets the
	 * scroll to the top, marks the info dialog as showing and shows it.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult shoutcastInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DLG_ID_GETTING_TRACK_INFO);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_ID_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; every other mode also resets
	 * the drawable and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list. A switch to SHUFFLE
	 * reshuffles this list, and reshuffles the service list only when isIdentical says it differs
	 * from `playlist`. The mode name is stored under PLAYLIST_MODE in the file that getShuffleMode
	 * reads, with a synchronous commit, so the next read sees it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdentical(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the active tint,
	 * and OFF or any other value the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter and the list through its field; the name goes
	 * to REPEAT_MODE in the shared file, and onClick cycles OFF to ONE_TRACK to ALL_TRACKS and
	 * back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only while the service is playing this screen's list; a list playing in the
		// service from elsewhere leaves the play button here.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null string that differs from `lastBadHtml`; while that field is null,
	 * every non-null uri passes.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String uri) {
		// False when the cache service is missing or the uri is null or empty, without touching
		// the disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Stores the request and asks the user to grant write-settings access. OK opens the system
	 * screen for this package under request code 50, and onActivityResult then checks again and
	 * continues with the storage permission step; Cancel or a dismiss forgets the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				// One toast is created and reused, so quick messages replace each other's text
				// instead of queueing.
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a list. With no list in the service, the new
		// list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign `playlist` before calling, so this compares the service list with
				// the new list itself.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing a different list keeps it; the new one is not handed
						// over.
						return;
					}
					// The service list's index is kept when it still points at the service's
					// current item; otherwise the item is looked up in the new list, first by item
					// and then by uri. For example, a track at index 3 in the old order and index
					// 5 in the new one makes 5 current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state onto the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A colour of -1 takes the active colour from the toolbar theme style, when that theme
	 * resolves; otherwise activeColor keeps its earlier value. The inactive colour is then derived
	 * from the active one through the same theme. Play, pause, previous, next, title and time
	 * views get the active colour.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Recolours shuffle and repeat by their stored modes right after the plain inactive tint
		// above, so they end up in the mode-dependent colour.
		updateModeIndicators();
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: storage mounted, list present, index valid, not a live stream, and
	 * telephony present when a ringtone is asked for. Each failure shows its own long toast. When
	 * all pass, SetRingtoneService gets the item, the list folder and the type, and replies by the
	 * RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the list's cursor, then plays only when the adapter has a row at that index and a
	 * service is bound. The list goes to the service with caching off, and a play intent carries
	 * the index.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setCacheEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar fetch the now-playing
			// text, because it only sets the title when this view is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// `serviceBinding` stops onStart from binding
				// a second time.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Types 1, 2 and 4 name a ringtone, notification and alarm sound; any other value throws.
	 * Every caller in this class passes only those three.
	 */
	private String getSoundTypeName(int soundType) {
		String name;
		switch (soundType) {
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the list from the resource arrays through the manager service. A fresh list with
	 * the stored modes is published through the static setCurrentPlaylist before the EXPAND intent
	 * starts; the intent carries the array ids and file name and asks for a save afterwards. The
	 * PLAYLIST_EXPANDED broadcast later installs the result, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio306232_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio306232/playlist_786943_547916_306232";
		playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio306232_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio306232_track_files);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio306232_track_titles);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio306232_track_descriptions);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio306232_track_types);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
				"Audio306232_playlist.json");
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its list, then scrolls to the row
	 * stored under "listIndex" (default 0).
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
						R.layout.audio_list_row_audio306232));
			}
			else {
				PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on a different list: a paused service on this same
				// list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default. An unknown stored name makes valueOf throw, and
	 * valueOf never returns null, so the fallbacks below run only when the preferences object is
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the list's playback state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when a service is bound and its list isSameAs this screen's list.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isTelephonyAvailable() {
		// A missing TelephonyManager counts as available; PHONE_TYPE_NONE, as on devices without a
		// radio, hides and refuses the ringtone option.
		TelephonyManager manager = (TelephonyManager) getSystemService("phone");
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a menu item yet, the wish is kept in `refreshProgress` for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgress = false;
		}
		else {
			refreshProgress = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgress = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always finds the seek bar again. It is enabled only while the service plays this list; with
	 * a track loaded, the max becomes the duration in ms, progress and both times are shown, and
	 * the poll loop starts if playing. The listener seeks only while this list is playing, yet
	 * always updates the time text for a user drag.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTimeMs = audioService.getPosition();
					if (currentTimeMs != -1) {
						seekBar.setProgress(currentTimeMs);
						setCurrentTime(TimeFormatter.format(currentTimeMs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTimeMs = audioService.getDuration();
					if (totalTimeMs != -1) {
						setTotalTime(TimeFormatter.format(totalTimeMs));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes `playlist` through the static setter before the SAVE intent, which carries only
	 * the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.SAVE",
				null, this, Audio306232_PlaylistManager.class);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
				"Audio306232_playlist.json");
		Audio306232_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIndicators() {
		// Both indicators come from preferences, not from the list objects.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indices are ignored.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
		// Adds entries only for a valid index. The track-info entry needs a non-null item, and the
		// ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_ITEM_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isTelephonyAvailable()) {
				menu.add(RINGTONE_MENU_ITEM_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_ITEM_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(ALARM_SOUND_MENU_ITEM_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU_ITEM_ID, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio306232_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the list over and starts at its current index, or 0 without a list. Previous and
	 * next go to the service only while it plays this list; otherwise they move the list's own
	 * cursor and redraw the rows without playing anything.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The stored mode is toggled, so the button works even before the list exists.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item ids carry the track index, and -1 means no index, so those go to super. Each handled
	 * group returns true even when a guard stopped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case RINGTONE_MENU_ITEM_ID:
				if (ringtoneEnabled) {
					// With write-settings access, only the storage step remains; otherwise that
					// access is asked for first and the storage step follows in onActivityResult.
					if (canWriteSettings()) {
						saveTrackWithPermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case NOTIFICATION_SOUND_MENU_ITEM_ID:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case ALARM_SOUND_MENU_ITEM_ID:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						saveTrackWithPermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case SHARE_MENU_ITEM_ID:
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String nowPlaying = buildNowPlayingText(track);
							// buildNowPlayingText wraps its text in listening_to, so the fallback
							// to the app name applies only if that string resolves empty.
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, AppName.get(this, sourceIndex))
									: nowPlaying;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case TRACK_INFO_MENU_ITEM_ID:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						track.trackType.isLiveStream();
						// Only stores the item and shows the progress dialog; onPrepareDialog
						// starts the lookup for it.
						gettingTrackInfoItem = track;
						showDialog(DLG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			case STREAM_TO_CACHE_MENU_ITEM_ID:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						// A bound cache service downloads directly; otherwise the cache service is
						// started with a DOWNLOAD intent marked AUTOPLAY true.
						if (cacheService != null) {
							cacheService.download(track.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", track.uri);
							cacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case DOWNLOAD_TO_CACHE_MENU_ITEM_ID:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, false);
							// Leaves the switch, so the intent path below runs only without a
							// bound cache service.
							break;
						}
						Intent cacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", track.uri);
						cacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
				break;
			case CANCEL_DOWNLOAD_MENU_ITEM_ID:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			case PLAY_NOW_MENU_ITEM_ID:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PLAY_MENU_ITEM_ID:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_MENU_ITEM_ID:
				// Pause and stop act only when the chosen row is the current track of this list
				// and the service is playing this list.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setCacheEnabled(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case STOP_MENU_ITEM_ID:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setCacheEnabled(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case SEEK_TO_BEGINNING_MENU_ITEM_ID:
				// For the current track the player seeks to 0 and the cache progress resets; for
				// any other track only the cache progress resets. Rows redraw when either
				// happened.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_FROM_CACHE_MENU_ITEM_ID:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteDownload(track.uri);
							// As with downloads, the DELETE intent is the path used without a
							// bound cache service.
							break;
						}
						Intent cacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", track.uri);
						startService(cacheIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the controls stub, wires the buttons and sets up the list. Saved state restores the
	 * track-info values, and `restoringTrackInfo` is true when a lookup or the info dialog was in
	 * progress. Unless the manager is already loading, an expandable list is loaded through the
	 * manager, and any other list is built from the arrays and shown at once. Theme colours are
	 * applied last, once the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio306232_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id from the layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState, including "LastBad7Html".
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = gettingTrackInfoItem != null ? true : showing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// While the manager is already loading, no second request is sent; its broadcast will
		// deliver the list.
		if (!Audio306232_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio306232_track_types, R.array.Audio306232_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Accept a saved playlist up to one day old, unless track info is being restored.
				long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.LOAD",
						null, this, Audio306232_PlaylistManager.class);
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
						"Audio306232_playlist.json");
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio306232/playlist_786943_547916_306232";
				Playlist.PlaylistExpander fromResources = playlistExpander.fromResources(this, R.array.Audio306232_track_files,
						R.array.Audio306232_track_titles,
						R.array.Audio306232_track_descriptions,
						R.array.Audio306232_track_types);
				fromResources.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				fromResources.shuffleMode = getShuffleMode();
				fromResources.repeatMode = getRepeatMode();
				fromResources.activityClassName = getClass().getName();
				playlist = fromResources.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// Only a first creation recomputes the flags; a recreation keeps the saved ones.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio306232_track_types,
						R.array.Audio306232_track_files);
			}
			// An expansion in progress shows the spinner, which PLAYLIST_EXPANDED or an expand
			// error hides.
			if (Audio306232_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdHelper.init();
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * The managed-dialog API calls this once per id until removeDialog. That is why the progress
	 * dialog is removed when a lookup ends, so the next track gets a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_ID_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear `showingTrackInfo`, so a later recreation does not show
				// the dialog again.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DLG_ID_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling acts only while a task runs; it stops the task, forgets the
						// item and removes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DLG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is always shown as an action with the share icon, or removed when
		// `shareActionShown` is false.
		if (shareActionShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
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
		// The refresh entry exists only when a refresh can happen; a spinner asked for earlier is
		// shown now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a running lookup so it cannot report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		blinker.stop();
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// Always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// With a loaded track the service's now-playing text is used unless it equals
			// no_track, and a shoutcast uri is appended after a space. Otherwise the list's
			// current item is used, and with neither the app name fills the listening_to text.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShoutcast()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppName.get(this, sourceIndex))
						: shareText;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle items report false, so super also handles them after the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position each time the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of the artist, album, year, shoutcast and description sections
	 * shows its heading, divider and text only when the text is non-empty, and the title falls
	 * back to track_has_no_title. For the progress dialog, this starts the lookup that suits the
	 * stored item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_ID_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting lets layout measure the new description before the saved
							// scroll is applied.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_ID_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams go to the shoutcast task unless their uri equals `lastBadHtml`, in
				// which case the empty result is shown at once without a request.
				if (item.trackType.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						gettingTrackInfoItem = item;
						Audio306232$16 callback = new Audio306232$16(this, item);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;
					// Both non-stream tasks share one callback built with this activity and the
					// item.
					Audio306232$17 callback = new Audio306232$17(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio306232$18(this, item));
							}
						}
					}
					else {
						StreamInfoTask urlTask = new StreamInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				// A null item ends the lookup. The posted runnable removes the progress dialog
				// after it has been shown and reports that the track info could not be got.
				handler.post(new Audio306232$19(this));
			}
		}
	}

	/**
	 * Check marks come from the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The ad refresh runs on restart only for an expandable list.
		if (playlistExpandable) {
			AdHelper.refresh();
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being kept; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is shown; otherwise no offset
	 * is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with the START action unless a bind is done or under way, and registers
	 * each receiver once, since onStop clears them. The seek bar is refreshed at the end with
	 * whatever service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * An expandable list is saved unless the manager is already saving. Unbinding covers a bind
	 * still in progress, since bindService was already called. Cached views are dropped so the
	 * next onStart finds them again, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio306232_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' colour unchanged; the foreground goes to
		// applyTheme, where -1 means the theme colour.
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts true and is cleared by the checks below; it decides whether the new list is
			// also pushed into the service.
			boolean syncService = true;
			String action = intent.getAction();
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decide whether to push the new list before `playlist` is replaced, because
				// `isSameAs` compares against the list the activity held until now. Pushing is
				// skipped when no service is bound, or when the service holds a different non-null
				// list, so another list that is playing keeps playing.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				// Modes come from preferences, so they override whatever the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio306232_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Saves right after loading, which writes the list with the stored modes.
					savePlaylist();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same rule as for a loaded list: a service playing a different list keeps it.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio306232_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Only ERROR_EXPANDING hides the spinner. An unknown status name makes valueOf
				// throw.
				String statusName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this screen's list, so another list's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra must hold a PlaybackState name; a missing extra makes
					// valueOf throw.
					String state = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
					intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button and resets the time
						// to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayButtons(false);
							stopBlinking();
							// A stop blanks the title unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows redraw after every state change so the playing row reflects it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes no_track; a non-empty text is blanked while
					// the service is stopped and the title isn't no_track.
					String text = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)
						&& "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
					// Error text replaces the track title.
					String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the list and both services through it.
		 */
		Audio306232 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReadable = StorageUtils.isMounted();
				boolean storageWritable = StorageUtils.isAvailable();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands in for the
					// current item during the matches test.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.matches(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded && !(storageReadable && activity.isCachedFilePresent(uri))) {
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									// Live streams and items that are not downloadable stay
									// queued.
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int itemCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageReadable && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
