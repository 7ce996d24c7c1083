/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and saved positions kept by a bound AudioCacheService. In onCreate
 * the playlist is either requested from the playlist manager service, when the track types call
 * for expansion, or built at once from resource arrays. The manager's answer comes back as a
 * broadcast that PlaylistManagerReceiver installs, syncs with the service and shows. onStart binds
 * both services and registers four receivers, and onStop undoes each of these, so the two methods
 * must stay paired. Context menu entries carry the action as their group id and the track index as
 * their item id.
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
import android.content.res.Resources;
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

public class Podcast31623 extends AndromoActivity implements View.OnClickListener, TrackListCallbacks.OnTrackSelectedListener,
        TrackListCallbacks.OnItemContextMenuListener {
    /**
     * The playlist file name goes to the playlist manager for load, expand and save. The cache
     * file name is passed to switchCache and is also the filter for LOADED broadcasts, so both
     * must stay unique to this screen.
     */
    private static final String PLAYLIST_FILENAME = "Podcast31623_playlist.json";
    private static final String CACHE_FILENAME = "Podcast31623_cache.dat";
    /**
     * Keys in this activity's private preferences, written together by savePosition. Of the three,
     * only the list index is read back, by refreshList, to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Managed dialog ids. Showing DIALOG_PROGRESS is what starts a track info fetch, in
     * onPrepareDialog, and the fetch ends by showing DIALOG_INFO.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * These three codes serve both as the runtime permission request code and as the pending
     * action stored in pendingRequestCode, so onRequestPermissionsResult can map each back to a
     * sound type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE = 50;
    /**
     * Assigned to the service's playerType and sent as the PLAYER_TYPE extra on every play or bind
     * intent from this screen.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 2;

    // Context menu group ids; the item id of each entry is the track index
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static, so it is shared by every instance. While true, onItemContextMenu offers the download
     * entries for remote tracks that are not yet cached.
     */
    private static boolean contextDownloadEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so after
     * onServiceDisconnected it can still hold the last service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A cache bind is issued only when both flags are false, and onStop unbinds when either is
     * true, so a bind that has not yet connected is released as well.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The latest sync task started by startCacheSync; onStop cancels this one.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Text and scroll offset for the info dialog. showTrackInfo fills them, onPrepareDialog shows
     * them, and they are saved and restored so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog for DIALOG_PROGRESS reads it to pick a
     * fetch task; it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingInfoItem;
    InfoTask infoTask;
    /**
     * A url compared by isNewHtml: a live stream whose url equals it skips the Shoutcast fetch and
     * shows the item's own fields instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types require the playlist manager to build the playlist; it selects the
     * load path in onCreate and gates the playlist save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the playlist and service are both ready, and the flag
     * is then cleared.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheList cacheList;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Passed to AppName.get when share text falls back to the app name.
     */
    int sourceId = -1;
    /**
     * -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    private Toast toast = null;
    private int windowColor = -536870913;
    private int statusBarColor = -536870913;
    /**
     * Same bound and requested pair as for the cache service, used by bindAudioService and
     * startPlayback and released in onStop.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * Ringtone, notification and alarm actions in onContextItemSelected run only when their flag
     * is set; sharing is governed by shareAllowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * While true, the share item is forced into the action bar with an icon; otherwise it is
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread; dialog work is posted to it so that it runs
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Reconciles this screen's playlist with the one held by the service. If the service's
     * playlist is non-empty and matches, the service's object is adopted so both share one current
     * index and state. If the service has none, or an empty one, this screen's playlist is handed
     * over. A different, non-empty playlist in the service is left alone.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
            audioServiceBound = true;
            hasPlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service is running same playlist - will continue using service playlist
                        playlist = servicePlaylist;
                        // Make sure service is using the playlist
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setCacheEnabled(isPlaylistMode());
                        isPlaylistMode();
                        // The adapter must show the adopted object, or rows would read a stale
                        // current index.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No current playlist set in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setCacheEnabled(isPlaylistMode());
                }
                isPlaylistMode();
                // Runs only after the service is known, so the sync can compare cache states with
                // what the service is playing.
                startCacheSync();
                if (pendingRefresh) {
                    startPlayback(0);
                    pendingRefresh = false;
                }
            }
            // Rebuilds the options menu so goto_current_track can appear now that the service is
            // reachable.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the next start or play can bind again.
            audioServiceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
            cacheServiceBound = true;
            // Activity should switch to dedicated cacheList for this feed/podcast/etc.
            audioCacheService.switchCache(CACHE_FILENAME);
            isPlaylistMode();
            // Caching is enabled only when the service is playing this same playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // recyclerView is set in onCreate, before onStart binds the service, so it is not null
            // here.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Each connect starts a fresh sync, which replaces the reference to any earlier task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The adapter is given a null cache so rows stop querying download states from a
            // service that has gone.
            cacheList = null;
            isPlaylistMode();
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheList) null);
            }
        }
    };

    // Toggles the visibility of the current time view
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means there is no loaded track, so the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast31623.this.progressUpdater, 1000L);
                    }
                } else {
                    hasPlayerControls();
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31623_activity_title);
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
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check is done by a ParentChecker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE:
                if (canWriteSettings()) {
                    // do the thing we were trying to do before we went away
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class gets every result, including REQUEST_WRITE.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onClick(final View v) {
        if (v != null) {
            final int buttonId = v.getId();
            if (buttonId == R.id.play) {
                // Start playback
                if (audioService != null) {
                    // The playlist is handed over before the play intent so the service plays from
                    // this screen's list; the index is the playlist's current one, or 0 with no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast31623.this, audioService.getClass());
                    serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast31623.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast31623.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (buttonId == R.id.prev) {
                // isServicePlayingPlaylist checks for a non-null service, so the service actions
                // here can be built from it.
                if (isServicePlayingPlaylist()) {
                    // Playlist is loaded in service, so let the service move to the previous track
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Podcast31623.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Playlist is not loaded in service
                    if (playlist != null) {
                        // The local playlist only changes its current index; no playback is
                        // started.
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast31623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    // Playlist is loaded in service, so let the service move to the next track
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, Podcast31623.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Playlist is not loaded in service
                    if (playlist != null) {
                        // MANUAL marks the advance as user-driven.
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast31623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode;
                final String message;
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
                // step. With no playlist the mode reads as OFF, so the first tap asks for
                // ONE_TRACK.
                final Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position;
        boolean itemSelected = true;
        position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    // Setting a sound needs write-settings access first (on API 23 and later) and
                    // then storage permission; each step stores the action and index in the
                    // pending fields.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        // The intent stays null when no item is found, so only the error toast is
                        // shown.
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareString = buildShareText(audioItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppName.get(Podcast31623.this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(Podcast31623.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast31623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Storing the item before showDialog is required: onPrepareDialog
                            // reads it to choose and start the fetch task.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Downloads only downloadable items that are not live streams. A bound cache
                // service downloads at once; otherwise a start intent carries the uri with
                // AUTOPLAY true, and the DOWNLOADED broadcast later starts playback in
                // AudioCacheServiceReceiver.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-and-play, but with autoplay off, so the file is only stored.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; with none, the entry does nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    // Stream and play share startPlayback; whether the track is read from cache or
                    // streamed is left to the services.
                    startPlayback(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY:
                    startPlayback(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current index, so a menu opened on another row cannot
                        // pause the wrong track.
                        final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingPlaylistTrack) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCacheEnabled(true);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Podcast31623.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingPlaylistTrack) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCacheEnabled(true);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast31623.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    // The current track seeks the player to 0 and also clears its saved progress.
                    // Any other track has only its saved progress cleared, which needs the cache
                    // service. The list redraws only when one of these happened.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateNeeded = false;
                        final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingPlaylistTrack) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateNeeded = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updateNeeded = true;
                            }
                        }
                        if (updateNeeded) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // A bound cache service deletes at once; otherwise the delete goes out
                            // as a start intent with the uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    itemSelected = super.onContextItemSelected(item);
                    break;
            }
        } else {
            itemSelected = super.onContextItemSelected(item);
        }
        return itemSelected;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31623_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the whole view when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Podcast31623.this);
        recyclerView.setLayoutManager(layoutManager);
        // the player controls in audio_main's stub; their buttons call onClick
        ((android.view.ViewStub) findViewById(R.id.music_controls)).inflate();

        boolean needToLoadLastPlayedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info data must be kept when a fetch was running or the info dialog was open at save
            // time.
            needToLoadLastPlayedTrackInfo = ((pendingInfoItem != null) ? true : showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so a playback request does not carry over from an earlier
        // instance.
        pendingRefresh = false;
        // Is playlist loading?
        final boolean playlistLoading = Podcast31623_PlaylistManager.isLoading(Podcast31623.this);
        // While the manager is still loading or expanding from an earlier instance, no new request
        // is sent; its broadcast will deliver the playlist.
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31623_track_types, R.array.Podcast31623_track_files);
            if (playlistExpandable) {
                // Request that playlist manager attempt to load saved playlist, or expand from source
                refreshNeeded = true; // allows refreshing podcast feed manually for this screen
                // Previously-loaded playlist information may be reused unless we are returning to the track info dialog
                long maxAge = (!showingTrackInfo && !needToLoadLastPlayedTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.action.LOAD", null,
                        Podcast31623.this, Podcast31623_PlaylistManager.class);
                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                // We can load the playlist right away, from resources
                final Playlist.PlaylistExpander playlistExpander;
                // The path is the folder and name joined by a slash, the same path loadPlaylist
                // uses; the resource arrays supply the files, titles, descriptions and types of
                // the tracks.
                playlistExpander = new Playlist.PlaylistExpander(Podcast31623.this);
                playlistExpander.path = "Podcast31623" + "/" + "podcast_playlist_786943_547916_31623";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(Podcast31623.this, R.array.Podcast31623_track_files, R.array.Podcast31623_track_titles, R.array.Podcast31623_track_descriptions, R.array.Podcast31623_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.activityClassName = Podcast31623_Episode.class.getName();
                playlist = resourceExpander.build();
                // Attaches the adapter at once, since no broadcast will arrive for a playlist
                // built from resources.
                refreshList();
            }
        } else {
            // Playlist is either loading or expanding.
            // If we are recreating activity from scratch, must recompute 'playlistExpandable'.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31623_track_types, R.array.Podcast31623_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast31623_PlaylistManager.isExpanding(Podcast31623.this)) {
                // Provide user feedback while expanding
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdHelper.init();
        // The display can be null, in which case lastRotation stays -1.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            case DIALOG_INFO:
                // build info dialog from scratch
                final LayoutInflater factory = LayoutInflater.from(Podcast31623.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // OK and cancel both clear the flag, so a recreated activity does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(Podcast31623.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_PROGRESS:
                // Start progress dialog for user feedback
                final ProgressDialog progressDialog = new ProgressDialog(Podcast31623.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel acts only while a task is running. removeDialog discards the
                        // managed dialog, so the next showDialog creates and prepares it again and
                        // starts a new fetch.
                        if (infoTask != null) {
                            // Cancel the task (and the dialog)
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The episode screen opens only when the service holds this playlist and a current
                // index exists. The intent carries only the index, so the playlist is handed over
                // through setCurrentPlaylist.
                if ((playlist != null) && (audioService != null)) {
                    final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingPlaylistTrack && (currentTrack != -1)) {
                        final Intent intent = new Intent(Podcast31623.this, Podcast31623_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31623_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast31623.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast31623.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode shuffleMode;
                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                // The message stays null, so setRepeatMode shows no toast, and the mode applies
                // only when a playlist exists.
                final Playlist.RepeatMode repeatMode;
                String message = null;
                if (item.getItemId() == R.id.repeat_mode_all) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                } else if (item.getItemId() == R.id.repeat_mode_off) {
                    repeatMode = Playlist.RepeatMode.OFF;
                } else {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                if (playlist != null) {
                    setRepeatMode(repeatMode, message);
                    handled = true;
                }
                break;
            case R.id.preferences:
                final Intent preferencesIntent = new Intent(Podcast31623.this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast31623.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh track list
                savePosition();
                loadPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, followed by the current item's uri. With
                // no loaded track it uses the playlist's current item, and with neither it falls
                // back to the app name.
                String shareString = "";
                if ((audioService != null) && audioService.isTrackLoaded()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string means no real title, so it
                    // is left out.
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareString = buildShareText(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppName.get(Podcast31623.this, sourceId));
                }
                final Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent2);
                handled = true;
                break;
            default:
                break;
        }
        return (handled || (super.onOptionsItemSelected(item)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv;
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // post a runnable to the ScrollView so it takes the restored position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the ScrollView has no laid-out content
                            // yet during prepare.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem item;
            item = pendingInfoItem;
            if (item != null) {
                // Live streams get a Shoutcast status query unless their url matches lastBadHtml,
                // in which case the info dialog opens with the item's own fields at once.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        final Podcast31623$15 listener = new Podcast31623$15(this, item);
                        final ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(listener);
                        // infoTask is set before execute so the progress dialog's cancel listener
                        // can stop the task.
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        // Already tried and failed for this feed
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // Not a live stream - get info about the track
                    final Podcast31623$16 listener = new Podcast31623$16(this, item);
                    // Asset tracks are read through an AssetFileDescriptor, other tracks by their
                    // uri string.
                    if (item.isAsset()) {
                        // Use AssetFileDescriptor trackInfo method
                        final AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(listener);
                        infoTask = trackInfoTask;
                        try {
                            String pathString = item.uri;
                            final String folderString = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            if ((folderString != null) && !"".equals(folderString)) {
                                pathString = folderString + "/" + pathString;
                            }
                            final AssetFileDescriptor descriptor = getAssets().openFd(pathString);
                            trackInfoTask.execute(descriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the info
                            // dialog opens with the item's own fields. The call is posted so it
                            // runs after this prepare step returns.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast31623$17(this, item));
                            }
                        }
                    } else {
                        // Use String path trackInfo method
                        final StreamInfoTask remoteTrackInfoTask = new StreamInfoTask(listener);
                        infoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            } else {
                // The removal, with its notice, is posted rather than done inside the prepare
                // callback of the same dialog.
                if (handler != null) {
                    handler.post(new Podcast31623$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if ((playlist != null) && (audioService != null)) {
                final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                if (isPlayingPlaylistTrack && (currentTrack != -1)) {
                    // playlist is loaded and we are allowed to show 'current track' screen
                    menuItem.setVisible(true);
                } else {
                    menuItem.setVisible(false);
                }
            } else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // pendingTrackIndex holds the track index stored by requestStoragePermission.
                // Only a grant of the single requested permission counts, and an empty result
                // array counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on every start, so a change made in the preferences
        // screen applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheBindRequested) {
            // start cache service
            cacheBindRequested = true;
            final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, Podcast31623.this, AudioCacheService.class);
            // BIND_AUTO_CREATE creates the cache service if it is not running; the connection
            // callback sets cacheServiceBound.
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // create broadcast receivers
        if (audioCacheServiceReceiver == null) {
            final IntentFilter audioCacheServiceIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
            audioCacheServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
            audioCacheServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
            audioCacheServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
            audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerIntentFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast31623_PlaylistManager.isSaving(Podcast31623.this)) {
            // Save latest playlist state
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbind and release player and cache services
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheList)null);
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        // unregister broadcast receivers
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        // The cached views are dropped here and looked up again by id on next use.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a restart does not resume the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int primaryDark) {
        // A swatch of -1 leaves the previous toolbar color in place.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(final int index) {
        if (index >= 0) {
            final Intent intent = new Intent(Podcast31623.this, Podcast31623_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast31623_PlaylistManager.setCurrentPlaylist(playlist);
            final ActivityLauncher releaseLauncher = new ActivityLauncher(Podcast31623.this, intent);
            AdHelper.showInterstitial(Podcast31623.this, releaseLauncher);
        }
    }

    @Override
    public void onItemContextMenu(final ContextMenu menu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
                    // Remote stream; present streaming or download options
                    if (contextDownloadEnabled) {
                        final String downloadPath = audioItem.uri;
                        final CacheItem.CacheState downloadState = audioCacheService.getStatus(downloadPath);
                        // Example: QUEUED, DOWNLOADING, DOWNLOADED and PLAYING show no download
                        // entries; STREAMING shows Download but hides Download and play, since the
                        // check below excludes it.
                        final boolean queueDownloadForPlayback = (downloadState != CacheItem.CacheState.QUEUED) && (downloadState != CacheItem.CacheState.DOWNLOADING) && (downloadState != CacheItem.CacheState.DOWNLOADED) && (downloadState != CacheItem.CacheState.PLAYING);
                        if (queueDownloadForPlayback) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final boolean cancelDownload = (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (cancelDownload) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // "Stream" option (plays now in preference to any background service)
                    final CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    final boolean queueStreamForPlayback = (streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING) && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING);
                    if (queueStreamForPlayback) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    final boolean isPlayingPlaylistTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlayingPlaylistTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track to be playing or paused; rewind needs a
                    // position above zero. Other rows offer rewind only when the cache holds saved
                    // progress above zero.
                    if (isPlayingPlaylistTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // local file or asset file, or downloaded file; present play options (etc.)
                    final boolean isPlayingPlaylistTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The state comes from the playlist, which syncServicePlaylist updates from
                    // the service, not from a fresh service query.
                    final AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play option (plays now in preference to any background service)
                    if (!isPlayingPlaylistTrack || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingPlaylistTrack) {
                        if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks present in the cache.
                    if ((audioItem != null) && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * With a title, the text is the title, then artist, album and date in brackets, then the url.
     * For example, title "Ep 1", artist "Host", no album and a parseable publication date give
     * "Ep 1 (Host, <date>) <url>". Without a title only the url is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildShareText(final AudioItem audioItem) {
        String shareString = "";
        if (audioItem != null) {
            // A null or empty title skips the brackets and uses the uri alone.
            shareString = audioItem.title;
            if ((shareString != null) && (shareString.length() > 0)) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.date;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                // Inside the brackets the parts join with ", " in the order artist, album, date; a
                // missing part is left out along with its comma.
                if (hasArtist || hasAlbum || hasYear) {
                    shareString = shareString + " (";
                    if (hasArtist) {
                        shareString = shareString + artist;
                        if (hasAlbum) {
                            shareString = shareString + ", " + album;
                        }
                        if (hasYear) {
                            // The publication date is parsed by DateParser and printed as an
                            // abbreviated date, not as the raw text.
                            shareString = shareString + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        shareString = shareString + album;
                        if (hasYear) {
                            shareString = shareString + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        shareString = shareString + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }
                    shareString = shareString + ")";
                }
                if (shareString.length() > 0) {
                    shareString = shareString + " ";
                }
                shareString = shareString + audioItem.uri;
            } else {
                // With neither title nor uri the inner text is empty.
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                    shareString = audioItem.uri;
                } else {
                    shareString = "";
                }
            }
        }
        return (getString(R.string.listening_to, shareString));
    }

    /**
     * Stores the action and index first, because the permission result arrives later in
     * onRequestPermissionsResult. When permission is missing and a rationale is due, a confirm
     * dialog comes first; OK asks the system, and Cancel or dismissal clears the pending pair.
     * When permission is already held, the sound is set at once.
     */
    private void requestStoragePermission(final int permissionReason, final int index) {
        pendingRequestCode = permissionReason;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Podcast31623.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast31623.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, since the dialog's callback runs
                                        // after this method has returned.
                                        ActivityCompat.requestPermissions(Podcast31623.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is due, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(Podcast31623.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionReason);
            }
        } else {
            switch (permissionReason) {
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The immediate path clears the pending pair itself, since no result callback will
            // come.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast31623.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when a fetch finishes, and on the paths that skip the fetch. The dialog work is
     * posted to the handler, so it runs on the main thread after the caller returns. It closes the
     * progress dialog, composes the info text, resets the scroll and opens DIALOG_INFO.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // Comparison is by reference with DownloadResult.empty(), so only that
                    // instance counts as no result.
                    if ((info != null) && (info != DownloadResult.empty())) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // Example: title "Ep" and stream title "Song" give "Ep", a blank line,
                            // then "Song".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online, zero as offline, followed by listener
                        // counts and bitrate, one per line.
                        trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null url counts as not new. Example: with lastBadHtml "u1", "u1" gives false and "u2"
     * gives true.
     */
    private boolean isNewHtml(final String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Stores the first completely visible row, or 0 when none is completely visible, and with a
     * playlist its playback state name and current index. commit writes synchronously, so the
     * values are on disk before the pause finishes.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, currentPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True only when the service exists and holds a playlist that isSameAs this one; every
        // caller that builds a service intent after it relies on the non-null service.
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaylist() {
        final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.action.SAVE", null,
                Podcast31623.this, Podcast31623_PlaylistManager.class);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over statically before the intent, because the intent carries
        // only the file name.
        Podcast31623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The first call creates the adapter, with this activity as context and as both listeners;
     * later calls swap in the new playlist and, when bound, the cache. The saved list index is
     * then restored, and pending playback may start.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Podcast31623.this, Podcast31623.this, Podcast31623.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31623));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int listIndex = 0;
            if (preferences != null) {
                listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                // Pending playback starts only while the service is stopped, or while it is
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylistTrack)) {
                    startPlayback(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is not entered and the result is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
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

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in a shared preferences file. A null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // One Toast is kept and reused, so quick repeated taps replace its text instead of
                // queueing more toasts.
                if (toast == null) {
                    toast = Toast.makeText(Podcast31623.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. The expander settings (path, origin, modes, episode class) are installed as the
     * current playlist before the intent is sent. The answer arrives as PLAYLIST_EXPANDED, or as
     * ERROR, and either one stops the animation started here.
     */
    private void loadPlaylist() {
        final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31623_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander;
        playlistExpander = new Playlist.PlaylistExpander(Podcast31623.this);
        playlistExpander.path = "Podcast31623" + "/" + "podcast_playlist_786943_547916_31623";
        playlistExpander.origin = Playlist.PlaylistOrigin.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.activityClassName = Podcast31623_Episode.class.getName();
        Podcast31623_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31623_track_files);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31623_track_titles);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31623_track_descriptions);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31623_track_types);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Expand playlist via playlist manager
        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void setAsSound(final int position, final int type) {
        // External storage must be mounted; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound; a toast names the requested type.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(Podcast31623.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A phone type of NONE, or no telephony service, counts as no telephony,
                        // which blocks ringtones but not notification or alarm sounds.
                        final boolean connected = ((telephonyManager != null) && (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
                        if (!connected && (type == RingtoneManager.TYPE_RINGTONE)) {
                            // Do not set ringtone on devices without telephony
                            Toast.makeText(Podcast31623.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The folder goes with the item so the service can locate asset
                            // tracks; the outcome comes back as a broadcast to
                            // SetRingtoneReceiver.
                            final Intent serviceIntent = new Intent(Podcast31623.this, SetRingtoneService.class);
                            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Podcast31623.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast31623.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast31623.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the pending pair, then explains the request in a dialog. OK opens the system screen
     * for this package with REQUEST_WRITE, and onActivityResult continues from there; Cancel or
     * dismissal clears the pair.
     */
    private void requestWriteSettingsPermission(final int permissionReason, final int index) {
        pendingRequestCode = permissionReason;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Android M WRITE_SETTINGS permission is special
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));
                                startActivityForResult(intent, REQUEST_WRITE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Below API 23 no special grant exists, so writing settings counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(Podcast31623.this) : true;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEvent() { return ("Podcast".toLowerCase() + "_event"); }

    /**
     * Fixed answers that make up this screen's setup: no player controls, no now-playing text,
     * playlist mode on, no autoplay and repeat off by default.
     */
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isPlaylistMode() {
        return true;
    }

    private static boolean shouldAutoPlay() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setTimeCurrentText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is stored as well as shown, so onSaveInstanceState can keep it across recreation.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Each call creates and runs a new task and replaces the stored reference, so onStop cancels
     * the one started last.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    // Hands the given playlist to the service, keeping the track the service is currently on
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the same object as this screen's, no index
                // mapping is needed. Otherwise a different playlist in the service is left
                // untouched, and a matching one has its current track located in the new list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // Service is running a different playlist - leave it alone
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on an item at index 3 of its list, and the refreshed
                    // feed has that item at index 4. The lookup by item, or else by uri, finds 4,
                    // and the new playlist's current index becomes 4.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's state so the menu rules based on
                // playbackState stay correct.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Sets the current index, takes the item from the adapter and, when the service is known,
     * hands it the playlist and sends a play intent for that index. A saved cache position of zero
     * or more goes along as SEEK_TO, so the track resumes where it stopped.
     */
    private void startPlayback(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setCacheEnabled(true);
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast31623.this, audioService.getClass());
                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress >= 0) {
                        // So that loaded track can seek to last saved position
                        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", progress);
                    }
                }
                startService(serviceIntent);
                // The title view is dropped so the next status text looks it up again.
                trackTitleView = null;
                // Binding with the play intent keeps the connection callbacks coming for this
                // screen.
                if (!audioServiceBound) {
                    audioBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * A bind is issued only when neither bound nor already requested, so repeated calls from
     * onStart and the receivers do not stack connections.
     */
    private void bindAudioService() {
        // Begin binding to Background Service
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, Podcast31623.this, AudioService.class);
            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Without the menu item yet, the request is remembered in progressPending and started by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the list. A completed download
     * with AUTOPLAY plays that track. A deletion of a playlist track shows a toast. A load of this
     * screen's cache file starts a sync. An error shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver  {
        @Override
        public final void onReceive(Context context, Intent intent) {
            isPlaylistMode();
            final String action = intent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status of a track changed
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Track was downloaded
                final String uriString = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0)) {
                    final int trackIndex = (playlist != null) ? playlist.indexOfUri(uriString) : -1;
                    // Example: the uri sits at index 2 and AUTOPLAY is true, so a play intent with
                    // TRACK_INDEX 2 is sent. A uri not in the playlist gives -1 and nothing plays.
                    if ((trackIndex != -1) && intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false)) {
                        // Queue playlist in service
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setCacheEnabled(isPlaylistMode());
                        }
                        final Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, Podcast31623.this, AudioService.class);
                        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        startService(serviceIntent);
                        // Binding afterwards lets the connection callbacks reconcile the playlist
                        // with the service.
                        bindAudioService();
                    }
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
                // Track was deleted from cache
                final String uriString = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
                if ((uriString != null) && (uriString.length() > 0) && (playlist != null) && (playlist.indexOfUri(uriString) != -1)) {
                    // Track is in playlist
                    Toast.makeText(Podcast31623.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
                // Loads of other screens' cache files are ignored.
                if ((fileName != null) && fileName.equals(CACHE_FILENAME)) {
                    // Cache service has loaded the info/status from file
                    // Sync cached items with list of Audio Items
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)) {
                // no meaningful action to report
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast31623.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A background pass that brings cache entries in line with the playlist and the player. It
     * clears the downloaded flags of missing files, downloads queued items when storage is
     * writable, and resets leftover PLAYING or STREAMING states. It returns true only when
     * something changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
            super();
        }

        // Executes in background thread
        @Override
        protected final Boolean doInBackground(Void... arg) {
            // The shared fields are read once, so UI thread changes do not affect this run.
            final Playlist playlist = Podcast31623.this.playlist;
            final AudioService audioService = Podcast31623.this.audioService;
            final AudioCacheService audioCacheService = Podcast31623.this.audioCacheService;
            boolean updated = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // Mounted storage allows checking whether downloaded files still exist; available
                // storage allows starting queued downloads.
                boolean storageCleanupEnabled = StorageUtils.isMounted();
                boolean autoDownloadEnabled = StorageUtils.isAvailable();
                if (audioService != null) {
                    final boolean isPlayingPlaylistTrack = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(), so no row counts as current.
                    final AudioItem currentItem = isPlayingPlaylistTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    // Clean up cached status from AudioItems
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each item, so onStop ends the pass within
                        // one item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uriString = audioItem.uri;
                            final boolean isCurrentItem = audioItem.matches(currentItem);
                            if (audioCacheService.contains(uriString)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag when storage is mounted
                                    // and its file still exists on disk. Otherwise the flag is
                                    // cleared in this pass.
                                    boolean deferCleanup = storageCleanupEnabled && ((audioCacheService != null) && (uriString != null) && (uriString.length() > 0) && (new File(audioCacheService.getFilePath(uriString)).exists()));
                                    if (!deferCleanup) {
                                        audioCacheService.setFlag(uriString, false);
                                        updated = true;
                                    }
                                }
                                // if autoDownload mode is set, download items that are queued but files not yet downloaded
                                final CacheItem.CacheState status = cacheItem.state;
                                if (autoDownloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Item should not be in Playing or Streaming state
                                    if (!isPlayingPlaylistTrack || !isCurrentItem) {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Reflect the service state for the current track
                            if (isPlayingPlaylistTrack && isCurrentItem) {
                                // Each match sets updated, even when the state was already the
                                // same, so the list redraws whenever this track is playing or
                                // paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Clean up cached status from AudioItems
                    final int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uriString = audioItem.uri;
                            if (audioCacheService.contains(uriString)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    boolean deferCleanup = storageCleanupEnabled && ((audioCacheService != null) && (uriString != null) && (uriString.length() > 0) && (new File(audioCacheService.getFilePath(uriString)).exists()));
                                    if (!deferCleanup) {
                                        audioCacheService.setFlag(uriString, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        // Executes in UI thread, after the syncing task
        @Override
        protected final void onPostExecute(final Boolean updated) {
            // Redraws only for a pass that finished uncancelled, changed something, and still has
            // a list to draw.
            if (!isCancelled() && updated && (recyclerView != null)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the ring-tone service's two result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver  {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * OFF repeat and the playback order, sync it to the service and refresh the list; LOADED also
     * saves it. NOT_LOADED asks for an expansion. EXPANDED and ERROR_EXPANDING stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver  {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Create or update main playlist from manager
                final boolean replacePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist newPlaylist = Podcast31623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync audio service to loaded playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Save the playlist
                    savePlaylist();
                    // Hands the playlist over again when the service held none or the old one;
                    // syncServicePlaylist left a different playlist alone.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    shouldAutoPlay();
                    hasPlayerControls();
                    isPlaylistMode();
                    // Update 'current track' menu item
                    supportInvalidateOptionsMenu();
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist; manager broadcasts an event with the new playlist
                loadPlaylist();
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist from manager
                final boolean replacePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist newPlaylist = Podcast31623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync audio service to loaded playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                    isPlaylistMode();
                    // Update 'current track' menu item
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31623.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts only while the service holds this playlist. State changes
     * redraw the list, position changes move the seek bar and time text, and errors replace the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                // Different playlist is in service; ignore any broadcasts
            } else {
                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
                    intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
                    // Track may have changed state from or to "In Progress"
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
                    // Track position changed; update UI as needed
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which shows as the start of the
                        // track.
                        final int position = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(formatTime(position));
                    } else {
                        hasPlayerControls();
                    }
                } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }
}
