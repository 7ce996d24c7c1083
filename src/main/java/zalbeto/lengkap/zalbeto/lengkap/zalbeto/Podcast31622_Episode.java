/*
 * Shows one episode from a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel, delete and share it. Playback runs in AudioService and caching in
 * AudioCacheService. The activity binds to both in onStart and unbinds in onStop. It calls the
 * bound instances directly when they are connected, and otherwise sends equivalent action intents
 * through startService. Three broadcast receivers, registered in onStart and removed in onStop,
 * feed playback state, position, download progress and cache status back into the views and menu
 * items. The shared fields playlist and trackIndex pick the shown item, and most handlers first
 * compare a broadcast's uri with getCurrentUri before touching the screen.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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
 * Detail activity built on AndromoActivity. The hook methods near the end pick the
 * audio_episode_main layout, the toolbar and the analytics labels, and report whether the parent
 * activity can be reached.
 */
public class Podcast31622_Episode
    extends AndromoActivity
{

//*****************************************************************************************************************************
//
// Specific Variables
//
//*****************************************************************************************************************************

    private static AndromoActivity.ParentChecker
                                           parentChecker                         = new AndromoActivity.ParentChecker();

    /**
     * Connected AudioService, or null. It is set only in
     * AudioServiceConnection.onServiceConnected, and cleared in onServiceDisconnected and in
     * onStop. Callers check it before use, because it stays null between bindService and the
     * connection callback.
     */
    private AudioService                   audioService;
    /**
     * Non-null exactly while registered. onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so repeated onStart calls never register
     * a second copy.
     */
    private AudioServiceReceiver           audioServiceReceiver;
    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and nulled in onStop.
     */
    private FileDownloaderReceiver         fileDownloaderReceiver;

    /**
     * True once AudioCacheServiceConnection has been called back. It is reset in onStop and in
     * onServiceDisconnected.
     */
    private boolean                        cacheServiceBound;
    /**
     * Marks a cache bindService request that is already in flight. onStart binds only when this
     * flag and cacheServiceBound are both false, so the connection is requested at most once per
     * start. onStop unbinds when either flag is set.
     */
    private boolean                        cacheServiceBinding;
    /**
     * Connected cache service, or null before the binding connects and after onStop. Several
     * actions fall back to sending an intent to AudioCacheService when this is null.
     */
    private AudioCacheService              audioCacheService;
    /**
     * Receiver for AudioCache broadcasts. It follows the same create-on-start and remove-on-stop
     * rule as the other two receivers.
     */
    private AudioCacheServiceReceiver      audioCacheServiceReceiver;

    /**
     * Visibility that the blink runnable applies on its next tick; the runnable flips it after
     * each tick.
     */
    private boolean                        blinkVisible;
    /**
     * Last toolbar swatch accepted by onToolbarSwatchReady, used as the background of the controls
     * and the header.
     */
    private int                            swatchColor;
    /**
     * Playlist that holds the shown episode. It comes from Podcast31622_PlaylistManager, or it is
     * replaced by the service's own instance when onServiceConnected finds the two are the same
     * list. Most methods treat null as "nothing to show".
     */
    private Playlist                       playlist;

    /**
     * Section id, looked up once in onCreate while it is still -1. It is later passed to
     * AppName.get.
     */
    int                                    podcastId                       = -1;
    /**
     * Index of the shown item in playlist, or -1 when none is shown yet. Only showTrack changes
     * it, and only to an index that has an item. It is saved under "Track" in onSaveInstanceState.
     */
    private int                            trackIndex                            = -1;

    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later
     * without rebuilding the menu. They stay null until the menu is first created, and every user
     * checks for that.
     */
    private MenuItem                       gotoTrackMenuItem;
    private MenuItem                       downloadMenuItem;
    private MenuItem                       cancelDownloadMenuItem;
    private MenuItem                       deleteMenuItem;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean                        showShareButton                       = true;


    /**
     * Download progress bar, looked up lazily by the receivers the first time they need it.
     */
    private ProgressBar                    downloadProgress;

    /**
     * Static, so it is shared by every instance of this activity. When false, the download items
     * are hidden in both the context menu and the options menu.
     */
    private static boolean                 downloadEnabled                       = true;
    /**
     * Default mode for the play button and context item 15. onStart reloads it from
     * PodcastPreferences, so a change made in the preferences screen applies when this activity
     * comes back to the front.
     */
    private PlayMode                       playMode                              = PlayMode.STREAM;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. The DELETED handler uses it for its delayed status restore.
     */
    private final Handler                  handler                               = new Handler();
    /**
     * Tint for the play and pause icons and the text colour of the time, status, track and date
     * views. applyThemeColor replaces it.
     */
    private int filterColor                                                      = 0xdfffffff;

    /**
     * These views are looked up on first use by their setters. statusText and seekBar are dropped
     * in onStop and looked up again afterwards.
     */
    private TextView                       currentTimeText;
    private TextView                       totalTimeText;
    private TextView                       statusText;

    /**
     * Play and pause buttons and the area around them. They are found in onCreate or lazily in
     * updatePlayPauseButtons, and all three are registered for the context menu.
     */
    private ImageButton                    playButton;
    private ImageButton                    pauseButton;
    private SeekBar                        seekBar;
    private View                           buttonsView;

    /**
     * serviceBound becomes true when AudioServiceConnection connects. serviceBindRequested marks a
     * bind already sent, by onStart or startAndBind. Both flags are cleared together in onStop
     * after unbindService.
     */
    private boolean                        serviceBound;
    private boolean                        serviceBindRequested;



//*******************************************************************************************************************************
//
// Common Android Activity methods
//
//*******************************************************************************************************************************

    @Override public void           onSaveInstanceState  ( Bundle savedInstanceState )
    {
        // Stores trackIndex so onCreate can show the same episode after the activity is recreated.
        super.onSaveInstanceState( savedInstanceState );
        savedInstanceState.putInt( "Track", trackIndex );
    }

    @Override protected void        onRestoreInstanceState  ( Bundle savedInstanceState )
    {
        // Nothing extra is restored here; onCreate reads the "Track" value from the same bundle.
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Sets up the views and the section id. Playlist loading and service binding are done in
     * onStart, which runs after this.
     */
    @Override public void           onCreate                ( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The toolbar title comes from the section's string resource, which is also the value that
        // getActivityTitleForAnalytics returns.
        setToolbarTitle( R.string.Podcast31622_activity_title );

        // Each control is looked up only if a field is still null, then wired up only if the
        // layout actually contains it.
        if (playButton == null)
        {
            playButton = findViewById( R.id.play );
        }

        if (playButton != null)
        {
            playButton.setOnClickListener( playListener );
            // A long press on the play button, the pause button or the button area opens the menu
            // built in onCreateContextMenu.
            registerForContextMenu( playButton );
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById( R.id.pause );
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener( pauseListener );
            registerForContextMenu( pauseButton );
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById( R.id.buttons );
        }

        if (buttonsView != null)
        {
            registerForContextMenu( buttonsView );
        }

        // The section id is looked up only once; -1 is the marker for "not looked up yet".
        if (podcastId == -1)
        {
            podcastId = AppUtils.getSectionId( this, "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622" );
        }

        // After recreation the saved index wins over the intent's TRACK_INDEX, because onStart
        // only reads the intent while trackIndex is still -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt( "Track" );

            // The track is drawn here only when a playlist is already present. Otherwise onStart
            // loads the playlist and calls showTrack with the restored index.
            if ((playlist != null) && (trackIndex != -1))
            {
                showTrack( trackIndex );
            }
        }

        // Uses the launching intent's TRACK_INDEX only when a playlist is present and no index was
        // restored. showTrack ignores -1 and any index that has no item.
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();

            if (intent != null)
            {
                int trackIndex = intent.getIntExtra( "TRACK_INDEX", -1 );

                playlist = Podcast31622_PlaylistManager.getCurrentPlaylist();

                showTrack( trackIndex );
            }
        }

        findViewById( R.id.contentAdLayout );
        AdHelper.init();
        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // 0xffffffff tells applyThemeColor to take the tint from the toolbar theme instead of
        // using the argument as the colour.
        applyThemeColor( 0xffffffff );
    }

    /**
     * Start position for play intents and for the progress stored in the cache. It is the seek
     * bar's progress, or 0 when the layout has no seek bar.
     */
    private int                     getSeekPosition         ( )
    {
        return ((getSeekBar() != null) ? seekBar.getProgress() : 0);
    }

    /**
     * Reports whether a broadcast's file names the shown episode. Null and empty names never
     * match, so an empty getCurrentUri result, when there is no playlist or item, cannot match
     * either.
     */
    private boolean                 isCurrentFile           ( String filename ) {
        return (((filename != null) && (filename.length() > 0)) && (filename.equals(getCurrentUri())));
    }

    /**
     * True only when the service is bound and its playlist is the same list as this activity's, as
     * decided by Playlist.isSameAs.
     */
    private boolean                 isPlaylistActive        ( )
    {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs( audioService.getPlaylist() )));
    }

    /**
     * Narrows isPlaylistActive to the shown item. For example, if the service's playlist is on
     * index 3, this is true when trackIndex is 3 and false when it is 2. The service's playlist is
     * read, which is not necessarily this activity's instance.
     */
    private boolean                 isCurrentTrackActive    ( )
    {
        return (isPlaylistActive() && (audioService.getPlaylist().getCurrentIndex() == trackIndex));
    }

    /**
     * Looks the seek bar up lazily. Callers that test getSeekBar() for null then use the seekBar
     * field directly, relying on this method having filled it.
     */
    private SeekBar                 getSeekBar              ( )
    {
        if (seekBar == null)
        {
            seekBar = findViewById( R.id.seekbar );
        }

        return seekBar;
    }

    /**
     * BlinkController decides the timing; the runnable declared at blinkTimer toggles the
     * current-time view.
     */
    private void                    startBlink              ( )
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void                    stopBlink               ( )
    {
        // Stops the toggling and forces the view visible, so a blink that ended on its hidden
        // phase does not leave the time invisible.
        if ((blinkTimer != null) && (currentTimeText != null))
        {
            blinkTimer.stop();
            currentTimeText.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Shows already-formatted text. Callers pass either TimeFormatter.format output or the literal
     * "0:00".
     */
    private void                    setCurrentTime          ( String currentTime )
    {
        if (currentTimeText == null)
        {
            currentTimeText = findViewById( R.id.time_current );
        }

        if (currentTimeText != null)
        {
            currentTimeText.setText( currentTime );
        }
    }

    /**
     * Shows free text, such as a download progress line, an error message or "buffering".
     * setStatusText is the state-based variant.
     */
    private void                    setStatusMessage        ( String message )
    {
        if (statusText == null)
        {
            statusText = findViewById( R.id.status_text );
        }

        if (statusText != null)
        {
            statusText.setText( message );
        }
    }

    /**
     * Maps a cache state to status text. STOPPED and READY blank the line. Every other state shows
     * the text from CacheState.getStatusText.
     */
    private void                    setStatusText           ( CacheItem.CacheState status )
    {
        if (statusText == null)
        {
            statusText = findViewById( R.id.status_text );
        }

        if (statusText != null)
        {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY))
            {
                statusText.setText( "" );
            }
            else
            {
                statusText.setText( status.getStatusText( this ) );
            }
        }
    }

    /**
     * Lets the cache state override the playback state. For example, with a default of PLAYING, a
     * NONE state or no cache service gives PLAYING, while a cached state of DOWNLOADED is shown as
     * DOWNLOADED.
     */
    private CacheItem.CacheState    resolveStatus           ( String uri, CacheItem.CacheState defaultState )
    {
        // Without a bound cache service, the state is taken as NONE, so the default is returned.
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus( uri ) : CacheItem.CacheState.NONE;

        return ((status == CacheItem.CacheState.NONE) ? defaultState : status);
    }

    private void                    setTotalTime            ( String totalTime )
    {
        if (totalTimeText == null)
        {
            totalTimeText = findViewById( R.id.time_total );
        }

        if (totalTimeText != null)
        {
            totalTimeText.setText( totalTime );
        }
    }


    /**
     * Resets the seek bar to 0 and the current time to "0:00". The total time and the seek bar
     * maximum are left unchanged.
     */
    private void                    resetProgress           ( )
    {
        if (seekBar == null)
        {
            seekBar = findViewById( R.id.seekbar );
        }

        if (seekBar != null)
        {
            seekBar.setProgress( 0 );
        }

        setCurrentTime( "0:00" );
    }

    /**
     * Does nothing unless the service is playing the shown item. Otherwise it records PAUSED for
     * the uri in the cache, then sends the PAUSE action to AudioService.
     */
    private void                    pausePlayback           ( ) {
        if (isCurrentTrackActive())
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus( getCurrentUri(),
                                             CacheItem.CacheState.PAUSED );
            }

            startService( new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PAUSE",
                                      null,
                                      getApplicationContext(),
                                      AudioService.class ) );
        }
    }

    /**
     * Loads the playlist, draws the track, reloads the play mode, binds both services, registers
     * the receivers, and finally syncs the controls with whatever the service already reports.
     */
    @Override protected void        onStart                 ( )
    {
        super.onStart();

        // The playlist is taken from the manager only when this instance has none. A playlist set
        // by onNewIntent or adopted from the service is kept.
        if (playlist == null)
        {
            playlist = Podcast31622_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast31622_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A restored or previously shown index takes priority. The intent's TRACK_INDEX is
            // used only when no track has been shown yet, and -1 means the extra is absent.
            if (trackIndex != -1)
            {
                showTrack( trackIndex );
            }
            else
            {
                Intent intent = getIntent();

                if (intent != null)
                {
                    int track = intent.getIntExtra( "TRACK_INDEX", -1 );

                    if (track != -1)
                    {
                        showTrack( track );
                    }
                }
            }
        }

        // Reloaded on each start so that a default chosen in PodcastPreferences applies to the
        // play button when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode( this );

        // The request flag is set before bindService so that a second onStart, or startAndBind,
        // does not bind again while this request is pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Context context = getApplicationContext();
            Intent  intent  = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START",
                                          null,
                                          context,
                                          AudioService.class );

            // The same player type value, 2, is sent with PLAY intents and checked in
            // STATE_CHANGED broadcasts and in onServiceConnected. This keeps this screen tied to
            // its own kind of player.
            intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
            // BIND_AUTO_CREATE creates the service if it is not running. The AudioService
            // reference arrives later through audioConnection, not during this call.
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE  );
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            Context context = getApplicationContext();
            Intent  intent  = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START",
                                          null,
                                          context,
                                          AudioCacheService.class );

            // The cache binding is asynchronous too. The cache file switch and the status restore
            // happen in AudioCacheServiceConnection.onServiceConnected.
            bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE  );
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR" );
            // Adding CATEGORY_DEFAULT to the filter also lets broadcasts that carry that category
            // match.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                // Registered with the activity context, so these broadcasts reach the screen only
                // between onStart and onStop.
                registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
            {
                registerReceiver( fileDownloaderReceiver, intentFilter );
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED" );
            intentFilter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
            {
                registerReceiver( audioCacheServiceReceiver, intentFilter );
            }
        }

        // Runs before the bindings have connected, so if audioService is still null this does
        // nothing. onServiceConnected calls it again once the service arrives.
        syncPlayerState();
    }

    /**
     * Saves the cache file, then releases both bindings and all three receivers. Anything that
     * arrives after this point is not delivered to this screen.
     */
    @Override protected void        onStop                  ( )
    {
        super.onStop();

        // Saves to the same file name used by switchCache and by the LOADED filter. When the cache
        // service is not bound, the save is requested through a SAVE_CACHE intent that carries the
        // file name.
        if (audioCacheService != null)
        {
            audioCacheService.saveCache( "Podcast31622_cache.dat" );
        }
        else
        {
            Intent intent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );

            intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", "Podcast31622_cache.dat" );
            startService( intent );
        }

        // Unbinding also clears both flags and the service reference here, because
        // onServiceDisconnected is not called for a normal unbind. onStart can then bind afresh.
        if (serviceBound || serviceBindRequested)
        {
            unbindService( audioConnection );
            serviceBound         = false;
            serviceBindRequested = false;
            audioService         = null;
        }

        // Same reset for the cache binding. It is unbound even when the request is still pending,
        // because the binding flag is set as soon as bindService is called.
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService( cacheConnection );
            cacheServiceBound   = false;
            cacheServiceBinding = false;
            audioCacheService   = null;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver( fileDownloaderReceiver );
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver( audioCacheServiceReceiver );
            audioCacheServiceReceiver = null;
        }

        // Drops the cached views so they are looked up again after the next start. syncPlayerState
        // refetches the seek bar in any case.
        statusText   = null;
        seekBar      = null;
    }

    /**
     * Handles relaunches of the running activity. setIntent makes later getIntent calls see the
     * new extras. A null playlist from the manager keeps the current one, and an index of -1
     * leaves the shown track unchanged.
     */
    @Override protected void        onNewIntent             ( Intent intent )
    {
        if (intent != null)
        {
            setIntent( intent );

            Playlist newPlaylist = Podcast31622_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            int selected = intent.getIntExtra( "TRACK_INDEX", -1 );

            if (selected != -1)
            {
                showTrack( selected );
            }
        }
    }

    @Override protected void        onResume                ( )
    {
        super.onResume();
    }

    @Override public void           onBackPressed           ( )
    {
        finish();
        super.onBackPressed();
    }

    @Override protected void        onPause                 ( )
    {
        super.onPause();
    }

    /**
     * Stops the blink timer so it does not keep toggling a view after the activity is destroyed.
     */
    @Override protected void        onDestroy               ( )
    {
        super.onDestroy();

        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Builds the long-press menu from the current state each time it opens. Items are added only
     * while both the cache service and the playlist exist, so before the cache binding connects
     * the menu has just its header. The ids 11 to 19 are handled in onContextItemSelected.
     */
    @Override public void           onCreateContextMenu     ( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );

        if (menu != null)
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );

            if (audioCacheService != null && playlist != null)
            {
                // The first branch covers remote, downloadable items that are not yet cached. The
                // else branch covers cached items and items that cannot be downloaded.
                AudioItem item = playlist.getItem( trackIndex );

                if ((item != null) && item.isDownloadable() && !audioCacheService.isCached( getCurrentUri() ))
                {
                    // "Download and play" and "Download" appear only while canDownload allows it,
                    // meaning the item is not queued, downloading, downloaded or playing, and only
                    // while the static downloadEnabled is true.
                    if (downloadEnabled && canDownload( getCurrentUri() ))
                    {
                        addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem( menu, 12, R.string.audio_context_menu_download);
                    }

                    // Cancel appears while the uri is QUEUED or DOWNLOADING.
                    if (isQueued( getCurrentUri() ))
                    {
                        addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String  uri              = getCurrentUri();
                    boolean showStreamButton = false;

                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState status = audioCacheService.getStatus( uri );

                        // Stream is offered only when the cache state is none of STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, NONE or
                        // CANCELLED shows it, and PAUSED hides it.
                        showStreamButton = (status != CacheItem.CacheState.STREAMING) &&
                                           (status != CacheItem.CacheState.DOWNLOADING) &&
                                           (status != CacheItem.CacheState.DOWNLOADED) &&
                                           (status != CacheItem.CacheState.PLAYING) &&
                                           (status != CacheItem.CacheState.PAUSED);
                    }

                    if (showStreamButton)
                    {
                        addMenuItem( menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop are offered only for the item the service is currently
                    // handling. Stop also covers the paused state.
                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem( menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem( menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // For cached or non-downloadable items, play appears unless this item is
                    // already playing. Pause and stop follow the same rules as in the first
                    // branch.
                    if (audioService != null)
                    {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem( menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackActive() && audioService.isPlaying())
                        {
                            addMenuItem( menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem( menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // With no bound audio service, isCurrentTrackActive is false, so the play
                        // item is always added here.
                        if (!isCurrentTrackActive() || !audioService.isPlaying() )
                        {
                            addMenuItem( menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered once the seek bar is past 0. It reads the seekBar field, which
                // is null after onStop until syncPlayerState or getSeekBar looks it up again.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                {
                    addMenuItem( menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete appears whenever the uri is cached, in either branch.
                if (audioCacheService.isCached( getCurrentUri() ))
                {
                    addMenuItem( menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override public boolean        onContextItemSelected   ( MenuItem item )
    {
        // Each case acts on getCurrentUri(), the uri of the shown track.
        switch (item.getItemId())
        {
            case 11:
            {
                // Download with autoplay. The bound service is called with true as the third
                // argument, and the intent fallback carries AUTOPLAY true. When DOWNLOADED arrives
                // with that extra, AudioCacheServiceReceiver starts playback.
                if (audioCacheService != null)
                {
                    audioCacheService.download( getCurrentUri(), false, true );
                }
                else
                {
                    Context context = getApplicationContext();
                    Intent  intent  = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  context,
                                                  AudioCacheService.class );

                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri()  );
                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true           );
                    startService( intent );
                }

                getActivityTitleForAnalytics();

                return (true);
            }

            case 12:
            {
                // Plain download: false as the third argument, or AUTOPLAY false in the fallback
                // intent. When it finishes, the receiver only marks the item DOWNLOADED.
                if (audioCacheService != null)
                {
                    audioCacheService.download( getCurrentUri(), false, false );
                }
                else
                {
                    Context context = getApplicationContext();
                    Intent  intent  = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  context,
                                                  AudioCacheService.class );

                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri()   );
                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false           );
                    startService( intent );
                }

                return (true);
            }

            case 13:
            {
                // Cancel works only through a bound cache service; there is no intent fallback for
                // it.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload( getCurrentUri() );
                }

                return (true);
            }

            case 14:
            {
                // Streams regardless of the saved play mode. playTrack still plays from the cache
                // if the file is already there.
                playTrack( PlayMode.STREAM );
                getActivityTitleForAnalytics();

                return (true);
            }

            case 15:
            {
                // Uses the play mode from preferences, which decides between streaming and
                // download-then-play for remote items that are not cached.
                playTrack( playMode );
                getActivityTitleForAnalytics();

                return (true);
            }

            case 16:
            {
                // pausePlayback checks the same condition again, so this check only avoids the
                // call.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }

                return (true);
            }

            case 17:
            {
                // Stop is sent when the service's playlist is this playlist, even when the service
                // is on another track of it.
                if (isPlaylistActive())
                {
                    startService( new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP",
                                              null,
                                              getApplicationContext(),
                                              AudioService.class ) );
                }

                return (true);
            }

            case 18:
            {
                // Seeks the service to 0 and clears the stored progress of the playlist's current
                // item. The seek bar is reset only when that item is the shown one, so rewinding
                // from another track's screen leaves this track's seek bar untouched.
                if (isPlaylistActive())
                {
                    audioService.seekTo( 0 );

                    if ((audioCacheService != null) && (playlist != null))
                    {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                        {
                            audioCacheService.setProgress( currentItem.uri, 0 );
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }

                return (true);
            }

            case 19:
            {
                // Delete goes straight to the bound service, or is sent as a DELETE intent that
                // carries the uri. The DELETED broadcast then updates the status and the menu.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload( getCurrentUri() );
                }
                else
                {
                    Intent intent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class );

                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }

                return (true);
            }

            default:
            {
                // Other ids fall through to the base class.
                return (super.onContextItemSelected( item ));
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility changes.
     * onPrepareOptionsMenu and updateMenuItems set their state.
     */
    @Override public boolean        onCreateOptionsMenu     ( final Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.podcast_episode_options_menu, menu );
        gotoTrackMenuItem = menu.findItem( R.id.goto_current_track );
        downloadMenuItem  = menu.findItem( R.id.download);
        cancelDownloadMenuItem = menu.findItem( R.id.cancel_download);
        deleteMenuItem    = menu.findItem( R.id.delete);

        // The share item is shown as an action with the share icon, or removed from the menu when
        // sharing is turned off.
        if (showShareButton)
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            menu.removeItem( R.id.share);
        }

        return (super.onCreateOptionsMenu( inflater, menu, true ));
    }

    @Override public boolean        onPrepareOptionsMenu    ( final Menu menu )
    {

        // "Go to current track" is visible when the service plays this playlist on another track.
        // For example, with the service on index 4 and this screen on 2 it shows; on index 2, or
        // with no current index (-1), it hides.
        if (gotoTrackMenuItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs( audioService.getPlaylist() );
                int currentTrackIndex = playlist.getCurrentIndex();

                gotoTrackMenuItem.setVisible( samePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex) );
            }
            else
            {
                gotoTrackMenuItem.setVisible( false );
            }
        }

        // Download, cancel and delete are recomputed each time the menu is prepared. Without a
        // cache service, a playlist, or downloadEnabled, all three are hidden.
        if (downloadEnabled && (audioCacheService != null && playlist != null))
        {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem( trackIndex );
            // A remote item not yet in the cache: it exists, is downloadable, and isCached is
            // false for its uri.
            boolean remoteItemNotCached = (item != null) && item.isDownloadable() && !audioCacheService.isCached( uri );

            if (downloadMenuItem != null)
            {
                // Download needs canDownload as well, so it hides while the uri is queued,
                // downloading, downloaded or playing.
                downloadMenuItem.setVisible( remoteItemNotCached && canDownload( uri ) );
            }

            if (cancelDownloadMenuItem != null)
            {
                // Cancel shows while the uri is QUEUED or DOWNLOADING.
                cancelDownloadMenuItem.setVisible( remoteItemNotCached && isQueued( uri ) );
            }

            if (deleteMenuItem != null)
            {
                // Delete depends only on the cache, whatever the item type.
                deleteMenuItem.setVisible( audioCacheService.isCached( getCurrentUri() ) );
            }
        }
        else
        {
            if (downloadMenuItem != null)
            {
                downloadMenuItem.setVisible( false );
            }

            if (cancelDownloadMenuItem != null)
            {
                cancelDownloadMenuItem.setVisible( false );
            }

            if (deleteMenuItem != null)
            {
                deleteMenuItem.setVisible( false );
            }
        }

        return (super.onPrepareOptionsMenu( menu ));
    }

    @Override public boolean        onOptionsItemSelected   ( MenuItem item )
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    // Jumps to the index the playlist reports as current. Once onServiceConnected
                    // has adopted the service's instance, that is the service's current index. A
                    // toast is shown when there is none (-1) or when there is no playlist.
                    int index = playlist.getCurrentIndex();

                    if (index != -1)
                    {
                        showTrack( index );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

                return (true);
            }

            case R.id.rewind:
            {
                // Same rewind as context item 18: the service seeks to 0, the current item's
                // stored progress is cleared, and the seek bar resets only if the shown item is
                // the active one.
                if (isPlaylistActive())
                {
                    audioService.seekTo( 0 );

                    if ((audioCacheService != null) && (playlist != null))
                    {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null)
                        {
                            audioCacheService.setProgress( audioItem.uri, 0 );
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }

                return (true);
            }

            case R.id.stop:
            {
                // Sends STOP only when the service's playlist is this one.
                if (isPlaylistActive())
                {
                    startService( new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.STOP",
                                              null,
                                              getApplicationContext(),
                                              AudioService.class ) );
                }

                return (true);
            }

            case R.id.download:
            {
                // Plain download without autoplay, the same as context item 12.
                if (audioCacheService != null)
                {
                    audioCacheService.download( getCurrentUri(), false, false );
                }
                else
                {
                    Context context = getApplicationContext();
                    Intent  intent  = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  context,
                                                  AudioCacheService.class );

                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri()   );
                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false   );
                    startService( intent );
                }

                return (true);
            }

            case R.id.cancel_download:
            {
                // Like context item 13, this only acts when the cache service is bound.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload( getCurrentUri() );
                }

                return (true);
            }

            case R.id.delete:
            {
                // Same as context item 19.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload( getCurrentUri() );
                }
                else
                {
                    Intent intent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class );

                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", getCurrentUri() );
                    startService( intent );
                }

                return (true);
            }

            case R.id.share:
            {
                // Builds "title (artist, album, date) uri". Each part is left out when empty,
                // and the date is left out when DateParser cannot parse it. For example, title T,
                // artist A, album S and a parsable date give "T (A, S, <date>) <uri>". With no
                // artist the result is "T (S, <date>) <uri>".
                String sharedText    = "";
                // Used only when there is no playlist. With a playlist but no item at trackIndex,
                // sharedText stays empty.
                String activityTitle = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem( trackIndex );

                    if (audioItem != null)
                    {
                        sharedText         = audioItem.title;

                        String audioAuthor = audioItem.artist;
                        String audioSubtitle = audioItem.album;
                        String audioDate   = audioItem.date;
                        boolean hasAuthor  = (audioAuthor != null) && (audioAuthor.length() > 0);
                        boolean hasSubtitle  = (audioSubtitle != null) && (audioSubtitle.length() > 0);
                        boolean hasDate    = (audioDate != null) && (audioDate.length() > 0);

                        // The parentheses are added when any of the three parts is non-empty. When
                        // the only part is a date that DateParser cannot parse, they stay empty,
                        // as in "T () uri".
                        if (hasAuthor || hasSubtitle || hasDate)
                        {
                            sharedText += " (";

                            if (hasAuthor)
                            {
                                sharedText += audioAuthor;

                                if (hasSubtitle)
                                {
                                    sharedText += ", " + audioSubtitle;
                                }

                                if (hasDate)
                                {
                                    Date date = DateParser.parse( audioDate );

                                    if (date != null)
                                    {
                                        sharedText += ", " + DateUtils.formatDateTime( this,
                                                         date.getTime(),
                                                         (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) );
                                    }
                                }

                            }
                            else
                            {
                                if (hasSubtitle)
                                {
                                    sharedText += audioSubtitle;

                                    if (hasDate)
                                    {
                                        Date date = DateParser.parse( audioDate);
                                        if (date != null)
                                        {
                                        sharedText += ", " + DateUtils.formatDateTime( this,
                                                             date.getTime(),
                                                             (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) );
                                        }
                                    }
                                }
                                else if (hasDate)
                                {
                                    Date date = DateParser.parse( audioDate );
                                    if (date != null)
                                    {
                                    sharedText += DateUtils.formatDateTime( this,
                                                      date.getTime(),
                                                      (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) );
                                    }
                                }
                            }

                            sharedText += ")";
                        }

                        // The uri always ends the text, after a space. For example, with no
                        // artist, album or date, the result is "T uri".
                        sharedText += " ";
                        sharedText += audioItem.uri;
                    }
                }
                else
                {
                    sharedText = activityTitle;
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                // The assembled text is wrapped by the listening_to string and sent as plain text
                // through ACTION_SEND.
                shareIntent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, sharedText ) );
                startActivity( shareIntent );

                return (true);
            }

            case R.id.preferences:
            {
                // Opens the preferences screen. The chosen play mode takes effect in onStart when
                // this activity returns.
                Intent intent = new Intent( this, PodcastPreferences.class );

                startActivity( intent );

                return (true);
            }

            default:
            {
                return (super.onOptionsItemSelected( item ));
            }
        }
    }

    /**
     * Returns the section's title string; also used for the toolbar in onCreate.
     */
    @Override protected String      getActivityTitleForAnalytics ( )
    {
        return (getString(R.string.Podcast31622_activity_title));
    }

    //*****************************************************************************************************************************
    //
    // Core playback methods.
    //
    //*****************************************************************************************************************************

    // Plays the selected track directly, from the cache or by streaming it, or starts downloading it, depending on the
    // kind of item, its cache state and the play mode.

    private void                    playTrack            ( PlayMode playMode)
    {
        // Does nothing when there is no playlist or trackIndex is not a valid index. For example,
        // with trackIndex -1 it returns without a toast.
        if ((playlist != null) && playlist.isValidIndex( trackIndex ))
        {
            // The playlist and player type are handed to the service before any PLAY intent, so
            // the TRACK_INDEX extra refers to this playlist. setCacheEnabled(true) is set on the
            // same path.
            if (audioService != null)
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 2;
                audioService.setCacheEnabled( true );
            }

            AudioItem item = playlist.getItem( trackIndex );

            if (item != null)
            {
                // Remote items go through the cache checks below. Local files and assets jump to
                // the final branch and are played directly.
                if (!item.isLocalFile() && !item.isAsset())
                {
                    // Live streams and non-downloadable remote items skip the cache handling.
                    if (!item.trackType.isLiveStream() && item.isDownloadable())
                    {
                        if (audioCacheService != null)
                        {
                            // An item already in the cache is played through a PLAY intent,
                            // whatever the play mode.
                            if (audioCacheService.isCached( item.uri ))
                            {
                                Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioService.class );

                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );

                                // The seek bar position becomes the SEEK_TO start point and is
                                // also stored as the item's cache progress, so restoreProgress
                                // shows it later.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition );
                                audioCacheService.setProgress( item.uri, seekPosition );

                                // Shows STREAMING if the service is already streaming this uri,
                                // and PLAYING otherwise. This is set before the service reports
                                // back, and STATE_CHANGED may replace it.
                                if ((audioService != null) && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming())
                                {
                                    setStatusText( CacheItem.CacheState.STREAMING );
                                }
                                else
                                {
                                    setStatusText( CacheItem.CacheState.PLAYING );
                                }

                                startAndBind( playIntent );
                            }
                            else if (playMode == PlayMode.STREAM)
                            {
                                Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioService.class );

                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );

                                int seekPosition = getSeekPosition();
                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition );
                                audioCacheService.setProgress( item.uri, seekPosition );

                                if ((audioService != null) && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isCached())
                                {
                                    setStatusText( CacheItem.CacheState.PLAYING );
                                }
                                else
                                {
                                    setStatusText( CacheItem.CacheState.STREAMING );
                                }

                                startAndBind( playIntent );
                            }
                            else if (canDownload( item.uri ))
                            {
                                String uri = item.uri;

                                // An empty or null uri is skipped silently. Missing storage and a
                                // refused download each show a toast.
                                if ((uri != null) && (uri.length() > 0))
                                {
                                    if (StorageUtils.isAvailable())
                                    {
                                        // The current seek position is stored before downloading,
                                        // so it is available to restoreProgress later.
                                        audioCacheService.setProgress( item.uri, getSeekPosition() );

                                        if (!audioCacheService.download( uri, false, true ))
                                        {
                                            Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Downloadable remote items need the cache service. If it has not
                            // connected yet, the user gets a toast and nothing is played.
                            Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    // Local files and assets are played directly with the current seek position.
                    // The status is set to PLAYING at once.
                    Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioService.class );

                    playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
                    playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );

                    int seekPosition = getSeekPosition();
                    playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", seekPosition );

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress( item.uri, seekPosition );
                    }

                    setStatusText( CacheItem.CacheState.PLAYING );
                    startAndBind( playIntent );
                }
            }
        }
    }

    /**
     * Brings the seek bar, the time labels and the play/pause buttons in line with the service. It
     * does nothing until both the seek bar and the service are available.
     */
    private void                    syncPlayerState         ( )
    {
        // Always looks the seek bar up again, because onStop clears the field.
        seekBar = findViewById( R.id.seekbar );

        if (seekBar != null && audioService != null)
        {
            boolean active = isCurrentTrackActive();

            // For the active, loaded track, the seek bar range is the service's duration and its
            // position the service's position. A position of 0 or less shows "0:00".
            if (audioService.isTrackLoaded() && active)
            {
                seekBar.setMax( audioService.getDuration() );
                int currentPosition = audioService.getPosition();

                if (currentPosition > 0)
                {
                    seekBar.setProgress( currentPosition );
                    setCurrentTime( TimeFormatter.format( currentPosition ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }

                int currentDuration = audioService.getDuration();

                if (currentDuration > 0)
                {
                    setTotalTime( TimeFormatter.format( currentDuration ) );
                }
                else
                {
                    setTotalTime( "0:00" );
                }

                // While playing, progressUpdater is started with a one-second delay and keeps
                // reposting itself until playback stops.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
            else
            {
                // When the shown track is not playing, the last progress stored in the cache for
                // its uri is shown, for example a position saved before the user left.
                AudioItem item = (playlist != null) ? playlist.getItem( trackIndex ) : null;

                if (audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getProgress( item.uri );

                    if (progress > 0)
                    {
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                else
                {
                    // Without a cache service or an item, only the bar is reset; the current-time
                    // text keeps its old value.
                    seekBar.setProgress( 0 );
                }
            }

            // The listener is set again on every sync. This is harmless, because it reads the
            // fields at event time.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override public void onProgressChanged( SeekBar seekBar,
                                                         int     progress,
                                                         boolean fromUser )
                {
                    // Only user drags are handled, so the setProgress calls from progressUpdater
                    // and the receivers do not feed back into seekTo.
                    if (fromUser && audioService != null)
                    {
                        // The service is moved only when it is on this track. Otherwise the new
                        // position is just shown and stored in the cache, and getSeekPosition
                        // hands it to the next play request.
                        if (isCurrentTrackActive())
                        {
                            audioService.seekTo( progress );
                        }

                        setCurrentTime( TimeFormatter.format( progress ) );

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress( getCurrentUri(), progress );
                        }
                    }
                }

                @Override public void onStartTrackingTouch( SeekBar seekBar ) {}
                @Override public void onStopTrackingTouch( SeekBar seekBar )  {}
            } );

            // The pause button shows only when the service is playing and the shown track is the
            // active one.
            updatePlayPauseButtons( audioService.isPlaying() && active );
        }
    }

    /**
     * Sets filterColor and applies it to the controls and text views. An argument of 0xffffffff
     * means "use the toolbar theme's active colour"; any other value is used as given.
     */
    private void                    applyThemeColor         ( int color )
    {
        if (color == 0xffffffff)
        {
            int resourceId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );

            // If the theme attribute does not resolve (id 0), filterColor keeps its previous
            // value.
            if (resourceId != 0)
            {

                filterColor = ThemeUtils.getActiveColor( ThemeUtils.obtainStyle( this, resourceId ) );
            }
        }
        else
        {
            filterColor = color;
        }

        ImageView playButton = ((ImageView) findViewById( R.id.play ));

        if (playButton != null)
        {

            // SRC_IN paints filterColor where the icon has pixels, so the icon keeps its shape and
            // takes the colour.
            playButton.setColorFilter( filterColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseButton = ((ImageView) findViewById( R.id.pause ));

        if (pauseButton != null)
        {

            pauseButton.setColorFilter( filterColor, PorterDuff.Mode.SRC_IN );
        }

        // The same colour is applied as the text colour of the time, status, track and date views.
        // Missing views are skipped.
        TextView timeCurrentTextView = ((TextView) findViewById( R.id.time_current ));

        if (timeCurrentTextView != null)
        {

            timeCurrentTextView.setTextColor( filterColor );
        }

        TextView statusTextView = ((TextView) findViewById( R.id.status_text ));

        if (statusTextView != null)
        {

            statusTextView.setTextColor( filterColor );
        }

        TextView timeTotalTextView = ((TextView) findViewById( R.id.time_total ));

        if (timeTotalTextView != null)
        {

            timeTotalTextView.setTextColor( filterColor );
        }

        TextView trackTextView = ((TextView) findViewById( R.id.track_text ));

        if (trackTextView != null)
        {

            trackTextView.setTextColor( filterColor );
        }

        TextView dateTextView = ((TextView) findViewById( R.id.date_text ));

        if (dateTextView != null)
        {

            dateTextView.setTextColor( filterColor );
        }
    }

    /**
     * Turns AudioService broadcasts into screen updates: playback state, position, track changes
     * and errors. NOW_PLAYING_TEXT_CHANGED is registered but ignored.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override public void           onReceive               ( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals( action ))
            {
                // The state arrives as the name of a PlaybackState constant.
                String              state            = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE" );
                int                 playerType       = intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0 );
                AudioItem           audioItem        = intent.getParcelableExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.CURRENT_ITEM" );

                // The screen follows the broadcast only when the sender is this player type, the
                // playlist's current index is the shown track, and the broadcast item matches that
                // track. Anything else resets the controls to stopped, for example another podcast
                // starting.
                if ((playerType == 2) && (playlist != null) && (audioItem != null) && (playlist.getCurrentIndex() == trackIndex) &&
                    audioItem.matches( playlist.getCurrentItem() ))
                {
                    // valueOf needs state to be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( state );
                    updatePlayPauseButtons( playbackState == AudioService.PlaybackState.Playing );

                    // Playing resyncs the seek bar and timer, stops the blink, and shows the cache
                    // state, falling back to PLAYING.
                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        syncPlayerState();
                        stopBlink();
                        setStatusText( resolveStatus( getCurrentUri(),
                                                      CacheItem.CacheState.PLAYING ) );
                    }
                    else
                    {
                        // Paused blinks the current time and shows PAUSED.
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                            setStatusText( CacheItem.CacheState.PAUSED );
                        }
                        else
                        {
                            // Stopped rewinds the display to 0 and shows the cache state, with
                            // STOPPED as the default, which blanks the status line.
                            if (playbackState == AudioService.PlaybackState.Stopped)
                            {
                                resetProgress();
                                stopBlink();
                                setStatusText( resolveStatus( getCurrentUri(),
                                                              CacheItem.CacheState.STOPPED ) );
                            }
                            else
                            {
                                // Preparing shows "buffering" only for downloadable items that are
                                // not cached. Cached and local items leave the previous text.
                                if (playbackState == AudioService.PlaybackState.Preparing)
                                {
                                    stopBlink();

                                    if (playlist != null)
                                    {
                                        AudioItem item = playlist.getItem( trackIndex );

                                        if (item != null && item.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isCached( item.uri )))
                                        {
                                            setStatusMessage( getString( R.string.buffering ) );
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Once playback is running, the "go to current track" item is rechecked.
                    if (AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons( false );
                    stopBlink();
                }
            }
            else
            {
                // Position updates for the shown uri move the seek bar and time, and store the
                // position in the cache so it can be restored later.
                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals( action ))
                {
                    String file = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE" );

                    if (isCurrentFile( file ))
                    {
                        int position = intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0 );

                        if (getSeekBar() != null)
                        {
                            seekBar.setProgress( position );
                            setCurrentTime( TimeFormatter.format( position ) );
                        }

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress( file, position );
                        }
                    }
                }
                else
                {
                    if (!"zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
                    {
                        // Follows the service to its new track, unless that is already shown.
                        // showTrack ignores indices with no item, such as the -1 default.
                        if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals( action ))
                        {
                            int index = intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", -1 );

                            if (index != trackIndex)
                            {
                                showTrack( index );
                            }
                        }
                        else
                        {
                            // Errors show the ERROR status only while the audio service is bound.
                            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals( action ) && (audioService != null))
                            {
                                setStatusText( CacheItem.CacheState.ERROR );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors from the file downloader, but only for
     * broadcasts whose FROM_URI equals the shown uri.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
        {
            @Override public void           onReceive               ( Context context, Intent intent )
            {
                String action = intent.getAction();

                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.PROGRESS".equals( action ))
                {
                    String fromUri  = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                    if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals( getCurrentUri() ))
                    {
                        long progressBytes = intent.getLongExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", 0 );
                        long totalBytes    = intent.getLongExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", 0 );

                        // With a known total, a "x of y" message is shown, and the progress bar
                        // uses the sizes after TimeFormatter.toScaledSize. The bar is visible
                        // while progress is below max; for example, once both scale to the same
                        // value it hides.
                        if (totalBytes > 0)
                        {
                            String message = TimeFormatter.formatProgress( context,
                                                                           progressBytes,
                                                                           totalBytes,
                                                                           context.getString( R.string.downloading_x_of_y_bytesize) );

                            setStatusMessage( message );

                            int progress = TimeFormatter.toScaledSize( progressBytes );
                            int max      = TimeFormatter.toScaledSize( totalBytes );

                            if (downloadProgress == null)
                            {
                                downloadProgress = findViewById( R.id.download_progress );
                            }

                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax( max );
                                downloadProgress.setProgress( progress );
                                downloadProgress.setVisibility( (progress < max) ? View.VISIBLE : View.GONE );
                            }
                        }
                        else
                        {
                            // With an unknown total (0 or less), only the byte count is shown and
                            // the progress bar is left as it is.
                            setStatusMessage( TimeFormatter.formatProgress( context,
                                                                         progressBytes,
                                                                         context.getString( R.string.downloading_x_bytesize) ) );
                        }

                        // Menu items are rechecked so that download and cancel track the new
                        // state.
                        updateMenuItems();
                    }
                }
                else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals( action ))
                {
                    String fromUri  = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                    if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals( getCurrentUri() ))
                    {
                        // A cancelled download shows CANCELLED and hides the progress bar.
                        setStatusText( CacheItem.CacheState.CANCELLED );

                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById( R.id.download_progress );
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility( View.GONE );
                        }

                        updateMenuItems();
                    }
                }
                else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals( action ))
                {
                    String fromUri  = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                    if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals( getCurrentUri() ))
                    {
                        // A non-empty error message from the broadcast is shown inside
                        // error_message; otherwise the generic ERROR status is used. Either way
                        // the progress bar is hidden.
                        String errorMessage = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE" );

                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                        }
                        else
                        {
                            setStatusText( CacheItem.CacheState.ERROR );
                        }

                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById( R.id.download_progress );
                        }

                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility( View.GONE );
                        }

                        updateMenuItems();
                    }
                }
            }
        }

    /**
     * Follows the cache service: cache file loads, download start and completion, deletion,
     * cancellation, errors and state changes. Apart from LOADED, each action is filtered to the
     * shown uri.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override public void           onReceive               ( final Context context, Intent intent )
        {
            String action  = intent.getAction();

            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals( action ))
            {
                // Only the load of this section's cache file updates the menu. Loads of other
                // sections' caches are ignored.
                String file    = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME" );

                if (file != null && file.equals( "Podcast31622_cache.dat" ))
                {
                    updateMenuItems();
                }
            }
            else
            {
                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING".equals( action ))
                {
                    String from    = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                    if ((from != null) && (from.length() > 0) && from.equals( getCurrentUri() ))
                    {
                        updateMenuItems();
                    }
                }
                else
                {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar
                    // hides, the menu is rechecked, and the AUTOPLAY extra decides between playing
                    // and just marking the item DOWNLOADED.
                    if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals( action ) || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ))
                    {
                        String  from      = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                        if ((from != null) && (from.length() > 0) && from.equals( getCurrentUri() ))
                        {
                            if (downloadProgress == null)
                            {
                                downloadProgress = findViewById( R.id.download_progress );
                            }

                            if (downloadProgress != null)
                            {
                                downloadProgress.setVisibility( View.GONE );
                            }

                            updateMenuItems();

                            // AUTOPLAY comes back from the download request made by context item
                            // 11 or by playTrack in download mode.
                            if (intent.getBooleanExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false ))
                            {
                                Context appContext = getApplicationContext();

                                Intent playIntent = new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY",
                                                                null,
                                                                appContext,
                                                                AudioService.class );

                                setStatusText( CacheItem.CacheState.PLAYING );

                                // The service's current position, when bound, is stored together
                                // with the new state. Otherwise only the state is set. The PLAY
                                // intent below carries no SEEK_TO extra.
                                if (from != null && audioCacheService != null && playlist != null)
                                {
                                    int seekPosition = (audioService != null) ? audioService.getPosition() : -1;

                                    if (seekPosition != -1)
                                    {
                                        audioCacheService.setItemProgress( from, seekPosition, CacheItem.CacheState.PLAYING );
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus( from, CacheItem.CacheState.PLAYING );
                                    }
                                }

                                // Playback starts at trackIndex, the shown item, through
                                // startAndBind, so a missing binding is requested again.
                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", trackIndex );
                                playIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2 );
                                startAndBind( playIntent );
                            }
                            else
                            {
                                // Without autoplay, the item is marked DOWNLOADED, with the
                                // service position stored when the service is bound.
                                setStatusText( CacheItem.CacheState.DOWNLOADED );

                                if (from != null && audioCacheService != null && playlist != null)
                                {
                                    int seekPosition = (audioService != null) ? audioService.getPosition() : -1;

                                    if (seekPosition != -1)
                                    {
                                        audioCacheService.setItemProgress( from, seekPosition, CacheItem.CacheState.DOWNLOADED );
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus( from, CacheItem.CacheState.DOWNLOADED );
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals( action ))
                        {
                            String from    = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                            if ((from != null) && (from.length() > 0) && from.equals( getCurrentUri() ))
                            {
                                // Shows the "deleted" message first. The regular status is put
                                // back by the delayed runnable below.
                                setStatusMessage( context.getString( R.string.status_deleted ) );

                                if (handler != null)
                                {
                                    // Restore the regular status text after the "deleted" message has been shown for a while.
                                    handler.postDelayed( new Runnable()
                                                                                {
                                                                                    @Override public void run()
                                                                                    {
                                                                                        // After 4500 ms the status follows the service:
                                                                                        // PLAYING or PAUSED if it is in one of those states,
                                                                                        // otherwise the cache state for the shown uri. The
                                                                                        // menu is refreshed either way.
                                                                                        if (audioService != null)
                                                                                        {
                                                                                            if (audioService.isPlaying())
                                                                                            {
                                                                                                setStatusText( CacheItem.CacheState.PLAYING );
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if (audioService.isPaused())
                                                                                                {
                                                                                                    setStatusText( CacheItem.CacheState.PAUSED );
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    if (audioCacheService != null)
                                                                                                    {
                                                                                                        CacheItem.CacheState status = audioCacheService.getStatus( getCurrentUri() );

                                                                                                        setStatusText( status );
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        else if (audioCacheService != null)
                                                                                        {
                                                                                            CacheItem.CacheState status = audioCacheService.getStatus( getCurrentUri() );

                                                                                            setStatusText( status );
                                                                                        }

                                                                                        updateMenuItems();
                                                                                    }
                                                                                }, 4500 );
                                }

                                // A toast confirms the deletion as well, because the status
                                // message is temporary.
                                Toast.makeText( Podcast31622_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals( action ))
                            {
                                String from    = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                                if ((from != null) && (from.length() > 0) && from.equals( getCurrentUri() ))
                                {
                                    // A cancelled cache download shows CANCELLED and refreshes the
                                    // menu.
                                    setStatusText( CacheItem.CacheState.CANCELLED );

                                    updateMenuItems();
                                }
                            }
                            else
                            {
                                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals( action ))
                                {
                                    String from    = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );

                                    if ((from != null) && (from.length() > 0) && from.equals( getCurrentUri() ))
                                    {
                                        // Same error display as in FileDownloaderReceiver: a
                                        // non-empty message is shown, otherwise the generic ERROR
                                        // status.
                                        String errorMessage = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE" );

                                        if ((errorMessage != null) && (errorMessage.length() > 0))
                                        {
                                            setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
                                        }
                                        else
                                        {
                                            setStatusText( CacheItem.CacheState.ERROR );
                                        }

                                        updateMenuItems();
                                    }
                                }
                                else
                                {
                                    if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals( action ))
                                    {
                                        // STATUS_CHANGE carries its uri in the FILE extra rather
                                        // than FROM_URI.
                                        String file = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE" );

                                        if ((file != null) && (file.length() > 0) && file.equals( getCurrentUri() ))
                                        {
                                            String stateName = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS" );

                                            if (stateName != null)
                                            {
                                                // The STATUS extra must name a CacheState constant;
                                                // a null value is skipped.
                                                CacheItem.CacheState state = CacheItem.CacheState.valueOf( stateName );

                                                setStatusText( state );

                                                updateMenuItems();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the AudioService binding and reconciles the playlists: it adopts the service's
     * list, hands this screen's list to the service, or leaves a busy service alone.
     */
    private class AudioServiceConnection
            implements ServiceConnection
        {
            @Override public void onServiceConnected( ComponentName componentName, IBinder binder )
            {
                // The service is reached through ServiceBinder.serviceReference. When get()
                // returns null, nothing below runs and serviceBound stays false.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

                if (audioService != null)
                {
                    serviceBound = true;
                    // This is the first sync that can succeed, because onStart ran before the
                    // binding connected.
                    syncPlayerState();

                    if (playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                        {
                            // The same list is replaced by the service's instance, so current
                            // index reads are shared with the service.
                            if (playlist.isSameAs( servicePlaylist ))
                            {
                                playlist = servicePlaylist;
                            }
                            else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                                     (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                                     (servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
                            {
                                audioService.setPlaylist( playlist );
                                audioService.playerType = 2;
                            }
                        }
                        else
                        {
                            // A service with no playlist, or an empty one, is given this screen's
                            // playlist.
                            audioService.setPlaylist( playlist );
                            audioService.playerType = 2;
                        }

                        // The options menu is rebuilt so "go to current track" reflects the
                        // service's state.
                        supportInvalidateOptionsMenu();

                        // If the service is paused on this track, the time starts blinking as it
                        // would after a Paused broadcast.
                        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            AudioItem item = playlist.getCurrentItem();

                            if ((item != null) && item.matches( audioService.getCurrentItem() ))
                            {
                                startBlink();
                            }
                        }
                    }
                    else
                    {
                        // Without its own playlist, the screen adopts the service's list when it
                        // is non-empty, was started by this player type, and belongs here: its
                        // activity class name equals this class, or this class name contains its
                        // folder. It then shows the service's current track.
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.playerType == 2))
                        {
                            String className = getClass().getName();

                            if (className.equals( servicePlaylist.activityClassName ) || className.contains( servicePlaylist.folder ))
                            {
                                playlist = servicePlaylist;
                                showTrack( playlist.getCurrentIndex() );
                            }
                        }
                    }
                }
            }

            /**
             * Called when the service connection is lost unexpectedly. Only the bound flag and the
             * reference are cleared; serviceBindRequested is not changed.
             */
            @Override public void onServiceDisconnected( ComponentName componentName )
            {
                serviceBound = false;
                audioService = null;
            }
        }

    /**
     * Receives the cache service binding, switches it to this section's cache file, and restores
     * status and progress for the shown track.
     */
    private class AudioCacheServiceConnection
            implements ServiceConnection
        {
            @Override public void onServiceConnected( ComponentName componentName, IBinder binder )
            {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioCacheService   = (AudioCacheService) serviceBinder.serviceReference.get();
                // The bound flag is set even when get() returns null, so onStop still unbinds.
                cacheServiceBound   = true;

                if (audioCacheService != null)
                {
                    // Selects this section's cache file, the same name that onStop saves to.
                    audioCacheService.switchCache( "Podcast31622_cache.dat" );

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem( trackIndex );

                        if (item != null)
                        {
                            updateStatusFor( item.uri );

                            // Stored progress is restored only when the service is not playing
                            // this track. For the active track, syncPlayerState shows the live
                            // position instead.
                            if (audioService != null)
                            {
                                boolean currentTrackActive = playlist.isSameAs( audioService.getPlaylist() ) && (audioService.getPlaylist().getCurrentIndex() == trackIndex);

                                if (!currentTrackActive)
                                {
                                    restoreProgress( item.uri );
                                }
                            }
                            else
                            {
                                restoreProgress( item.uri );
                            }
                        }

                        // The download, cancel and delete items can only be decided now that the
                        // cache service is available.
                        updateMenuItems();
                    }
                }
            }

            @Override public void onServiceDisconnected( ComponentName componentName )
            {
                cacheServiceBound   = false;
                audioCacheService   = null;
            }
        }

    private final class PlayClickListener
          implements View.OnClickListener
    {
        /**
         * The play button uses the preferred play mode, the same as context item 15.
         */
        @Override public void onClick( View view )
        {
            playTrack( playMode );
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener
            implements View.OnClickListener
        {
        @Override public void onClick( View view )
            {
                // Pausing only applies when the service is on this track.
                pausePlayback();
            }
        }

    /**
     * These are created when the activity is constructed, so the listeners and connections exist
     * before onCreate and onStart use them.
     */
    private final PlayClickListener                     playListener                      = new PlayClickListener();
    private final PauseClickListener                    pauseListener                     = new PauseClickListener();
    private final Podcast31622_Episode.AudioServiceConnection audioConnection               = new Podcast31622_Episode.AudioServiceConnection();
    private final Podcast31622_Episode.AudioCacheServiceConnection cacheConnection               = new Podcast31622_Episode.AudioCacheServiceConnection();

    /**
     * The runnable flips currentTimeText between visible and invisible on each call.
     * BlinkController decides when it is called. startBlink and stopBlink drive it, and stopBlink
     * forces the view back to visible.
     */
    private final BlinkController                       blinkTimer                        = new BlinkController( new Runnable()
                                                                                                                     {
                                                                                                                         @Override public void run()
                                                                                                                         {
                                                                                                                             if (currentTimeText != null)
                                                                                                                             {
                                                                                                                                 if (blinkVisible)
                                                                                                                                 {
                                                                                                                                     currentTimeText.setVisibility( View.VISIBLE );
                                                                                                                                 }
                                                                                                                                 else
                                                                                                                                 {
                                                                                                                                     currentTimeText.setVisibility( View.INVISIBLE );
                                                                                                                                 }

                                                                                                                                 // The flag only flips while the view exists, so the
                                                                                                                                 // phase does not advance before the view has been
                                                                                                                                 // looked up.
                                                                                                                                 blinkVisible = !blinkVisible;
                                                                                                                             }
                                                                                                                         }
                                                                                                                     } );

    /**
     * Refreshes the seek bar and time from the service once per second. It reposts itself only
     * while the service is playing, so one run after a pause ends the loop.
     */
    private Runnable                                    progressUpdater                   = new Runnable()
                                                                                                  {
                                                                                                      @Override public void run()
                                                                                                      {
                                                                                                          if (seekBar != null)
                                                                                                          {
                                                                                                              if (audioService != null)
                                                                                                              {
                                                                                                                  if (audioService.isPlaying() || audioService.isPaused())
                                                                                                                  {
                                                                                                                      // Positions are applied only for the shown track of
                                                                                                                      // this playlist. When the service is playing another
                                                                                                                      // track, the bar is left alone but the loop keeps
                                                                                                                      // going.
                                                                                                                      boolean currentTrackActive = (playlist != null) && playlist.isSameAs( audioService.getPlaylist() ) &&
                                                                                                                                                   (audioService.getPlaylist().getCurrentIndex() == trackIndex);

                                                                                                                      if (currentTrackActive)
                                                                                                                      {
                                                                                                                          int position = audioService.getPosition();

                                                                                                                          if (position > 0)
                                                                                                                          {
                                                                                                                              seekBar.setProgress( position );
                                                                                                                              setCurrentTime( TimeFormatter.format( position ) );
                                                                                                                          }
                                                                                                                          else
                                                                                                                          {
                                                                                                                              seekBar.setProgress( 0 );
                                                                                                                              setCurrentTime( "0:00" );
                                                                                                                          }
                                                                                                                      }

                                                                                                                      if (audioService.isPlaying())
                                                                                                                      {
                                                                                                                          seekBar.postDelayed( progressUpdater, 1000 );
                                                                                                                      }
                                                                                                                  }
                                                                                                              }
                                                                                                          }
                                                                                                      }
                                                                                                  };

    /**
     * Starts the service with the intent and binds if there is no connection yet. Starting the
     * service as well as binding keeps it running after the activity unbinds in onStop. When
     * already bound, the controls are synced right away.
     */
    private void                    startAndBind            ( Intent intent )
    {
        startService( intent );

        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
            syncPlayerState();
        }
    }

    /**
     * Skips ids already in the menu, so an item that qualifies under more than one condition is
     * listed once.
     */
    private static void             addMenuItem         ( ContextMenu contextMenu, int id, int labelId )
    {
        if (contextMenu.findItem( id ) == null)
        {
            contextMenu.add( Menu.NONE, id, Menu.NONE, labelId );
        }
    }

    /**
     * Fixed answers for the base class: the analytics type label, the episode layout,
     * detail-screen status, toolbar use, and no custom window colour.
     */
    @Override protected String                      getActivityTypeForAnalytics( )                    { return ("Podcast Episode" );                    }
    @Override protected void        setContentView          ( )                                       { setContentView( R.layout.audio_episode_main); }
    @Override protected boolean     isDetailActivity        ( )                                       { return (true);                          }
    @Override protected boolean     isParentReachable       ( )
    {
        // Whether the parent is reachable is decided by the shared static ParentChecker with the
        // "material" key.
        return (parentChecker.isReachable( this, "material" ));
    }

    /**
     * The parent activity class names come from the activity_000_classes string array resource.
     */
    @Override public String[] getParentClassNamesArray ( )
    {
        Resources resources = getResources();

        return (resources.getStringArray( R.array.activity_000_classes ));
    }

    @Override protected boolean     isToolbarEnabled        ( )                                       { return (true); }
    @Override protected boolean     getHandleCustomWindowColor ( )                                    { return (false); }

    /**
     * True while the uri is QUEUED or DOWNLOADING. Without a cache service it is always false.
     */
    private boolean                 isQueued                ( String uri )
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus( uri );

            return ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
        }

        return (false);
    }

    /**
     * Allows a new download unless the uri is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For
     * example, NONE, CANCELLED or PAUSED allow it. Without a cache service it returns false.
     */
    private boolean                 canDownload             ( String fromUri )
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus( fromUri );

            return ((status != CacheItem.CacheState.QUEUED) &&
                    (status != CacheItem.CacheState.DOWNLOADING) &&
                    (status != CacheItem.CacheState.DOWNLOADED) &&
                    (status != CacheItem.CacheState.PLAYING));
        }

        return (false);
    }

    /**
     * Uri of the shown item. Returns "" rather than null when there is no playlist or no item at
     * trackIndex, so callers can compare it with equals safely.
     */
    private String                  getCurrentUri           ( )
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem( trackIndex);

            return ((audioItem != null) ? audioItem.uri : "");
        }

        return ("");
    }

    /**
     * Shows "go to current track" only when the service plays this playlist on another index. The
     * menu is invalidated only when the visibility actually changes, which avoids rebuilding the
     * toolbar on every state broadcast.
     */
    private void                    updateGotoMenuItem      ( )
    {
        if (gotoTrackMenuItem != null)
        {
            boolean visible      = gotoTrackMenuItem.isVisible();
            boolean menuIsActive = (audioService != null) && (trackIndex != -1);
            boolean shouldShow   = menuIsActive && isPlaylistActive() && !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));

            if (visible != shouldShow)
            {
                gotoTrackMenuItem.setVisible( shouldShow );
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility after cache events. Each item is compared
     * with its current state and changed only when it differs, and the menu is invalidated at most
     * once.
     */
    private void                    updateMenuItems         ( )
    {
        boolean needInvalidate = false;

        if ((audioCacheService != null) && (playlist != null))
        {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem( trackIndex );
            boolean remoteItemNotCached = (audioItem != null) && audioItem.isDownloadable() && !audioCacheService.isCached( uri );

            if (downloadMenuItem != null)
            {
                boolean visible = downloadMenuItem.isVisible();

                if (visible != (remoteItemNotCached && canDownload( uri )))
                {
                    downloadMenuItem.setVisible( remoteItemNotCached && canDownload( uri ) );

                    needInvalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null)
            {
                boolean visible = cancelDownloadMenuItem.isVisible();

                // Here cancel is tied to DOWNLOADING alone, while onPrepareOptionsMenu also shows
                // it for QUEUED.
                if (visible != (remoteItemNotCached && (audioCacheService != null) && (audioCacheService.getStatus( uri ) == CacheItem.CacheState.DOWNLOADING)))
                {
                    cancelDownloadMenuItem.setVisible( remoteItemNotCached && (audioCacheService != null) && (audioCacheService.getStatus( uri ) == CacheItem.CacheState.DOWNLOADING ) );

                    needInvalidate = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean visible = deleteMenuItem.isVisible();

                // Delete visibility depends only on whether the uri is cached.
                if (visible != audioCacheService.isCached( getCurrentUri() ))
                {
                    deleteMenuItem.setVisible( audioCacheService.isCached( getCurrentUri() ) );

                    needInvalidate = true;
                }
            }
        }
        else
        {
            if (downloadMenuItem != null)
            {
                boolean visible = downloadMenuItem.isVisible();

                if (visible)
                {
                    downloadMenuItem.setVisible( false );

                    needInvalidate = true;
                }
            }

            if (cancelDownloadMenuItem != null)
            {
                boolean visible = cancelDownloadMenuItem.isVisible();

                if (visible)
                {
                    cancelDownloadMenuItem.setVisible( false );

                    needInvalidate = true;
                }
            }

            if (deleteMenuItem != null)
            {
                boolean visible = deleteMenuItem.isVisible();

                if (visible)
                {
                    deleteMenuItem.setVisible( false );

                    needInvalidate = true;
                }
            }
        }

        if (needInvalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Moves the seek bar and time to the progress stored for the uri. A stored value of 0 leaves
     * the current display unchanged.
     */
    private void                    restoreProgress         ( String uri )
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress( uri );

            if ((progress > 0) && (getSeekBar() != null))
            {
                seekBar.setProgress( progress );
                setCurrentTime( TimeFormatter.format( progress ) );
            }
        }
    }

    /**
     * Fills the screen from the item at index and makes it the shown track. An index with no item,
     * such as -1 or one past the end, changes nothing, and trackIndex keeps its old value.
     */
    private void                    showTrack               ( int index )
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem( index );

            if (item != null)
            {

                trackIndex   = index;

                String  title             = item.title;
                String  description       = item.description;
                String  date              = item.date;
                boolean hasDate           = (date != null) && (date.length() > 0);
                String  formattedDate     = "";

                // A parsable date is shown relative to now, with a minimum unit of 60000 ms (one
                // minute) and abbreviated units and month. A date that DateParser cannot read is
                // shown as its raw text.
                if (hasDate)
                {
                    Date parsedDate     = DateParser.parse( date );
                    Date timeNow        = new Date();

                    if (parsedDate != null)
                    {
                        formattedDate = DateUtils.getRelativeTimeSpanString( parsedDate.getTime(), timeNow.getTime(), 60000L,
                                                                             DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
                    }
                    else
                    {
                        formattedDate = item.date;
                    }
                }

                TextView titleText = ((TextView) findViewById( R.id.title_text ));

                if (titleText != null)
                {
                    titleText.setText( title );
                }

                TextView trackText = ((TextView) findViewById( R.id.track_text ));

                // The position is shown one-based. For example, index 0 in a 5-item playlist
                // formats x_of_y with 1 and 5.
                if (trackIndex != -1 && playlist != null)
                {
                    String trackNumberText = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );

                    if (trackText != null)
                    {
                        trackText.setText( trackNumberText );
                        trackText.setVisibility( View.VISIBLE );
                    }
                }
                else if (trackText != null)
                {
                    trackText.setVisibility( View.GONE );
                }

                TextView dateText = (TextView) findViewById( R.id.date_text );

                // The date view is hidden when there is no date to show.
                if (formattedDate != null && formattedDate.length() > 0)
                {
                    if (dateText != null)
                    {
                        dateText.setText( formattedDate );
                        dateText.setVisibility( View.VISIBLE );
                    }
                }
                else if (dateText != null)
                {
                    dateText.setVisibility( View.GONE );
                }

                TextView descriptionText = (TextView) findViewById( R.id.description_text );

                if (descriptionText != null)
                {
                    // A null description shows the no_description string instead.
                    if (description != null)
                    {
                        descriptionText.setText( description );
                    }
                    else
                    {
                        descriptionText.setText( getString( R.string.no_description) );
                    }
                }

                String audioArtist = "";

                TextView  artistHeading = (TextView) findViewById( R.id.artist_heading );
                View      artistLine    = findViewById( R.id.artist_line );
                TextView  artistText    = (TextView) findViewById( R.id.artist_text );

                if (audioArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }

                    if (artistText != null)
                    {
                        artistText.setText( "" );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility( View.GONE );
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility( View.GONE );
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                String currentUri = item.uri;

                // The cache status is shown first, then the stored progress is restored. The
                // playback block below can replace both.
                updateStatusFor( currentUri );
                restoreProgress( currentUri );

                int duration = item.duration;

                // The item's duration is multiplied by 1000 for the total time and the seek bar
                // maximum. For example, 90 gives 90000. A duration of 0 leaves both unchanged.
                if (duration > 0)
                {
                    setTotalTime( TimeFormatter.format(duration * 1000) );

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(duration * 1000 );
                    }
                }

                // Both menus are rechecked because the shown uri has changed.
                updateGotoMenuItem();
                updateMenuItems();

                // The service state is mirrored in the same way as the STATE_CHANGED handler. Here
                // the play/pause buttons follow isPlaying directly, without checking that the
                // playing item is this one.
                if (audioService != null)
                {
                    updatePlayPauseButtons( audioService.isPlaying() );
                    AudioService.PlaybackState playbackState = audioService.getState();

                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        syncPlayerState();
                        stopBlink();
                        setStatusText( resolveStatus( getCurrentUri(), CacheItem.CacheState.PLAYING ) );
                    }
                    else
                    {
                        if (playbackState == AudioService.PlaybackState.Paused)
                        {
                            startBlink();
                            setStatusText( CacheItem.CacheState.PAUSED );
                        }
                        else
                        {
                            if (playbackState == AudioService.PlaybackState.Stopped)
                            {
                                resetProgress();
                                stopBlink();
                                setStatusText( resolveStatus( getCurrentUri(), CacheItem.CacheState.STOPPED ) );
                            }
                            else
                            {
                                if (playbackState == AudioService.PlaybackState.Preparing)
                                {
                                    stopBlink();

                                    if (playlist != null)
                                    {
                                        AudioItem item2 = playlist.getItem( trackIndex );

                                        if (item2 != null && item2.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached( item2.uri )))
                                        {
                                            setStatusMessage( getString( R.string.buffering ) );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder( "Podcast (" ).append( AppName.get( this, podcastId ) ).append( ")" );
            }
        }
    }

    /**
     * Shows the cache state for the uri. Without a cache service the status line is left
     * unchanged.
     */
    private void                    updateStatusFor         ( String uri )
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus( uri );
            setStatusText( status );
        }
    }

    // Shows either the play or the pause button and routes clicks on the button area accordingly.
    private void                    updatePlayPauseButtons   ( boolean isPlaying )
    {
        // The views may not have been looked up yet when this is first called from a broadcast or
        // the service connection.
        if (playButton == null)
        {
            playButton = findViewById( R.id.play );
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById( R.id.pause );
        }

        if (buttonsView == null)
        {
            buttonsView = findViewById( R.id.buttons );
        }

        if (buttonsView != null)
        {
            // Tapping the button area pauses while playing and plays otherwise, so it always acts
            // on the button that is shown.
            buttonsView.setOnClickListener( isPlaying ? pauseListener : playListener );
        }

        if (playButton != null)
        {
            playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Applies the toolbar swatch to the controls and header backgrounds. A swatch of 0xffffffff
     * leaves the backgrounds alone. The foreground colour always goes to applyThemeColor, where
     * 0xffffffff again means "take it from the theme".
     */
    @Override protected void        onToolbarSwatchReady    ( int swatch, int foreground )
    {
        if (swatch != 0xffffffff)
        {
            swatchColor   = swatch;
            LinearLayout controlsLayout = ((LinearLayout) findViewById( R.id.music_controls ));

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor( swatchColor );
            }

            LinearLayout headerLayout = ((LinearLayout) findViewById( R.id.episode_header ));

            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor( swatchColor );
            }
        }

        applyThemeColor( foreground );
    }
}
