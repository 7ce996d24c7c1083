/*
 * Runs a podcast track list: it obtains a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and turns button taps, menu picks and long-press entries into calls or intents
 * for AudioService, AudioCacheService and SetRingtoneService. onStart binds the audio and cache
 * services and registers four broadcast receivers, and onStop unbinds and unregisters them again,
 * so the service fields are filled by the connection callbacks rather than by onCreate. An
 * expandable playlist is loaded or expanded by Podcast31620_PlaylistManager and comes back through
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED, whose handler replaces the shared playlist field, syncs
 * the audio service and refreshes the adapter. CacheSyncTask runs on a background thread after
 * connections and cache loads, matching cache entries to files on disk and to the player's state.
 * Ringtone actions pass through write-settings and storage permission steps, carried between
 * callbacks by pendingRequestCode and pendingTrackIndex.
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
import java.util.Date;

/**
 * Implements View.OnClickListener for the player buttons handled in onClick, plus the two
 * TrackListCallbacks interfaces whose onTrackSelected and onItemContextMenu the list rows call;
 * onContextItemSelected then handles whatever entries onItemContextMenu added.
 */
public class Podcast31620 extends AndromoActivity
        implements View.OnClickListener, TrackListCallbacks.OnTrackSelectedListener, TrackListCallbacks.OnItemContextMenuListener {

    /**
     * Static, so it is shared by every instance; when false, onItemContextMenu offers no Download
     * or Download and Play entries for remote tracks, though cancel, stream and playback entries
     * may still appear.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker used by isParentReachable with the "material" key; being static, one instance
     * serves every Podcast31620 activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True when the resource arrays describe a playlist the manager service must load or expand.
     * It survives recreation through the PlaylistIsExpandable bundle key, and decides whether
     * onStop saves the playlist and onRestart refreshes the ad.
     */
    private boolean playlistIsExpandable;
    /**
     * Read by onCreateOptionsMenu: when false the refresh item is removed from the menu and
     * refreshMenuItem is left null, so showRefreshSpinner can only defer the spinner.
     */
    private boolean needRefreshAction;
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * Created lazily by setRepeatMode and reused, so tapping the repeat indicator several times
     * changes the text of one toast instead of queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows and hands to the services. It may be replaced by the service's
     * own instance in onServiceConnected or by the manager's playlist in PlaylistManagerReceiver,
     * and CacheSyncTask reads it from a background thread.
     */
    private Playlist playlist;
    /**
     * The item whose info the progress dialog (id 3) is fetching; saved as a parcelable so a
     * recreated activity can restart the fetch when the dialog is prepared again, and cleared once
     * showTrackInfo or a cancel ends the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * True while the info dialog (id 2) is up; its OK button and its cancel both reset it, and
     * onSaveInstanceState stores it so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    InfoTask trackInfoTask;
    private TextView trackTitleView;
    /**
     * Last text passed to setStatusText; saved in the bundle so onCreate can put an error message
     * back into the title view after rotation.
     */
    private String statusText;
    /**
     * Looked up lazily by the POSITION_CHANGED handler and nulled in onStop so the stopped
     * activity does not hold the view; progressUpdater stops reposting itself while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int defaultColor = 0xdfffffff;
    private int toolbarColor;
    private int defaultTintColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true
     * when bindService is called; testing both keeps startAudioService from binding a second time
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pair of flags as for the audio service, used for the AudioCacheService binding made in
     * onStart.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * When true, the next service connection or refreshAdapter call may start track 0; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * These three gate the ringtone, notification and alarm groups in onContextItemSelected; while
     * false, selecting such an entry does nothing but still counts as handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates both adding the share entry in onItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * the item is removed from the menu.
     */
    private boolean shareActionVisible = true;
    /**
     * Phase flag of blinkTask: each run shows or hides currentTimeView according to it and then
     * flips it, so consecutive runs alternate visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Set when the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner when it finds this set, and it is saved in the bundle
     * so a rotation in mid-refresh restarts it.
     */
    private boolean progressWhenReady;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private CacheList cacheSource;
    /**
     * Latest CacheSyncTask started by a service connection or the cache LOADED broadcast; onStop
     * cancels the one held here.
     */
    private CacheSyncTask loadCacheTask;
    /**
     * Layout inflated once by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; saved and restored through the bundle, applied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from a stream lookup, or an
     * empty string when no result came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri by hasNewHtml; when equal, the stream lookup is skipped
     * and the info dialog opens with an empty result. It is volatile because it can be read off
     * the UI thread, and it persists across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The toolbar refresh item, or null when the menu has not been created yet or
     * needRefreshAction removed it; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Passed to AppName.get when a share has no track text, to put the app name into the fallback
     * message.
     */
    int appIndex = -1;

    // pending action and track index, kept while a permission is being requested
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means nothing is pending; onActivityResult resumes only when
     * both are set, and each completion or refusal path resets both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Display rotation captured at the end of onCreate when a display is available.
     */
    private int lastRotation = -1;

    /**
     * Request code for the system write-settings screen; it differs from the action codes 1 to 3
     * that are reused as permission request codes, so the two kinds of result cannot be confused.
     */
    private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int GROUP_PLAY = 15;
    /**
     * onItemContextMenu adds each entry with one of these as its group id and the row position as
     * its item id, and onContextItemSelected switches on the group, so the values must stay
     * distinct from one another and from any groups the base class handles.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_JUMP_TO_START = 18;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_INFO = 6;

        /**
         * Binds both services and registers four dynamic receivers; each step is guarded by a flag
         * or a null check, so a repeated onStart does not bind or register twice, and onStop
         * undoes the same steps.
         */
        @Override
        protected void onStart() {
            super.onStart();

            // Re-read on every start, so a default play mode changed in PodcastPreferences while
            // the screen was stopped is picked up on return.
            streamType = PodcastPreferences.getDefaultPlayMode(this);

            startAudioService();

            if(!cacheBound && !cacheBindRequested)
            {
                // Set before bindService because the connection arrives asynchronously; without it
                // a second onStart before onServiceConnected would bind again.
                cacheBindRequested = true;

                Intent cacheIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, this, AudioCacheService.class);
                // BIND_AUTO_CREATE creates the cache service if it is not running; the
                // connection's callback then attaches it to the adapter and starts a
                // CacheSyncTask.
                bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Dynamically registered receivers get broadcasts only while registered, which here is
            // from onStart until onStop unregisters them, so list updates pause while the screen
            // is stopped.
            if(audioCacheReceiver == null)
            {
                IntentFilter receiverFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");

                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
                // A filter category lets broadcasts that carry the default category still match
                // this filter.
                receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

                audioCacheReceiver = new AudioCacheServiceReceiver();

                if(audioCacheReceiver != null)
                {
                    registerReceiver(audioCacheReceiver, receiverFilter);
                }
            }

            if(audioServiceReceiver == null)
            {
                // The audio service's state, text, position, track and error broadcasts;
                // AudioServiceReceiver ignores all of them unless the service holds this playlist.
                IntentFilter receiverFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");

                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
                receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

                audioServiceReceiver = new AudioServiceReceiver();

                if(audioServiceReceiver != null)
                {
                    registerReceiver(audioServiceReceiver, receiverFilter);
                }
            }

            if(setRingtoneReceiver == null)
            {
                // Success and error outcomes of the SetRingtoneService started by setAsRingtone.
                IntentFilter receiverFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");

                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
                receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

                setRingtoneReceiver = new SetRingtoneReceiver();

                if(setRingtoneReceiver != null)
                {
                    registerReceiver(setRingtoneReceiver, receiverFilter);
                }
            }

            if(playlistManagerReceiver == null)
            {
                // Results of the manager's LOAD, EXPAND and SAVE requests; PlaylistManagerReceiver
                // installs loaded or expanded playlists from these.
                IntentFilter receiverFilter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_LOADED");

                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_SAVED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                receiverFilter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.ERROR");
                receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistManagerReceiver = new PlaylistManagerReceiver();

                if(playlistManagerReceiver != null)
                {
                    registerReceiver(playlistManagerReceiver, receiverFilter);
                }
            }
        }

        /**
         * Binds to AudioService unless a binding exists or is pending. Besides onStart it is
         * called after an autoplay download, so playback started by intent still has a bound
         * connection.
         */
        private void startAudioService() {
            // bind with the audio service
            if(!serviceBound && !serviceBindRequested) {
                serviceBindRequested = true;

                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this, AudioService.class);
                // Player type 2 is the same value this class assigns to audioService.playerType
                // whenever it hands over a playlist, so the service sees one consistent player
                // type.
                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                // The binder carries a serviceReference from which the service object itself is
                // read, so its methods can be called directly rather than through intents.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceBound = true;

                // pass the playlist from the audio display to the audio service
                if(playlist != null && audioService != null) {
                    Playlist previousList = audioService.getPlaylist();

                    // Three cases: the service holds a non-empty list that isSameAs ours, so we
                    // adopt its instance and its current track; it holds a different non-empty
                    // list, so nothing is handed over and it keeps that list; or it holds none, so
                    // ours is handed to it.
                    if(previousList != null && previousList.size() != 0) {
                        if(playlist.isSameAs(previousList)) {
                            // if the audio service's playlist is the same as the playlist that we
                            // got from file, then make this playlist the reference playlist
                            playlist = previousList;

                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);

                            // The adapter is pointed at the adopted instance so the rows reflect
                            // the service's current index rather than that of the copy read from
                            // file.
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if(playlistAdapter != null) {
                                playlistAdapter.setPlaylist(previousList);
                            }
                        }
                    } else {
                        // the audio service doesn't have a playlist yet, so pass this playlist to it
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                    }

                    // A sync runs once the service is known so cache entries can be marked
                    // PLAYING, STREAMING or PAUSED to match what it is doing.
                    loadCacheTask = new CacheSyncTask();

                    if(loadCacheTask != null) {
                        loadCacheTask.execute();
                    }

                    if(refreshPending) {
                        // try to start playing automatically
                        playTrack(0);
                        refreshPending = false;
                    }
                }

                // The menu is rebuilt because onPrepareOptionsMenu needs audioService to decide
                // whether goto_current_track is visible.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // serviceBindRequested is left set, so startAudioService will not bind again until
                // onStop resets both flags.
                serviceBound = false;
            }
        };

        private ServiceConnection cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;

                // Points the cache service at this screen's own cache file; a LOADED broadcast
                // carrying the same name later starts another sync and redraw.
                audioCacheService.switchCache("Podcast31620_cache.dat");

                // if the audio service was already bound & synchronized,
                // then this may be redundant, but it can't hurt to repeat it
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }

                // With the cache attached, rows can reflect per-track download and playback state.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if(playlistAdapter != null) {
                    playlistAdapter.setCache(audioCacheService);
                }

                // This sync runs even without the audio service; in that case CacheSyncTask only
                // clears download flags whose files are gone.
                loadCacheTask = new CacheSyncTask();

                if(loadCacheTask != null) {
                    loadCacheTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // Rows must stop reading the cache once its service is gone, so the adapter's
                // cache is cleared as well.
                cacheSource = null;

                PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

                if(playlistAdapter != null) {
                    playlistAdapter.setCache((CacheList)null);
                }
            }
        };

        /**
         * Created while the activity is constructed on the main thread, so runnables posted to it
         * run on the UI thread; background fetch callbacks use it to remove and show dialogs.
         */
        private final Handler handler = new Handler();

        /**
         * Alternates currentTimeView between visible and invisible on each run; it does nothing
         * while that view has not been looked up.
         */
        private BlinkController blinkTask = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    if(titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

        /**
         * Copies the service position into the seek bar and time label, then reposts itself after
         * 1000 ms while the service is playing. The chain ends when playback stops, when
         * audioService is null or when onStop nulls seekBar.
         */
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if(audioService != null && seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if(position != -1) {
                        seekBar.setProgress(position);

                        if(currentTimeView == null) {
                            // currentTimeView is looked up on first use here and in the
                            // POSITION_CHANGED handler.
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if(currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if(currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

        /**
         * Releases what onStart acquired: saves an expandable playlist, cancels the cache sync,
         * unbinds both services and unregisters the receivers, then drops view references.
         */
        @Override
        protected void onStop() {
            super.onStop();

            // isSaving prevents a second save request while the manager is still writing the file.
            if (playlistIsExpandable && !Podcast31620_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }

            if(loadCacheTask != null) {
                // cancel(true) also lets the background loop stop early, since it checks
                // isCancelled on each item, and onPostExecute skips the redraw for a cancelled
                // task.
                loadCacheTask.cancel(true);
                loadCacheTask = null;
            }

            // A pending bind must also be released with unbindService, so either flag triggers the
            // unbind; both flags are reset so the next onStart binds again.
            if(serviceBound || serviceBindRequested) {
                unbindService(audioServiceConnection);
                serviceBound = false;
                serviceBindRequested = false;
            }

            // The adapter drops the cache before the cache service is unbound so rows stop reading
            // it.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null) {
                playlistAdapter.setCache((CacheList)null);
            }

            if(cacheBound || cacheBindRequested) {
                unbindService(cacheServiceConnection);
                cacheBound = false;
                cacheBindRequested = false;
            }

            // Each field is nulled after unregistering because onStart registers a receiver only
            // when its field is null.
            if(audioCacheReceiver != null) {
                unregisterReceiver(audioCacheReceiver);
                audioCacheReceiver = null;
            }

            if(audioServiceReceiver != null) {
                unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if(setRingtoneReceiver != null) {
                unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }

            if(playlistManagerReceiver != null) {
                unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }

            // get rid of the leaking memory references
            trackTitleView = null;
            seekBar = null;

            // Collapses the spinner and clears progressWhenReady; if an expansion is still
            // running, onCreate turns it back on after recreation through isExpanding.
            hideRefreshSpinner();
        }

    /**
     * Hands the playlist to the manager through its static setter and then starts the SAVE action;
     * the setter runs first so the service finds the playlist when the action arrives. The file
     * name is the same one LOAD and EXPAND use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.SAVE", null, this, Podcast31620_PlaylistManager.class);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31620_playlist.json");
        Podcast31620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31620_activity_title);
    }

    /**
     * The same word analyticsEventName lowercases into its event name.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Sets up the list, restores saved state and obtains a playlist: built at once from resource
     * arrays when fixed, or requested from Podcast31620_PlaylistManager when expandable, in which
     * case it arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31620_activity_title);

        // set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so the
        // frequent notifyDataSetChanged calls do not force a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // the player controls in audio_main's stub; their buttons call onClick
        ((android.view.ViewStub) findViewById(R.id.music_controls)).inflate();

        if(savedInstanceState != null) {
            // restore the saved state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState exactly,
            // including the LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Example: a saved GettingTrackInfo item makes this true even when ShowingTrackInfo
            // was false, so an unfinished fetch counts as restoring track info.
            restoringTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default when the key is absent, putting the description at its top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts a saved error message back into the track title view.
            if(statusText != null) {
                setStatusText(statusText);
            }

            // start the Progress Spinner action button animating when it is ready to be displayed
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // get the flag that says we need an action button that can refresh the playlist
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // get the flag that says the playlist can update when it is stale
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is off for every fresh or recreated screen.
        refreshPending = false;

        // Unless the manager is already loading or expanding it, an expandable playlist is loaded
        // by the manager and arrives later by broadcast. A fixed playlist is built from the
        // resource arrays right away.
        if(!Podcast31620_PlaylistManager.isLoading(this)) {
            // the manager is not loading or expanding the playlist

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast31620_track_types, R.array.Podcast31620_track_files);

            // An expandable playlist can be reloaded, so the refresh action is kept in the menu.
            if(playlistIsExpandable) {
                needRefreshAction = true;

                long maxRefreshAge;

                // Example: restoring a track-info dialog sends 0 as MAX_AGE_MILLISECS, otherwise
                // 86400000 ms, which is 24 hours (86400 s times 1000); what age the manager
                // accepts is decided on its side.
                if(showingTrackInfo || restoringTrackInfo) {
                    maxRefreshAge = 0L;
                } else {
                    maxRefreshAge = 86400000L;
                }

                // The manager answers with PLAYLIST_LOADED, which installs the list, or
                // PLAYLIST_NOT_LOADED, which starts an expansion through startPlaylistLoad.
                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.LOAD", null, this, Podcast31620_PlaylistManager.class);
                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31620_playlist.json");
                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshAge);
                startService(intent);
            } else {
                // create a Playlist from the playlist information available in the resources file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The path, origin, repeat mode and activity class name match those in
                // startPlaylistLoad, so fixed and expanded playlists of this screen are built
                // alike; change them together.
                expander.path = "Podcast31620/podcast_playlist_786943_547916_31620";
                expander = expander.fromResources(this, R.array.Podcast31620_track_files, R.array.Podcast31620_track_titles, R.array.Podcast31620_track_descriptions, R.array.Podcast31620_track_types);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                // getShuffleMode yields SEQUENTIAL here, since it starts from that value.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620_Episode";

                // The adapter is created at once; the audio service may not be bound yet, in which
                // case onServiceConnected hands the playlist over later.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; they are recomputed only
            // for a fresh start.
            if(savedInstanceState == null) {
                // do this only for a fresh start of the Activity, not a state-restoration
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast31620_track_types, R.array.Podcast31620_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion started before recreation may still be running, so the spinner is
            // resumed for it.
            final boolean  loadingPlaylist = Podcast31620_PlaylistManager.isExpanding(this);

            // If the menu does not exist yet, showRefreshSpinner only sets progressWhenReady and
            // onCreateOptionsMenu starts the spinner later.
            if(loadingPlaylist) {
                // start the progress indicator
                showRefreshSpinner();
            }
        }

        // volume keys should control the music volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdHelper.init();

        // remember the current display orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            // getRotation returns one of the Surface rotation constants for the current screen
            // orientation.
            lastRotation = display.getRotation();
        }
    }

        /**
         * Creates the adapter on first use and afterwards pushes the current playlist and cache
         * into it, then scrolls to the row saved by savePlaybackPosition and, if refreshPending is
         * set, may start playback.
         */
        private void refreshAdapter() {
            if(recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                PlaylistAdapter playlistAdapter;

                if(adapter == null) {
                    // The cache may still be null here; cacheServiceConnection attaches it when
                    // the cache service connects.
                    adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31620);
                    recyclerView.setAdapter(adapter);
                } else {
                    playlistAdapter = (PlaylistAdapter)adapter;

                    if(playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);

                        if(audioCacheService != null) {
                            playlistAdapter.setCache(audioCacheService);
                        }
                    }
                }

                // get the scroll position from the preferences and go there
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);

                if(prefs != null) {
                    // listIndex is the first fully visible row stored by savePlaybackPosition; 0
                    // is used when none was stored.
                    final int savedPosition = prefs.getInt("listIndex", 0);

                    if(layoutManager != null) {
                        layoutManager.scrollToPosition(savedPosition);
                    }
                }

                // Autoplay decision: a stopped service starts track 0; a service paused on another
                // playlist also starts it; a service playing anything, or paused on this playlist,
                // is left alone.
                if(refreshPending && playlist != null && audioService != null) {
                    boolean startPlaying = false;
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if(audioService.isStopped()) {
                        startPlaying = true;
                    } else if(audioService.isPaused() && !isThisPlaylist) {
                        // start playing this playlist automatically if there's one paused
                        // by another playlist
                        startPlaying = true;
                    }

                    if(startPlaying) {
                        playTrack(0);
                    }

                    refreshPending = false;
                }
            }
        }

        /**
         * Starts from SEQUENTIAL, so the fallback chain (the playlist's mode, then the service's,
         * then SEQUENTIAL) applies only if that starting value is null. Callers building or
         * reloading playlists take their shuffle mode from here.
         */
        private Playlist.ShuffleMode getShuffleMode() {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

            if(mode == null) {
                // get the shuffle mode from the playlist if we have one, otherwise from the service, or use the default
                if (playlist != null) {
                    mode = playlist.shuffleMode;
                } else {
                    if (audioService != null) {
                        mode = audioService.getShuffleMode();
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
            }

            return mode;
        }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; both
     * branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  action = intent.getAction();

            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Handles the player control buttons by view id. Play, pause and stop go to the audio service
     * as intents; prev and next go to the service only when it holds this playlist, otherwise they
     * just move the highlighted track.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();

            if(id == R.id.play) {
                if(audioService != null) {
                    // The playlist is set before the play intent is sent so the service plays from
                    // this list; TRACK_INDEX is the current index, or 0 without a playlist.
                    // Example: current index 3 sends 3.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // When the service holds another list, previous only changes this playlist's
                // current index and redraws the rows, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    // change the currently selected / next-chosen track
                    playlist.previous();

                    // ensure that the display is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    // change the currently selected / next-chosen track
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    // ensure that the display is updated
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                String message;

                // Works out the opposite of getShuffleMode(): SEQUENTIAL becomes SHUFFLE with the
                // shuffle-on message, anything else becomes SEQUENTIAL with the shuffle-off
                // message.
                Playlist.ShuffleMode mode = getShuffleMode();

                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if(id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF; a missing playlist or repeat mode counts as OFF, so the first tap then
                // selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {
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
         * Applies the mode to the service, the playlist and the stored preferences in that order,
         * then shows the message when there is one; the options menu passes null, so its changes
         * show no toast.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String message) {
            // set the requested repeat mode on the audio service
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }

            // stash the change away in the playlist
            if (playlist != null) {
                playlist.repeatMode = mode;
            }

            // save the setting in the preferences
            SharedPreferences prefs = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    // The enum name is stored under REPEAT_MODE; commit writes synchronously on
                    // the calling thread.
                    editor.putString("REPEAT_MODE", mode.name());
                    editor.commit();
                }
            }

            // tell the user what we are doing
            if (message != null && message.length() > 0)
            {
                if (message != null && message.length() > 0) {
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }

                    if (toast != null) {
                        toast.setText(message);
                        toast.show();
                    }
                }
            }
        }

    /**
     * goto_current_track is visible only when the service holds a list isSameAs this one and that
     * list has a current track. Example: the service on another playlist, or a current index of
     * -1, hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        if(gotoCurrentItem != null) {
            boolean enable;

            if(playlist != null && audioService != null) {
                enable = playlist.isSameAs(audioService.getPlaylist());

                int currentIndex = playlist.getCurrentIndex();

                enable = enable && (currentIndex != -1);
            } else {
                enable = false;
            }

            gotoCurrentItem.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case sets handled; false falls through to the superclass, which is how the shuffle
     * items and unknown ids reach the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isThisPlaylist && currentIndex != -1) {
                        // CLEAR_TOP brings back an existing episode screen instead of stacking
                        // another. The playlist is handed over through the manager's static setter
                        // before startActivity so the episode screen can read it.
                        Intent intent = new Intent(this, Podcast31620_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast31620_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
            }
            break;

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position and player state are stored before the playlist is reloaded
                // and the adapter refreshed.
                savePlaybackPosition();
                startPlaylistLoad();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.share: {
                String playedTrack = "";

                // Text is built from the service when it has a track loaded: the listening_to
                // string with the now-playing text (unless empty or equal to no_track), then a
                // space and the item uri. Otherwise the playlist's current track is formatted, and
                // with neither the app name is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        playedTrack = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (playedTrack.length() > 0) {
                            playedTrack = playedTrack + " ";
                        }

                        playedTrack = playedTrack + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playedTrack = formatTrackTitle(playlist.getCurrentItem());
                }

                // Example: no loaded track and no current index leave playedTrack empty, so the
                // shared text is listening_to with the app name.
                String shareText = playedTrack.length() == 0 ? getString(R.string.listening_to, AppName.get(this, appIndex)) : playedTrack;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            // The shuffle items report not handled, so super.onOptionsItemSelected receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
            }
            break;

            case R.id.stop: {
                // Stop is sent as an intent to the service's own class, the same way the stop
                // button sends it.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
            }
            break;

            default: {
                handled = false;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

        /**
         * The ad is refreshed on restart only for an expandable playlist.
         */
        @Override
        protected void onRestart() {
            super.onRestart();

            if (playlistIsExpandable) {
                AdHelper.refresh();
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        /**
         * Scroll position and player state are saved on every pause, before a stop or destroy can
         * lose them.
         */
        @Override
        protected void onPause() {
            super.onPause();

            savePlaybackPosition();

            this.retainingInstance = false;
        }

        /**
         * Marks that the activity is being recreated for a configuration change; onPause resets
         * it.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            retainingInstance = true;

            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Writes the keys onCreate reads back; the key strings must stay identical on both sides.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if(gettingTrackInfoItem != null) {
                outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
            }

            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

            // TrackInfoScrollY is written only while the info dialog is showing; otherwise
            // onCreate falls back to its default of 0.
            if(showingTrackInfo && trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if(scrollView != null) {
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

            // save the start-the-action-progress flag
            outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

            // save the flag that says we need a refresh action button
            outState.putBoolean("NeedRefreshAction", needRefreshAction);

            // flag that says the playlist is expandable
            outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

            // save the status text in case it is still set
            outState.putString("StatusText", statusText);
        }

        @Override
        protected void onRestoreInstanceState(final Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
        }

        /**
         * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
         * every showDialog. Id 2 is the track info dialog and id 3 the progress dialog shown while
         * info is fetched.
         */
        @Override
        protected Dialog onCreateDialog(final int id) {
            android.support.v7.app.AlertDialog.Builder builder;
            Dialog dialog;

            switch (id) {
                case 2: {
                    // the dialog that shows the track info for the selected podcast

                    trackInfoView = LayoutInflater.from(Podcast31620.this).inflate(R.layout.audio_track_info, null);

                    // OK and cancel both clear showingTrackInfo so the dialog is not reopened
                    // after the next recreation.
                    builder = new android.support.v7.app.AlertDialog.Builder(Podcast31620.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();
                }
                break;

                case 3: {
                    // this is the dialog that we show while we are getting track info

                    ProgressDialog progressDialog = new ProgressDialog(Podcast31620.this);
                    dialog = progressDialog;

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                    // builds a fresh dialog and prepares it again; without a running task the
                    // cancel leaves the fields as they are.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

                default: {
                    dialog = super.onCreateDialog(id);
                }
                break;
            }

            return dialog;
        }

        /**
         * For dialog 2 it fills the views from the trackInfo fields; for dialog 3 it starts the
         * fetch whose result showTrackInfo turns into dialog 2.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);

            if(id == 2) {
                // When the flag is clear the views keep whatever text they held from the previous
                // show.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or set GONE together. Example: an empty trackInfoArtist hides all
                    // three, leaving no bare heading.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album section, with the same show-or-hide rule as the artist section.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year section, with the same show-or-hide rule.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream summary section, filled by showTrackInfo from a stream lookup; an
                    // empty string hides it.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description section; when shown it also restores the saved scroll position.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if(scrollView != null) {
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out; scrolling before layout would be limited by the
                                // old content height.
                                scrollView.post(new Runnable() {
                                    @Override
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

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } else if(id == 3) {
                // start fetching the track info while the progress dialog is up

                final AudioItem item = gettingTrackInfoItem;

                // No item means nothing to fetch, so the progress dialog is removed through a
                // posted runnable rather than from inside its own preparation.
                if (item != null) {
                    // Live streams use ShoutcastInfoTask, other items an asset or stream reader;
                    // each path ends in showTrackInfo or in removing dialog 3.
                    if (item.trackType.isLiveStream()) {
                        // only look up metadata for a live stream if its page is not the last bad one
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new InfoTaskHandler() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            // A uri equal to lastBadHtml, or a null uri, skips the lookup and
                            // opens the dialog with the empty result.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        InfoTaskHandler infoTaskHandler = new InfoTaskHandler() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        // Assets are opened as a file descriptor, with the playlist folder, when
                        // set, prefixed to the name. Example: folder audio and uri ep1.mp3 open
                        // audio/ep1.mp3.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoTaskHandler);
                            trackInfoTask = assetTask;

                            try {
                                String assetFileName = item.uri;
                                String assetDirectory = playlist.folder;

                                if (assetDirectory != null && !"".equals(assetDirectory)) {
                                    assetFileName = assetDirectory + "/" + assetFileName;
                                }

                                assetTask.execute(getAssets().openFd(assetFileName));
                            } catch (IOException e) {
                                // If the asset cannot be opened the fetch state is cleared and the
                                // progress dialog removed, so no info dialog appears.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                // make sure the dialog goes away
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its uri by StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(infoTaskHandler);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // make sure the dialog goes away
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }

        /**
         * True when html is non-null and differs from lastBadHtml. Example: lastBadHtml null and
         * uri "a" give true; a null argument gives false.
         */
        private boolean hasNewHtml(String html) {
            boolean hasNew;

            if(html != null) {
                hasNew = !html.equals(lastBadHtml);
            } else {
                hasNew = false;
            }

            return hasNew;
        }

        /**
         * Builds share text: the title followed by the available album, artist and date in
         * parentheses, then a space and the uri, all wrapped in the listening_to string. Without a
         * title only the uri is used, or an empty string when that is missing too.
         */
        private String formatTrackTitle(AudioItem track) {
            String trackTitle;

            if(track != null) {
                String title = track.title;

                if(title != null && title.length() > 0) {
                    String album = track.album;
                    String artist = track.artist;
                    String date = track.date;
                    boolean haveAlbum = album != null && album.length() > 0;
                    boolean haveArtist = artist != null && artist.length() > 0;
                    boolean haveDate = date != null && date.length() > 0;

                    // Example: title Ep, album A, artist B and a date give "Ep (A, B, date) uri";
                    // only an artist and a date give "Ep (B, date) uri"; only a date gives "Ep
                    // (date) uri". Dates go through DateParser and are shown abbreviated by
                    // DateUtils.
                    if(haveAlbum || haveArtist || haveDate) {
                        title = title + " (";

                        if(haveAlbum) {
                            title = title + album;

                            if(haveArtist) {
                                title = title + ", " + artist;
                            }

                            if(haveDate) {
                                Date dateObject = DateParser.parse(date);
                                String dateString = DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                title = title + ", " + dateString;
                            }
                        } else if(haveArtist) {
                            title = title + artist;

                            if(haveDate) {
                                Date dateObject = DateParser.parse(date);
                                String dateString = DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                title = title + ", " + dateString;
                            }
                        } else if(haveDate) {
                            Date dateObject = DateParser.parse(date);
                            String dateString = DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                            title = title + dateString;
                        }

                        title = title + ")";
                    }

                    // title is non-empty at this point, so a space separates it from the uri.
                    trackTitle = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    String uri = track.uri;

                    if(uri != null && uri.length() > 0) {
                        trackTitle = track.uri;
                    } else {
                        trackTitle = "";
                    }
                }
            } else {
                trackTitle = "";
            }

            return getString(R.string.listening_to, trackTitle);
        }

        public class AudioServiceReceiver extends BroadcastReceiver {	// receiver for broadcasts sent by the audio player service
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // Every broadcast is ignored unless the service holds a list isSameAs this one, so
                // another screen's playback does not move this seek bar or set this status text.
                if(isPlayingThisPlaylist()) {
                    if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action)) {
                        final String state = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
                        final int playerType = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);

                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            // A state change redraws every row so the play and pause marks follow
                            // the service.
                            adapter.notifyDataSetChanged();
                        }
                    } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action))
                    {
                        // seekBar is nulled in onStop, so it is looked up again on the first
                        // position update after a restart.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            // A missing extra counts as position 0.
                            int position = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);

                            seekBar.setProgress(position);

                            if(currentTimeView == null) {
                                currentTimeView = (TextView)findViewById(R.id.time_current);
                            }

                            if(currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.format(position));
                            }
                        }
                    } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action)) {
                        // tell the user what happened
                        String message = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");

                        // Error text goes into the track title view and into statusText, which
                        // survives recreation.
                        if(message != null) {
                            setStatusText(message);
                        }
                    }
                }
            }
        }

        /**
         * Records the text for onSaveInstanceState and shows it in the track title view, looking
         * the view up again after onStop or playTrack cleared it.
         */
        private void setStatusText(String text) {
            statusText = text;

            if(trackTitleView == null) {
                trackTitleView = (TextView)findViewById(R.id.track_title);
            }

            if(trackTitleView != null) {
                trackTitleView.setText(text);
            }
        }

        // hands the given playlist to the audio service, keeping the service's current track if it holds the same playlist
        private void syncServicePlaylist(Playlist newPlaylist) {
            // Does nothing without a service or a list. When the service holds a list that
            // isSameAs the new one, the new list takes the service's current track; when it holds
            // a different list the method returns without handing anything over; with no service
            // list the new one is set directly.
            if(audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if(servicePlaylist != null) {
                    Playlist.prepare();

                    // isIdentical is checked against the playlist field, which both callers have
                    // already set to newPlaylist.
                    if(!servicePlaylist.isIdentical(playlist)) {
                        if(!servicePlaylist.isSameAs(newPlaylist)) {
                            // the audio service is holding a different playlist
                            return;
                        }

                        // it's the same playlist; make sure we set the right track
                        int index = servicePlaylist.getCurrentIndex();

                        // The service's own index is trusted only when its item at that index is
                        // the one it is playing; otherwise its current item is searched in the new
                        // list, first as an item and then by uri. Example: playing item X, found
                        // at index 6 in the expanded list, makes 6 current.
                        if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();

                            if(serviceItem != null) {
                                index = newPlaylist.indexOf(serviceItem);

                                if(index == -1) {
                                    index = newPlaylist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // An index of -1 or outside the list leaves the new list's current index
                        // as it was.
                        if(newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }

                    // The new list takes over the service's playback state, which
                    // onItemContextMenu later reads from the playlist.
                    newPlaylist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }

        /**
         * Installs playlists the manager finishes loading or expanding, starts an expansion when
         * nothing could be loaded, and stops the spinner when an expansion ends or fails.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    Playlist newPlaylist;

                    // the audio service is switched to the new playlist only if it has none or holds this one
                    boolean playlistServiceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    // Repeat is reset to OFF and shuffle to getShuffleMode on each load, whatever
                    // the stored playlist held.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    // The manager hands the result over through its static current playlist rather
                    // than through the intent.
                    newPlaylist = Podcast31620_PlaylistManager.getCurrentPlaylist();

                    if(newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // The service is synced before refreshAdapter so the rows show the current
                        // track taken from the service.
                        syncServicePlaylist(playlist);

                        refreshAdapter();

                        // make sure the loaded playlist is reflected in the stored file
                        savePlaylist();

                        // playlistServiceActive was computed before the playlist field changed, so
                        // it compares the service's list with the previous playlist.
                        if (playlistServiceActive) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }

                        supportInvalidateOptionsMenu();
                    }
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // schedule an expansion of the playlist
                    startPlaylistLoad();
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    Playlist newPlaylist;

                    // the audio service is switched to the new playlist only if it has none or holds this one
                    boolean playlistServiceActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    // Same install steps as PLAYLIST_LOADED, without a save here, because the
                    // EXPAND request already asked the manager to save after expanding.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    newPlaylist = Podcast31620_PlaylistManager.getCurrentPlaylist();

                    if(newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshAdapter();

                        if (playlistServiceActive) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }

                        supportInvalidateOptionsMenu();
                    }

                    // stop the progress indicator
                    hideRefreshSpinner();
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Among the statuses, only ERROR_EXPANDING stops the
                    // spinner.
                    String status = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");

                    if(status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                        switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                // stop the progress indicator
                                hideRefreshSpinner();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Seeds the manager with a playlist built without the resource arrays but carrying this
         * screen's path and settings, then asks it to expand from those arrays and save the
         * result. The application context keeps the request independent of this activity; the
         * reply comes back as PLAYLIST_EXPANDED or ERROR.
         */
        private void startPlaylistLoad() {
            Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31620_PlaylistManager.class);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Podcast31620/podcast_playlist_786943_547916_31620";
            expander.origin = Playlist.PlaylistOrigin.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620_Episode";
            // The seed is set before startService so the manager finds it when the EXPAND action
            // runs.
            Podcast31620_PlaylistManager.setCurrentPlaylist(expander.build());

            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31620_track_files);
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31620_track_titles);
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31620_track_descriptions);
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31620_track_types);
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31620_playlist.json");
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // start the progress indicator
            showRefreshSpinner();
        }

        /**
         * Collapses the refresh item's action view and clears progressWhenReady, so a later
         * onCreateOptionsMenu does not restart the spinner.
         */
        private void hideRefreshSpinner() {
            // stop the animation
            if(refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            progressWhenReady = false;
        }

        /**
         * Stores the first fully visible row, the playlist's playback state name and its current
         * index in this activity's private preferences; refreshAdapter reads listIndex back.
         */
        private void savePlaybackPosition() {
            // save the scroll position and the player state in the preferences
            if(layoutManager != null) {
                int topRow = layoutManager.findFirstCompletelyVisibleItemPosition();

                // -1 means no row is fully visible, for example with an empty list, so 0 is stored
                // instead.
                if(topRow == -1) {
                    topRow = 0;
                }

                SharedPreferences prefs = getPreferences(MODE_PRIVATE);

                if(prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();

                    if(editor != null) {
                        editor.putInt("listIndex", topRow);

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
     * Inflates the options menu, pins or removes share, keeps refresh only when needRefreshAction
     * is set, and starts a deferred spinner once refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if(shareActionVisible) {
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

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now; showRefreshSpinner clears
            // progressWhenReady once it runs.
            if(progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressWhenReady
     * makes onCreateOptionsMenu do it later.
     */
    private void showRefreshSpinner() {
        // start the animation, or remember to start it once the menu item exists
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * True when the service holds a playlist isSameAs this one, whether or not it is playing right
     * now.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Asks the cache service where the uri's download lives and checks that the file exists; no
     * cache service, a null uri or an empty uri gives false.
     */
    private boolean doesUriExistOnExternalStorage(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

        /**
         * Background pass over the cache: clears download flags whose files are gone, starts
         * queued downloads, resets stale PLAYING and STREAMING states and records the service's
         * current state. It returns whether anything changed so the UI thread redraws only then.
         */
        final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
            public CacheSyncTask() {
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The shared fields are read once, so UI thread changes do not affect this run.
                Playlist playlist = Podcast31620.this.playlist;
                AudioService audioService = Podcast31620.this.audioService;
                AudioCacheService audioCacheService = Podcast31620.this.audioCacheService;
                boolean changed = false;

                // reset cache entries whose files are missing, and bring the cache states in line with the audio service
                if(playlist != null && audioCacheService != null) {
                    // checkExternalStorage comes from StorageUtils.isMounted and downloadAllowed
                    // from StorageUtils.isAvailable; both are read once per run.
                    boolean checkExternalStorage = StorageUtils.isMounted();
                    boolean downloadAllowed = StorageUtils.isAvailable();

                    if(audioService != null){
                        final boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // When the service plays another list, the current-item comparison is made
                        // against AudioItem.empty().
                        AudioItem serviceItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                        // isCancelled is checked on each item so onStop's cancel ends the loop
                        // early.
                        for (int cc = 0, count = playlist.size(); cc < count && !isCancelled(); ++cc) {
                            AudioItem item = playlist.getItem(cc);

                            if (item != null) {
                                String uri = item.uri;

                                boolean isCurrentItem = item.matches(serviceItem);

                                if(audioCacheService.contains(uri)) {
                                    CacheItem cacheItem;
                                    CacheItem.CacheState itemStatus;

                                    cacheItem = audioCacheService.getItem(uri);

                                    // A downloaded flag is cleared when storage is not mounted or
                                    // the file is missing. Example: with storage unmounted every
                                    // downloaded entry of this playlist is reset.
                                    if(cacheItem.downloaded && (!checkExternalStorage || !doesUriExistOnExternalStorage(uri))) {
                                        // the item is marked as downloaded, but the file is missing
                                        audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }

                                    itemStatus = cacheItem.state;

                                    // if the item is queued, start it downloading
                                    if (downloadAllowed && itemStatus == CacheItem.CacheState.QUEUED) {
                                        // download it if it is not a live stream
                                        if (item.isDownloadable()) {
                                            // Queued items are started only when downloadable and
                                            // not a live stream; the two false arguments are the
                                            // same ones the plain Download menu entry passes.
                                            if (!item.trackType.isLiveStream()) {
                                                audioCacheService.download(item.uri, false, false);
                                            }
                                        }
                                    } else if (itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark left on any track other than
                                        // the service's current track of this playlist is reset to
                                        // STOPPED.
                                        if(!isThisPlaylist || !isCurrentItem) {
                                            // audio service not running this playlist, or it's running it and not on this track
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The current item's state is taken from the service: STREAMING or
                                // PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused; a stopped service leaves it unchanged by this
                                // step.
                                if(isThisPlaylist) {
                                    if(isCurrentItem) {
                                        if(audioService.isPlaying()) {
                                            if(audioService.isStreaming()) {
                                                // stream playing
                                                audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                                changed = true;
                                            } else {
                                                // local file playing
                                                audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                                changed = true;
                                            }
                                        } else if(audioService.isPaused()){
                                            // paused
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // no service; still do the existence adjustment bit
                        for (int cc = 0, count = playlist.size(); cc < count && !isCancelled(); ++cc) {
                            // Without a service only the missing-file check runs.
                            AudioItem item = playlist.getItem(cc);

                            if(item != null) {
                                String uri = item.uri;

                                if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                        && (!checkExternalStorage || !doesUriExistOnExternalStorage(uri))) {
                                    // the item is marked as downloaded, but the file is missing
                                    audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                return changed;
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(Boolean changed) {
                // onPostExecute runs on the UI thread; the list is redrawn only when something
                // changed and the task was not cancelled.
                if(!isCancelled() && changed) {
                    if(recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {	// receiver for broadcasts sent by the audio cache service
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A STATUS_CHANGE from the cache only redraws the rows.
            if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // start playing the download if it belongs to our playlist and autoplay was requested

                final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

                // Downloads are matched to this playlist by uri; a download for a uri not in this
                // list is ignored.
                if (uri != null && uri.length() > 0) {
                    int index = -1;

                    if (playlist != null) {
                        index = playlist.indexOfUri(uri);
                    }

                    if (index != -1) {
                        // AUTOPLAY is sent true by the Download and Play fallback intent; for such
                        // a download the playlist is handed to the service and a PLAY intent for
                        // the matched index is sent.
                        final boolean autoPlay = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setCacheEnabled(true);
                            }

                            // PLAY goes straight to AudioService, and startAudioService then binds
                            // again if this screen holds no connection.
                            Intent audioIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null, Podcast31620.this, AudioService.class);
                            audioIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                            startService(audioIntent);
                            startAudioService();
                        }
                    }
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action)) {
                // only report deletions of tracks in our playlist

                final String uri = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");

                // A deletion toast appears only when the uri is in this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast31620.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action)) {
                // the audio cache file has been loaded - update the display

                String fileName = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");

                // A LOADED broadcast triggers a sync and redraw only when it names this screen's
                // cache file; other caches are ignored.
                if(fileName != null && fileName.equals("Podcast31620_cache.dat")) {
                    loadCacheTask = new CacheSyncTask();

                    if(loadCacheTask != null) {
                        loadCacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as a toast when the message is non-empty.
                final String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");

                if(error != null && error.length() > 0) {
                    // complain to the user
                    Toast.makeText(Podcast31620.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for the row at position; each entry uses a GROUP constant as
     * group id and the position as item id. Remote tracks not yet cached get download, cancel,
     * stream and playback entries; other tracks get play, pause, stop, rewind and delete entries.
     * Without a cache service only the header and share entry are added.
     */
    @Override
    public void onItemContextMenu(ContextMenu contextMenu, int position) {
        boolean canControl = true;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                contextMenu.setHeaderTitle(track.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (track != null && track.isDownloadable() && !track.isLocalFile() && !audioCacheService.isCached(track.uri)) {
                    // remote track that has not been downloaded
                    if (downloadEnabled) {
                        String uri = track.uri;
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the track is already queued, downloading,
                        // downloaded or playing. Example: a track in STREAMING state gets Download
                        // but not Download and Play.
                        boolean canDownload = audioCacheService != null
                                && (downloadState = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            contextMenu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // if it is downloading, allow the download to be canceled
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING;

                    // Cancel appears only while the track is downloading.
                    if (isDownloading) {
                        contextMenu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        contextMenu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Playback controls are tied to the service: canControl stays true only when
                    // the service holds this playlist and position is its current track.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        canControl = false;
                    }

                    if (canControl && audioService.isPlaying()) {
                        contextMenu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for a playing or paused current track, with Rewind added when
                    // the service position is past 0; otherwise Rewind appears when the cache has
                    // saved progress above 0.
                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(GROUP_JUMP_TO_START, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        contextMenu.add(GROUP_JUMP_TO_START, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        canControl = false;
                    }

                    // playbackState is the value syncServicePlaylist copied from the service, not
                    // a live query.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this is the controllable current track and it is
                    // already Playing.
                    if (!canControl || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (canControl) {
                        // Pause for a Playing or Preparing current track, and Stop whenever its
                        // state is not Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(GROUP_JUMP_TO_START, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        contextMenu.add(GROUP_JUMP_TO_START, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for cached tracks.
                    if (track != null && audioCacheService.isCached(track.uri)) {
                        contextMenu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                contextMenu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position set by onItemContextMenu and the group id picks the action;
     * an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int position = item.getItemId();

        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                case GROUP_PLAY: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Compared with the plain Download entry only the third argument
                                // differs, and the fallback intent sends AUTOPLAY true; a
                                // DOWNLOADED or ALREADY_IN_CACHE broadcast carrying AUTOPLAY true
                                // makes AudioCacheServiceReceiver start playback.
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                // the cache service is not bound, so send the request to it directly
                                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Without a bound cache service the request is sent by intent
                                // instead, using the application context.
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", track.uri);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                // the cache service is not bound, so send the request to it directly
                                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", track.uri);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case GROUP_STREAM: {
                    // Streaming uses the same path as Play; playTrack passes any saved progress as
                    // SEEK_TO.
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                }
                break;

                case GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only when the service holds this playlist and the row
                        // is its current track, the same condition onItemContextMenu used to offer
                        // them.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case GROUP_JUMP_TO_START: {
                    boolean updated = false;

                    if (audioService != null && playlist != null) {
                        // Example: for the current track of the service's list, the player seeks
                        // to 0 and the cache progress is set to 0; for any other track only the
                        // cache progress is reset, so its next play starts at 0.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // rewind the current track in the audio service
                            audioService.playerType = 2;
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }

                    // Rows show the saved progress, so they are redrawn when it changed.
                    if (updated) {
                        // update the onscreen list if the bookmark has changed
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            if (audioCacheService != null) {
                                // Deletion is done by the bound cache service, or by a DELETE
                                // intent when it is not bound; a DELETED broadcast for this
                                // playlist then shows the toast.
                                audioCacheService.deleteDownload(track.uri);
                            } else {
                                // the cache service is not bound, so send the request to it directly
                                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case GROUP_SHARE: {
                    Intent intent = null;

                    if (shareMenuEnabled) {
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(position);

                            if (track != null) {
                                // formatTrackTitle wraps the text in listening_to; the fallback to
                                // the app name covers an empty result.
                                String playedTrack = formatTrackTitle(track);

                                if (playedTrack.length() == 0) {
                                    playedTrack = getString(R.string.listening_to, AppName.get(this, appIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playedTrack);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                case GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // this group is to set the ringtone from a track
                        if (canWriteSettings()) {
                            // Actions 1, 2 and 3 stand for ringtone, notification and alarm. With
                            // write-settings access the storage permission is handled next;
                            // without it the write-settings screen comes first and
                            // onActivityResult continues from there.
                            requestStoragePermissionAction(1, position);
                        } else {
                            requestWriteSettingsAction(1, position);
                        }
                    }
                }
                break;

                case GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        // this group is to set the notification from a track
                        if (canWriteSettings()) {
                            requestStoragePermissionAction(2, position);
                        } else {
                            requestWriteSettingsAction(2, position);
                        }
                    }
                }
                break;

                case GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        // this group is to set the alarm from a track
                        if (canWriteSettings()) {
                            requestStoragePermissionAction(3, position);
                        } else {
                            requestWriteSettingsAction(3, position);
                        }
                    }
                }
                break;

                case GROUP_INFO: {
                    // show the track info dialog for this track

                    if (playlist != null) {
                        // Only gettingTrackInfoItem is set here; showDialog(3) makes
                        // onPrepareDialog start the fetch for it.
                        final AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.trackType.isLiveStream();

                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                }
                break;

                default: {
                    handled = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

        /**
         * Stores the action and row as pending, then runs setAsRingtone at once when storage write
         * is granted. Otherwise it requests the permission, after a rationale dialog when Android
         * asks for one, with the action as request code so onRequestPermissionsResult can map the
         * answer back.
         */
        private void requestStoragePermissionAction(int action, final int position) {
            // save the current action and track number so that we can pick up where we left off if permission is granted
            pendingRequestCode = action;
            pendingTrackIndex = position;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The rationale dialog reads pendingRequestCode when OK is pressed; refusing or
                // cancelling it clears both pending fields and no request is made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // explain why the permission is needed before requesting it

                    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // user agreed
                                    ActivityCompat.requestPermissions(Podcast31620.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // user rejected the rationale, so we should not do the action
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                        // the result will go to onRequestPermissionsResult()
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                } else {
                    // no rationale needed, so request the permission directly
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            action);
                }
            } else {
                // go directly to where it needs to go
                switch(action) {
                    case 1: {
                        // set the track as a ringtone
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                    case 2: {
                        // set the track as a notification ringtone
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                    case 3: {
                        // set the track as an alarm ringtone
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                    default:
                        break;
                }

                // Pending fields are cleared after the direct path, as in the other completion
                // paths.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        /**
         * Request codes 1 to 3 are the actions given to requestStoragePermissionAction. An
         * interrupted request delivers an empty grantResults array, which the length check treats
         * as a refusal. Pending fields are cleared for every code.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            switch(requestCode) {
                case 1: {
                    // this group is to set the ringtone from a track
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

                case 2: {
                    // this group is to set the notification from a track
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

                case 3: {
                    // this group is to set the alarm from a track
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

                default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        // handle Activity results
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The stored action and row go through requestStoragePermissionAction again, so the
            // storage permission is still checked before setAsRingtone runs.
            if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
                // returning from the write settings screen; continue only if the permission was granted
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAction(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Stores the pending action and row, then asks for confirmation; OK opens the system
         * write-settings page, while cancel or refusal clears the pending fields.
         */
        private void requestWriteSettingsAction(int action, final int position) {
            // save the current action and track number so that we can pick up where we left off if permission is granted
            pendingRequestCode = action;
            pendingTrackIndex = position;

                // ask the user first, then send them to the system screen where WRITE_SETTINGS can be granted;
                // onActivityResult() continues from there

                showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // user agreed
                                Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri opens the settings page of this app; it must
                                // match the application's package name.
                                writeSettings.setData(Uri.parse("package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));
                                // REQUEST_CODE_CAN_WRITE_SETTINGS routes the return into
                                // onActivityResult.
                                startActivityForResult(writeSettings, REQUEST_CODE_CAN_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
        }

        @Override
        protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
            // A vibrantColor of -1 leaves toolbarColor unchanged.
            if (vibrantColor != -1)
            {
                toolbarColor = vibrantColor;
            }
        }

        /**
         * Starts SetRingtoneService for the track at trackIndex after checking that external
         * storage is mounted, the playlist and index are valid and the track is not a live stream;
         * each failed check shows a toast naming the reason.
         */
        private void setAsRingtone(int trackIndex, int type) {
            final String externalStorageState = Environment.getExternalStorageState();

            // writing a ringtone requires mounted external storage
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                if (playlist != null) {
                    AudioItem item = null;

                    if (playlist.isValidIndex(trackIndex)) {
                        item = playlist.getItem(trackIndex);
                    }

                    if (item != null) {
                        if (item.trackType.isLiveStream()) {
                            String typeName = getRingtoneTypeName(type);
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        } else {
                            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                            // A device whose TelephonyManager reports PHONE_TYPE_NONE cannot take
                            // a ringtone, but notification and alarm sounds are still allowed; a
                            // missing TelephonyManager counts as a phone. Example: a tablet
                            // without telephony asking for TYPE_ALARM proceeds, while
                            // TYPE_RINGTONE gets the wifi toast.
                            boolean allowRingtone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                            if (allowRingtone || type != RingtoneManager.TYPE_RINGTONE) {
                                Intent intent = new Intent(Podcast31620.this, SetRingtoneService.class);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            } else {
                                Toast.makeText(Podcast31620.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(Podcast31620.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast31620.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // external storage is missing or read-only
                String typeName = getRingtoneTypeName(type);
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Maps the three RingtoneManager types to display names for toasts; any other type throws
         * IllegalArgumentException, so callers must pass one of those three.
         */
        private String getRingtoneTypeName(int type) {
            String typeName;

            switch(type) {
                case RingtoneManager.TYPE_RINGTONE: {
                    typeName = getString(R.string.ringtone);
                }
                break;

                case RingtoneManager.TYPE_NOTIFICATION: {
                    typeName = getString(R.string.notification_sound);
                }
                break;

                case RingtoneManager.TYPE_ALARM: {
                    typeName = getString(R.string.alarm_sound);
                }
                break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            return typeName;
        }

        private boolean canWriteSettings() {
            boolean canWrite;

            // From Android M, Settings.System.canWrite reports whether this app may change system
            // settings; earlier versions grant it at install, so true is returned.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canWrite = Settings.System.canWrite(this);
            } else {
                canWrite = true;
            }

            return canWrite;
        }

        private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
            // One listener serves both the OK and Cancel buttons and tells them apart by the which
            // argument; back or a touch outside the dialog calls cancelListener instead.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener);

            Dialog dialog = builder.create();

            dialog.show();
        }

        /**
         * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills
         * the trackInfo fields from the item and result, and shows dialog 2. It can be called from
         * a task callback, so the UI work is posted through handler.
         */
        private void showTrackInfo(final AudioItem item, final DownloadResult result) {
            trackInfoTask = null;
            gettingTrackInfoItem = null;

            // make sure the progress dialog goes away, then show the track info
            if(this.handler != null) {
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Podcast31620.this.removeDialog(3);

                        // The != test compares references with the value returned by
                        // DownloadResult.empty(); null or that value yields a title-only result
                        // with an empty stream summary.
                        if (result != null && result != DownloadResult.empty()) {
                            String nl = System.getProperty("line.separator");

                            // A non-empty stream title is appended to the item title after a blank
                            // line.
                            if (result.getStreamTitle().length() > 0) {
                                Podcast31620.this.trackInfoTitle = item.title + nl + nl + result.getStreamTitle();
                            } else {
                                Podcast31620.this.trackInfoTitle = item.title;
                            }

                            // Builds the stream summary line by line: online when status is
                            // non-zero, otherwise offline, then current and unique listeners, peak
                            // listeners, maximum listeners and bitrate, joined by the platform
                            // line separator.
                            Podcast31620.this.trackInfoShoutcast = ((result.status != 0 ? Podcast31620.this.getString(R.string.metadata_status_online) : Podcast31620.this.getString(R.string.metadata_status_offline)) + nl + Podcast31620.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)) + nl + Podcast31620.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + Podcast31620.this.getString(R.string.metadata_max_listeners, result.maxListeners) + nl + Podcast31620.this.getString(R.string.metadata_bitrate, result.bitrate);
                        } else{
                            Podcast31620.this.trackInfoTitle = item.title;
                            Podcast31620.this.trackInfoShoutcast = "";
                        }

                        // Artist, album and year are blanked so onPrepareDialog hides those
                        // sections; the description comes from the item and the scroll restarts at
                        // 0.
                        Podcast31620.this.trackInfoArtist = "";
                        Podcast31620.this.trackInfoAlbum = "";
                        Podcast31620.this.trackInfoYear = "";
                        Podcast31620.this.trackInfoDescription = item.description;
                        Podcast31620.this.trackInfoScrollY = 0;

                        // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                        // views.
                        Podcast31620.this.showingTrackInfo = true;
                        Podcast31620.this.showDialog(2);

                        Podcast31620.this.hasNewHtml(item.uri);
                    }
                });
            }
        }

        /**
         * Makes position the playlist's current track, hands the whole playlist to the service and
         * sends a PLAY intent with that index and any saved progress. Nothing is sent when the
         * adapter has no item at position or the service is not bound.
         */
        private void playTrack(int position) {
            // set the clicked entry as the current track
            if(this.playlist != null)
            {
                this.playlist.setCurrentIndex(position);
            }

            PlaylistAdapter  playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            AudioItem item = null;

            if (playlistAdapter != null)
            {
                item = playlistAdapter.getItem(position);
            }

            if (item != null && audioService != null)
            {
                // set the entire playlist into the audio service, and set the player type
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setCacheEnabled(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", position);

                if (audioCacheService != null) {
                    // resume from the last saved position of this track
                    int seekPosition = audioCacheService.getProgress(item.uri);

                    // Saved progress of 0 or more is sent as SEEK_TO. Example: a track saved at 0
                    // starts from its beginning; a negative value sends no SEEK_TO at all.
                    if (seekPosition >= 0) {
                        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(intent);
                // trackTitleView is dropped so the next setStatusText looks it up again.
                trackTitleView = null;

                // If not bound, the same play intent is used to bind, and BIND_AUTO_CREATE creates
                // the service if needed.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        /**
         * Returns the lowercased type with a suffix: "Podcast" becomes "podcast_event".
         */
        private static String analyticsEventName()
        {
            String  prefix = "Podcast";

            prefix = prefix.toLowerCase()  + "_event";

            return(prefix);
        }

    @Override
    public void onTrackSelected(int position) {
        // A negative position is ignored. The episode screen receives TRACK_INDEX and reads the
        // playlist set through the manager's static setter; the launch is handed to
        // AdHelper.showInterstitial wrapped in an ActivityLauncher.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast31620_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", position);
            Podcast31620_PlaylistManager.setCurrentPlaylist(playlist);

            AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

        @Override
        protected void onDestroy() {
            super.onDestroy();

            // make sure that we don't leave a track info task running
            if(trackInfoTask != null) {
                // A fetch still running is cancelled, and the references to the item and the
                // service are dropped as the activity goes away.
                trackInfoTask.cancel(true);
                trackInfoTask = null;
            }

            gettingTrackInfoItem = null;
            audioService = null;
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Class names of possible parent screens come from the activity_000_classes resource
            // array.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected void onUserLeaveHint() {
        }

        @Override
        protected boolean isParentReachable()
        {
            // Delegates to the shared static parentChecker with the material key.
            return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled()
        {
            return true;
        }
    }
