/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService for the player, and AudioCacheService for downloaded files and
 * saved progress. onCreate either builds the playlist at once from resource arrays or asks the
 * Podcast31624_PlaylistManager service to load or expand it; the result comes back as a broadcast
 * that replaces the playlist field, redraws the adapter and hands the list to the player. onStart
 * binds both services and registers four broadcast receivers, and onStop undoes both, so the
 * service fields are only usable between those calls. Context menu rows carry the list position as
 * item id and the action as group id, and onContextItemSelected dispatches on the group. Track
 * info runs through two managed dialogs: a progress dialog whose onPrepareDialog starts a
 * background query, and a result dialog filled from the trackInfo fields, which are kept across
 * recreation in the saved instance state.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast31624 extends AndromoActivity
                             implements View.OnClickListener,
                             TrackListCallbacks.OnTrackSelectedListener,
                             TrackListCallbacks.OnItemContextMenuListener
 {

  /**
   * Static, so every instance of this activity shares it; when false, onItemContextMenu leaves out
   * the download and download-and-play entries.
   */
  private static boolean downloadEnabled = true;

  /**
   * Static helper used only by isParentReachable, which asks it about the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Filled from the binder in audioConnection and cleared in onDestroy; onServiceDisconnected only
   * clears audioBound and leaves this reference in place.
   */
  private AudioService audioService;

  /**
   * Non-null only from onStart to onStop. The null test in onStart keeps the receiver from being
   * registered twice, and onStop unregisters it and sets it back to null; the three other receiver
   * fields follow the same pattern.
   */
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Set when cacheConnection connects, and cleared on disconnect or in onStop.
   */
  private boolean cacheBound;

  /**
   * Set in onStart just before bindService, so a second onStart cannot bind again before the
   * connection arrives. onStop unbinds when either flag is true, because a bind that has not yet
   * connected still needs unbindService.
   */
  private boolean cacheBindPending;

  /**
   * Bound cache service. While it is null, download and delete actions fall back to sending
   * intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;

  private AudioCacheServiceReceiver audioCacheReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Holds the most recently started cleanup task. Both service connections and the cache LOADED
   * broadcast start a new one here, and onStop cancels the one held.
   */
  private CacheCleanupTask cacheCleanupTask;

  /**
   * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;

  /**
   * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and applied in
   * onPrepareDialog through a posted scrollTo; showTrackInfo resets it to 0 for a fresh result.
   */
  int trackInfoScrollY;

  /**
   * Shown as rows of the track info dialog. showTrackInfo sets artist, album and year to empty
   * strings, and onPrepareDialog hides any row whose text is null or empty.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;

  /**
   * trackInfoShoutcast holds the multi-line status block that showTrackInfo builds from a
   * DownloadResult, or an empty string when there is no result; trackInfoDescription is the item's
   * description.
   */
  String trackInfoShoutcast, trackInfoDescription;

  /**
   * Item whose track info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
   * saved as a parcelable under "GettingTrackInfo", and cleared when a result is shown or the
   * fetch is cancelled or fails.
   */
  AudioItem pendingTrackItem;

  /**
   * Running track info task; the progress dialog's cancel listener and onDestroy cancel it with
   * interruption.
   */
  InfoTask trackInfoTask;

  /**
   * Uri compared in isDifferentFromLastHtml; a live stream whose uri equals it gets an empty
   * result instead of a new query. It is volatile so that a write from another thread is seen, and
   * it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when the resource arrays describe a playlist that needs expanding. It selects loading
   * through Podcast31624_PlaylistManager in onCreate, saving in onStop and the ad refresh in
   * onRestart.
   */
  private boolean playlistExpandable;

  /**
   * When true, the first track is played once both a playlist and the audio service exist.
   * onCreate sets it to false, and audioConnection and refreshAdapter clear it after acting on it.
   */
  private boolean autoPlayPending;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
   */
  private boolean configChanging;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item, or null when the menu has not been built or refreshNeeded is false; while
   * it is null, expandRefreshAction records the request in progressWhenReady instead.
   */
  private MenuItem refreshMenuItem;

  /**
   * Remembers a request to show refresh progress made before refreshMenuItem existed;
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean progressWhenReady;

  /**
   * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this is
   * false.
   */
  private boolean refreshNeeded;

  /**
   * True while the track info result dialog is up; its OK button and cancel clear it. A restored
   * true value makes onCreate pass a maximum age of 0 to the playlist load.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown by the adapter. The manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
   * replace it, and so does the service's own instance when audioConnection finds the two lists
   * are the same.
   */
  private Playlist playlist;

  private CacheList adapterSource;

  /**
   * Looked up lazily with findViewById on first use. seekBar and trackTitleView are set back to
   * null in onStop, and trackTitleView also in playTrack, so the next use looks them up again.
   */
  private SeekBar seekBar;

  private TextView timeCurrentView;

  private TextView trackTitleView;

  /**
   * Accent colour from onToolbarSwatchReady; a value of -1 from that callback leaves the previous
   * colour.
   */
  private int toolbarColor;

  /**
   * Last text given to setStatusText; it is saved as "StatusText" and shown again in onCreate.
   */
  private String statusText;

  /**
   * Passed to AppName.get to build the fallback share text.
   */
  int sectionIndex = -1;

  /**
   * -1 means nothing is pending. Otherwise these hold the ringtone type (1 to 3) and the playlist
   * position waiting on a permission prompt or the write-settings screen; both are set together
   * and cleared together.
   */
  private int pendingPermissionRequest = -1, pendingPermissionItem = -1;

  /**
   * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;

  /**
   * Created once and reused, so a quick series of repeat mode changes replaces the text of one
   * toast instead of queuing several.
   */
  private Toast statusToast = null;

  private int flagMask = 0xdfffffff, secondaryFlagMask = 0xdfffffff;

  /**
   * Set when audioConnection connects, and cleared on disconnect and in onStop.
   */
  private boolean audioBound = false;

  /**
   * Set just before each bindService for the audio service. Together with audioBound it prevents
   * repeated binds and tells onStop that unbindService is needed.
   */
  private boolean audioBindRequested = false;

  /**
   * Each of these three flags gates its set-as entry in onContextItemSelected; while a flag is
   * false, its entry is consumed with no action.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;

  private boolean alarmAllowed = false;

  /**
   * Gates the share entry both when the context menu is built and when the entry is selected.
   */
  private boolean shareEnabled = true;

  /**
   * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
   * the item is removed.
   */
  private boolean showShareAction = true;

  /**
   * Visibility the next blinkRunner run applies: true shows the time view, and the flag then
   * flips.
   */
  private boolean blinkVisible = false;

  /**
   * Created on the thread that constructs the activity, which is the main thread; track info
   * results are posted to it.
   */
  private final Handler handler = new Handler();

  /**
   * Screen rotation read in onCreate; it stays -1 when no default display is returned.
   */
  private int displayRotation = -1;

  /**
   * Connection for AudioService. On connect it reconciles the service's playlist with this one,
   * starts a cache cleanup pass and runs any pending autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
      // The binder is cast to ServiceBinder and the service is read from its serviceReference; the
      // null test below guards against an empty reference.
      Podcast31624.this.audioService = (AudioService) ( (ServiceBinder) arg1).serviceReference.get();
      Podcast31624.this.audioBound = true;
      if (Podcast31624.this.playlist != null && Podcast31624.this.audioService != null) {
        Playlist audioPlaylist = Podcast31624.this.audioService.getPlaylist();
        // Three cases. If the service has no tracks, it takes this playlist. If the service holds
        // the same playlist, this activity adopts the service's instance with its current index
        // and state, and the adapter is pointed at it. Otherwise the service keeps playing its own
        // list untouched.
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          Podcast31624.this.audioService.setPlaylist(Podcast31624.this.playlist);
          Podcast31624.this.audioService.playerType = 2;
          Podcast31624.this.audioService.setCacheEnabled(true);
        } else if (Podcast31624.this.playlist.isSameAs(audioPlaylist)) {
          Podcast31624.this.playlist = audioPlaylist;
          Podcast31624.this.audioService.playerType = 2;
          Podcast31624.this.audioService.setCacheEnabled(true);
          PlaylistAdapter adapter = (PlaylistAdapter) Podcast31624.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioPlaylist);
          }
        }
        // A new cleanup pass runs now that the player is known, so the cache state of the playing
        // item can be matched to the service.
        Podcast31624.this.cacheCleanupTask = Podcast31624.this.new CacheCleanupTask();
        if (Podcast31624.this.cacheCleanupTask != null) {
          Podcast31624.this.cacheCleanupTask.execute(new Void[0]);
        }
        if (Podcast31624.this.autoPlayPending) {
          Podcast31624.this.playTrack(0);
          Podcast31624.this.autoPlayPending = false;
        }
      }
      // Rebuilds the options menu so onPrepareOptionsMenu can check goto_current_track against the
      // newly bound service.
      Podcast31624.this.supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; the audioService reference remains until onDestroy.
      Podcast31624.this.audioBound = false;
    }
  };

  /**
   * Connection for AudioCacheService. On connect it selects this activity's cache file, lets the
   * adapter show download states and starts a cleanup pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
      Podcast31624.this.audioCacheService = (AudioCacheService) ( (ServiceBinder) arg1).serviceReference.get();
      Podcast31624.this.cacheBound = true;
      // AudioCacheServiceReceiver checks for this same file name in the LOADED broadcast before it
      // runs its own cleanup.
      Podcast31624.this.audioCacheService.switchCache("Podcast31624_cache.dat");
      // Caching is enabled on the player only when it is playing this playlist, so playback
      // started from another screen is left as it was.
      if (Podcast31624.this.audioService != null &&
          Podcast31624.this.playlist != null &&
          Podcast31624.this.playlist.isSameAs(Podcast31624.this.audioService.getPlaylist())) {
        Podcast31624.this.audioService.setCacheEnabled(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast31624.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(Podcast31624.this.audioCacheService);
      }
      Podcast31624.this.cacheCleanupTask = Podcast31624.this.new CacheCleanupTask();
      if (Podcast31624.this.cacheCleanupTask != null) {
        Podcast31624.this.cacheCleanupTask.execute(new Void[0]);
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      Podcast31624.this.cacheBound = false;
      // The adapter drops its cache reference, so rows no longer query a disconnected service.
      adapterSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter) Podcast31624.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache( (CacheList) null);
      }
    }
  };

  /**
   * Each run flips timeCurrentView between visible and invisible; BlinkController decides when it
   * runs.
   */
  private BlinkController blinkRunner = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Copies the player position to the seek bar and the time text. It then reschedules itself on
   * the seek bar every 1000 ms while the service reports playing, so it stops by itself after a
   * pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Podcast31624.this.audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 still goes to the seek bar, but the time text shows 0:00 instead of a
          // formatted value.
          if (position != -1) {
            seekBar.setProgress(position);
            if (timeCurrentView == null) {
              timeCurrentView = (TextView) findViewById(R.id.time_current);
            }
            if (timeCurrentView != null) {
              timeCurrentView.setText(TimeFormatter.format(position));
            }
          }
          else {
            seekBar.setProgress(position);
            if (timeCurrentView == null) {
              timeCurrentView = (TextView) findViewById(R.id.time_current);
            }
            if (timeCurrentView != null) {
              timeCurrentView.setText("0:00");
            }
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text of the form title (artist, album, date) followed by the uri, wrapped in the
   * listening_to string. For title "Ep 1", artist "Ann" and album "Live" with no date, it gives
   * "Ep 1 (Ann, Live) " plus the uri. With no title it gives just the uri, and a null item gives
   * an empty description that is still wrapped.
   */
  private String describeTrack(AudioItem item) {
    String currentTrack = "";
    if (item != null) {
      String title = item.title;
      // With no title, the uri alone describes the item and no parentheses are added.
      if (title == null || title.length() <= 0) {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          currentTrack = item.uri;
        }
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        currentTrack = title;
        // Only the fields that are present are joined, separated by ", "; the date is parsed with
        // DateParser and formatted as an abbreviated date.
        if (hasArtist || hasAlbum || hasDate) {
          currentTrack = currentTrack + " (";
          if (hasArtist) {
            currentTrack = currentTrack + artist;
            if (hasAlbum) {
              currentTrack = currentTrack + ", " + album;
            }
            if (hasDate) {
              currentTrack = currentTrack + ", " + DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum) {
            currentTrack = currentTrack + album;
            if (hasDate) {
              currentTrack = currentTrack + ", " + DateUtils.formatDateTime(this,
                  DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate) {
            currentTrack = currentTrack + DateUtils.formatDateTime(this,
                DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          currentTrack = currentTrack + ")";
        }
        // The title is non-empty here, so a space always separates the description from the uri.
        if (currentTrack.length() > 0) {
          currentTrack = currentTrack + " ";
        }
        currentTrack = currentTrack + item.uri;
      }
    }
    // Returns listening_to formatted with the description as its single argument.
    return getString(R.string.listening_to, new Object[] {
                     currentTrack
    });
  }

  /**
   * Records the request first so that the permission result or the dialog can find it. If storage
   * writing is already granted, it sets the sound at once; otherwise it asks for
   * WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the system says one is due. The
   * ringtone type doubles as the permission request code.
   */
  private void setRingtoneWithPermission(final int type, final int track) {
    pendingPermissionRequest = type;
    pendingPermissionItem = track;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the stored type, which onRequestPermissionsResult switches on
              // to pick the kind of sound.
              ActivityCompat.requestPermissions(Podcast31624.this,
                  new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, pendingPermissionRequest);
              return;
            default:
              // The negative button drops the pending request, just as cancelling the dialog does.
              pendingPermissionRequest = -1;
              pendingPermissionItem = -1;
            }
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, clickListener, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface arg0) {
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, type);
      }
    }
    else {
      // Maps types 1, 2 and 3 to the RingtoneManager types; any other value sets nothing but still
      // clears the pending state.
      switch (type) {
      case Podcast31624.RINGTONE_TYPE_RINGTONE:
        setRingtone(track, RingtoneManager.TYPE_RINGTONE);
        break;
      case Podcast31624.RINGTONE_TYPE_NOTIFICATION:
        setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case Podcast31624.RINGTONE_TYPE_ALARM:
        setRingtone(track, RingtoneManager.TYPE_ALARM);
      }
      pendingPermissionRequest = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and taps outside the dialog.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).
      setPositiveButton(android.R.string.ok, clickListener).
        setNegativeButton(android.R.string.cancel, clickListener).
      setOnCancelListener(cancelListener).
        create().show();
  }

  /**
   * Receives a finished track info result. It clears the task and the pending item at once, then
   * posts the dialog work to handler, so the dialogs are always touched on the main thread
   * whichever thread delivered the result.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    Handler handler = Podcast31624.this.handler;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // A null result and the shared empty result (compared by reference) both give a
          // title-only dialog with no status block.
          if (info != null && info != DownloadResult.empty()) {
            String EOL = System.getProperty("line.separator");
            String songTitle = info.getStreamTitle();
            // A stream title is appended after a blank line, so item title "Show" with stream
            // title "Song" gives "Show", an empty line, then "Song".
            if (songTitle.length() > 0) {
              trackInfoTitle = item.title + EOL + EOL + songTitle;
            }
            else {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The other lines, one each, format current and
            // unique listeners, peak, maximum and bitrate from the result.
            trackInfoShoutcast = (info.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL +
                getString(R.string.metadata_current_listeners, new Object[] {
                          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
            }) + EOL +
                getString(R.string.metadata_peak_listeners, new Object[] {
                          Integer.valueOf(info.peakListeners)
            }) + EOL +
                getString(R.string.metadata_max_listeners, new Object[] {
                          Integer.valueOf(info.maxListeners)
            }) + EOL +
                getString(R.string.metadata_bitrate, new Object[] {
                          Integer.valueOf(info.bitrate)
            });
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The progress dialog was removed above, so only the result dialog remains;
          // onPrepareDialog fills it from the fields set here.
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the player and the playlist, and stores its name under REPEAT_MODE in a
   * private preferences file using commit, which writes synchronously. It then shows msg in the
   * shared toast; a null or empty msg, which the options menu passes, changes the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences settings = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      if (msg != null && msg.length() > 0) {
        if (statusToast == null)
          statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (statusToast != null) {
          statusToast.setText(msg);
          statusToast.show();
        }
      }
    }
  }

  /**
   * False for a null uri or for one equal to lastBadHtml; onPrepareDialog uses it to decide
   * whether a live stream is queried again.
   */
  private boolean isDifferentFromLastHtml(String content) {
    return content != null && !content.equals(lastBadHtml);
  }

  /**
   * False when the cache service is not bound or the url is empty; otherwise it checks on disk the
   * path that the cache service maps the url to.
   */
  private boolean cachedFileExists(String url) {
    return audioCacheService != null && url != null && url.length() > 0 &&
        new File(audioCacheService.getFilePath(url)).exists();
  }

  /**
   * Used on API 23 and later when the app may not write system settings. The positive button opens
   * the system write-settings screen for this package, and onActivityResult with
   * REQUEST_WRITE_SETTINGS resumes the stored request.
   */
  private void requestWriteSettingsPermission(final int type, final int track) {
    pendingPermissionRequest = type;
    pendingPermissionItem = track;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          return;
        default:
          pendingPermissionRequest = -1;
          pendingPermissionItem = -1;
        }
      }
    };
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, clickListener, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface arg0) {
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
      }
    });
  }

  /**
   * The text is also kept in statusText, so onSaveInstanceState can carry it across recreation.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  // Hands the playlist to the service if it already shows the same one, keeping its current track.
  private void updateServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service holds this very playlist object, its index already matches and no
        // mapping is needed.
        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is used only if its item is still the one playing. Otherwise
          // the playing item is looked up in the new list, first as an item and then by uri, and
          // the index is -1 when nothing is playing.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that was not found leaves the new playlist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so rows show the service's real state; a service with no
        // playlist skips the mapping and simply gets the new one.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Makes position current, hands the playlist to the service and starts it with a play intent
   * carrying the index. If the cache has saved progress for the item, the intent also carries a
   * SEEK_TO point: saved progress 0 seeks to 0, and a negative value adds no seek extra. Nothing
   * is sent when there is no adapter item or no service.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (playlistAdapter != null) {
      item = playlistAdapter.getItem(position);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheEnabled(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", position);
      if (audioCacheService != null) {
        int seekPoint = audioCacheService.getProgress(item.uri);
        if (seekPoint >= 0)
          playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPoint);
      }
      // The service is started before binding, so it keeps running after this activity unbinds in
      // onStop.
      startService(playIntent);
      trackTitleView = null;
      // Binding with the same intent is done only when no connection exists yet.
      if (!audioBound) {
        audioBindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, that the position is valid and that the item
   * is not a live stream, showing a toast for each failure. SetRingtoneService does the work
   * itself, using the item, the playlist folder and the type.
   */
  private void setRingtone(final int trackNumber, final int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackNumber)? playlist.getItem(trackNumber) : null;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
          }
          else {
            boolean allowRingtone = true;
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A device with no phone radio cannot use a ringtone, so only TYPE_RINGTONE is refused
            // there; notification and alarm sounds still go through.
            if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
              allowRingtone = false;
            }
            if (allowRingtone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names and throws for anything else; the
   * callers in this class pass only those three.
   */
  private String getRingtoneTypeName(int type) {
    String ringtoneTypeText = null;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      ringtoneTypeText = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      ringtoneTypeText = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      ringtoneTypeText = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return ringtoneTypeText;
  }

  /**
   * Returns "podcast_event".
   */
  private static String buildEventName() {
    String baseName = "Podcast".toLowerCase();
    return baseName + "_event";
  }

  /**
   * Asks Podcast31624_PlaylistManager to rebuild the playlist from the four track resource arrays
   * and save it to the same JSON file that onCreate loads. The template is published through the
   * static setCurrentPlaylist before the intent is sent, the result arrives as PLAYLIST_EXPANDED,
   * and refresh progress is shown in the meantime.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast31624_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Podcast31624/podcast_playlist_786943_547916_31624";
    expander.origin = Playlist.PlaylistOrigin.MANUAL;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624_Episode";
    Podcast31624_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31624_track_files);
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31624_track_titles);
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31624_track_descriptions);
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31624_track_types);
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31624_playlist.json");
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    expandRefreshAction();
  }

  /**
   * Creates the adapter on first use and later swaps in the current playlist and cache, then
   * scrolls to the row saved by savePosition.
   */
  private void refreshAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31624);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          if (audioCacheService != null) {
              adapter.setCache(audioCacheService);
          }
        }
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        int listIndex = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // Autoplay starts the first track only when the player is stopped, or paused on another
      // playlist; a pause on this playlist is left alone. The flag is cleared either way once both
      // the playlist and the service exist.
      if (this.autoPlayPending && playlist != null && audioService != null) {
        boolean thisPlaylist = playlist.isSameAs(Podcast31624.this.audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
          playTrack(0);
        }
        this.autoPlayPending = false;
      }
    }
  }

  /**
   * Returns SEQUENTIAL, because playOrder is assigned before the null test and so the fallbacks
   * are not reached.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      }
      else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      }
      else
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with the
   * playback state name and the current index, in this activity's private preferences;
   * refreshAdapter reads listIndex back.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both exist and the service's playlist has the same content as this one.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no separate write-settings permission, so writing is taken as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
        Settings.System.canWrite(this) : true;
  }

  /**
   * Expands the refresh action view to show progress, or defers the request until
   * onCreateOptionsMenu supplies the item.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else
      progressWhenReady = true;
  }

  /**
   * Also drops any deferred request, so a later menu rebuild does not show progress again.
   */
  void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Publishes the playlist through the static setCurrentPlaylist before sending SAVE, because the
   * intent carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.SAVE", null, this, Podcast31624_PlaylistManager.class);
    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31624_playlist.json");
    Podcast31624_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Both flags guard the binding, so repeated onStart calls or cache broadcasts bind only once.
   * onStop clears them once a bind was requested.
   */
  private void bindAudioService() {
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent startIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Opens the episode screen for the tapped row and shares the playlist through the static
   * setCurrentPlaylist. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and
   * closes the screens above it. The launch is wrapped in an ActivityLauncher and passed to
   * AdHelper.showInterstitial; negative positions are ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position >= 0) {
      Intent intent = new Intent(this, Podcast31624_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast31624_PlaylistManager.setCurrentPlaylist(playlist);
      AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
    }
  }

  /**
   * Builds the row's context menu with the position as item id and the action as group id. Rows
   * that are remote, downloadable and not yet cached get download, cancel, stream and playback
   * entries according to cache state. Other rows get play, pause, stop, rewind and delete
   * according to playback state. Without a bound cache service, only share is offered.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioCacheService != null) {
        if (item != null && item.isDownloadable() && !item.isLocalFile() &&
            !audioCacheService.isCached(item.uri)) {
          if (downloadEnabled) {
            String audioUrl = item.uri;
            boolean showD = false;
            if (audioCacheService != null) {
              CacheItem.CacheState cacheState = audioCacheService.getStatus(audioUrl);
              // Download entries appear only when the file is not queued, downloading, downloaded
              // or playing; download-and-play is also left out while the item is streaming.
              if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING &&
                  cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING)
                showD = true;
            }
            if (showD) {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }
          String audioUrl = item.uri;
          boolean showCD = audioCacheService != null &&
              audioCacheService.getStatus(audioUrl) == CacheItem.CacheState.DOWNLOADING;
          if (showCD) {
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          }
          audioUrl = item.uri;
          boolean showS = false;
          if (audioCacheService != null) {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(audioUrl);
            // Streaming is offered unless the item is already streaming, downloading, downloaded
            // or playing.
            if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING)
              showS = true;
          }
          if (showS) {
            menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
          }
          // isPlaying here means this row is the service's current item in this playlist, not that
          // audio is running.
          boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          if (isPlaying && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
          }
          if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else {
          boolean isPlaying = audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position);
          // This branch reads the playlist's recorded playbackState, which updateServicePlaylist
          // copies from the service, instead of asking the service.
          AudioService.PlaybackState playerState = playlist.playbackState;
          // Play is offered on every row except the one currently playing.
          if (!isPlaying || playerState != AudioService.PlaybackState.Playing) {
            menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
          }
          if (isPlaying) {
            if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
              menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlaybackState.Stopped) {
              menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCacheService.getProgress(item.uri) > 0) {
            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for items whose file is in the cache.
          if (item != null && audioCacheService.isCached(item.uri)) {
            menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast31624_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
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

  /**
   * Asks the static parentChecker whether the "material" parent can be reached.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * After the write-settings screen, retries the stored ringtone request if writing is now
   * allowed, and otherwise drops it. The case falls through, so the base class sees every result,
   * this one included.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQUEST_WRITE_SETTINGS:
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
          setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
      }
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the player control buttons. Play, pause and stop go to the service as intents.
   * Previous and next go to the service when it plays this playlist; otherwise they move the local
   * current index and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Starts at the playlist's current index, or at 0 when there is no playlist.
          playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          buildEventName();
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
        if (isPlayingThisPlaylist())
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist())
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle) {
        String message;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
          playOrder = Playlist.ShuffleMode.SHUFFLE;
          message = getString(R.string.audio_shuffle_is_on);
        }
        else {
          playOrder = Playlist.ShuffleMode.SEQUENTIAL;
          message = getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step; with no
        // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Returns true for every known group once its case has run, even when the case found nothing to
   * do; unknown groups return the base class result.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean ok = false;
    // Context menu items carry the list position as their item id and the action as their group id
    // (see onItemContextMenu), so the id is read back here as a playlist index. An id of -1
    // is not a row and goes to the base class untouched.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      case MENU_GROUP_SET_RINGTONE:
        // Setting a sound needs two grants: on API 23 and later, write-settings access first, then
        // storage writing. Each grant is resumed through the pending fields.
        if (ringtoneAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(RINGTONE_TYPE_RINGTONE, position);
          else
            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, position);
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(RINGTONE_TYPE_NOTIFICATION, position);
          else
            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, position);
        }
        break;
      case MENU_GROUP_SET_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings())
            setRingtoneWithPermission(RINGTONE_TYPE_ALARM, position);
          else
            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, position);
        }
        break;
      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              String trackDescription = describeTrack(trackItem);
              String title;
              // describeTrack returns a formatted string here; the app-name fallback is used only
              // when that string is empty.
              if (trackDescription.length() == 0)
                title = getString(R.string.listening_to, AppName.get(this, sectionIndex));
              else
                title = trackDescription;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case MENU_GROUP_SHOW_TRACK_INFO:
        if (playlist != null) {
          AudioItem infoItem = playlist.getItem(position);
          if (infoItem != null) {
            infoItem.trackType.isLiveStream();
            // The item is stored before showDialog, so onPrepareDialog for the progress dialog
            // finds it and starts the query.
            pendingTrackItem = infoItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem asyncItem = playlist.getItem(position);
          // Live streams are never downloaded. With a bound cache, this call differs from a plain
          // download only in its third argument, which is true here. Without a bound cache, the
          // same request goes as a DOWNLOAD intent with AUTOPLAY true, and
          // AudioCacheServiceReceiver starts playback on DOWNLOADED.
          if (asyncItem != null && asyncItem.isDownloadable() && !asyncItem.trackType.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(asyncItem.uri, false, true);
            }
            else {
              Intent downloadIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", asyncItem.uri);
              downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
            buildEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem downloadItem = playlist.getItem(position);
          if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(downloadItem.uri, false, false);
            }
            else {
              Intent downloadIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", downloadItem.uri);
              downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      case MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem cancelItem = playlist.getItem(position);
          if (cancelItem != null) {
            audioCacheService.cancelDownload(cancelItem.uri);
          }
        }
        break;
      case MENU_GROUP_STREAM:
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_GROUP_PLAY:
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_GROUP_PAUSE:
        // Pause and stop act only when the row is the service's current item in this playlist;
        // other rows are consumed with no effect.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case MENU_GROUP_REWIND:
        // Rewind seeks the active row to 0 and clears its saved progress; for any other row, only
        // the saved progress is cleared. The list is then redrawn so progress marks update.
        if (audioService != null && playlist != null) {
          boolean updateList = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            audioService.seekTo(0);
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(position), 0);
            updateList = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            updateList = true;
          }
          if (updateList) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case MENU_GROUP_DELETE:
        // Deletion goes straight to the bound cache, or as a DELETE intent when the cache is not
        // bound; the DELETED broadcast later shows the toast.
        if (playlist != null) {
          AudioItem deleteItem = playlist.getItem(position);
          if (deleteItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteDownload(deleteItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", deleteItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        // Unknown groups return the base result directly and skip ok = true.
        return super.onContextItemSelected(item);
      }
      ok = true;
    }
    else
      ok = super.onContextItemSelected(item);
    return ok;
  }

  /**
   * Sets up the list, restores the dialog and refresh state saved by onSaveInstanceState, then
   * obtains the playlist. The order matters, because the restored track info flags choose the
   * maximum age of the saved playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast31624_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // the player controls in audio_main's stub; their buttons call onClick
    ((android.view.ViewStub) findViewById(R.id.music_controls)).inflate();
    boolean wasGettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // True if a track info query or the result dialog was on screen before recreation.
      wasGettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    this.autoPlayPending = false;
    // When the manager is already loading, no second load is sent; its broadcast will deliver the
    // playlist.
    if (!Podcast31624_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast31624_track_types, R.array.Podcast31624_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Saved playlists younger than a day are reused unless track info is being restored.
        long maxAge = !showingTrackInfo && !wasGettingTrackInfo?
            86400000L : 0L;
        // 86400000 ms is 24 hours. PlaylistManagerReceiver handles the reply, and on
        // PLAYLIST_NOT_LOADED it expands the playlist instead.
        Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.action.LOAD", null, this, Podcast31624_PlaylistManager.class);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31624_playlist.json");
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
      }
      else {
        // A non-expandable playlist is built synchronously from the four track resource arrays and
        // shown at once, with no round trip through the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast31624/podcast_playlist_786943_547916_31624";
        Playlist.PlaylistExpander expander2 = expander.fromResources(this, R.array.Podcast31624_track_files,
            R.array.Podcast31624_track_titles, R.array.Podcast31624_track_descriptions,
            R.array.Podcast31624_track_types);
        expander2.origin = Playlist.PlaylistOrigin.MANUAL;
        expander2.shuffleMode = getPlayOrder();
        expander2.repeatMode = Playlist.RepeatMode.OFF;
        expander2.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624_Episode";
        playlist = expander2.build();
        refreshAdapter();
      }
    }
    else {
      // On a fresh start the flags are recomputed; after recreation the restored values stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast31624_track_types, R.array.Podcast31624_track_files);
        refreshNeeded = playlistExpandable;
      }
      // If the manager is in the middle of expanding, refresh progress is shown, deferred until
      // the menu exists.
      if (Podcast31624_PlaylistManager.isExpanding(this))
        expandRefreshAction();
    }
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdHelper.init();
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Creates the two managed dialogs; the base class handles any other id.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      dialog = builder.setTitle(R.string.audio_context_menu_track_info).
        setView(trackInfoView).
        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // Clearing the flag tells onSaveInstanceState and onPrepareDialog that the result is
            // no longer on screen.
            showingTrackInfo = false;
          }
        }).
        setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).
        create();
      return dialog;
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
      dialog = gettingTrackInfoDialog;
      gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
      gettingTrackInfoDialog.setIndeterminate(true);
      gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          // Cancelling the progress dialog cancels the query, forgets the item and removes the
          // dialog, so the next showDialog builds it afresh through onCreateDialog.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      return dialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * Pins or removes the share action, keeps the refresh item only when refreshNeeded is set, and
   * replays a deferred refresh-progress request now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        expandRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * Cancels any running track info query and drops the pending item and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * Returns true for handled items and otherwise asks the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean ok = false;
    switch (item.getItemId()) {
    // Opens the episode screen on the current track only when the service is playing this playlist
    // and an index is set; otherwise a toast says there is no current track.
    case R.id.goto_current_track:
      if (playlist != null && audioService != null) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        int index = playlist.getCurrentIndex();
        if (isCurrent && index != -1) {
          Intent showCurrentTrackIntent = new Intent(this, Podcast31624_Episode.class);
          showCurrentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          showCurrentTrackIntent.putExtra("TRACK_INDEX", index);
          Podcast31624_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(showCurrentTrackIntent);
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      ok = true;
      break;
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      ok = true;
      break;
    case R.id.refresh:
      // The scroll position is saved first, so refreshAdapter can restore it after the expanded
      // list arrives.
      savePosition();
      expandPlaylist();
      buildEventName();
      getActivityTitleForAnalytics();
      ok = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        ok = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        ok = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        ok = true;
      }
      break;
    // The share text prefers the service's now-playing text plus the current uri, then
    // describeTrack of the playlist's current item, then the app-name fallback. A now-playing text
    // equal to no_track is skipped, but the uri is still appended.
    case R.id.share: {
      String title = "";
      if (audioService != null && audioService.isTrackLoaded()) {
        String title2 = audioService.getNowPlayingText();
        if (title2 != null && title2.length() > 0 &&
            !title2.equals(getString(R.string.no_track))) {
          title = getString(R.string.listening_to, title2);
        }
        AudioItem current = audioService.getCurrentItem();
        if (current != null) {
          if (title.length() > 0)
            title += " ";
          title += current.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        title = describeTrack(playlist.getCurrentItem());
      }
      if (title.length() == 0)
        title = getString(R.string.listening_to, AppName.get(this, sectionIndex));
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, title);
      startActivity(shareIntent);
      ok = true;
      break;
    }
    case R.id.shuffle_mode_off: {
      Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    }
    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
      break;
    }
    // Stop is reported as handled even when no service is bound.
    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      ok = true;
      break;
    default:
      break;
    }
    return ok || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll and playback position every time the screen leaves the foreground, and ends
   * any configuration-change marking.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    this.configChanging = false;
  }

  /**
   * Fills the result dialog each time it is shown and, for the progress dialog, starts the
   * matching query.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        View heading, subheading;
        TextView text;
        // The title row always shows, using track_has_no_title when the title is empty. Each of
        // the five sections below shows its heading, divider and text only when its value is
        // non-empty.
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            title.setText(trackInfoTitle);
          else
            title.setText(getString(R.string.track_has_no_title));
        }
        heading = trackInfoView.findViewById(R.id.artist_heading);
        subheading = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (subheading != null)
            subheading.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (subheading != null)
            subheading.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        subheading = trackInfoView.findViewById(R.id.album_line);
        text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (subheading != null)
            subheading.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (subheading != null)
            subheading.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        subheading = trackInfoView.findViewById(R.id.year_line);
        text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (subheading != null)
            subheading.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (subheading != null)
            subheading.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        subheading = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (subheading != null)
            subheading.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (subheading != null)
            subheading.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        subheading = trackInfoView.findViewById(R.id.description_line);
        text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (subheading != null)
            subheading.setVisibility(View.VISIBLE);
          if (text != null) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so that the saved offset is applied after the view has been laid out.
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
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (subheading != null)
            subheading.setVisibility(View.GONE);
          if (text != null)
            text.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams are queried with ShoutcastInfoTask. Assets are read through a file
      // descriptor, and other items with StreamInfoTask. The callbacks show the result.
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          // A live stream whose uri equals lastBadHtml gets an empty result at once instead of a
          // new query.
          if (isDifferentFromLastHtml(item.uri)) {
            pendingTrackItem = item;
            Podcast31624$15 taskCallbacks = new Podcast31624$15(this, item);
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(taskCallbacks);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] {
                                  item.uri
            });
          }
          else
            showTrackInfo(item, DownloadResult.empty());
        }
        else {
          pendingTrackItem = item;
          Podcast31624$16 taskCallbacks = new Podcast31624$16(this, item);
          if (item.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskCallbacks);
            trackInfoTask = assetTask;
            try {
              String filename = item.uri;
              String baseFolder = playlist.folder;
              // An asset path joins the playlist folder and the uri: folder "media" and uri
              // "ep1.mp3" give "media/ep1.mp3", and a null or empty folder leaves "ep1.mp3".
              String path = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + filename : filename;
              assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
              });
            }
            catch (IOException e) {
              // If the asset cannot be opened, the task is dropped and the item is cleared before
              // the posted callback runs.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Podcast31624$17(this, item));
              }
            }
          }
          else {
            StreamInfoTask streamTask = new StreamInfoTask(taskCallbacks);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {
                               item.uri
            });
          }
        }
      }
      else if (handler != null) {
        handler.post(new Podcast31624$18(this));
      }
    }
  }

  /**
   * Shows goto_current_track only when the service plays this playlist and a current index exists.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentTrack != null) {
      if (playlist != null && audioService != null) {
        boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean hasCurrentTrack = playlist.getCurrentIndex() != -1;
        gotoCurrentTrack.setVisible(isThisPlaylist && hasCurrentTrack);
      }
      else
        gotoCurrentTrack.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the ringtone type from setRingtoneWithPermission. A denial, or an empty
   * grant array from an interrupted request, sets nothing. The pending fields are cleared for
   * every request code, including the codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case RINGTONE_TYPE_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case RINGTONE_TYPE_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case RINGTONE_TYPE_ALARM:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingPermissionRequest = -1;
    pendingPermissionItem = -1;
  }

  /**
   * Ads are refreshed on return only for expandable playlists.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable)
      AdHelper.refresh();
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
    // Marks the coming destruction as a configuration change; onPause clears the mark.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info and refresh state under the keys that onCreate reads back. The dialog
   * scroll offset is read from the live view only while the dialog is up; otherwise that key is
   * not written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Reads the preferred play mode, binds the audio and cache services and registers the four
   * receivers. Each step is guarded, so a repeated onStart does not bind or register twice.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    bindAudioService();
    if (!cacheBound && !cacheBindPending) {
      cacheBindPending = true;
      Intent startIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioCacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        registerReceiver(audioCacheReceiver, cacheFilter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, audioFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_LOADED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_SAVED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, audioFilter);
      }
    }
  }

  /**
   * Reverses onStart. The adapter loses its cache before the cache service is unbound, so rows do
   * not query an unbound service, and any refresh progress is collapsed because the menu may be
   * rebuilt.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving it.
    if (playlistExpandable && !Podcast31624_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheCleanupTask != null) {
      cacheCleanupTask.cancel(true);
      cacheCleanupTask = null;
    }
    // unbindService is also needed for a bind that has not connected yet, which is why
    // audioBindRequested is tested too.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache( (CacheList) null);
    }
    if (cacheBound || cacheBindPending) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindPending = false;
    }
    if (audioCacheReceiver != null) {
      unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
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
    collapseRefreshAction();
  }

  /**
   * A value of -1 means no accent colour was found, so the previous colour is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int accentColor, int textColor) {
    if (accentColor != -1) {
      toolbarColor = accentColor;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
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

  /**
   * Applies playlist results from Podcast31624_PlaylistManager. A loaded or expanded list replaces
   * the field with repeat OFF and the current play order, syncs the service, redraws the list and
   * rebuilds the menu. A list that could not be loaded is expanded instead.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean handToService = true;
      String action = intent.getAction();
      if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The list is handed to the player only when a service exists and it either has no
        // playlist or holds one the same as the list shown before this load. With no service the
        // flag is false, so the setPlaylist call below is skipped.
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          handToService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist loadedPlaylist = Podcast31624_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          updateServicePlaylist(playlist);
          refreshAdapter();
          // A loaded list is written back at once. An expanded list needs no save here, because
          // expandPlaylist asked the manager to save after expanding.
          savePlaylist();
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          handToService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playOrder = getPlayOrder();
        Playlist expandedPlaylist = Podcast31624_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          updateServicePlaylist(playlist);
          refreshAdapter();
          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Expansion is over, so refresh progress stops even when no list was delivered.
        collapseRefreshAction();
      }
      else if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
               "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31624.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws for a status name that PlaylistStatus does not define.
          switch (PlaylistStatus.valueOf(status)) {
          case ERROR_EXPANDING:
            collapseRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Reacts to cache changes. A status change redraws the list; a finished or already-cached
   * download with AUTOPLAY starts playing that track; a deletion of a file in this playlist shows
   * a toast; loading this activity's cache file reruns cleanup; an error shows its message.
   * Cancellations are ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String url = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
        if (url != null && url.length() > 0) {
          boolean startNow = false;
          // Autoplay needs the url to be in this playlist, so a download belonging to another
          // screen's list does not start playback here.
          int index = playlist != null? playlist.indexOfUri(url) : -1;
          if (index != -1) {
            if (intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false))
              startNow = true;
          }
          if (startNow) {
            if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setCacheEnabled(true);
            }
            // Playback is started by intent, so it works even when the audio service is not bound
            // yet; bindAudioService then connects unless a bind already exists or was requested.
            Intent playIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, Podcast31624.this, AudioService.class);
            playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index);
            playIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
            startService(playIntent);
            bindAudioService();
          }
        }
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
        String audioUrl = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
        if (audioUrl != null && audioUrl.length() > 0) {
          if (playlist != null && playlist.indexOfUri(audioUrl) != -1) {
              Toast.makeText(Podcast31624.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
        // Only a load of this activity's cache file, the name passed to switchCache, triggers
        // cleanup.
        if (filename != null && filename.equals("Podcast31624_cache.dat")) {
          cacheCleanupTask = Podcast31624.this.new CacheCleanupTask();
          if (cacheCleanupTask != null)
            cacheCleanupTask.execute(new Void[0]);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      else if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action) &&
               "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(Podcast31624.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this playlist. State changes redraw the
   * list, position changes update the seek bar and the time text, and errors are shown in the
   * track title view.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
        intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
        // seekBar is looked up here on first use, and again after onStop has cleared it.
        if (seekBar == null)
          seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
          if (timeCurrentView != null) {
            timeCurrentView.setText(TimeFormatter.format(seekPosition));
          }
        }
      }
      else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action) &&
               "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
        if (text != null) {
          setStatusText(text);
        }
      }
    }
  }

  /**
   * Off the main thread, reconciles this playlist's cache entries with the files on disk and with
   * the player's state, then redraws the list if anything changed. It takes a snapshot of the
   * three fields at the start, so later changes to them do not affect a running pass.
   */
  final class CacheCleanupTask extends AsyncTask {
    public CacheCleanupTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean needToUpdateCache = false;
      Playlist playlist = Podcast31624.this.playlist;
      AudioService audioService = Podcast31624.this.audioService;
      AudioCacheService audioCacheService = Podcast31624.this.audioCacheService;
      if (playlist != null && audioCacheService != null) {
        // When storage is not mounted, needToCleanCache is false, so the test below clears the
        // downloaded flag of every downloaded entry; when storage is mounted, only entries whose
        // file is missing lose the flag.
        boolean needToCleanCache = StorageUtils.isMounted();
        boolean needToQueueForDownload = StorageUtils.isAvailable();
        if (audioService != null) {
          boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
          // When another list is playing, sameItem is only ever used together with
          // playingThisList, so its value does not matter in that case.
          AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          // The loop stops early when the task is cancelled, for example by onStop.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean sameItem = item.matches(currentItem);
              if (audioCacheService.contains(url)) {
                CacheItem cacheItem = audioCacheService.getItem(url);
                // A downloaded entry whose file cannot be found is no longer marked as downloaded.
                if (cacheItem.downloaded && !(needToCleanCache && cachedFileExists(url))) {
                  audioCacheService.setFlag(url, false);
                  needToUpdateCache = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // When storage is available, queued entries are requested again as plain
                // downloads, skipping live streams and items that cannot be downloaded.
                if (needToQueueForDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream())
                    audioCacheService.download(item.uri, false, false);
                }
                else if (state == CacheItem.CacheState.PLAYING ||
                         state == CacheItem.CacheState.STREAMING) {
                  if (!playingThisList || !sameItem) {
                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    needToUpdateCache = true;
                  }
                }
              }
              // The current item's mark follows the service: STREAMING or PLAYING while it plays,
              // and PAUSED while it is paused; a stopped player leaves the mark unchanged.
              if (playingThisList && sameItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    needToUpdateCache = true;
                  }
                  else {
                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    needToUpdateCache = true;
                  }
                }
                else if (audioService.isPaused()) {
                  audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  needToUpdateCache = true;
                }
              }
            }
          }
        }
        else {
          // With no player bound, only the file check runs.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (audioCacheService.contains(url) && audioCacheService.getItem(url).downloaded &&
                  !(needToCleanCache && cachedFileExists(url))) {
                audioCacheService.setFlag(url, false);
                needToUpdateCache = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(needToUpdateCache);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      boolean needToUpdate = ( (Boolean) result).booleanValue();
      // A cancelled task redraws nothing; otherwise the list is redrawn only when a cache entry
      // changed.
      if (!isCancelled()) {
        if (needToUpdate && recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The three ringtone types also serve as permission request codes in onRequestPermissionsResult.
   */
  public static final int RINGTONE_TYPE_RINGTONE = 1;

  public static final int RINGTONE_TYPE_NOTIFICATION = 2;

  public static final int RINGTONE_TYPE_ALARM = 3;

  /**
   * Request code for the write-settings screen, checked in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids; each action needs its own value, because onContextItemSelected
   * switches on the group.
   */
  private static final int MENU_GROUP_PLAY = 15;

  private static final int MENU_GROUP_PAUSE = 16;

  private static final int MENU_GROUP_STOP = 17;

  private static final int MENU_GROUP_REWIND = 18;

  private static final int MENU_GROUP_DELETE = 19;

  private static final int MENU_GROUP_DOWNLOAD = 12;

  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

  private static final int MENU_GROUP_STREAM = 14;

  private static final int MENU_GROUP_SHARE = 4;

  private static final int MENU_GROUP_SET_RINGTONE = 1;

  private static final int MENU_GROUP_SET_NOTIFICATION = 2;

  private static final int MENU_GROUP_SET_ALARM = 3;

  private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;

  /**
   * Managed dialog ids used with showDialog, removeDialog and the dialog callbacks.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static final int DIALOG_TRACK_INFO = 2;

}
