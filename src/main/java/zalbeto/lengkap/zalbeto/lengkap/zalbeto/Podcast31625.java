/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays, and AudioCacheService keeps cached files and per-track
 * progress. The playlist comes back from Podcast31625_PlaylistManager, which loads, expands and
 * saves it and answers with broadcasts, or is built straight from the resource arrays when the
 * list is not expandable. onStart binds both services and registers four receivers, and onStop
 * unbinds and unregisters them, so all live syncing happens between those two calls. The
 * receivers, the service connections and CacheCleanupTask share the playlist, audioService and
 * audioCacheService fields and redraw the list through its adapter. Row context menus carry the
 * action as the group id and the track index as the item id, and the ringtone actions pass through
 * write-settings and storage permission steps held in pendingPermissionType and
 * pendingPermissionTrack.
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

/**
 * The activity is itself the click target for the player buttons and both list callbacks:
 * updateAdapter passes this three times to the PlaylistAdapter constructor. onItemContextMenu
 * builds the row menu that onContextItemSelected later decodes.
 */
public class Podcast31625 extends AndromoActivity implements View.OnClickListener, TrackListCallbacks.OnTrackSelectedListener, TrackListCallbacks.OnItemContextMenuListener {
    /**
     * When false, onItemContextMenu adds no download entries, but cancel and stream entries are
     * still offered.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background pass that brings cache entries back in line with the files on disk and with what
     * the audio service is actually playing. It returns a Boolean that is true when it rewrote any
     * entry, and onPostExecute redraws the list only then. startCacheCleanup creates it after
     * either service connects and after the LOADED broadcast for this cache file, and onStop
     * cancels it.
     */
    final class CacheCleanupTask extends AsyncTask {
        public CacheCleanupTask() {}

        /**
         * The work splits on whether the audio service is bound. With it, stale PLAYING and
         * STREAMING marks are reset, the current track's state is copied from the service and
         * queued downloads are started. Without it, only the downloaded flags are checked against
         * the files.
         */
        @Override protected final Object doInBackground(Object[] params) {
            // The shared fields are read once, so UI thread changes do not affect this run.
            Playlist playlist = Podcast31625.this.playlist;
            AudioService audioService = Podcast31625.this.audioService;
            AudioCacheService audioCacheService = Podcast31625.this.audioCacheService;
            boolean cacheUpdated;
            if(playlist != null && audioCacheService != null) {
                // When storage is not mounted, checkFiles is false and exists stays false, so
                // every downloaded entry of the playlist goes through setFlag(url, false) as if
                // its file were gone.
                boolean checkFiles = StorageUtils.isMounted();
                // QUEUED entries are started only when this is true; otherwise they stay queued
                // for a later pass.
                boolean autoDownload = StorageUtils.isAvailable();

                if(audioService != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, current is only used together with
                    // currentPlaylist, so every PLAYING or STREAMING entry of this list is set to
                    // STOPPED below.
                    AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    cacheUpdated = false;
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the scan between tracks rather than after the whole list.
                    for(int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean current = item.matches(currentItem);
                            // A URI with no cache entry skips the reconciliation below, but the
                            // current-track block after it still runs for that URI.
                            if(audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    boolean exists = false;
                                    // A downloaded entry counts as present only when its URI is
                                    // non-empty and the path the cache service gives for it exists
                                    // on disk.
                                    if(checkFiles && audioCacheService != null && url != null && url.length() > 0
                                            && new File(audioCacheService.getFilePath(url)).exists()) {
                                        exists = true;
                                    }
                                    if(!exists) {
                                        // A downloaded entry whose file is missing goes through
                                        // setFlag(url, false), and cacheUpdated makes
                                        // onPostExecute redraw the list.
                                        audioCacheService.setFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // The arguments (false, false) match the plain download action of
                                // menu group 12. Live streams and non-downloadable items stay
                                // queued.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Example: the service moved from track 3 to track 4 while
                                    // this screen was stopped. Track 3 still says PLAYING, is not
                                    // current, and becomes STOPPED here.
                                    if(!currentPlaylist || !current) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                            // This runs after the reset above and outside the contains check, so
                            // the current track's status is always rewritten from the live service
                            // state. When the service is neither playing nor paused, the status is
                            // left alone. cacheUpdated becomes true on every run while playing or
                            // paused, so the list redraws even when nothing changed.
                            if(currentPlaylist && current) {
                                if(audioService.isPlaying()) {
                                    // A playing service that streams marks the row STREAMING,
                                    // otherwise PLAYING; onItemContextMenu reads these states when
                                    // it decides whether to offer the Stream and Download entries.
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service the pass cannot tell which track is current,
                    // so it only checks downloaded flags against the files and leaves play states
                    // alone.
                    int n = playlist.size();
                    cacheUpdated = false;
                    for(int i = 0; i < n && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if(cacheItem.downloaded) {
                                    boolean exists = false;
                                    if(checkFiles && audioCacheService != null && url != null && url.length() > 0
                                            && new File(audioCacheService.getFilePath(url)).exists()) {
                                        exists = true;
                                    }
                                    if(!exists) {
                                        audioCacheService.setFlag(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // A missing playlist or cache service means nothing is checked and the list is not
                // redrawn.
                cacheUpdated = false;
            }
            return cacheUpdated;
        }

        /**
         * AsyncTask calls this instead of onPostExecute for a cancelled run, so nothing is
         * redrawn.
         */
        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean)result;
            // isCancelled is checked again because the task can be cancelled after doInBackground
            // has returned.
            if(!this.isCancelled() && cacheUpdated && Podcast31625.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast31625.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService result actions that onStart registers it for.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Reacts to AudioCacheService broadcasts while the screen is started. It reads recyclerView
     * without a null check, which relies on onCreate setting it before onStart registers this
     * receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change of any cached URI redraws the whole list, since the adapter was
                // given the cache service.
                RecyclerView.Adapter adapter = Podcast31625.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The URI names the download that finished; a null or empty extra is ignored.
                String url = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
                if(url != null && url.length() > 0) {
                    int index;
                    if(Podcast31625.this.playlist != null) {
                        index = Podcast31625.this.playlist.indexOfUri(url);
                    } else {
                        index = -1;
                    }
                    // Playback starts only when the URI is in this playlist and the AUTOPLAY extra
                    // is true, as in the download intent that menu group 11 sends when the cache
                    // service is not bound. Example: a URI at index 4 with AUTOPLAY true starts
                    // track 4; a missing AUTOPLAY defaults to false, and only the cache state
                    // changes.
                    if(index != -1 && intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false)) {
                        // With a bound service the playlist and cache mode are set first, so the
                        // PLAY intent's track index points into this playlist.
                        if(Podcast31625.this.audioService != null) {
                            Podcast31625.this.audioService.setPlaylist(Podcast31625.this.playlist);
                            Podcast31625.this.audioService.playerType = 2;
                            Podcast31625.this.audioService.setCacheEnabled(true);
                        }
                        // A fixed PLAY action string is used instead of getPlayAction, so this
                        // also works while audioService is still null. bindAudioService afterwards
                        // does nothing if a bind is already done or pending.
                        Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, Podcast31625.this, AudioService.class);
                        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                        Podcast31625.this.startService(serviceIntent);
                        Podcast31625.this.bindAudioService();
                    }
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
                // Deleting a URI that is not in this playlist shows no toast.
                if(url != null && url.length() > 0 && Podcast31625.this.playlist != null
                        && Podcast31625.this.playlist.indexOfUri(url) != -1) {
                    Toast.makeText(Podcast31625.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
                // Only the load of this activity's own cache file, the name passed to switchCache
                // in cacheConnection, starts a cleanup pass and a redraw.
                if(cacheFileName != null && cacheFileName.equals("Podcast31625_cache.dat")) {
                    Podcast31625.this.startCacheCleanup();
                    RecyclerView.Adapter adapter = Podcast31625.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
                // Null or empty error messages produce no toast.
                if(message != null && message.length() > 0) {
                    Toast.makeText(Podcast31625.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every action is dropped unless the service is playing this playlist, so events about another
     * playlist never move this screen's seek bar or redraw its list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Podcast31625.this.isPlayingThisPlaylist()) {
                // STATE_CHANGED redraws the list so the rows follow the new playback state.
                if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
                    intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast31625.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action)) {
                    // onStop sets the seek bar to null, so it is looked up again here.
                    if(Podcast31625.this.seekBar == null) {
                        Podcast31625.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(Podcast31625.this.seekBar != null) {
                        // The position defaults to 0 when the extra is missing, and the same value
                        // feeds both the bar and the time label.
                        int seekPosition = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
                        Podcast31625.this.seekBar.setProgress(seekPosition);
                        Podcast31625.this.showCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
                    // The error text replaces the track title through showStatus, which also keeps
                    // it in statusText so it survives recreation.
                    if(message != null) {
                        Podcast31625.this.showStatus(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the PlaylistManager results for this podcast. LOADED and EXPANDED both take the
     * manager's current playlist, set repeat to OFF and the resolved shuffle mode, hand the list
     * to the service and redraw. NOT_LOADED falls back to expanding from the resources, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service is bound and holds either no playlist or one
                // that isSameAs the old one. Example: an unbound service gives false, a service
                // with a null playlist gives true, and a service playing a different playlist
                // gives false, so that playlist is left untouched.
                boolean wasPlaying = !(Podcast31625.this.audioService == null
                        || Podcast31625.this.audioService.getPlaylist() != null && !Podcast31625.this.audioService.getPlaylist().isSameAs(Podcast31625.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast31625.this.resolveShuffleMode();
                // A null result leaves this.playlist and the screen unchanged.
                Playlist playlist = Podcast31625_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Podcast31625.this.playlist = playlist;
                    Podcast31625.this.playlist.repeatMode = repeatMode;
                    Podcast31625.this.playlist.shuffleMode = shuffleMode;
                    // The service gets the new list before updateAdapter redraws, so a row's
                    // current index matches what the service plays.
                    Podcast31625.this.attachPlaylistToService(Podcast31625.this.playlist);
                    Podcast31625.this.updateAdapter();
                    // Only the LOADED path saves here. The EXPANDED path relies on
                    // SAVE_AFTER_EXPANDING, which expandPlaylist sets to true.
                    Podcast31625.this.savePlaylist();
                    if(wasPlaying) {
                        Podcast31625.this.audioService.setPlaylist(Podcast31625.this.playlist);
                        Podcast31625.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so onPrepareOptionsMenu checks the
                    // go-to-current-track item again.
                    Podcast31625.this.supportInvalidateOptionsMenu();
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the manager rebuilds the list from the
                // resource arrays, and PLAYLIST_EXPANDED or ERROR follows.
                Podcast31625.this.expandPlaylist();
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the LOADED branch.
                boolean wasPlaying = !(Podcast31625.this.audioService == null
                        || Podcast31625.this.audioService.getPlaylist() != null && !Podcast31625.this.audioService.getPlaylist().isSameAs(Podcast31625.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast31625.this.resolveShuffleMode();
                Playlist playlist = Podcast31625_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Podcast31625.this.playlist = playlist;
                    Podcast31625.this.playlist.repeatMode = repeatMode;
                    Podcast31625.this.playlist.shuffleMode = shuffleMode;
                    Podcast31625.this.attachPlaylistToService(Podcast31625.this.playlist);
                    Podcast31625.this.updateAdapter();
                    if(wasPlaying) {
                        Podcast31625.this.audioService.setPlaylist(Podcast31625.this.playlist);
                        Podcast31625.this.audioService.playerType = 2;
                    }
                    Podcast31625.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist came back from the manager.
                Podcast31625.this.stopRefreshAnimation();
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect; other statuses
                    // are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            Podcast31625.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * With these three false, context-menu groups 1 to 3 do nothing in onContextItemSelected, and
     * onItemContextMenu never adds them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates menu group 4, both when the row menu is built and when the choice is handled.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set when the audio connection connects and kept after a disconnect; only onDestroy clears
     * it, so a non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. Its onServiceDisconnected leaves the field set but detaches the
     * service from the adapter.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast31625.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * cacheServiceBound is true once the connection is made, and cacheBindStarted once bindService
     * was called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still waiting to connect is released too.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindStarted;
    /**
     * The latest cleanup task, kept so onStop can cancel it.
     */
    private Podcast31625.CacheCleanupTask cacheCleanupTask;

    private int sentinelValue = 0xDFFFFFFF;
    private int otherSentinelValue = 0xDFFFFFFF;

    /**
     * -1 means no ringtone request is pending. Otherwise it is 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers used as permission request codes so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index waiting for that permission; it is cleared together with the type when a request
     * is refused, cancelled or completed.
     */
    private int pendingPermissionTrack = -1;

    /**
     * The playlist on screen. The receivers and the audio connection may replace this reference
     * with the manager's or the service's instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheList cacheSnapshot;
    /**
     * Read from PodcastPreferences at each onStart.
     */
    private PlayMode preferredPlayerType = PlayMode.STREAM;
    /**
     * Built in the constructor. The same objects go to bindService and unbindService, which is how
     * the framework matches an unbind to its bind.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Updated by onToolbarSwatchReady unless the swatch colour is -1.
     */
    private int toolbarColor;
    /**
     * Looked up lazily; onStop clears it so the next position update finds the view again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Held between onCreateOptionsMenu and the spinner calls; null before the menu is built or
     * when refresh is removed from it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast is reused by setRepeatMode, so quick taps update the same toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Toggles the time label between visible and invisible on each run.
     */
    private BlinkController blinkTask;
    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms while the service
     * reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Created with the activity, on the thread that constructs it, and used to post dialog work
     * from the track-info callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Last status message; saved under "StatusText" and shown again in onCreate.
     */
    private String statusText;
    /**
     * audioServiceBound is set on connect and cleared on disconnect or in onStop.
     * audioBindRequested marks a bind call not yet undone, so bindAudioService does not bind
     * twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Flips on every blink run.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * starts the spinner then. Saved under "StartProgressWhenActionReady".
     */
    private boolean progressStartPending;
    /**
     * When true, the first track is played once the service and playlist are ready; onCreate
     * resets it to false.
     */
    private boolean selectionRefreshPending;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Whether the manager can expand the track list; onStop checks it before saving, and onRestart
     * checks it too.
     */
    private boolean playlistExpandable;
    /**
     * Track-info dialog state. showTrackInfo fills these fields, onPrepareDialog shows them in
     * dialog 2, and onSaveInstanceState keeps them so an open dialog survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description. It is read from the live view when saving and reapplied by
     * a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; null once showTrackInfo runs or the fetch is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Passed to AppName.get for the share fallback text.
     */
    int shareIndex = -1;
    /**
     * The running info fetch, cancelled from the progress dialog and in onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch came back empty. hasNewHtml compares
     * against it so the same stream is not fetched again. It is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Cached title view; onStop and playTrack clear it so it is looked up again.
     */
    private TextView trackTitleView;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void showStatus(String string) {
        this.statusText = string;

        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.trackTitleView != null) {
            this.trackTitleView.setText(string);
        }
    }

    /**
     * Same lazy lookup as showStatus; without the view the text is dropped.
     */
    private void showCurrentTime(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Each call starts a new task and stores it for onStop to cancel; a run already in progress is
     * not cancelled here.
     */
    private void startCacheCleanup() {
        this.cacheCleanupTask = new Podcast31625.CacheCleanupTask();
        if(this.cacheCleanupTask != null) {
            this.cacheCleanupTask.execute(new Void[0]);
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist isIdentical to this.playlist, the index search is
                // skipped and only the state is copied.
                if(!audioPlaylist.isIdentical(this.playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // before setPlaylist.
                    if(!audioPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // with indexOf and then by URI. Example: the service plays item X at index 5
                    // of its old list, and X sits at index 7 after expansion, so the new list's
                    // current index becomes 7.
                    int audioPlaylistIndex = audioPlaylist.getCurrentIndex();
                    if(audioPlaylistIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioPlaylistIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            audioPlaylistIndex = playlist.indexOf(currentItem);
                            if(audioPlaylistIndex == -1) {
                                audioPlaylistIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioPlaylistIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's current index as it
                    // was.
                    if(playlist.isValidIndex(audioPlaylistIndex)) {
                        playlist.setCurrentIndex(audioPlaylistIndex);
                    }
                }
                // Copies the service's state into the playlist. onItemContextMenu reads
                // playlist.playbackState rather than asking the service.
                playlist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, which hands this one over without any
            // index search.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Plays one row. The playlist index moves first and the item comes from the adapter. A PLAY
     * intent then goes to the service with the index and, when the cache has progress for the URI,
     * a SEEK_TO so playback resumes there. Without a bound service only the playlist index
     * changes. recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);

            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index);
            if(this.audioCacheService != null) {
                int cachePosition = this.audioCacheService.getProgress(item.uri);
                // Any value of 0 or more is sent as SEEK_TO; a negative value sends none.
                if(cachePosition >= 0) {
                    serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", cachePosition);
                }
            }

            this.startService(serviceIntent);

            // Cleared so the next showStatus looks the title view up again.
            this.trackTitleView = null;
            // audioService stays set after onServiceDisconnected, so the bound flag, not the
            // reference, decides whether to bind again.
            if(!this.audioServiceBound) {
                this.audioBindRequested = true;
                // The play intent also serves as the bind intent.
                this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks Podcast31625_PlaylistManager to rebuild this list from the four resource arrays and
     * save it as Podcast31625_playlist.json. First the manager's current playlist is set to one
     * built with this podcast's path, origin, modes and episode activity, but without the
     * fromResources step that onCreate uses; the arrays travel in the intent instead. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast31625_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast31625/podcast_playlist_786943_547916_31625";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625_Episode";
        Podcast31625_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31625_track_files);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31625_track_titles);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31625_track_descriptions);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31625_track_types);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31625_playlist.json");
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position saved by savePreferences. The cache service may still be null when the
     * adapter is created; cacheConnection hands it to the adapter when it connects.
     */
    private void updateAdapter() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast31625));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if(this.audioCacheService != null) {
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }
            // listIndex defaults to 0 on the first run, so the list opens at the top.
            // getPreferences is the activity's own file, matching savePreferences.
            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if(this.selectionRefreshPending && this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isCurrent), since && binds tighter.
                // Example: a service paused on this same playlist keeps its track, while a stopped
                // service, or one paused on another playlist, starts this list at track 0.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }
                this.selectionRefreshPending = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local starts with, so every playlist this screen builds or
     * receives gets sequential order.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that becomes 0. playbackState must be non-null here, since name() is
     * called on it.
     */
    private void savePreferences() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    Playlist playlist = this.playlist;
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that isSameAs the one shown; the receivers
     * and the prev and next buttons branch on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Both buttons share one listener that switches on which; backing out of the dialog goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound. Without storage permission
     * it shows the rationale dialog or requests the permission straight away, with type as the
     * request code, and onRequestPermissionsResult then finishes the job from the pending fields.
     * With permission already granted it calls setAsRingtone at once and clears the pending
     * request.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Anything but the positive button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast31625.this.pendingPermissionType = -1;
                                Podcast31625.this.pendingPermissionTrack = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Podcast31625.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast31625.this.pendingPermissionType);
                                break;
                            }
                            default: {
                                Podcast31625.this.pendingPermissionType = -1;
                                Podcast31625.this.pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        Podcast31625.this.pendingPermissionType = -1;
                        Podcast31625.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types.
            // Any other value does nothing but still clears the pending request.
            switch(type) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * First step when write-settings access is missing. The pending request is recorded and the
     * user is offered the system screen, whose result comes back to onActivityResult as request
     * code 50 and retries from requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast31625.this.pendingPermissionType = -1;
                        Podcast31625.this.pendingPermissionTrack = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        settingsIntent.setData(Uri.parse("package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));
                        Podcast31625.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    default: {
                        Podcast31625.this.pendingPermissionType = -1;
                        Podcast31625.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                Podcast31625.this.pendingPermissionType = -1;
                Podcast31625.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The menu item may not exist yet because onCreateOptionsMenu runs after onCreate, so the
     * request is kept in progressStartPending and replayed there.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a spinner requested before the menu existed is not started
     * later.
     */
    void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * The save intent carries only the file name; the playlist to save is put in the manager's
     * static current playlist just before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.SAVE", null, this, Podcast31625_PlaylistManager.class);
        serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31625_playlist.json");
        Podcast31625_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    /**
     * Binds with a START intent unless a bind is done or already requested. The flag is set before
     * bindService, so a second call while connecting does nothing.
     */
    private void bindAudioService() {
        if(!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setAsRingtone(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. The checks run in order: storage
        // mounted, a playlist present, a valid index, not a live stream and, for ringtones only, a
        // phone radio. Each failure ends in a toast; when all pass, SetRingtoneService gets the
        // item, the playlist folder and the RingtoneManager type.
        if("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        // The toast names the sound type, so a live stream picked as an alarm
                        // mentions the alarm sound.
                        String string = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)});
                        Toast.makeText(this, string, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
                        // On a device without a phone radio only the ringtone is refused; notification
                        // and alarm sounds still go through. A missing TelephonyManager counts as a
                        // phone.
                        boolean onCellNetwork = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if(onCellNetwork || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException. The callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    /**
     * Returns "podcast_event".
     */
    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml holding a
     * stream's URI, reopening that stream's info returns false, and onPrepareDialog fills the
     * dialog without fetching.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Builds the share text for one item. With a title it is the title, then album, artist and
     * formatted date in parentheses when any of them is present, then a space and the URI; without
     * a title it is the URI, or empty. The result is wrapped in the listening_to string. Example:
     * title "Ep 1" and artist "Ann", with no album or date, give "Ep 1 (Ann) " followed by the
     * URI.
     */
    private String describeItem(AudioItem item) {
        String description;
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date without a time. parse must return a non-null date,
                            // since getTime is called on it.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // title is non-empty here because of the check above, so a space always separates
                // it from the URI.
                if(title.length() > 0) {
                    title += " ";
                }
                description = title + item.uri;
            } else {
                String streamUri = item.uri;
                if(streamUri != null && streamUri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Fills the track-info fields and swaps the progress dialog 3 for the info dialog 2. The work
     * is posted to uiHandler, so it runs on the handler's thread whichever thread the fetch
     * callback uses. The task and item are cleared first, so onSaveInstanceState stops saving the
     * pending item and the progress dialog's cancel listener does nothing.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        Handler uiHandler = this.uiHandler;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override public final void run() {
                    Podcast31625.this.removeDialog(3);
                    // Any result other than DownloadResult.empty(), which onPrepareDialog passes
                    // when it skips a fetch, adds the stream title and the listener and bitrate
                    // lines.
                    if(result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String extraDescription = result.getStreamTitle();
                        StringBuilder cb = new StringBuilder();
                        // A non-empty stream title goes under the item title after a blank line;
                        // otherwise the item title stands alone.
                        if(extraDescription.length() > 0) {
                            cb.append(item.title).append(newLine).append(newLine).append(extraDescription);
                            Podcast31625.this.trackInfoTitle = cb.toString();
                            cb.setLength(0);
                        } else {
                            Podcast31625.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, and zero as offline.
                        cb.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        cb.append(newLine).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        cb.append(newLine).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        cb.append(newLine).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        cb.append(newLine).append(getString(R.string.metadata_bitrate, result.bitrate));
                        Podcast31625.this.trackInfoShoutcast = cb.toString();
                    } else {
                        Podcast31625.this.trackInfoTitle = item.title;
                        Podcast31625.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for every result shown this way.
                    Podcast31625.this.trackInfoArtist = "";
                    Podcast31625.this.trackInfoAlbum = "";
                    Podcast31625.this.trackInfoYear = "";
                    Podcast31625.this.trackInfoDescription = item.description;
                    // Reset to 0 so a new dialog opens at the top of the description.
                    Podcast31625.this.trackInfoScrollY = 0;
                    Podcast31625.this.showingTrackInfo = true;
                    Podcast31625.this.showDialog(2);
                    Podcast31625.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, then stores its name under
     * REPEAT_MODE in the shared "SoundBoardActivity" preferences file, not in the activity's own
     * getPreferences file. A null or empty statusText skips the toast, which is how the
     * options-menu actions stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = this.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity", Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(statusText != null && statusText.length() > 0 && statusText != null && statusText.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(statusText);
                this.toast.show();
            }
        }
    }

    /**
     * The connections and runnables are built here, so they exist before onStart first binds.
     */
    public Podcast31625() {
        this.audioConnection = new ServiceConnection() {

            @Override public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder hands out the service through serviceReference; the null check below
                // covers get() returning null.
                Podcast31625.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                Podcast31625.this.audioServiceBound = true;

                if(Podcast31625.this.playlist != null && Podcast31625.this.audioService != null) {
                    Playlist audioPlaylist = Podcast31625.this.audioService.getPlaylist();
                    // A non-empty service playlist that isSameAs this one replaces this.playlist,
                    // so the screen shows the service's current index and state; a different
                    // playlist in the service is left alone. An empty or missing one is replaced
                    // by this playlist.
                    if(audioPlaylist != null && audioPlaylist.size() != 0) {
                        if(Podcast31625.this.playlist.isSameAs(audioPlaylist)) {
                            Podcast31625.this.playlist = audioPlaylist;
                            Podcast31625.this.audioService.playerType = 2;
                            Podcast31625.this.audioService.setCacheEnabled(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)Podcast31625.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    } else {
                        Podcast31625.this.audioService.setPlaylist(Podcast31625.this.playlist);
                        Podcast31625.this.audioService.playerType = 2;
                        Podcast31625.this.audioService.setCacheEnabled(true);
                    }
                    // Cleanup runs now that the current track can be known; a pending first-track
                    // play starts here if updateAdapter could not start it earlier.
                    Podcast31625.this.startCacheCleanup();
                    if(Podcast31625.this.selectionRefreshPending) {
                        Podcast31625.this.playTrack(0);
                        Podcast31625.this.selectionRefreshPending = false;
                    }
                }
                Podcast31625.this.supportInvalidateOptionsMenu();
            }

            @Override public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps pointing at the old service until
                // onDestroy.
                Podcast31625.this.audioServiceBound = false;
            }

        };
        this.cacheConnection = new ServiceConnection() {

            @Override public final void onServiceConnected(ComponentName className, IBinder service) {
                Podcast31625.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Podcast31625.this.cacheServiceBound = true;
                // The cache file name is the one the LOADED branch of AudioCacheServiceReceiver
                // waits for.
                Podcast31625.this.audioCacheService.switchCache("Podcast31625_cache.dat");
                // Cache use is switched on only when the service is playing this playlist.
                if(Podcast31625.this.audioService != null && Podcast31625.this.playlist != null
                        && Podcast31625.this.playlist.isSameAs(Podcast31625.this.audioService.getPlaylist())) {
                    Podcast31625.this.audioService.setCacheEnabled(true);
                }
                // The adapter is given the cache, then a cleanup pass reconciles the entries for
                // this list.
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast31625.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCache(Podcast31625.this.audioCacheService);
                }
                Podcast31625.this.startCacheCleanup();
            }

            @Override public final void onServiceDisconnected(ComponentName name) {
                Podcast31625.this.cacheServiceBound = false;
                Podcast31625.this.cacheSnapshot = null;
                // Detaching the cache from the adapter mirrors what onStop does before it unbinds.
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast31625.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCache((CacheList)null);
                }
            }

        };
        // Each run flips timeBlinkVisible, so two runs make one full blink.
        this.blinkTask = new BlinkController(new Runnable() {

            @Override public final void run() {
                TextView timeCurrentView = Podcast31625.this.timeCurrentView;
                if(timeCurrentView != null) {
                    // INVISIBLE keeps the layout space, so the time blinks without shifting the views
                    // beside it.
                    if(Podcast31625.this.timeBlinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Podcast31625.this.timeBlinkVisible = !Podcast31625.this.timeBlinkVisible;
                }
            }
        });
        // Sets the bar to -1 and shows "0:00" when the service reports no position. It reschedules
        // itself on the seek bar only while the service is playing, so pausing or stopping ends
        // the loop.
        this.progressUpdater = new Runnable() {

            @Override public final void run() {
                AudioService audioService = Podcast31625.this.audioService;
                if(audioService != null) {
                    SeekBar seekBar = Podcast31625.this.seekBar;
                    if(seekBar != null) {
                        int position = audioService.getPosition();
                        if(position != -1) {
                            seekBar.setProgress(position);
                            Podcast31625.this.showCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            Podcast31625.this.showCurrentTime("0:00");
                        }
                        if(audioService.isPlaying()) {
                            seekBar.postDelayed(Podcast31625.this.progressUpdater, 1000L);
                        }
                    }
                }
            }

        };
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not used: canWriteSettings is asked again, and if access is now granted the
     * storage step runs with the pending type and track.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from the activity_000_classes array.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * audio_main holds the recycler and the music_controls stub that onCreate inflates.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the player buttons. Play, pause and stop need a bound service and do nothing without
     * one. Previous and next go to the service when it plays this playlist; otherwise they move
     * this playlist's own index and redraw, so the change shows in the list without starting
     * playback.
     */
    @Override public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;

                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index is the track to play; without a playlist, index
                    // 0 is sent.
                    serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                    this.startService(serviceIntent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                // The current repeat mode is read from the playlist, or taken as OFF without one.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
        // A swatch of -1 leaves the previous toolbarColor in place.
        if(swatchBackgroundColor != -1) {
            this.toolbarColor = swatchBackgroundColor;
        }
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast31625_activity_title);
    }

    /**
     * Runs the row action chosen from the menu built in onItemContextMenu. Groups 1 to 3 set a
     * ringtone, notification or alarm sound, 4 shares, 6 shows track info, 11 and 12 download, 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * download. Any other group goes to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;
        // The item id carries the track index and the group id carries the action, as set by
        // menu.add(group, index, 0, ...) in onItemContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 is not a track row and goes to the superclass.
        if(trackIndex != -1) {
            consumed = true;
            switch(item.getGroupId()) {
                case 1: {
                    if(this.ringtoneEnabled) {
                        // Write-settings access is checked first; the storage step runs only once
                        // that is granted.
                        if(canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if(this.notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if(this.alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        Playlist playlist = this.playlist;
                        if(playlist != null) {
                            AudioItem item0 = playlist.getItem(trackIndex);
                            if(item0 != null) {
                                // describeItem builds the share text for the chosen row, not for
                                // the playing track.
                                String message = this.describeItem(item0);
                                if(message.length() == 0) {
                                    message = this.getString(R.string.listening_to, AppName.get(this, this.shareIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    Playlist playlist = this.playlist;
                    if(playlist != null) {
                        AudioItem item0 = playlist.getItem(trackIndex);
                        if(item0 != null) {
                            item0.trackType.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the info fetch
                            // when dialog 3 is shown.
                            this.trackInfoItem = item0;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    Playlist playlist = this.playlist;
                    if(playlist != null) {
                        AudioItem item0 = playlist.getItem(trackIndex);
                        // Live streams and non-downloadable items are skipped. With the cache
                        // bound the download starts directly; otherwise the service is started
                        // with AUTOPLAY true, which the DOWNLOADED branch of
                        // AudioCacheServiceReceiver uses to start playback once the file is in.
                        if(item0 != null && item0.isDownloadable() && !item0.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item0.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", item0.uri);
                                downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    Playlist playlist = this.playlist;
                    if(playlist != null) {
                        AudioItem item0 = playlist.getItem(trackIndex);
                        // Same as group 11 but with false as the third download argument and
                        // AUTOPLAY false, so the receiver does not start playback when the
                        // download ends.
                        if(item0 != null && item0.isDownloadable() && !item0.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item0.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", item0.uri);
                                downloadIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Needs the bound cache service; without it the cancel is dropped.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item0 = this.playlist.getItem(trackIndex);
                        if(item0 != null) {
                            this.audioCacheService.cancelDownload(item0.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Stream and play both go through playTrack; they differ only in which rows
                    // offer them.
                    this.playTrack(trackIndex);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(trackIndex);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pausing applies only to the row that is the service's current track in this
                    // playlist; other rows are ignored.
                    boolean isCurrentTrack = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if(isCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    boolean isCurrentTrack = this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if(isCurrentTrack) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    if(this.audioService != null && this.playlist != null) {
                        // For the current track the service seeks to 0 and the stored progress is
                        // reset; for another row only the stored progress is reset, which
                        // playTrack later reads for SEEK_TO. Example: a row stored at 90000 is set
                        // to 0.
                        boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        boolean needsUpdate;
                        if(isCurrentTrack) {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            needsUpdate = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            needsUpdate = true;
                        } else {
                            needsUpdate = false;
                        }
                        // The list is redrawn only when something was reset.
                        if(needsUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    Playlist playlist = this.playlist;
                    if(playlist != null) {
                        AudioItem item0 = playlist.getItem(trackIndex);
                        if(item0 != null) {
                            if(this.audioCacheService != null) {
                                // With the cache bound the file is deleted directly; otherwise a
                                // DELETE intent starts the service, and the receiver's DELETED
                                // branch shows a toast when that broadcast arrives.
                                this.audioCacheService.deleteDownload(item0.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", item0.uri);
                                this.startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Sets up the list, inflates the player controls and restores the saved dialog and spinner
     * state, then gets the playlist. If the manager is idle, an expandable list is loaded by the
     * manager and arrives through PlaylistManagerReceiver, while a fixed list is built here from
     * the resource arrays. If the manager is busy, its broadcast is awaited, with the spinner
     * shown during an expansion.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast31625_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // the player controls in audio_main's stub; their buttons call onClick
        ((android.view.ViewStub) this.findViewById(R.id.music_controls)).inflate();
        boolean hasTrackInfo;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // hasTrackInfo is true when an info fetch was pending or the info dialog was open.
            hasTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.showStatus(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }
        // Reset on each creation, so no first-track play is pending at startup.
        this.selectionRefreshPending = false;
        // A LOAD is sent only when the manager is not already loading or expanding this list.
        if(!Podcast31625_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31625_track_types, R.array.Podcast31625_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; the maximum age is 0 when track info is being restored.
                long maxAge = !this.showingTrackInfo && !hasTrackInfo ? 86400000L : 0L;
                Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.action.LOAD", null, this, Podcast31625_PlaylistManager.class);
                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31625_playlist.json");
                serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(serviceIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast31625/podcast_playlist_786943_547916_31625";

                // fromResources returns the expander to use, so the result is assigned back.
                expander = expander.fromResources(this, R.array.Podcast31625_track_files, R.array.Podcast31625_track_titles, R.array.Podcast31625_track_descriptions, R.array.Podcast31625_track_types);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = this.resolveShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625_Episode";
                this.playlist = expander.build();
                // Unlike the expandable path, the adapter is set up at once without waiting for a
                // broadcast.
                this.updateAdapter();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation they were restored
            // from the bundle.
            if(savedInstanceState == null) {
                boolean hasPlaylistPrototypes = Playlist.isExpandable(this, R.array.Podcast31625_track_types, R.array.Podcast31625_track_files);
                this.playlistExpandable = hasPlaylistPrototypes;
                this.needRefreshAction = hasPlaylistPrototypes;
            }
            if(Podcast31625_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.findViewById(R.id.contentAdLayout);
        AdHelper.init();
        // The default display's rotation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView, so onPrepareDialog can fill
     * it and onSaveInstanceState can read its scroll; closing it by OK or by cancel clears
     * showingTrackInfo. Dialog 3 is the indeterminate wait shown while info is fetched.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast31625.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialogInterface) {
                        Podcast31625.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the wait cancels the fetch and removes the dialog, so the next
                    // showDialog(3) builds and prepares a new one. It acts only while a fetch task
                    // exists.
                    @Override public final void onCancel(DialogInterface dialogInterface) {
                        if(Podcast31625.this.trackInfoTask != null) {
                            Podcast31625.this.trackInfoTask.cancel(true);
                            Podcast31625.this.trackInfoTask = null;
                            Podcast31625.this.trackInfoItem = null;
                            Podcast31625.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when enabled and removed otherwise. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested earlier starts now that
     * the item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressStartPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The pending fetch is cancelled and the service reference is dropped together with the
     * activity.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Handles the toolbar actions. Go-to-current-track opens the episode screen only when the
     * service plays this playlist and it has a current index. Refresh saves the scroll position
     * and re-expands the list, the repeat items need a playlist, and share builds a message from
     * the playing track.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                if(this.playlist != null && this.audioService != null) {
                    boolean isThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int playlistIndex = this.playlist.getCurrentIndex();
                    if(isThisPlaylist && playlistIndex != -1) {
                        Intent playerIntent = new Intent(this, Podcast31625_Episode.class);
                        // The playlist reaches the episode screen through the manager's static, and only
                        // the index goes in the intent.
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playerIntent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast31625_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(playerIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so updateAdapter can restore it when the
                // expanded list arrives.
                savePreferences();
                this.expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // With a loaded track, the message is the now-playing text inside the listening_to
                // string, unless that text equals the no_track string, followed by the current
                // item's URI. Otherwise the playlist's current row is described, and an empty
                // message falls back to the app name.
                if(this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = this.describeItem(this.playlist.getCurrentItem());
                }
                if(message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppName.get(this, this.shareIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", message);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass sees only the items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
        // Saving here puts the scroll position, state and index on disk whenever the screen leaves
        // the foreground.
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. Each section of
     * dialog 2 hides its heading, line and text when its field is empty. For dialog 3 the fetch
     * depends on the item: live streams use the metadata task unless their URI is in lastBadHtml,
     * assets are read through a file descriptor, and other URIs use StreamInfoTask.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = this.trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text rather than a blank
                        // line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                String artist = this.trackInfoArtist;
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                String album = this.trackInfoAlbum;
                if (album != null && album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                String year = this.trackInfoYear;
                if (year != null && year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastData = this.trackInfoShoutcast;
                if (shoutcastData != null && shoutcastData.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                String description = this.trackInfoDescription;
                if (description != null && description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the views are laid out.
                            scrollView.post(new Runnable() {

                                @Override public final void run() {
                                    scrollView.scrollTo(0, Podcast31625.this.trackInfoScrollY);
                                }

                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A local copy, so the field can be cleared elsewhere while this method still uses the
            // item.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if(trackInfoItem != null) {
                if(trackInfoItem.trackType.isLiveStream()) {
                    if(this.hasNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        // A status page that cannot be read records this URI in lastBadHtml, so
                        // reopening the dialog skips the fetch.
                        Podcast31625$15 listener = new Podcast31625$15(this, trackInfoItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        // For a URI already in lastBadHtml, the dialog is filled at once with
                        // DownloadResult.empty(), so only the title and the description show.
                        this.showTrackInfo(trackInfoItem, DownloadResult.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;
                    Podcast31625$16 listener = new Podcast31625$16(this, trackInfoItem);
                    if(trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = trackInfoItem.uri;
                            String folder = this.playlist.folder;
                            // Assets are opened from folder + "/" + uri, or from the bare uri
                            // when the folder is null or empty. Folder "audio" and uri "a.mp3"
                            // open "audio/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the task and item and then posts Podcast31625$17 with the
                            // item.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new Podcast31625$17(this, trackInfoItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if(this.uiHandler != null) {
                // With no item, Podcast31625$18 is posted instead of a fetch.
                this.uiHandler.post(new Podcast31625$18(this));
            }
        }
    }

    /**
     * The go-to-current-track item shows only when the service plays this playlist and it has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if(currentTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                int position = this.playlist.getCurrentIndex();
                currentTrackItem.setVisible(isCurrent && position != -1);
            } else {
                currentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. GettingTrackInfo is written only while a
     * fetch is pending, since showTrackInfo clears trackInfoItem, and the description's scroll is
     * read from the live dialog view when the dialog is open.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers. Each receiver field is null only
     * before its first registration or after onStop, so a repeated onStart without onStop does not
     * register twice.
     */
    @Override protected void onStart() {
        super.onStart();
        // The default play mode is read again at each start, so a change made in
        // PodcastPreferences applies on return.
        this.preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);
        this.bindAudioService();
        if(!this.cacheServiceBound && !this.cacheBindStarted) {
            this.cacheBindStarted = true;
            this.bindService(new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if(this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
            audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
            audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
            audioFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31625.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart in a fixed order: save the list, cancel cleanup, unbind the audio service,
     * detach the cache from the adapter before unbinding the cache, unregister the receivers, then
     * clear cached views and the spinner. The list is saved only when it is expandable and the
     * manager is not already saving or expanding.
     */
    @Override protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Podcast31625_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if(this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }
        if(this.audioServiceBound || this.audioBindRequested) {
            // This also releases a bind still waiting to connect, which audioBindRequested
            // records.
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
        }
        PlaylistAdapter podcastListAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(podcastListAdapter != null) {
            podcastListAdapter.setCache((CacheList)null);
        }
        if(this.cacheServiceBound || this.cacheBindStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindStarted = false;
        }
        if(this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressStartPending.
        this.stopRefreshAnimation();
    }

    /**
     * The request code is the pending type, 1 to 3, mapped back to a RingtoneManager type, and the
     * track comes from pendingPermissionTrack. A denial, or an empty result as when the request is
     * interrupted, skips setAsRingtone. The pending fields are cleared in every case.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override public final void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored. The launch goes through AdHelper.showInterstitial.
        if(trackIndex >= 0) {
            Intent playerIntent = new Intent(this, Podcast31625_Episode.class);
            // CLEAR_TOP brings an episode screen already in the task to the top instead of
            // stacking a second one.
            playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            playerIntent.putExtra("TRACK_INDEX", trackIndex);
            Podcast31625_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdHelper.showInterstitial(this, new ActivityLauncher(this, playerIntent));
        }
    }

    /**
     * Builds the row menu; each entry's group id is the action and its item id the row index, as
     * onContextItemSelected expects. Without a bound cache service only the share entry is added.
     * A downloadable remote item not yet cached gets download, cancel, stream, pause, stop and
     * rewind entries from its cache state; any other item gets play, pause, stop, rewind and
     * delete from the playlist's playback state.
     */
    @Override public final void onItemContextMenu(ContextMenu menu, int index) {
        Playlist playlist = this.playlist;
        // An invalid index adds nothing, not even a header.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            AudioCacheService cacheService = this.audioCacheService;
            if(cacheService != null) {
                if(item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if(downloadOptionsEnabled) {
                        String streamUri = item.uri;
                        boolean canDownload = false;
                        if(cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getStatus(streamUri);
                            // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING hide both download
                            // entries. Example: a STREAMING row can still be downloaded, but not
                            // downloaded and played, since the check below drops group 11.
                            if(cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }
                        if(canDownload) {
                            if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String streamUri = item.uri;
                    boolean canCancelDownload = false;
                    if(cacheService != null) {
                        // Cancel is offered only while the URI is DOWNLOADING.
                        canCancelDownload = cacheService.getStatus(streamUri) == CacheItem.CacheState.DOWNLOADING;
                    }
                    if(canCancelDownload) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    streamUri = item.uri;
                    boolean canStream = false;
                    if(cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(streamUri);
                        // Stream is offered unless the URI is STREAMING, DOWNLOADING, DOWNLOADED
                        // or PLAYING, so a QUEUED row can still be streamed.
                        if(cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if(canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = this.audioService != null && playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // For the current track, pause needs playing, stop needs playing or paused,
                    // and rewind needs a position above 0; another row offers rewind when the
                    // cache stores progress above 0.
                    if(isCurrentTrack && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = this.audioService != null && playlist.isSameAs(this.audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is hidden only for the current track while Playing, so a current track
                    // that is Preparing shows both Play and Pause.
                    if(!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrack) {
                        if(playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Any state but Stopped offers Stop for the current track.
                        if(playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered for any item the cache holds.
                    if(item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
