/*
 * Shows one section's audio playlist in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService through start intents and direct
 * calls. The playlist is either built at once from the section's resource arrays or, when
 * expandable, loaded, expanded and saved by a playlist manager service that reports back by
 * broadcast; the receiver then swaps in the new playlist, hands it to the audio service and
 * refreshes the adapter. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both this screen's playlist and the service's. Context menu actions set a track as ringtone,
 * notification or alarm after permission checks, share it, manage its cache or show a track info
 * dialog filled by background tasks. onCreate builds the views and starts the playlist load,
 * onStart binds the service and registers receivers, and onStop saves, cancels, unbinds and
 * unregisters.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.Manifest;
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
import android.media.RingtoneManager;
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

/**
 * Acts as its own click listener for the control buttons, and is passed three times to the adapter
 * in refreshPlaylistAdapter, so row taps arrive in onTrackSelected and row long-presses arrive in
 * onItemContextMenu.
 */
public class Audio306230 extends AndromoActivity
		implements
		View.OnClickListener,
		TrackListCallbacks.OnTrackSelectedListener,
		TrackListCallbacks.OnItemContextMenuListener {

	private static boolean isEnabled = true;

	/**
	 * One checker shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Gets the action (as used in analytics) for when the playlist
	 * track/item is selected in the activity.
	 */
	private static String getEventAction() {
		String action = "Audio";

		// "Audio" lowercases to "audio" and the suffix makes "audio_event".
		action = action.toLowerCase();
		action += "_event";

		return action;
	}

	/**
	 * Filled in by serviceConnection when the bind completes and dropped in onDestroy; until then
	 * the methods that use it check for null or go through isPlaybackActiveForPlaylist, which
	 * does.
	 */
	private AudioService audioService;

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;

	/**
	 * Set before each bindService call so onStart and playTrackAt do not bind twice while a
	 * connection is still pending; onStop unbinds when either this or serviceBound is set, then
	 * clears both.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and is
	 * unregistered and nulled in onStop, so a start/stop pair registers it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read by
	 * onSaveInstanceState for the description scroll position.
	 */
	private View trackInfoView;

	/**
	 * Track info values are saved to and restored from the instance state bundle so a recreated
	 * dialog shows the same content; onPrepareDialog hides every section whose string is null or
	 * empty.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched: set before showDialog(DIALOG_GETTING_TRACK_INFO) so
	 * onPrepareDialog can read it, saved as "GettingTrackInfo", and cleared when the fetch ends,
	 * is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	InfoTask trackInfoTask;

	/**
	 * A URI that isNewHtml refuses; when a live stream's URI equals it, onPrepareDialog shows the
	 * info dialog without fetching. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the manager service builds this playlist; it decides whether onStop saves the
	 * playlist and whether onRestart refreshes ads, and it survives recreation through the bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * A request to start track 0 once both the playlist and the service exist;
	 * refreshPlaylistAdapter and onServiceConnected consume it and reset it to false.
	 */
	private boolean startProgressPending;

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
	 */
	private boolean retainingInstance;

	private int toolbarColor;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * startProgressWhenReady remembers a progress request made before the refresh menu item
	 * existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh
	 * item stays in the menu at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	/**
	 * True while the track info dialog is open; cleared by its OK button or cancel, saved across
	 * recreation, and while set onCreate asks the manager for a playlist with a maximum age of
	 * zero.
	 */
	boolean showingTrackInfo;

	/**
	 * May be replaced by the service's matching instance in onServiceConnected or by the manager's
	 * playlist in PlaylistManagerReceiver, so keep no long-lived references to the old object.
	 */
	private Playlist playlist;

	/**
	 * Passed to AppName.get to build the share text when a track has no label.
	 */
	int sourceIndex = -1;

	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Built with the constructing thread's looper, the main thread for an activity, so runnables
	 * posted from background callbacks reach the views safely.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Builds the share text for one item. With a title, it becomes "title (artist, album, year)"
	 * using only the non-empty parts, for example title "Song", artist "Band" and year "1999" give
	 * "Song (Band, 1999)"; shoutcast items then get their URI after a space. Without a title the
	 * URI is used, and a null item gives an empty label. The label is finally wrapped by the
	 * listening_to format string.
	 */
	private String getTrackLabel(AudioItem item) {
		String label = "";

		if (item != null) {
			label = item.title;

			// A null or empty title sends control to the else branch, which falls back to the URI
			// or an empty label.
			boolean hasTitle = label != null && label.length() > 0;

			if (hasTitle) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				final boolean hasMetadata = hasArtist || hasAlbum || hasYear;

				// Append the metadata to the track title
				if (hasMetadata) {
					// Each part after the first gets a ", " separator, so any missing part leaves
					// no stray comma: album "Live" plus year "2001" gives "Song (Live, 2001)".
					label = label + " (";

					if (hasArtist) {
						label = label + artist;

						if (hasAlbum) {
							label = label + ", " + album;
						}

						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasAlbum) {
						label = label + album;

						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}

					label = label + ")";
				}

				// If the item is a shoutcast node, append its URI
				if (item.isShoutcast()) {
					// When adding it to the track title, add a space if needed
					if (label.length() > 0) {
						label = label + " ";
					}

					label = label + item.uri;
				}
			} else {
				final boolean hasURI = item.uri != null
						&& item.uri.length() > 0;

				if (hasURI) {
					label = item.uri;
				} else {
					label = "";
				}
			}
		}

		// The label is the format argument, so even an empty label yields the format's own text.
		return getString(R.string.listening_to, label);
	}

	/**
	 * pendingRequestCode and pendingItemIndex carry the chosen ringtone action and track across
	 * the permission dialogs and their asynchronous results; -1 in either means nothing is
	 * pending, and every deny, cancel or completion path resets both.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	/**
	 * Checks the storage permission, then sets the audio file associated with
	 * this item as the ringtone, notification sound, or alarm.
	 */
	private void requestSaveToStorage(final int requestCode,
			final int itemIndex) {
		// Stored first because the dialog listeners and onRequestPermissionsResult run later and
		// read only these fields.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With the permission missing, either a rationale dialog is shown first and the system
			// request follows on OK, or the system request is made straight away. The request code
			// is one of MENU_SET_RINGTONE, MENU_SET_NOTIFICATION or MENU_SET_ALARM, which
			// onRequestPermissionsResult switches on.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Make a dialog message
				final String message = getString(R.string.file_save_permission_request);

				// Show a dialog with the message
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio306230.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);

									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									// Declining the rationale drops the pending action, so a later
									// grant does nothing.
									pendingRequestCode = -1;
									pendingItemIndex = -1;

									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Permission has already been granted

			switch (requestCode) {
			// With the permission already held, the request code maps straight to a
			// RingtoneManager type and the pending fields are cleared right after.
			case MENU_SET_RINGTONE:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			case MENU_SET_NOTIFICATION:
				setRingtoneFromItem(itemIndex,
						RingtoneManager.TYPE_NOTIFICATION);

				break;
			case MENU_SET_ALARM:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the button constant
		// passed as which.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the track information dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		// forget the task after it's completed
		trackInfoTask = null;

		// forget the pending track item
		pendingTrackItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					// close the progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The result is compared by identity with DownloadResult.empty(); a null
					// result or that instance takes the plain path with no shoutcast section.
					if (info != null && info != DownloadResult.empty()) {

						final String newLine = System
								.getProperty("line.separator");
						// A non-empty stream title goes under the item title after a blank line,
						// for example "Station", empty line, "Current Song".
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine
									+ info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Joins five lines with the platform line separator: online when status is
						// non-zero and offline when it is zero, then current and unique listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Cleared so onPrepareDialog hides the artist, album and year sections after a
					// fresh fetch.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					// A new dialog starts at the top; onPrepareDialog restores trackInfoScrollY
					// only after layout.
					trackInfoScrollY = 0;

					// show the title
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffles the playlist and shows the given message, if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode goes on both this screen's playlist and the service's playlist so whichever
		// drives playback uses it.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only shuffle if the playlist is different from the service's
				// playlist.
				final boolean sameAsServicePlaylist = (playlist != null) ? servicePlaylist
						.isIdentical(playlist) : false;
				if (!sameAsServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// save them
		final SharedPreferences settings = getSharedPreferences(
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only tints the current drawable with the active color; SEQUENTIAL and any other
	 * value restore the shuffle icon and tint it with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) {
			switch (mode) {
			case SHUFFLE:
				buttonShuffle.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);

				break;
			case SEQUENTIAL:
			default:
				buttonShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				buttonShuffle.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * Repeats the playlist and shows the given message, if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service takes the mode through its setter, while the local playlist takes it as a
		// field, and REPEAT_MODE persists it for loadRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// save them
		final SharedPreferences settings = getSharedPreferences(
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ALL_TRACKS shows the plain repeat icon in the active color, ONE_TRACK the repeat-one icon in
	 * the active color, and OFF or anything else the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView buttonRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonRepeat != null) {
			switch (mode) {
			case ALL_TRACKS:
				buttonRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				buttonRepeat.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));

				buttonRepeat.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);

				break;
			case ONE_TRACK:
				buttonRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				buttonRepeat.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);

				break;
			case OFF:
			default:
				buttonRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				buttonRepeat.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);

				break;
			}
		}
	}

	/**
	 * Reads the stored modes, not the playlist fields, so the indicators match what a later
	 * loadShuffleMode or loadRepeatMode returns.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void updatePlayPauseButtons(boolean isTrackPlaying) {
		// Play and pause are mutually exclusive, and pause shows only when the service reports
		// playing and the service's playlist is this one; otherwise play shows, even while another
		// playlist plays.
		isTrackPlaying = isTrackPlaying && isPlaybackActiveForPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Checks whether the cached file of the given URI exists.
	 */
	private boolean isCachedFileAvailable(String url) {
		// Short-circuits so getFilePath is called only with a bound cache service and a non-empty
		// URL.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes the pending action from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Make a dialog message
		final String message = getString(R.string.write_settings_permission_request);

		// Show a dialog with the message
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					Intent intentWriteSettings = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intentWriteSettings.setData(Uri.parse(
							"package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));

					startActivityForResult(intentWriteSettings, 50);

					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;

					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Created lazily on first use and then reused, with only its text changed for each message.
	 */
	private Toast toast = null;

	/**
	 * Shows the given string in a Toast notification.
	 */
	private void showToast(String toastString) {
		// Null or empty strings show nothing.
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	private int activeColor = -536870913;

	private int inactiveColor = -536870913;

	/**
	 * Sets the color of certain toolbar buttons.
	 */
	private void applyToolbarTheme(int newToolbarColor) {
		// -1 means no explicit color: the active color then comes from the toolbar theme style, or
		// keeps its old value when the theme attribute resolves to 0.
		if (newToolbarColor == -1) {
			// Use the color of the toolbar theme
			int resId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, resId));
			}
		} else {
			activeColor = newToolbarColor;
		}

		// The inactive color defaults to the active color and is derived from it only when the
		// toolbar theme resolves.
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, resId),
					activeColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView status = (TextView) findViewById(R.id.track_title);
		if (status != null) {
			status.setTextColor(activeColor);
		}
		final TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		// Runs after shuffle and repeat get the inactive tint, so whichever mode is on ends up in
		// the active color.
		updateModeIndicators();
		final TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Sets the audio file associated with this item as the ringtone,
	 * notification sound, or alarm.
	 */
	private void setRingtoneFromItem(final int itemIndex, final int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio unless the type is not a ringtone; each failure shows a long
		// toast and nothing is set.
		final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());

		// Show a message if you can't save the file
		if (!externalStorageAvailable) {
			// Show the error message
			final String typeName = getTypeName(type);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				// Get the selected audio item
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						// A device without a phone can still take notification and alarm sounds,
						// for example a tablet asking for TYPE_NOTIFICATION passes because the
						// type differs from TYPE_RINGTONE.
						boolean canSetRingtone = isPhoneAvailable()
								|| type != RingtoneManager.TYPE_RINGTONE;

						if (!canSetRingtone) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist's folder and the type go to
							// SetRingtoneService, which does the file work; its outcome comes back
							// to SetRingtoneReceiver.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE",
									type);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		// Looked up once and cached; onStop does not clear this view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The index is set on the playlist before the service receives it, so the service sees
			// the chosen track as current.
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter2 rva = (PlaylistAdapter2) recyclerView
				.getAdapter();
		// The item comes from the adapter, not the playlist; if the adapter is missing or has no
		// item at that index, nothing starts.
		final AudioItem item = (rva != null) ? rva.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Every start from here resets the start position to 0 and turns caching off before
			// the play intent is sent.
			audioService.setCacheEnabled(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					Audio306230.this, audioService.getClass());
			startIntent.putExtra(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX",
					trackIndex);
			startService(startIntent);

			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again.
			trackTitleView = null;

			// Without a live connection the same play intent is used to bind, and the seek bar
			// refreshes in onServiceConnected instead.
			if (!serviceBound) {
				serviceBindRequested = true;

				bindService(startIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private String getTypeName(final int type) {
		String typeName = "";

		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);

			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);

			break;

		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);

			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These flags gate the context menu entries and the share action; all start true and none is
	 * changed here.
	 */
	private boolean showRingtoneOption = true;

	private boolean showNotificationOption = true;

	private boolean showAlarmOption = true;

	private boolean showShareOption = true;

	private boolean showShareAction = true;

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing so it can be saved
	 * and restored.
	 */
	private String statusText;

	private boolean blinkVisible = false;

	/**
	 * Set when cacheServiceConnection connects; the cache menu actions fall back to intents for
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	/**
	 * The binder is a ServiceBinder whose reference yields the service. Each connection switches
	 * the service to this activity's own cache file. Losing the connection clears serviceBound and
	 * pendingCacheInfo.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
					.get();
			cacheServiceBound = true;

			// Switch to the correct cache
			audioCacheService.switchCache(getClass().getSimpleName() + "_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;

			pendingCacheInfo = null;
		}
	};

	private CacheList pendingCacheInfo;

	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void stopBlinking() {
		// Forces the time visible, so stopping during the hidden phase never leaves it blank.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Periodically updates the seekbar information when the media is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position once per run and reschedules itself on the seek bar after 1000 ms
			// only while the service is playing, so the loop ends by itself on pause or stop.
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					// A position of -1 means none is known; the text then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio306230.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;

	/**
	 * Publishes an empty automatic playlist to the manager, then asks the manager to expand it
	 * from the resource arrays and save it afterwards. The progress stays on the refresh item
	 * until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = playlistManagerIntent("EXPAND");

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		// For Audio306230 the path is "Audio306230/playlist_786943_547916_306230", the tail being
		// the simple name without its leading "Audio"; a class name shorter than "Audio" would
		// make substring throw.
		expander.path = getClass().getSimpleName() + "/playlist_786943_547916_"
				+ getClass().getSimpleName().substring("Audio".length());
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = this.getClass().getName();

		final Playlist newPlaylist = expander.build();

		// Must come before startService, because the manager reads the playlist through its static
		// accessor rather than from the intent.
		setManagerPlaylist(newPlaylist);

		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID",
				getTrackArrays()[0]);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID",
				getTrackArrays()[1]);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				getTrackArrays()[2]);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				getTrackArrays()[3]);
		// The same file name is used by LOAD in onCreate and by savePlaylist, so an expanded list
		// is the one loaded next time.
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
				getClass().getSimpleName() + "_playlist.json");

		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = playlistManagerIntent("SAVE");
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
				getClass().getSimpleName() + "_playlist.json");

		// The manager saves whatever its static playlist holds, so it is set right before the SAVE
		// intent.
		setManagerPlaylist(playlist);

		startService(intent);
	}

	/**
	 * An intent for the section's playlist manager, <section>_PlaylistManager, with its action
	 * <section>.PlaylistManager.action.<name>.
	 */
	private Intent playlistManagerIntent(String name) {
		// For name "LOAD" this gives action "<full class name>.PlaylistManager.action.LOAD" aimed
		// at the component "<full class name>_PlaylistManager"; because it uses getClass(), a
		// subclass reaches its own manager.
		return new Intent(getClass().getName() + ".PlaylistManager.action." + name)
				.setClassName(this, getClass().getName() + "_PlaylistManager");
	}

	private String managerBroadcast(String name) {
		// The same prefix is registered in onStart, so both sides must build names the same way.
		return getClass().getName() + ".PlaylistManager.broadcast." + name;
	}

	// What a section that extends this screen has under its own names: its title, its track
	// arrays, its playlist manager's static calls and its track-info callbacks.

	protected int getTitleResId() {
		return R.string.Audio306230_activity_title;
	}

	/**
	 * The section's track files, titles, descriptions and types, in that order.
	 */
	protected int[] getTrackArrays() {
		// Callers index this array by position, and Playlist.isExpandable takes the types at [3]
		// before the files at [0], so the order must not change.
		return new int[] { R.array.Audio306230_track_files, R.array.Audio306230_track_titles,
				R.array.Audio306230_track_descriptions, R.array.Audio306230_track_types };
	}

	/**
	 * The playlist passes between this screen and its manager through the manager's static state,
	 * not through intents.
	 */
	protected Playlist getManagerPlaylist() {
		return Audio306230_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio306230_PlaylistManager.setCurrentPlaylist(playlist);
	}

	protected boolean isPlaylistExpanding() {
		return Audio306230_PlaylistManager.isExpanding(this);
	}

	protected boolean isPlaylistLoading() {
		return Audio306230_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isPlaylistSaving() {
		return Audio306230_PlaylistManager.isSavingOrExpanding(this);
	}

	/**
	 * onPrepareDialog asks these for the callbacks given to the info tasks and for the runnables
	 * it posts when no task can run.
	 */
	protected Downloader.DownloadCallback newDownloadCallback(AudioItem item) {
		return new Audio306230$16(this, item);
	}

	protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio306230$17(this, item);
	}

	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio306230$18(this, item);
	}

	protected Runnable newTrackInfoError() {
		return new Audio306230$19(this);
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track selected in the new playlist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; without a service playlist, the new
		// one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist playlistToPlay = audioService.getPlaylist();
			if (playlistToPlay != null) {
				Playlist.prepare();

				// The identity check is against this screen's current field, not newPlaylist; when
				// the service already holds that same object, no matching is done.
				if (!playlistToPlay.isIdentical(playlist)) {
					// The playlists are different; match the new playlist
					// with the current track item.
					if (!playlistToPlay.isSameAs(newPlaylist)) {
						return;
					}

					int trackIndex = playlistToPlay.getCurrentIndex();
					// The service's current index is kept when its item still matches the playing
					// item, for example index 4 is set on the new list if valid; otherwise the new
					// list is searched by item, then by URI, and -1 leaves its current index
					// unchanged.
					if (trackIndex == -1
							|| !AudioItem.areSame(playlistToPlay.getItem(trackIndex),
									audioService.getCurrentItem())) {
						final AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = newPlaylist.indexOf(playingItem);

							if (trackIndex == -1) {
								// There is no exact match; try matching the URI.
								trackIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player state is not composed with the playlist, so we
				// must do it here.
				newPlaylist.playbackState = audioService.getState();
			}

			// Set the playlist in the audio service
			audioService.setPlaylist(newPlaylist);
			// Reset so the handed-over playlist starts its track from the beginning.
			audioService.startPosition = 0;
		}
	}

	private void refreshPlaylistAdapter() {
		// Creates the adapter once, with this screen as the selection and context menu listener,
		// and on later calls only swaps in the current playlist so the list keeps its state.
		if (recyclerView != null) {
			// Apply the adapter
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter2(this, this,
						this, playlist, R.layout.audio_list_row_audio306230));
			} else {
				final PlaylistAdapter2 rva = (PlaylistAdapter2) recyclerView
						.getAdapter();
				if (rva != null) {
					rva.setPlaylist(playlist);
				}
			}

			// Scroll to previous item
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// listIndex lives in this activity's own preferences, separate from the shared
				// mode preferences, and is written by savePreferences.
				int listIndex = settings.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Play the first audio item if playback was requested before the
			// playlist was ready
			if (startProgressPending && playlist != null
					&& audioService != null) {
				final boolean samePlaylistAsService = playlist
						.isSameAs(audioService.getPlaylist());
				// A pending start plays track 0 when the service is stopped, or when it is paused
				// on a different playlist; a pause on this playlist is left alone.
				final boolean mayStartService = audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylistAsService);

				if (mayStartService) {
					playTrackAt(0);
				}

				// Cleared even when no track started, so the request is used only once.
				startProgressPending = false;
			}
		}
	}

	/**
	 * The stored name or "OFF" becomes the mode; valueOf never returns null and throws on an
	 * unknown stored name, so the fallbacks below apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences settings = getSharedPreferences(
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final String defaultValue = Playlist.RepeatMode.OFF.name();

			final String stringValue = settings.getString("REPEAT_MODE",
					defaultValue);

			repeatMode = Playlist.RepeatMode.valueOf(stringValue);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getSharedPreferences(
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final String defaultValue = Playlist.ShuffleMode.SEQUENTIAL
					.name();

			final String stringValue = settings.getString("PLAYLIST_MODE",
					defaultValue);

			shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// No fully visible row returns -1, which is stored as 0 so refreshPlaylistAdapter
			// scrolls to the top.
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playlist's state and current index are saved alongside the list
					// position, all in one commit.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());

						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks whether the audio service is playing this activity's playlist.
	 */
	private boolean isPlaybackActiveForPlaylist() {
		// Uses isSameAs rather than identity, so a loaded copy of the service's playlist counts as
		// active.
		return audioService != null && playlist != null &&
				playlist
				.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime grant is needed, so the write-settings step is skipped
		// entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE makes the device
	 * phone-less.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);

		// A device without a phone radio cannot use a ringtone
		return tm == null ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the progress on the refresh menu item, or defers it until the
	 * menu item exists.
	 */
	private void showRefreshAction() {
		// Expands the refresh item's action view when the menu exists; otherwise the request is
		// deferred and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even when the item is missing, so a later menu creation does not show stale
		// progress.
		startProgressWhenReady = false;
	}

	/**
	 * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView, totalTimeView, trackTitleView;

	private ImageButton playButton, pauseButton;

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Looked up on every call, unlike the other cached views, so a rebuilt layout is picked
		// up.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The seek bar is enabled only when the service is playing this playlist; in the
			// disabled case the play and pause buttons are not touched here.
			if (audioService != null && isPlaybackActiveForPlaylist()) {
				seekBar.setEnabled(true);

				// The maximum is the service's duration, so seek progress and positions share its
				// unit.
				if (audioService.isTrackLoaded()) {
					// set the max value of the seekbar too
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when its cached view was cleared, by playTrackAt
					// or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter
								.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Start up progress timer
					if (audioService.isPlaying()) {
						// Starts the self-rescheduling progressUpdater loop while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call; user drags seek the service only while
				// it still plays this playlist, but the time text always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaybackActiveForPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Syncs the cache states of the playlist items with the audio service.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio306230 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changeMade;

			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean externalStorageAvailable = StorageUtils
						.isMounted();
				final boolean downloadAllowed = StorageUtils
						.isAvailable();

				if (activity.audioService != null) {
					final boolean sameAsService = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another playlist, an empty item stands in for the
					// current one; the sameAsService checks below keep it from being marked.
					final AudioItem currentItem = sameAsService ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changeMade = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item
									.matches(currentItem);

							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(url);

								// Clear the flag if the file does not exist
								if (cacheItem.downloaded
										&& !(externalStorageAvailable && activity
												.isCachedFileAvailable(url))) {
									activity.audioCacheService
											.setFlag(url, false);
									changeMade = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloadable items that are not live streams start
								// downloading when downloads are allowed; starting a download does
								// not count as a change.
								if (downloadAllowed
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.trackType.isLiveStream()) {
										activity.audioCacheService
												.download(item.uri, false,
														false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!sameAsService || !isCurrentItem)) {
									// This item should not be playing
									activity.audioCacheService
											.setStatus(url,
													CacheItem.CacheState.STOPPED);
									changeMade = true;
								}
							}

							// Update the status of the current item
							if (sameAsService && isCurrentItem) {
								// The current item gets STREAMING while playing and streaming,
								// PLAYING while playing otherwise, and PAUSED while paused; a
								// stopped service changes nothing.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// downloading and playing
										activity.audioCacheService
												.setStatus(url,
														CacheItem.CacheState.STREAMING);

										changeMade = true;
									} else {
										// playing only
										activity.audioCacheService
												.setStatus(url,
														CacheItem.CacheState.PLAYING);

										changeMade = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setStatus(url,
													CacheItem.CacheState.PAUSED);

									changeMade = true;
								}
							}
						}
					}
				} else {
					// Just check the status flags
					final int count = activity.playlist.size();
					changeMade = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).downloaded
									&& !(externalStorageAvailable && activity
											.isCachedFileAvailable(url))) {
								activity.audioCacheService
										.setFlag(url, false);
								changeMade = true;
							}
						}
					}
				}
			} else {
				changeMade = false;
			}

			// Boxed as a Boolean for onPostExecute, which redraws the list only when something
			// changed.
			return changeMade;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changeMade = (Boolean) result;

			// A cancelled task never redraws, even if it changed states before cancellation.
			if (!isCancelled() && changeMade && activity.recyclerView != null) {
				final RecyclerView.Adapter a = activity.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onTrackSelected(int trackIndex) {
		// Negative indices are ignored; anything else goes through playTrackAt, which starts the
		// track.
		if (trackIndex >= 0) {
			// Start or pause the track
			playTrackAt(trackIndex);

			getEventAction();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int trackIndex) {
		// Each menu entry uses its group id for the action and its item id for the track index,
		// which onContextItemSelected decodes; an invalid index adds no entries.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GET_TRACK_INFO_GROUP_ID, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Do not offer the ringtone option on devices without a phone
			if (showRingtoneOption) {
				// The ringtone entry appears only on devices with a phone radio, matching the
				// check in setRingtoneFromItem.
				if (isPhoneAvailable()) {
					menu.add(MENU_SET_RINGTONE_GROUP_ID, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (showNotificationOption) {
				menu.add(MENU_SET_NOTIFICATION_GROUP_ID, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(MENU_SET_ALARM_GROUP_ID, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(MENU_SHARE_GROUP_ID, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Built from getTitleResId, so a subclass that overrides the title changes the analytics
		// title too.
		return getString(getTitleResId());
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If writing is now allowed, the pending action continues to the storage check, which may
		// ask for a second permission; otherwise the pending action is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSaveToStorage(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}

			break;
		}

		// The base class always sees the result too, whatever the request code.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts it at the playlist's
					// current index, or 0 without a playlist, with player type 0; unlike
					// playTrackAt it does not bind.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(),
							null, Audio306230.this,
							audioService.getClass());
					startIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					startIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE",
							0);
					startService(startIntent);

					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, Audio306230.this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, Audio306230.this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Play the previous track
				if (isPlaybackActiveForPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, Audio306230.this,
							audioService.getClass()));
				} else {
					// The audio service is not playing this playlist; just move
					// back by one item and show the track as selected.
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter rva = recyclerView
								.getAdapter();
						if (rva != null) {
							rva.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Play the next track
				if (isPlaybackActiveForPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, Audio306230.this,
							audioService.getClass()));
				} else {
					// The audio service is not playing this playlist; just move
					// ahead by one item and show the track as selected.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);

						RecyclerView.Adapter rva = recyclerView
								.getAdapter();
						if (rva != null) {
							rva.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle the playlist
				final Playlist.ShuffleMode mode = loadShuffleMode();

				// Each tap toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat the playlist
				final Playlist.RepeatMode mode = loadRepeatMode();

				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));

					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));

					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));

					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Context menu group ids; each entry's item id holds the track index, so one group id per
	 * action is enough.
	 */
	static final int MENU_SET_RINGTONE_GROUP_ID = 1;

	static final int MENU_SET_NOTIFICATION_GROUP_ID = 2;

	static final int MENU_SET_ALARM_GROUP_ID = 3;

	static final int MENU_SHARE_GROUP_ID = 4;

	static final int MENU_GET_TRACK_INFO_GROUP_ID = 6;

	static final int MENU_CACHE_GROUP_ID = 11;

	static final int MENU_CACHE_IN_BACKGROUND_ID = 12;

	static final int MENU_CANCEL_DOWNLOAD_ID = 13;

	static final int MENU_PLAY_FROM_CACHE = 14;

	static final int MENU_PLAY_FROM_CACHE_IN_BACKGROUND_ID = 15;

	static final int MENU_PAUSE_ON_TRACK_FINISHED = 16;

	static final int MENU_STOP_ON_TRACK_FINISHED = 17;

	static final int MENU_RESTART_TRACK = 18;

	static final int MENU_DELETE_FROM_CACHE_ID = 19;

	/**
	 * Permission request codes passed to requestPermissions and matched in
	 * onRequestPermissionsResult; they share the values 1 to 3 with the first group ids but are
	 * used only as request codes.
	 */
	static final int MENU_SET_RINGTONE = 0x00000001;

	static final int MENU_SET_NOTIFICATION = 0x00000002;

	static final int MENU_SET_ALARM = 0x00000003;

	/**
	 * Handles the selection of the playlist item context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		final int selectedItemIndex = item.getItemId();

		// An item id of -1 carries no track index, so the base class handles it.
		if (selectedItemIndex != -1) {
			switch (item.getGroupId()) {
			case MENU_SET_RINGTONE_GROUP_ID:
				if (showRingtoneOption) {
					// Settings write access is checked first; without it, the write-settings
					// dialog runs before the storage permission check.
					if (canWriteSettings()) {
						requestSaveToStorage(MENU_SET_RINGTONE,
								selectedItemIndex);
					} else {
						requestWriteSettingsPermission(MENU_SET_RINGTONE,
								selectedItemIndex);
					}
				}

				break;
			case MENU_SET_NOTIFICATION_GROUP_ID:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestSaveToStorage(MENU_SET_NOTIFICATION,
								selectedItemIndex);
					} else {
						requestWriteSettingsPermission(MENU_SET_NOTIFICATION,
								selectedItemIndex);
					}
				}

				break;
			case MENU_SET_ALARM_GROUP_ID:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestSaveToStorage(MENU_SET_ALARM, selectedItemIndex);
					} else {
						requestWriteSettingsPermission(MENU_SET_ALARM,
								selectedItemIndex);
					}
				}

				break;
			case MENU_SHARE_GROUP_ID:
				if (showShareOption) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem sharedItem = playlist
								.getItem(selectedItemIndex);
						if (sharedItem != null) {
							// The label is used when non-empty; otherwise the app name fills the
							// listening_to text.
							final String label = getTrackLabel(sharedItem);
							final String body = label.length() == 0 ? getString(
									R.string.listening_to, AppName.get(this, sourceIndex)) :
									label;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			case MENU_GET_TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						selectedItem.trackType.isLiveStream();

						// Set the current item so the onPrepareDialog method
						// can get at it.
						pendingTrackItem = selectedItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			case MENU_CACHE_GROUP_ID:
				// Cache the audio file and play it
				if (playlist != null) {
					AudioItem cacheItem = playlist
							.getItem(selectedItemIndex);
					if (cacheItem != null) {
						if (cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
							// Downloads go to the bound cache service directly; without one, the
							// same request is sent as a DOWNLOAD intent with the URI and the
							// AUTOPLAY extra, true for this action.
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri,
										false, true);
							} else {
								Intent intent = new Intent(
										"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI",
										cacheItem.uri);
								intent.putExtra(
										"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY",
										true);

								startService(intent);
							}

							getEventAction();
							getActivityTitleForAnalytics();
						}
					}
				}

				break;
			case MENU_CACHE_IN_BACKGROUND_ID:
				// Cache the audio file
				if (playlist != null) {
					AudioItem cacheItem = playlist
							.getItem(selectedItemIndex);
					if (cacheItem != null) {
						if (cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
							// Same as the previous case, but the download is requested without
							// autoplay.
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri,
										false, false);
							} else {
								Intent intent = new Intent(
										"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI",
										cacheItem.uri);
								intent.putExtra(
										"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY",
										false);

								startService(intent);
							}
						}
					}
				}

				break;
			case MENU_CANCEL_DOWNLOAD_ID:
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist
							.getItem(selectedItemIndex);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}

				break;
			case MENU_DELETE_FROM_CACHE_ID:
				// Delete the cached audio file
				if (playlist != null) {
					AudioItem cacheItem = playlist
							.getItem(selectedItemIndex);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(cacheItem.uri);
						} else {
							Intent intent = new Intent(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI",
									cacheItem.uri);

							startService(intent);
						}
					}
				}

				break;
			case MENU_PLAY_FROM_CACHE:
				playTrackAt(selectedItemIndex);

				getEventAction();
				getActivityTitleForAnalytics();

				break;
			case MENU_PLAY_FROM_CACHE_IN_BACKGROUND_ID:
				playTrackAt(selectedItemIndex);

				getEventAction();
				getActivityTitleForAnalytics();

				break;
			case MENU_PAUSE_ON_TRACK_FINISHED:
				if (audioService != null && playlist != null) {
					// Acts only when this screen's playlist matches the service's and the selected
					// row is its current track; the pause intent is then sent at once.
					final boolean playlistsMatch = (playlist
							.isSameAs(audioService.getPlaylist())) ?
									playlist
											.isCurrentIndex(selectedItemIndex) : false;
					if (playlistsMatch) {
						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, Audio306230.this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			case MENU_STOP_ON_TRACK_FINISHED:
				if (audioService != null && playlist != null) {
					final boolean playlistsMatch = (playlist
							.isSameAs(audioService.getPlaylist())) ?
									playlist
											.isCurrentIndex(selectedItemIndex) : false;
					if (playlistsMatch) {
						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);

						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, Audio306230.this,
								audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			case MENU_RESTART_TRACK:
				if (audioService != null && playlist != null) {
					boolean updated = false;

					// The current track is sought to 0 in the service; for any track the cache
					// progress is reset to 0 when a cache service is bound, and the list redraws
					// if anything changed.
					final boolean playlistsMatch = (playlist
							.isSameAs(audioService.getPlaylist())) ?
									playlist
											.isCurrentIndex(selectedItemIndex) : false;
					if (playlistsMatch) {
						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);
						audioService.seekTo(0);

						// Set the progress to 0 so it will start from there
						// when the track resumes
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(selectedItemIndex),
									0);
						}

						updated = true;
					} else if (audioCacheService != null) {
						// Set the progress to 0 so it will start from there
						// when the track resumes
						audioCacheService.setProgress(
								playlist.getUri(selectedItemIndex),
								0);

						updated = true;
					}

					if (updated) {
						final RecyclerView.Adapter a = recyclerView
								.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}

				break;
			default:
				// Unknown groups return the base result directly.
				return super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// super.onCreate runs first so the layout exists before any findViewById below.
		setToolbarTitle(getTitleResId());

		// Inflate the media controller layout
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			controlStub.setInflatedId(View.NO_ID);

			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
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

		final ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The recycler is required: it is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open info dialog both count as pending track info.
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Reset on each creation, so a pending start never survives recreation.
		startProgressPending = false;

		final boolean playlistIsLoading = isPlaylistLoading();
		// When the manager is already loading, for example after a configuration change mid-load,
		// no new load starts; its broadcast delivers the playlist.
		if (!playlistIsLoading) {
			playlistExpandable = Playlist
					.isExpandable(this,
							getTrackArrays()[3],
							getTrackArrays()[0]);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to a day old, unless track info
				// is being restored
				long maxAgeMilliSecs = !showingTrackInfo && !trackInfoPending ? 86400000L
						: 0L;

				Intent intent = playlistManagerIntent("LOAD");
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
						getClass().getSimpleName() + "_playlist.json");
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliSecs);

				startService(intent);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.path = getClass().getSimpleName() + "/playlist_786943_547916_"
						+ getClass().getSimpleName().substring("Audio".length());
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						getTrackArrays()[0],
						getTrackArrays()[1],
						getTrackArrays()[2],
						getTrackArrays()[3]);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.activityClassName = this.getClass().getName();

				// A non-expandable playlist is built synchronously from the resource arrays, so
				// the list fills during onCreate.
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								getTrackArrays()[3],
								getTrackArrays()[0]);

				// Only a fresh start recomputes these; a recreated screen keeps the values
				// restored from the bundle.
				needRefreshAction = playlistExpandable;
			}

			if (isPlaylistExpanding()) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdHelper.init();

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the colors of the default toolbar theme
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog = null;
		final Dialog dialog;

		switch (id) {
		// The info dialog's view is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo so it is not
		// reopened after recreation.
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(
							trackInfoView);

			// Called when the dialog button is pressed.
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});

			// Called when the dialog is canceled.
			builder.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();

			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling stops a running fetch and discards the dialog; with no task
						// running, the cancel only closes it.
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								// stop the task immediately
								trackInfoTask.cancel(true);

								trackInfoTask = null;

								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon; when disabled it is removed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Reset first so a menu item from a previous menu is never used.
		refreshMenuItem = null;

		if (needRefreshAction) {
			refreshMenuItem = menu
					.findItem(R.id.refresh);
			// Replays a progress request made before this menu existed.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super
				.onCreateOptionsMenu(inflater,
						menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding already happened in onStop; here only the running fetch, the pending item, the
		// blinking and the service reference are dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		if (blinkHandler != null) {
			blinkHandler.stop();
		}

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// result starts true; cases that set it false let the base class handle the item too.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();

			break;
		case R.id.refresh: {
			// Save the list position
			savePreferences();

			// Rebuild the playlist
			expandPlaylist();

			getEventAction();
			getActivityTitleForAnalytics();

			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Shuffle changes return false, so super.onOptionsItemSelected is still called and its
			// answer returned.
			result = false;

			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;

			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}

			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}

			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}

			break;
		case R.id.share: {
			String title = "";

			// With a loaded track, the share text uses the service's now-playing text unless it is
			// the no_track text, and adds a shoutcast URI after a space; otherwise it uses the
			// label of the playlist's current item.
			if (audioService != null && audioService.isTrackLoaded()) {
				final String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, nowPlaying);
				}

				final AudioItem currentItem = audioService
						.getCurrentItem();
				if (currentItem != null && currentItem.isShoutcast()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + currentItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = getTrackLabel(playlist.getCurrentItem());
				}
			}

			// Spread the word
			final String body = title.length() == 0 ? getString(R.string.listening_to,
					AppName.get(this, sourceIndex)) : title;

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, body);

			startActivity(intent);

			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, Audio306230.this,
						audioService.getClass()));
			}

			break;
		default:
			result = false;
			break;
		}

		result = result || super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so the list position and current track survive leaving the screen.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each of the five sections is shown only when its string is non-empty; its heading,
			// line and text change visibility together.
			if (showingTrackInfo && trackInfoView != null) {
				// initialize the title
				TextView text = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				// initialize the artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView customtext = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (customtext != null) {
						customtext.setText(trackInfoArtist);
						customtext.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (customtext != null) {
						customtext.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				customtext = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (customtext != null) {
						customtext.setText(trackInfoAlbum);
						customtext.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (customtext != null) {
						customtext.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				customtext = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (customtext != null) {
						customtext.setText(trackInfoYear);
						customtext.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (customtext != null) {
						customtext.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				customtext = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (customtext != null) {
						customtext.setText(trackInfoShoutcast);
						customtext.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (customtext != null) {
						customtext.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				customtext = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (customtext != null) {
						customtext.setText(trackInfoDescription);
						customtext.setVisibility(View.VISIBLE);

						// restore the scroll position after the view is updated
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling now would be clamped to the old content height.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (customtext != null) {
						customtext.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams are fetched as shoutcast data unless isNewHtml rejects the URI. Assets
			// are read through a file descriptor. Anything else is fetched as a stream. Without a
			// pending item, e.g. when recreated after a fetch ended, the dialog closes with a toast.
			final AudioItem selectedItem = pendingTrackItem;
			if (selectedItem != null) {
				if (selectedItem.trackType.isLiveStream()) {
					// download the stream data
					if (isNewHtml(selectedItem.uri)) {
						pendingTrackItem = selectedItem;
						final Downloader.DownloadCallback callbacks = newDownloadCallback(selectedItem);

						final ShoutcastInfoTask task = new ShoutcastInfoTask(
								callbacks);
						trackInfoTask = task;
						task.execute(new String[] { selectedItem.uri });
					} else {
						// show the track info with an empty download result
						// object
						showTrackInfo(selectedItem, DownloadResult.empty());
					}
				} else {
					pendingTrackItem = selectedItem;
					final TrackInfoCallback callbacks = newTrackInfoCallback(selectedItem);

					if (selectedItem.isAsset()) {
						final AssetTrackInfoTask task = new AssetTrackInfoTask(
								callbacks);
						trackInfoTask = task;
						try {
							final String uri = selectedItem.uri;
							// The asset path is the playlist folder plus the URI, for example
							// folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
							// folder uses the URI alone.
							String subdir = playlist.folder;

							final String fullPath;
							if (subdir == null || "".equals(subdir)) {
								fullPath = uri;
							} else {
								fullPath = subdir + "/" + uri;
							}

							// openFd throws IOException for a missing or compressed asset, which
							// lands in the catch below.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							e.printStackTrace();

							// the asset could not be opened, so forget the
							// task and report the bad result
							trackInfoTask = null;
							pendingTrackItem = null;

							if (uiHandler != null) {
								uiHandler.post(newTrackInfoFallback(selectedItem));
							}
						}
					} else {
						final StreamInfoTask task = new StreamInfoTask(
								callbacks);
						trackInfoTask = task;
						task.execute(new String[] { selectedItem.uri });
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(newTrackInfoError());
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Modify the shuffle option
		final MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);

		if (itemShuffle != null) {
			final SubMenu menuShuffle = itemShuffle.getSubMenu();

			if (menuShuffle != null) {
				// Check the correct shuffle item
				final Playlist.ShuffleMode mode = loadShuffleMode();

				int identifier = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				final MenuItem item = menuShuffle.findItem(identifier);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Modify the repeat option (applies to playlist)
		final MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);

		if (itemRepeat != null) {
			final SubMenu menuRepeat = itemRepeat.getSubMenu();

			if (menuRepeat != null) {
				// OFF and any unknown value check the repeat-off entry.
				final Playlist.RepeatMode mode = loadRepeatMode();

				int identifier;

				// Check the correct repeat item
				switch (mode) {
				case ONE_TRACK:
					identifier = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					identifier = R.id.repeat_mode_all;
					break;
				case OFF:
				default:
					identifier = R.id.repeat_mode_off;
					break;
				}

				final MenuItem item = menuRepeat.findItem(identifier);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request codes are the MENU_SET_* values from requestSaveToStorage; an empty result
		// array means the request was cancelled and nothing is set.
		switch (requestCode) {
		case MENU_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);

			}

			break;
		case MENU_SET_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);

			}

			break;
		case MENU_SET_ALARM:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex,
						RingtoneManager.TYPE_ALARM);
			}

			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Cleared after every result, including unknown codes passed to the base class.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist triggers the ad refresh on restart.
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
		// Flags the retained-instance path before the base class builds the retained object.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// save the track info
		final AudioItem selectedItem = pendingTrackItem;
		// Saved only while a fetch is pending; onCreate treats its presence as track info to
		// restore.
		if (selectedItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", selectedItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live from the open dialog; otherwise the last stored value
		// is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// These keys must match the ones onCreate reads.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences
				.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 ride
		// along on the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent startIntent = new Intent(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null,
					Audio306230.this, AudioService.class);
			startIntent
					.putExtra(
							"zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE",
							0);

			bindService(startIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// The action names come from managerBroadcast, so they match the names the manager builds.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					managerBroadcast("PLAYLIST_LOADED"));
			intentFilter.addAction(managerBroadcast("PLAYLIST_NOT_LOADED"));
			intentFilter.addAction(managerBroadcast("PLAYLIST_SAVED"));
			intentFilter.addAction(managerBroadcast("PLAYLIST_EXPANDED"));
			intentFilter.addAction(managerBroadcast("ERROR"));
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the UI
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on the way out, unless the manager is already saving or
		// expanding.
		if (playlistExpandable &&
				!isPlaylistSaving()) {
			savePlaylist();
		}

		// Stop the cache update task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that was requested but never connected is unbound too, since bindService already
		// registered the connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Cleared so the views are found again after the next start, when the layout may differ.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Receives broadcasts from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Receives broadcasts from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (managerBroadcast("PLAYLIST_LOADED")
					.equals(action)) {
				// Computed before the field is replaced: the service counts as playing this list
				// when it has no playlist or plays a match of the old one.
				boolean playlistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist()
								.isSameAs(playlist));

				final Playlist.RepeatMode currentRepeat = loadRepeatMode();
				final Playlist.ShuffleMode currentShuffle = loadShuffleMode();

				final Playlist newPlaylist = getManagerPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded playlist takes the stored modes, not the ones saved with it.
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// Apply the playlist to the audio service
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					// Save the playlist so it will load faster next time
					savePlaylist();

					// When the old list was playing, the service gets the new object directly,
					// even where applyPlaylistToService returned early.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaybackActiveForPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (managerBroadcast("PLAYLIST_NOT_LOADED")
					.equals(action)) {
				// No saved playlist is available, so build it again
				expandPlaylist();
			} else if (managerBroadcast("PLAYLIST_EXPANDED")
					.equals(action)) {
				boolean playlistIsPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist()
								.isSameAs(playlist));

				final Playlist.RepeatMode currentRepeat = loadRepeatMode();
				final Playlist.ShuffleMode currentShuffle = loadShuffleMode();

				final Playlist newPlaylist = getManagerPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					// Apply the playlist to the audio service
					applyPlaylistToService(playlist);

					refreshPlaylistAdapter();

					updateModeIndicators();

					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hide the refresh progress now that the playlist creation is
				// done.
				hideRefreshAction();
			} else if (managerBroadcast("ERROR")
					.equals(action)) {
				final String statusWord = intent
						.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");

				if (statusWord != null) {
					// valueOf throws on an unknown status word; only ERROR_EXPANDING has an
					// effect, hiding the progress.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusWord);

					switch (status) {
					case ERROR_EXPANDING:
						// clear the refresh menu progress
						hideRefreshAction();

						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcast messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (isPlaybackActiveForPlaylist()) {
				if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED"
						.equals(action)) {
					final String stateWord = intent
							.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
					intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE",
							0);

					final AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(stateWord);

					switch (state) {
					// Preparing shows the pause button and resets progress; Stopped shows play and
					// clears the title unless it is the no_track text; Playing refreshes the seek
					// bar, which restarts the progress loop; Paused starts the time blinking.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null &&
								!statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}

					// The list redraws after every state change so the rows show the new state.
					final RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Update the seek bar
					if (seekBar != null) {
						final int position = intent
								.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
								.format(position));
					}
				} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlaying = intent
							.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track string; while stopped, any other text is
					// blanked unless the title already shows no_track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService
										.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
									!statusText
											.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}

					setTrackTitle(nowPlaying);
				} else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR"
						.equals(action)) {
					final String errorMessage = intent
							.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so onSaveInstanceState keeps it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Stores the service, refreshes the UI and starts blinking when paused, then makes the two
		// playlists agree.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceReference
					.get();
			serviceBound = true;

			// Start updating the display
			updateSeekBar();

			if (audioService
					.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A matching non-empty service playlist replaces this screen's object, so both
				// share one current index and state; an empty or missing service playlist gets
				// this screen's playlist instead; a different non-empty one is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					final boolean playlistsMatch = playlist
							.isSameAs(servicePlaylist);
					if (playlistsMatch) {
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setCacheEnabled(false);

						final PlaylistAdapter2 rva = (PlaylistAdapter2) recyclerView
								.getAdapter();
						if (rva != null) {
							rva.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Apply the playlist to the audio service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setCacheEnabled(false);
				}

				// Play the first audio item if playback was requested before
				// the service was bound
				if (startProgressPending) {
					playTrackAt(0);

					startProgressPending = false;
				}
			}

			updateModeIndicators();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int color, int contrastingColor) {
		// A color of -1 leaves the controls' background unchanged; the contrasting color still
		// goes to applyToolbarTheme, where -1 falls back to the toolbar theme.
		if (color != -1) {
			toolbarColor = color;

			// Set the background on the music controls
			final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(contrastingColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
