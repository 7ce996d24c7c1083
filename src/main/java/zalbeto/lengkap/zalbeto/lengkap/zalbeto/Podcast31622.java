/*
 * Runs a podcast episode list screen that plays episodes through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. onCreate either builds the playlist at once from
 * resource arrays or, when those arrays mark it expandable, asks Podcast31622_PlaylistManager to
 * load or expand it; the result arrives as a broadcast that replaces the playlist field, syncs it
 * with the audio service and refreshes the RecyclerView adapter. onStart binds both services and
 * registers four broadcast receivers, and onStop saves the playlist, cancels the cache status
 * task, unbinds and unregisters. Buttons, options and context menu entries mostly send action
 * Intents to the services. A WRITE_SETTINGS step, then a storage permission step, come before any
 * set-as-ringtone request, with the pending request kept in fields between the dialog and result
 * callbacks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the player buttons in the inflated controls, its own
 * track-selection listener and its own context-menu builder, all three passed to PlaylistAdapter
 * in refreshAdapter.
 */
public class Podcast31622
        extends AndromoActivity
        implements View.OnClickListener, TrackListCallbacks.OnTrackSelectedListener,
        TrackListCallbacks.OnItemContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the track info dialog only
     * shows fields that were already gathered.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a metadata fetch: onPrepareDialog reads
     * pendingItem and launches the matching task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult to resume the
     * ringtone request that was waiting on it.
     */
    private static final int PERSISTENT_PERM_RESULT = 50;
    /**
     * Cache index file chosen on the cache service with switchCache; a LOADED broadcast counts for
     * this screen only when its FILENAME extra equals this name.
     */
    private static final String CACHE_FILENAME = "Podcast31622_cache.dat";
    /**
     * Player type set on the service's playerType field and sent as the PLAYER_TYPE extra each
     * time this screen hands the service a playlist.
     */
    private static final int PLAYER_TYPE_MEDIA_PLAYER = 2;

    /**
     * Request codes for the storage permission request; they also serve as the pendingRequestType
     * values that onRequestPermissionsResult and onActivityResult map back to a ringtone type.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Values sent as the RINGTONE_TYPE extra to SetRingtoneService; ringtoneTypeName accepts only
     * these three and throws for any other value, such as 3.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected and the item id
     * carries the track index, so one id space covers every row.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_IN_BACKGROUND = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Static, so it holds for every instance of this screen; when false, onItemContextMenu leaves
     * out both download entries.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Shared checker used by isParentReachable to decide whether a parent screen can be navigated
     * to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because playback actions can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound becomes true once the connection arrives, cacheBindRequested as soon as
     * bindService is called; onStart checks both so it never binds twice, and onStop unbinds when
     * either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest cache status task, kept only so onStop can cancel it; startCacheStatusRefresh
     * overwrites it without cancelling the previous one.
     */
    private CacheStatusRefreshTask refreshCacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, written by showTrackInfo and saved and restored with the
     * instance state so the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; saved as a parcelable so a recreated activity knows a
     * fetch was in progress, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask currentTask;
    /**
     * Volatile because it may be written from a fetch callback thread while the UI thread reads
     * it; hasNewHtml compares a stream URI against it to skip a Shoutcast fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file arrays describe a playlist that must be loaded or expanded
     * by the manager service rather than built directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the adapter and the audio service are
     * ready; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set while the activity is being recreated for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows progress; startProgressWhenReady remembers a
     * request to show it that came before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown, so it can be shown again after recreation;
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; replaced wholesale by the manager broadcasts and, on connect, by the
     * service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheList cacheList;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * Text last shown in the title view, saved so onCreate can show it again.
     */
    private String statusText;
    /**
     * Source id passed to AppName.get to name the app in share text when no track text is
     * available.
     */
    int sharedSourceId = -1;
    /**
     * Request type and track index kept across permission dialogs and result callbacks; -1 in both
     * means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayMode sourceType = PlayMode.STREAM;
    /**
     * Single reused toast, so quick repeated mode changes replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    private int lastPositionMarker = -536870913;
    private int lastPositionMarkerAlt = -536870913;
    /**
     * Bound means the connection has arrived; bind requested means bindService was called, so
     * onStop must unbind even if no connection came yet.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * With these false, the ringtone, notification and alarm groups in onContextItemSelected do
     * nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry and its handler; shareMenuVisible keeps or
     * removes the share item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flips on every run of the blink runnable, so the time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * On connect, a service that already holds the same list as this screen has its instance
     * adopted, so current index and playback state are shared; a service with no or an empty list
     * is given this screen's list; a service holding a different non-empty list is left playing
     * it.
     */
    private ServiceConnection audioServiceConnection =
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(
                final ComponentName className,
                final IBinder service ) {
                // The binder carries a reference to the service object; the result can still be
                // null, which is why the block below checks audioService.
                audioService =
                    (AudioService) ( (ServiceBinder) service ).serviceReference.get();
                audioServiceBound = true;
                if ( playlist != null && audioService != null ) {
                    final Playlist audio_list = audioService.getPlaylist();
                    if ( audio_list != null && audio_list.size() != 0 ) {
                        // Taking the service's instance instead of the freshly built one keeps
                        // this screen's current index and state in step with what is actually
                        // playing.
                        if ( playlist.isSameAs(audio_list) ) {
                            playlist = audio_list;
                            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                            audioService.setCacheEnabled(true);
                            final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.setPlaylist(audio_list);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                        audioService.setCacheEnabled(true);
                    }
                    // Cache rows depend on which track the service plays, so their status is
                    // recomputed on every connect.
                    startCacheStatusRefresh();
                    // Covers the case where refreshAdapter wanted to start playback before the
                    // service had connected.
                    if ( refreshPending ) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                // Recomputes the options menu so onPrepareOptionsMenu can show or hide the
                // current-track item for the new service state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(
                final ComponentName className ) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                audioServiceBound = false;
            }
        };

    /**
     * On connect, the cache service is pointed at this screen's cache file, given to the adapter
     * so rows can show download state, and the status refresh is started.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {

            @Override
            public final void onServiceConnected(
                final ComponentName className,
                final IBinder service ) {
                audioCacheService =
                    (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
                cacheBound = true;
                // switchCache must run before any status query, since the status values belong to
                // whichever cache file is selected.
                audioCacheService.switchCache(CACHE_FILENAME);
                // The service's cache is enabled here only when it plays this screen's playlist.
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) ) {
                    audioService.setCacheEnabled(true);
                }
                final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setCache(audioCacheService);
                }
                startCacheStatusRefresh();
            }

            @Override
            public final void onServiceDisconnected(
                final ComponentName className ) {
                // On disconnect, cacheList is dropped and the adapter loses its cache so rows stop
                // querying a gone service; audioCacheService itself is not cleared.
                cacheBound = false;
                cacheList = null;
                final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setCache( (CacheList) null );
                }
            }
        };

    /**
     * Each run toggles the current time view between visible and invisible: with blinkVisible
     * false the view is hidden and the flag becomes true, so the next run shows it again.
     */
    private BlinkController blinkHandler =
        new BlinkController( new Runnable() {

            @Override
            public final void run() {
                if ( currentTimeView != null ) {
                    if ( blinkVisible ) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Shows the player position on the seek bar and time view, then reposts itself one second
     * later, but only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int base = audioService.getPosition();
                    // A position of -1 means there is no position yet; the time text then reads
                    // 0:00 instead of a formatted negative value.
                    if ( base != -1 ) {
                        seekBar.setProgress(base);
                        showCurrentTime(TimeFormatter.format(base));
                    } else {
                        seekBar.setProgress(base);
                        showCurrentTime("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence from a track: the title, then album, artist and date in
     * parentheses as present, then the URI, all inserted into the listening_to string. For example
     * title Ep 1 with album Show and artist Host, and no date, gives Ep 1 (Show, Host) followed by
     * a space and the URI. With no title only the URI is used, and a null item gives an empty
     * insert.
     */
    private String buildShareText(final AudioItem item) {
        String text;
        if ( item != null ) {
            text = item.title;
            if ( text != null && text.length() > 0 ) {
                final String str_album = item.album;
                final String str_artist = item.artist;
                final String date = item.date;
                // Each part counts only when non-null and non-empty, so an empty album behaves
                // like a missing one.
                final boolean has_album = (str_album != null) && (str_album.length() > 0);
                final boolean has_artist = (str_artist != null) && (str_artist.length() > 0);
                final boolean has_date = (date != null) && (date.length() > 0);
                if ( has_album || has_artist || has_date ) {
                    text = text + " (";
                    if ( has_album ) {
                        text = text + str_album;
                        if ( has_artist ) {
                            text = text + ", " + str_artist;
                        }
                        if ( has_date ) {
                            // The date string is parsed to epoch milliseconds and formatted as an
                            // abbreviated date in the device locale, with no time shown.
                            final long millisecs = DateParser.parse(date).getTime();
                            text = text + ", " + DateUtils.formatDateTime( this, millisecs,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if ( has_artist ) {
                        text = text + str_artist;
                        if ( has_date ) {
                            final long millisecs = DateParser.parse(date).getTime();
                            text = text + ", " + DateUtils.formatDateTime( this, millisecs,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if ( has_date ) {
                        final long millisecs = DateParser.parse(date).getTime();
                        text = text + DateUtils.formatDateTime( this, millisecs,
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                    }
                    text = text + ")";
                }
                // The title is non-empty in this branch, so a space always separates the text from
                // the URI.
                if ( text.length() > 0 ) {
                    text = text + " ";
                }
                text = text + item.uri;
            } else {
                final String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString( R.string.listening_to, text );
    }

    /**
     * First step toward setting a track as a sound: records the request, then checks the storage
     * write permission. If already granted, setAsRingtone runs now and the pending fields are
     * cleared. Otherwise the system request is made, directly or after an explanation dialog, and
     * onRequestPermissionsResult finishes the job using the saved track index.
     */
    private void requestPermissionFor( final int perm_req_type,
            final int track_index ) {
        pendingRequestType = perm_req_type;
        pendingTrackIndex = track_index;
        final int perm_check =
            android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        if ( perm_check != PackageManager.PERMISSION_GRANTED ) {
            final boolean rationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
            // The explanation dialog is shown only when the system says a rationale is due,
            // typically after an earlier refusal.
            if ( rationale ) {
                showPermissionDialog(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            final DialogInterface dlg,
                            final int which ) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code comes from pendingRequestType rather than
                                    // the argument, so the result is matched against whatever
                                    // request is pending when the user answers.
                                    ActivityCompat.requestPermissions(
                                        Podcast31622.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestType
                                    );
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Declining or any other button drops the pending request, so
                                    // a later permission result cannot act on a stale track index.
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                            final DialogInterface dlg ) {
                            // Dismissing the dialog with back or a touch outside is treated like
                            // declining.
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, perm_req_type
                );
            }
        } else {
            switch ( perm_req_type ) {
                case REQUEST_WRITE_PERMISSION_RINGTONE: {
                    setAsRingtone( track_index, RINGTONE_TYPE_RINGTONE );
                    break;
                }
                case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                    setAsRingtone( track_index, RINGTONE_TYPE_NOTIFICATION );
                    break;
                }
                case REQUEST_WRITE_PERMISSION_ALARM: {
                    setAsRingtone( track_index, RINGTONE_TYPE_ALARM );
                    break;
                }
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionDialog( final String msg,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancel_listener ) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel_listener).create().show();
    }

    /**
     * Fills the track info fields from an item and an optional stream metadata result and opens
     * the info dialog. Callers may be on a background thread, so the dialog work is posted to the
     * main handler. Clearing currentTask and pendingItem first means a later cancel of the
     * progress dialog finds no task, and a recreated activity does not start the fetch again.
     */
    void showTrackInfo(
            final AudioItem item,
            final DownloadResult result ) {
        currentTask = null;
        pendingItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty result is compared by identity, so only the exact
                    // DownloadResult.empty() value, or null, takes the title-only path.
                    if ( result == null || DownloadResult.empty() == result ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String line_separator =
                            System.getProperty("line.separator");
                        // A stream title is appended after a blank line, so the dialog title shows
                        // the track name and then what the stream is playing now.
                        if ( result.getStreamTitle().length() > 0 ) {
                            trackInfoTitle =
                                item.title + line_separator + line_separator
                                    + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        final String online_status;
                        // Any non-zero status is shown as online and zero as offline.
                        if ( result.status != 0 ) {
                            online_status =
                                getString( R.string.metadata_status_online );
                        } else {
                            online_status =
                                getString( R.string.metadata_status_offline );
                        }
                        sb.append( online_status );
                        sb.append( line_separator );
                        sb.append( getString( R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners
                        ) );
                        sb.append( line_separator );
                        sb.append( getString( R.string.metadata_peak_listeners,
                            result.peakListeners
                        ) );
                        sb.append( line_separator );
                        sb.append( getString( R.string.metadata_max_listeners,
                            result.maxListeners
                        ) );
                        sb.append( line_separator );
                        sb.append( getString( R.string.metadata_bitrate,
                            result.bitrate
                        ) );
                        trackInfoShoutcast = sb.toString();
                    }
                    // Album, artist and year are blanked here, so onPrepareDialog hides those rows
                    // for every result this method produces.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog uses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the running service and to this playlist, persists its name under
     * REPEAT_MODE in a shared preferences file named after SoundBoardActivity, and shows the
     * message when one is given. Menu choices pass null and so show no toast.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode mode,
            final String message ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs =
            getSharedPreferences( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity",
                MODE_PRIVATE );
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            if ( message != null && message.length() > 0 ) {
                if ( toast == null ) {
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }
                if ( toast != null ) {
                    toast.setText( message );
                    toast.show();
                }
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; with lastBadHtml null, every
     * non-null URI counts as new.
     */
    private boolean hasNewHtml( final String html ) {
        return ( html != null && !html.equals(lastBadHtml) );
    }

    // True when the downloaded file for the given URI exists on storage.
    private boolean isCachedFilePresent( final String uri ) {
        // The checks short-circuit, so getFilePath is only asked when the cache service is bound
        // and the URI is non-empty.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File( audioCacheService.getFilePath(uri) ).exists();
    }

    /**
     * Explains and then sends the user to the system write-settings screen for this app, needed
     * before a ringtone can be set on API 23 and later. The pending request is saved first, since
     * the answer only comes back later through onActivityResult with PERSISTENT_PERM_RESULT.
     */
    private void requestWriteSettingsPermission(
            final int perm_req_type,
            final int track_index ) {
        pendingRequestType = perm_req_type;
        pendingTrackIndex = track_index;
        showPermissionDialog(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(
                    final DialogInterface dlg,
                    final int which ) {
                    switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            final Intent intent =
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );
                            // A package: URI opens the settings page for this single app rather
                            // than the full list.
                            intent.setData(
                                Uri.parse(
                                    "package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"
                                )
                            );
                            startActivityForResult(
                                intent, PERSISTENT_PERM_RESULT );
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(
                    final DialogInterface dlg ) {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Shows text in the track title view and remembers it for state saving; the view is looked up
     * lazily because playTrackAt and onStop drop the cached reference.
     */
    private void showStatusText( final String text ) {
        statusText = text;
        if ( titleView == null ) {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null ) {
            titleView.setText( text );
        }
    }

    // Adopts the service's current track and state into a freshly loaded playlist.
    private void syncPlaylistWithService( final Playlist new_playlist ) {
        // Only when the service holds a list that is not this same instance but describes the same
        // tracks does the new list need a current index carried over. The service's own index is
        // trusted when its item matches the service's current item; otherwise the current item is
        // searched in the new list by item, then by URI. If the service plays a different list the
        // method returns without handing the new list over.
        if ( audioService != null && new_playlist != null ) {
            final Playlist audio_list = audioService.getPlaylist();
            if ( audio_list != null ) {
                Playlist.prepare();
                if ( !audio_list.isIdentical( playlist ) ) {
                    if ( !audio_list.isSameAs( new_playlist ) ) {
                        // Returning here leaves the service playing its other list untouched
                        // instead of replacing it.
                        return;
                    }
                    int index = audio_list.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( audio_list.getItem(index), audioService.getCurrentItem() ) ) {
                        final AudioItem current_item = audioService.getCurrentItem();
                        if ( current_item != null ) {
                            index = new_playlist.indexOf( current_item );
                            if ( index == -1 ) {
                                index = new_playlist.indexOfUri( current_item.uri );
                            }
                        } else {
                            // With no current item the index stays -1, which isValidIndex rejects,
                            // so the new list keeps its own index.
                            index = -1;
                        }
                    }
                    if ( new_playlist.isValidIndex( index ) ) {
                        new_playlist.setCurrentIndex( index );
                    }
                }
                // The playback state is copied so menus built from playlist.playbackState reflect
                // the service.
                new_playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( new_playlist );
            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
        }
    }

    /**
     * Makes a track current, hands this playlist to the service and sends a play command with the
     * track index. When the cache holds a stored position for the track it is sent as SEEK_TO, so
     * playback resumes where it stopped. Nothing is sent while the service is unbound or the
     * adapter has no item at the index.
     */
    private void playTrackAt( final int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }
        final PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if ( adapter != null ) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if ( item != null ) {
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                audioService.setCacheEnabled( true );
                final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass()
                );
                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index );
                if ( audioCacheService != null ) {
                    final int progress = audioCacheService.getProgress( item.uri );
                    // Negative progress means no saved position, so no seek is requested and
                    // playback starts at the beginning.
                    if ( progress >= 0 ) {
                        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", progress );
                    }
                }
                startService( intent );
                // Playback changes the title text, so the cached view is dropped and looked up
                // again on next use.
                titleView = null;
                // Binding with the same intent attaches this screen to the service that
                // startService just started.
                if ( !audioServiceBound ) {
                    audioServiceBindRequested = true;
                    bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
                }
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound after checks
     * in this order: external storage mounted, playlist present, index valid, item not a live
     * stream, and, for ringtones only, a phone radio present. Each failure shows its own toast;
     * notification and alarm sounds are allowed on devices without a phone.
     */
    private void setAsRingtone( final int index,
            final int ringtone_type ) {
        if ( Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                final AudioItem item;
                if ( playlist.isValidIndex( index ) ) {
                    item = playlist.getItem( index );
                } else {
                    item = null;
                }
                if ( item != null ) {
                    if ( item.trackType.isLiveStream() ) {
                        Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream,
                                ringtoneTypeName( ringtone_type )
                            ), Toast.LENGTH_LONG
                        ).show();
                    } else {
                        boolean has_phone = true;
                        final TelephonyManager tm =
                            (TelephonyManager) getSystemService(
                                Context.TELEPHONY_SERVICE
                            );
                        if ( tm != null ) {
                            // PHONE_TYPE_NONE is reported by devices with no telephony radio, such
                            // as Wi-Fi-only tablets.
                            if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                                has_phone = false;
                            }
                        }
                        if ( !has_phone && ringtone_type == RINGTONE_TYPE_RINGTONE ) {
                            Toast.makeText( this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            final Intent intent = new Intent(
                                this, SetRingtoneService.class
                            );
                            intent.putExtra(
                                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", item
                            );
                            // The playlist folder is sent along so the service can find the track
                            // file relative to it.
                            intent.putExtra(
                                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", playlist.folder
                            );
                            intent.putExtra(
                                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", ringtone_type
                            );
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText( this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText( this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName( ringtone_type )
                ), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a ringtone type to its display name for toasts. Types other than 1, 2 and 4 throw, so
     * any new type must be added here too.
     */
    private String ringtoneTypeName( final int ringtone_type ) {
        switch ( ringtone_type ) {
            case RINGTONE_TYPE_RINGTONE: {
                return getString( R.string.ringtone );
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                return getString( R.string.notification_sound );
            }
            case RINGTONE_TYPE_ALARM: {
                return getString( R.string.alarm_sound );
            }
        }
        throw new IllegalArgumentException(
            "Invalid type: " + ringtone_type
        );
    }

    /**
     * Always returns podcast_event.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a background expansion of the playlist from its resource arrays, saving the result to
     * the JSON file afterwards. The expander configuration is published as the manager's current
     * playlist before the service starts, and the result arrives later as a PLAYLIST_EXPANDED
     * broadcast. The refresh action shows progress until then.
     */
    private void expandPlaylist() {
        final Intent intent =
            new Intent(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast31622_PlaylistManager.class
            );
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast31622/podcast_playlist_786943_547916_31622";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622_Episode";
        // setCurrentPlaylist is the handoff between this activity and the manager service; the
        // receivers read the result back with getCurrentPlaylist.
        Podcast31622_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast31622_track_files
        );
        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast31622_track_titles
        );
        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast31622_track_descriptions
        );
        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast31622_track_types
        );
        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
            "Podcast31622_playlist.json" );
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise gives the existing one the current playlist and
     * cache; then scrolls to the row saved by saveListState, or row 0 when none was saved. If a
     * refresh is pending and the service is bound, it may start track 0.
     */
    private void refreshAdapter() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter( new PlaylistAdapter(
                        this, this, this, playlist,
                        audioCacheService, R.layout.podcast_list_row_podcast31622 ) );
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                    if ( audioCacheService != null ) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                final int first_track = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(first_track);
                }
            }
            if ( refreshPending && playlist != null && audioService != null ) {
                final boolean same_list = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list;
                // a service playing anything, or paused on this list, is not interrupted.
                if ( audioService.isStopped() || (audioService.isPaused() && !same_list) ) {
                    playTrackAt(0);
                }
                // The pending flag is cleared whether or not playback was started, so this happens
                // at most once per refresh.
                refreshPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to built, loaded and expanded playlists and used by the
     * shuffle button; shuffle_mode starts as SEQUENTIAL, so that is the value returned.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( shuffle_mode == null ) {
            if ( playlist != null ) {
                shuffle_mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Stores the first fully visible row, plus the playback state and current track when there is
     * a playlist, in this activity's own preferences. When no row is fully visible
     * findFirstCompletelyVisibleItemPosition returns -1, which is stored as 0.
     */
    private void saveListState() {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == -1 ) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                final SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null ) {
                        editor.putString( "playerState",
                            playlist.playbackState.name() );
                        editor.putInt( "currentTrack",
                            playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current time text, finding the view on first use.
     */
    private void showCurrentTime( final String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * True only when the service is bound and holds a list matching this screen's list; actions
     * that steer the service depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check only runs on
     * newer systems.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Expands the refresh action view to show progress; if the menu is not built yet the request
     * is remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not show progress for finished
     * work.
     */
    void hideRefreshAction() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist to the manager and asks it to write the JSON file; the resulting
     * PLAYLIST_SAVED broadcast is received but triggers nothing.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.SAVE", null,
                this, Podcast31622_PlaylistManager.class
            );
        intent.putExtra(
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
            "Podcast31622_playlist.json"
        );
        Podcast31622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each call starts a new task; execute runs AsyncTasks one after another on the default serial
     * executor, and only the newest is kept for onStop to cancel.
     */
    private void startCacheStatusRefresh() {
        refreshCacheTask = new CacheStatusRefreshTask();
        if ( refreshCacheTask != null ) {
            refreshCacheTask.execute( new Void[0] );
        }
    }

    /**
     * Binds to the audio service once; the two flags stop a second bind while one is pending or
     * done. BIND_AUTO_CREATE creates the service if it is not running, and the START action tells
     * it to get ready without playing.
     */
    private void bindAudioService() {
        if ( !audioServiceBound && !audioServiceBindRequested ) {
            audioServiceBindRequested = true;
            final Intent intent = new Intent(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null,
                this, AudioService.class
            );
            intent.putExtra(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE",
                PLAYER_TYPE_MEDIA_PLAYER
            );
            bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
        }
    }

    /**
     * Opens the episode screen for a tapped row. Negative indices, such as a row with no position,
     * are ignored. The playlist is handed over through the manager, CLEAR_TOP reuses an existing
     * episode screen, and the launch runs after any interstitial ad.
     */
    @Override
    public final void onTrackSelected( final int index ) {
        if ( index >= 0 ) {
            final Intent intent = new Intent( this, Podcast31622_Episode.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "TRACK_INDEX", index );
            Podcast31622_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showInterstitial( this, new ActivityLauncher( this, intent ) );
        }
    }

    /**
     * Builds the per-track menu. A remote downloadable track not yet in the cache gets download,
     * cancel, stream, pause, stop and rewind entries according to its cache status; a cached or
     * local track gets play, pause, stop, rewind and delete. Nothing but the title and share is
     * added when the cache service is unbound. Every entry uses the track index as item id.
     */
    @Override
    public final void onItemContextMenu( final ContextMenu menu, final int index ) {
        boolean playing_this_one = true;
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            final AudioItem item = playlist.getItem( index );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( audioCacheService != null ) {
                // This first branch covers remote tracks that could still be downloaded;
                // everything else, including local files and finished downloads, takes the else
                // branch.
                if ( item != null && item.isDownloadable() && !item.isLocalFile()
                        && !audioCacheService.isCached( item.uri ) ) {
                    if ( cacheMenuEnabled ) {
                        boolean can_download = false;
                        if ( audioCacheService != null ) {
                            final CacheItem.CacheState status = audioCacheService.getStatus( item.uri );
                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing; a streaming track can still be downloaded,
                            // but only in the background, as the check below shows.
                            can_download = status != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        }
                        if ( can_download ) {
                            if ( audioCacheService.getStatus( item.uri ) != CacheItem.CacheState.STREAMING ) {
                                menu.add( CONTEXT_MENU_GROUP_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download_and_play );
                            }
                            menu.add( CONTEXT_MENU_GROUP_DOWNLOAD_IN_BACKGROUND, index, 0,
                                R.string.audio_context_menu_download );
                        }
                    }
                    if ( audioCacheService != null
                            && audioCacheService.getStatus( item.uri ) == CacheItem.CacheState.DOWNLOADING ) {
                        menu.add( CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download );
                    }
                    boolean can_stream = false;
                    if ( audioCacheService != null ) {
                        final CacheItem.CacheState status = audioCacheService.getStatus( item.uri );
                        // Streaming is offered only when the track is not already streaming,
                        // downloading, downloaded or playing.
                        can_stream = status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    }
                    if ( can_stream ) {
                        menu.add( CONTEXT_MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream );
                    }
                    // The track counts as playing here only if the service holds this list and
                    // this row is its current index; the outer check keeps playlist non-null.
                    if ( !( audioService != null && playlist.isSameAs( audioService.getPlaylist() ) )
                            || !playlist.isCurrentIndex( index ) ) {
                        playing_this_one = false;
                    }
                    // playing_this_one can stay true only when audioService is non-null, so these
                    // calls are covered by the check above.
                    if ( playing_this_one && audioService.isPlaying() ) {
                        menu.add( CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause );
                    }
                    if ( playing_this_one && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                        menu.add( CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop );
                        if ( audioService != null && audioService.getPosition() > 0 ) {
                            menu.add( CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind );
                        }
                    } else if ( audioCacheService.getProgress( item.uri ) > 0 ) {
                        menu.add( CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind );
                    }
                } else {
                    if ( !( audioService != null && playlist.isSameAs( audioService.getPlaylist() ) )
                            || !playlist.isCurrentIndex( index ) ) {
                        playing_this_one = false;
                    }
                    // For these tracks the menu reads the state stored on the playlist rather than
                    // querying the service.
                    final AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is already playing; for example a
                    // paused current track gets play, stop and, with a position above zero,
                    // rewind.
                    if ( !playing_this_one || state != AudioService.PlaybackState.Playing ) {
                        menu.add( CONTEXT_MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play );
                    }
                    if ( playing_this_one ) {
                        if ( state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing ) {
                            menu.add( CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause );
                        }
                        // Stop appears for any state but Stopped, including Preparing and Paused.
                        if ( state != AudioService.PlaybackState.Stopped ) {
                            menu.add( CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop );
                        }
                        if ( audioService != null && audioService.getPosition() > 0 ) {
                            menu.add( CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind );
                        }
                    } else if ( audioCacheService.getProgress( item.uri ) > 0 ) {
                        menu.add( CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind );
                    }
                    // Delete is offered only for tracks whose download is in the cache.
                    if ( item != null && audioCacheService.isCached( item.uri ) ) {
                        menu.add( CONTEXT_MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete );
                    }
                }
            }
            // Share is added for every valid row, whether or not the cache service is bound.
            if ( shareEnabled ) {
                menu.add( CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast31622_activity_title );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared checker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a ringtone request after the user returns from the write-settings screen. If
     * writing settings is now allowed and a request is pending, the storage permission step
     * follows; otherwise the pending request is dropped. For example, choosing the alarm entry on
     * API 23 without the setting ends here and then calls requestPermissionFor with type 3 and the
     * saved index.
     */
    @Override
    protected void onActivityResult( final int request_code,
            final int result_code,
            final Intent intent ) {
        if ( request_code == PERSISTENT_PERM_RESULT ) {
            if ( canWriteSettings() ) {
                if ( pendingRequestType != -1  && pendingTrackIndex != -1 ) {
                    requestPermissionFor( pendingRequestType, pendingTrackIndex );
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( request_code, result_code, intent );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons: play, pause and stop send the matching service action; previous and next go
     * through the service when it plays this list and otherwise just move this list's cursor and
     * redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
     * for each.
     */
    @Override
    public void onClick( final View view ) {
        if ( view != null ) {
            final int id = view.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // The service is given this screen's list before play, so the play button
                    // always switches playback to this list.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    final Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass()
                    );
                    // The index may be -1 when no track is current, as other code here checks;
                    // without a playlist 0 is sent.
                    final int current_track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", current_track );
                    intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER );
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    final Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass()
                    );
                    startService(intent);
                }
            } else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    final Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()
                    );
                    startService(intent);
                }
            } else if ( id == R.id.prev ) {
                if ( isPlayingThisPlaylist() ) {
                    final Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass()
                    );
                    startService(intent);
                } else if ( playlist != null ) {
                    // Without the service playing this list, only the highlighted track changes;
                    // nothing starts playing.
                    playlist.previous();
                    final RecyclerView.Adapter<?> adapter =
                        recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    final Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass()
                    );
                    startService(intent);
                } else if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceTrigger.MANUAL );
                    RecyclerView.Adapter<?> adapter =
                        recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                Playlist.ShuffleMode new_shuffle_mode;
                final Playlist.ShuffleMode shuffle_mode = resolveShuffleMode();
                final String message;
                if ( shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    new_shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString( R.string.audio_shuffle_is_on );
                } else {
                    new_shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString( R.string.audio_shuffle_is_off );
                }
            } else if ( id == R.id.indicator_repeat ) {
                Playlist.RepeatMode new_repeat_mode;
                // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat_mode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch ( repeat_mode ) {
                    case OFF: {
                        new_repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode( new_repeat_mode, getString( R.string.repeating_current_song ) );
                        break;
                    }
                    case ONE_TRACK: {
                        new_repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode( new_repeat_mode, getString( R.string.repeating_all_songs ) );
                        break;
                    }
                    case ALL_TRACKS: {
                        new_repeat_mode = Playlist.RepeatMode.OFF;
                        setRepeatMode( new_repeat_mode, getString( R.string.repeat_is_off ) );
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu: the group id picks the action and the
     * item id is the track index. Items with id -1 and unknown groups go to the superclass.
     * Download and delete fall back to an Intent when the cache service is unbound, while pause,
     * stop and rewind act only when the chosen row is the current track of the list the service
     * plays.
     */
    @Override
    public boolean onContextItemSelected( final MenuItem item ) {
        int index = 0;
        boolean handled = true;
        index = item.getItemId();
        if ( index != -1 ) {
            switch ( item.getGroupId() ) {
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if ( playlist != null ) {
                        final AudioItem audio_item = playlist.getItem( index );
                        if ( audio_item != null && audio_item.isDownloadable()
                                && !audio_item.trackType.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                // The last argument asks for playback after the download, matching
                                // the fallback Intent's AUTOPLAY extra; the DOWNLOADED broadcast
                                // handler then starts the track.
                                audioCacheService.download( audio_item.uri, false, true );
                            } else {
                                final Intent intent =
                                    new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", audio_item.uri );
                                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true );
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD_IN_BACKGROUND: {
                    if ( playlist != null ) {
                        AudioItem audio_item = playlist.getItem( index );
                        if ( audio_item != null && audio_item.isDownloadable()
                                && !audio_item.trackType.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                // Same as the download above with autoplay off, so the track is
                                // only stored.
                                audioCacheService.download( audio_item.uri, false, false );
                            } else {
                                final Intent intent =
                                    new Intent( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", audio_item.uri );
                                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STREAM: {
                    // Streaming and playing share playTrackAt; whether the cached file or the
                    // network is used is left to the services.
                    playTrackAt( index );
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrackAt( index );
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE: {
                    boolean playing = false;
                    if ( audioService != null ) {
                        if ( playlist != null ) {
                            Playlist audio_list = audioService.getPlaylist();
                            final boolean same_list = playlist.isSameAs( audio_list );
                            // Pause and stop are sent only when the service holds this list and
                            // the chosen row is its current track, so a menu opened on another row
                            // cannot stop unrelated playback.
                            playing = same_list && playlist.isCurrentIndex( index );
                            if ( playing ) {
                                audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                                audioService.setCacheEnabled( true );
                                final Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    boolean playing = false;
                    if ( audioService != null ) {
                        if ( playlist != null ) {
                            Playlist audio_list = audioService.getPlaylist();
                            final boolean same_list = playlist.isSameAs( audio_list );
                            playing = same_list && playlist.isCurrentIndex( index );
                            if ( playing ) {
                                audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                                audioService.setCacheEnabled( true );
                                final Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_REWIND: {
                    boolean playing = false;
                    if ( audioService != null ) {
                        if ( playlist != null ) {
                            Playlist audio_list = audioService.getPlaylist();
                            final boolean same_list = playlist.isSameAs( audio_list );
                            playing = same_list && playlist.isCurrentIndex( index );
                            // Rewinding the current track seeks the player to 0 and resets the
                            // stored position; any other track only has its stored position reset,
                            // so playTrackAt sends SEEK_TO 0 and it starts from the beginning.
                            boolean seek_done = false;
                            if ( playing ) {
                                audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                                audioService.setCacheEnabled( true );
                                audioService.seekTo( 0 );
                                if ( audioCacheService != null ) {
                                    audioCacheService.setProgress( playlist.getUri( index ), 0 );
                                }
                                seek_done = true;
                            } else if ( audioCacheService != null ) {
                                audioCacheService.setProgress( playlist.getUri( index ), 0 );
                                seek_done = true;
                            }
                            if ( seek_done ) {
                                final RecyclerView.Adapter<?> adapter =
                                    recyclerView.getAdapter();
                                if ( adapter != null ) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DELETE: {
                    if ( playlist != null ) {
                        final AudioItem audio_item = playlist.getItem( index );
                        if ( audio_item != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteDownload( audio_item.uri );
                            } else {
                                final Intent intent =
                                    new Intent(
                                        "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", audio_item.uri );
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE: {
                    if ( shareEnabled ) {
                        final Intent intent;
                        String share_text;
                        if ( playlist != null ) {
                            final AudioItem audio_item = playlist.getItem( index );
                            if ( audio_item != null ) {
                                share_text = buildShareText(audio_item);
                                // buildShareText always wraps its text in listening_to, so this
                                // fallback to the app name only applies if that string can come
                                // out empty.
                                if ( share_text.length() == 0 ) {
                                    share_text = getString( R.string.listening_to,
                                        AppName.get( this, sharedSourceId )
                                    );
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType("text/plain");
                                intent.putExtra( Intent.EXTRA_TEXT, share_text );
                            } else {
                                intent = null;
                                Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText( this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if ( intent != null ) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if ( ringtoneEnabled ) {
                        // Ringtone-style actions need the write-settings permission first; without
                        // it the settings screen is shown and onActivityResult later resumes the
                        // request.
                        if ( canWriteSettings() ) {
                            requestPermissionFor( REQUEST_WRITE_PERMISSION_RINGTONE, index );
                        } else {
                            requestWriteSettingsPermission( REQUEST_WRITE_PERMISSION_RINGTONE, index );
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if ( notificationEnabled ) {
                        if ( canWriteSettings() ) {
                            requestPermissionFor( REQUEST_WRITE_PERMISSION_NOTIFICATION, index );
                        } else {
                            requestWriteSettingsPermission( REQUEST_WRITE_PERMISSION_NOTIFICATION, index );
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM: {
                    if ( alarmEnabled ) {
                        if ( canWriteSettings() ) {
                            requestPermissionFor( REQUEST_WRITE_PERMISSION_ALARM, index );
                        } else {
                            requestWriteSettingsPermission( REQUEST_WRITE_PERMISSION_ALARM, index );
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if ( playlist != null ) {
                        if ( audioCacheService != null ) {
                            AudioItem audio_item = playlist.getItem( index );
                            if ( audio_item != null ) {
                                // Only possible with the cache service bound; no Intent fallback
                                // exists for cancelling.
                                audioCacheService.cancelDownload( audio_item.uri );
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if ( playlist != null ) {
                        final AudioItem audio_item =
                            playlist.getItem( index );
                        if ( audio_item != null ) {
                            audio_item.trackType.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to decide which fetch to start.
                            pendingItem = audio_item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default : {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the list, restores saved dialog and menu state, and gets a playlist. When the
     * manager service is not busy, an expandable playlist is requested from it and a plain one is
     * built here at once from resource arrays. When the manager is still busy, for example after a
     * rotation, no new request is made: this screen waits for its broadcast and shows progress if
     * expansion is running.
     */
    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setToolbarTitle( R.string.Podcast31622_activity_title );
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // the player controls in audio_main's stub; their buttons call onClick
        ( (android.view.ViewStub) findViewById( R.id.music_controls ) ).inflate();
        boolean show_progress_wheel = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Progress is due if a fetch was pending or the info dialog was showing when state was
            // saved.
            show_progress_wheel = pendingItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset so a restored instance never autoplays on its own.
        refreshPending = false;
        final boolean manager_busy =
            Podcast31622_PlaylistManager.isLoadingOrExpanding(this);
        if ( !manager_busy ) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Podcast31622_track_types, R.array.Podcast31622_track_files );
            final Intent intent;
            if ( playlistExpandable ) {
                needRefreshAction = true;
                final long max_age;
                // The load asks for a playlist at most 86,400,000 ms old, that is 24 times
                // 3,600,000 ms or one day, but passes 0 when a dialog is being restored.
                if ( !showingTrackInfo && !show_progress_wheel ) {
                    max_age = 86400000L;
                } else {
                    max_age = 0L;
                }
                intent = new Intent(
                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.LOAD",
                    null, this, Podcast31622_PlaylistManager.class
                );
                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME",
                    "Podcast31622_playlist.json" );
                intent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age );
                startService(intent);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast31622/podcast_playlist_786943_547916_31622";
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the adapter can be filled right away.
                final Playlist.PlaylistExpander tracks = expander.fromResources( this,
                    R.array.Podcast31622_track_files,
                    R.array.Podcast31622_track_titles,
                    R.array.Podcast31622_track_descriptions,
                    R.array.Podcast31622_track_types
                );
                tracks.origin = Playlist.PlaylistOrigin.MANUAL;
                tracks.shuffleMode = resolveShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622_Episode";
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast31622_track_types, R.array.Podcast31622_track_files );
                // Only a fresh start recomputes these; a restored instance keeps the saved values.
                needRefreshAction = playlistExpandable;
            }
            final boolean expanding =
                Podcast31622_PlaylistManager.isExpanding(this);
            if ( expanding ) {
                showRefreshAction();
            }
        }
        // Volume keys adjust music volume while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        findViewById( R.id.contentAdLayout );
        AdHelper.init();
        final Display display =
            ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).
                    getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two dialogs on first showDialog. The info dialog's view is kept in trackInfoView
     * so onPrepareDialog can fill it, and its OK and cancel both clear showingTrackInfo so it is
     * not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog( final int id ) {
        Dialog dialog;
        switch ( id ) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick( final DialogInterface di,
                                final int which ) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel( final DialogInterface di ) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progress =
                    new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( final DialogInterface di ) {
                        // Cancelling while a fetch runs stops the task and removes the dialog, so
                        // the next request builds and prepares a fresh one; with no task the
                        // dialog just closes.
                        if ( currentTask != null ) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the action bar when visible, and keeps the refresh
     * item only when the playlist can be refreshed, showing its progress if a request to do so was
     * deferred.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu ) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if ( shareMenuVisible ) {
            final MenuItem share = menu.findItem( R.id.share );
            if ( share != null ) {
                share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( share != null ) {
                    share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    share.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // refreshMenuItem is set here, so showRefreshAction can only expand the item once this has
        // run.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    /**
     * Cancels any running metadata task and drops the pending item and service reference;
     * unbinding itself already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( currentTask != null ) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Options menu actions. Unhandled items, including the two shuffle entries, fall through to
     * the superclass. Refresh saves the scroll position before expanding so the list returns to
     * the same row. Share prefers the service's now-playing text plus the current item's URI,
     * falls back to this list's current track, and finally to the app name.
     */
    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        boolean handled = false;
        final int id = item.getItemId();
        Playlist.RepeatMode new_repeat_mode;
        Playlist.ShuffleMode new_shuffle_mode;
        switch ( id ) {
            case R.id.preferences: {
                startActivity( new Intent( this, PodcastPreferences.class ) );
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                boolean same_list = false;
                int current_track = -1;
                if ( playlist != null ) {
                    if ( audioService != null ) {
                        Playlist audio_list = audioService.getPlaylist();
                        same_list = playlist.isSameAs( audio_list );
                        current_track = playlist.getCurrentIndex();
                    }
                }
                // The current track is reachable only when the service plays this list and has a
                // current index, the same rule onPrepareOptionsMenu uses to show the item.
                if ( same_list && current_track != -1 ) {
                    Intent intent =
                        new Intent( this, Podcast31622_Episode.class );
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    intent.putExtra("TRACK_INDEX", current_track);
                    Podcast31622_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText( this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                    ).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                new_shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                new_shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off: {
                if ( playlist != null ) {
                    new_repeat_mode = Playlist.RepeatMode.OFF;
                    setRepeatMode( new_repeat_mode, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    new_repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( new_repeat_mode, null );
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    new_repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( new_repeat_mode, null );
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                Intent intent;
                String share_text;
                String listening_title = "";
                if ( (audioService != null)  && audioService.isTrackLoaded() ) {
                    String now_playing = audioService.getNowPlayingText();
                    // The no_track text is ignored, so an idle player does not produce a share
                    // line for it.
                    if ( now_playing != null && now_playing.length() > 0
                            && !now_playing.equals(
                                getString( R.string.no_track ) )
                    ) {
                        listening_title = getString( R.string.listening_to, now_playing );
                    }
                    AudioItem current_item = audioService.getCurrentItem();
                    if ( current_item != null ) {
                        if ( listening_title.length() > 0 ) {
                            listening_title = listening_title + " ";
                        }
                        listening_title = listening_title + current_item.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    listening_title = buildShareText( playlist.getCurrentItem() );
                }
                share_text = listening_title;
                if ( share_text.length() == 0 ) {
                    share_text = getString( R.string.listening_to,
                        AppName.get( this, sharedSourceId )
                    );
                }
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType("text/plain");
                intent.putExtra( Intent.EXTRA_TEXT, share_text );
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground, so refreshAdapter can
     * restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills dialogs just before they show. For track info each row group is shown only when its
     * value is non-empty and the description scroll offset is restored after layout. For the
     * progress dialog it starts the fetch: Shoutcast info for live streams not matching
     * lastBadHtml, tag reading from an asset or a stream otherwise. The callbacks later call
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( final int id,
            final Dialog dialog ) {
        super.onPrepareDialog(id, dialog);
        if ( id == DIALOG_TRACK_INFO ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                final TextView title_text =
                    (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( title_text != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        title_text.setText(trackInfoTitle);
                    } else {
                        title_text.setText( getString( R.string.track_has_no_title ) );
                    }
                }
                final View artist_heading = trackInfoView.findViewById( R.id.artist_heading );
                final View artist_line = trackInfoView.findViewById( R.id.artist_line );
                final TextView artist_text =
                    (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artist_heading != null ) {
                        artist_heading.setVisibility( View.VISIBLE );
                    }
                    if ( artist_line != null ) {
                        artist_line.setVisibility( View.VISIBLE );
                    }
                    if ( artist_text != null ) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artist_heading != null ) {
                        artist_heading.setVisibility( View.GONE );
                    }
                    if ( artist_line != null ) {
                        artist_line.setVisibility( View.GONE );
                    }
                    if ( artist_text != null ) {
                        artist_text.setVisibility( View.GONE );
                    }
                }
                final View album_heading = trackInfoView.findViewById( R.id.album_heading );
                final View album_line = trackInfoView.findViewById( R.id.album_line );
                final TextView album_text =
                    (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( album_heading != null ) {
                        album_heading.setVisibility( View.VISIBLE );
                    }
                    if ( album_line != null ) {
                        album_line.setVisibility( View.VISIBLE );
                    }
                    if ( album_text != null ) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( album_heading != null ) {
                        album_heading.setVisibility( View.GONE );
                    }
                    if ( album_line != null ) {
                        album_line.setVisibility( View.GONE );
                    }
                    if ( album_text != null ) {
                        album_text.setVisibility( View.GONE );
                    }
                }
                final View year_heading = trackInfoView.findViewById( R.id.year_heading );
                final View year_line = trackInfoView.findViewById( R.id.year_line );
                final TextView year_text =
                    (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( year_heading != null ) {
                        year_heading.setVisibility( View.VISIBLE );
                    }
                    if ( year_line != null ) {
                        year_line.setVisibility( View.VISIBLE );
                    }
                    if ( year_text != null ) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( year_heading != null ) {
                        year_heading.setVisibility( View.GONE );
                    }
                    if ( year_line != null ) {
                        year_line.setVisibility( View.GONE );
                    }
                    if ( year_text != null ) {
                        year_text.setVisibility( View.GONE );
                    }
                }
                final View shoutcast_heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                final View shoutcast_line = trackInfoView.findViewById( R.id.shoutcast_line );
                final TextView shoutcast_text =
                    (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcast_heading != null ) {
                        shoutcast_heading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcast_line != null ) {
                        shoutcast_line.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcast_text != null ) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( shoutcast_heading != null ) {
                        shoutcast_heading.setVisibility( View.GONE );
                    }
                    if ( shoutcast_line != null ) {
                        shoutcast_line.setVisibility( View.GONE );
                    }
                    if ( shoutcast_text != null ) {
                        shoutcast_text.setVisibility( View.GONE );
                    }
                }
                final View description_heading = trackInfoView.findViewById( R.id.description_heading );
                final View description_line = trackInfoView.findViewById( R.id.description_line );
                final TextView description_text =
                    (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( description_heading != null ) {
                        description_heading.setVisibility( View.VISIBLE );
                    }
                    if ( description_line != null ) {
                        description_line.setVisibility( View.VISIBLE );
                    }
                    if ( description_text != null ) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility( View.VISIBLE );
                        final ScrollView scroll_view =
                            (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scroll_view != null ) {
                            // Scrolling is posted because the ScrollView has no measured content
                            // until layout has run.
                            scroll_view.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( description_heading != null ) {
                        description_heading.setVisibility( View.GONE );
                    }
                    if ( description_line != null ) {
                        description_line.setVisibility( View.GONE );
                    }
                    if ( description_text != null ) {
                        description_text.setVisibility( View.GONE );
                    }
                }
            }
        } else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            final AudioItem item = pendingItem;
            if ( item != null ) {
                if ( item.trackType.isLiveStream() ) {
                    if ( hasNewHtml( item.uri ) ) {
                        pendingItem = item;
                        final Podcast31622$15 callbacks = new Podcast31622$15( this, item );
                        final ShoutcastInfoTask downloader = new ShoutcastInfoTask( callbacks );
                        currentTask = downloader;
                        downloader.execute( new String[] { item.uri } );
                    } else {
                        // For a stream URI that matches lastBadHtml, no download is tried and the
                        // dialog shows just the title.
                        showTrackInfo( item, DownloadResult.empty() );
                    }
                } else {
                    pendingItem = item;
                    // The tags, or blanks where they cannot be read, go to the info dialog.
                    final Podcast31622$16 metadata_listener = new Podcast31622$16( this, item );
                    if ( item.isAsset() ) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(metadata_listener);
                        currentTask = task;
                        try {
                            final String asset = item.uri;
                            final String folder = playlist.folder;
                            final String path;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder music and asset ep1.mp3 give music/ep1.mp3, and an empty
                            // folder gives ep1.mp3.
                            if ( folder != null && !"".equals(folder) ) {
                                path = folder + "/" + asset;
                            } else {
                                path = asset;
                            }
                            // AssetManager.openFd throws an IOException when the asset is missing
                            // or stored compressed, which leads to the catch below.
                            task.execute( new AssetFileDescriptor[] { getAssets().openFd(path) } );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if ( handler != null ) {
                                // The failure follow-up is posted, so it runs on the main thread
                                // after this prepare call has returned.
                                handler.post(new Podcast31622$17( this, item ));
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(metadata_listener);
                        currentTask = task;
                        task.execute( new String[] { item.uri } );
                    }
                }
            } else {
                // With no pending item, there is nothing to fetch. The progress dialog is removed
                // in a posted runnable, after this prepare call has returned, with an error toast.
                if ( handler != null ) {
                    handler.post(new Podcast31622$18( this ));
                }
            }
        }
    }

    /**
     * Shows the go-to-current-track item only when the service plays this list and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu( final Menu menu ) {
        final MenuItem goto_current =
            menu.findItem( R.id.goto_current_track );
        if ( goto_current != null ) {
            boolean enabled = false;
            if ( playlist != null ) {
                if ( audioService != null ) {
                    Playlist audio_list = audioService.getPlaylist();
                    boolean same_list = playlist.isSameAs(audio_list);
                    final int current_track = playlist.getCurrentIndex();
                    enabled = same_list && current_track != -1;
                }
            }
            goto_current.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request by setting the saved track as the matching sound type
     * when granted. An empty result array, as given when the request is interrupted, counts as
     * refused. The pending fields are cleared in every case, including unrelated request codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( final int request_code,
            final String[] permissions, final int[] grant_results ) {
        switch ( request_code ) {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
                if ( grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, RINGTONE_TYPE_RINGTONE );
                }
                break;
            case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                if ( grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION );
                }
                break;
            case REQUEST_WRITE_PERMISSION_ALARM:
                if ( grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone( pendingTrackIndex, RINGTONE_TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( request_code, permissions, grant_results );
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if ( playlistExpandable ) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState( final Bundle inState ) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being torn down for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, status and menu flags for onCreate to restore. The key LastBad7Html must match
     * the one onCreate reads. The scroll offset is read from the live view only while the info
     * dialog is shown; otherwise the last known offset is not written.
     */
    @Override
    public void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState(outState);
        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            final View scrollview =
                trackInfoView.findViewById( R.id.scrollview );
            if ( scrollview != null ) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Reads the default play mode, binds the audio and cache services and registers the four
     * receivers. Each receiver is created only when its field is null and onStop nulls them after
     * unregistering, so repeated start and stop cycles never register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if ( !cacheBound && !cacheBindRequested ) {
            cacheBindRequested = true;
            bindService( new Intent(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null,
                this, AudioCacheService.class
            ), cacheServiceConnection, BIND_AUTO_CREATE );
        }
        if ( audioCacheServiceReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter(
                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR" );
            // The broadcasts are expected to carry the default category, which the filter must
            // list to match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheServiceReceiver != null ) {
                registerReceiver( audioCacheServiceReceiver, filter );
            }
        }
        if ( audioServiceReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter(
                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        if ( setRingtoneReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter(
                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if ( playlistManagerReceiver == null ) {
            final IntentFilter filter =
                new IntentFilter(
                    "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved only when it is expandable and the manager is not
     * already saving or expanding it. The adapter drops its cache before the cache service is
     * unbound, so rows stop querying it. Services are unbound when only requested, and cached
     * views are cleared for the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ( playlistExpandable && !Podcast31622_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }
        if ( refreshCacheTask != null ) {
            refreshCacheTask.cancel(true);
            refreshCacheTask = null;
        }
        if ( audioServiceBound || audioServiceBindRequested ) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        final PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCache( (CacheList) null );
        }
        if ( cacheBound || cacheBindRequested ) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if ( audioCacheServiceReceiver != null ) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( final int titleBackground,
            final int bodyBackground ) {
        // -1 means no title colour was found, and the previous colour is kept.
        if ( titleBackground != -1 ) {
            toolbarColor = titleBackground;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive checks the action and takes no other step.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            if ( !"zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one, gets
     * repeat OFF and the resolved shuffle mode, is synced with the service and shown, and is given
     * to the service if the service was on the old list. A missing saved playlist triggers an
     * expansion; an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(
                final Context context,
                final Intent intent ) {
            final String action = intent.getAction();
            if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                boolean same_list = true;
                // Decided before the field is replaced, against the old list: with no service the
                // result is false, and a service with no playlist still counts as the same list.
                if ( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) ) {
                    same_list = false;
                }
                final Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle_mode = resolveShuffleMode();
                final Playlist new_playlist = Podcast31622_PlaylistManager.getCurrentPlaylist();
                if ( new_playlist != null ) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A loaded playlist is saved again straight away so the file reflects the
                    // synced state.
                    savePlaylist();
                    if ( same_list ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean same_list = true;
                if ( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) ) {
                    same_list = false;
                }
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle_mode = resolveShuffleMode();
                final Playlist new_playlist = Podcast31622_PlaylistManager.getCurrentPlaylist();
                if ( new_playlist != null ) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if ( same_list ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ( !"zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.ERROR".equals(action) ) {
                final String s =
                    intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");
                if ( s != null ) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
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

    /**
     * Reacts to cache service broadcasts: redraws on status changes, starts playback for a
     * finished download that asked for autoplay, shows toasts for deletions of this list's tracks
     * and for errors, and reloads status when this screen's cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            int index;
            final String action = intent.getAction();
            if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
                final RecyclerView.Adapter<?> adapter =
                    recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
                String download_uri = intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
                if ( download_uri != null && download_uri.length() > 0 ) {
                    if ( playlist != null ) {
                        index = playlist.indexOfUri( download_uri );
                    } else {
                        index = -1;
                    }
                    // Autoplay applies only to a URI found in this list, since the track index
                    // sent to the service is taken from this list.
                    if ( index != -1
                            && intent.getBooleanExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false ) ) {
                        if ( audioService != null ) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                            audioService.setCacheEnabled(true);
                        }
                        final Intent startIntent =
                            new Intent(
                                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null,
                                Podcast31622.this, AudioService.class
                            );
                        startIntent.putExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index );
                        startIntent.putExtra(
                            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE",
                            PLAYER_TYPE_MEDIA_PLAYER );
                        startService(startIntent);
                        // Binding afterwards attaches the screen to a service that the play intent
                        // may have just started.
                        bindAudioService();
                    }
                }
            } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action) ) {
                final String delete_uri =
                    intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI" );
                if ( delete_uri != null && delete_uri.length() > 0 && playlist != null
                        && playlist.indexOfUri( delete_uri ) != -1 ) {
                    Toast.makeText( Podcast31622.this,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action) ) {
                final String filename =
                    intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME" );
                // Loads of other screens' cache files are ignored, since their status does not
                // concern these rows.
                if ( filename != null && filename.equals(CACHE_FILENAME) ) {
                    startCacheStatusRefresh();
                    final RecyclerView.Adapter<?> adapter =
                        recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ( !"zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action)
                    && "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action) ) {
                final String message =
                    intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE" );
                if ( message != null && message.length() > 0 ) {
                    Toast.makeText( Podcast31622.this,
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this list: state changes
     * redraw rows, position changes move the seek bar and time text, and errors appear in the
     * title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            if ( isPlayingThisPlaylist() ) {
                if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action) ) {
                    intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE" );
                    intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0 );
                    final RecyclerView.Adapter<?> adapter =
                        recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action) ) {
                    if ( seekBar == null ) {
                        // The seek bar is looked up on first use because onStop clears it.
                        seekBar = findViewById( R.id.seekbar );
                    }
                    if ( seekBar != null ) {
                        final int seek_position =
                            intent.getIntExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress(seek_position);
                        showCurrentTime(TimeFormatter.format(seek_position));
                    }
                } else if ( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    // Now-playing text is not shown in this list.
                } else if ( !"zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action)
                        && "zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action) ) {
                    final String message =
                        intent.getStringExtra( "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE" );
                    if ( message != null ) {
                        showStatusText(message);
                    }
                }
            }
        }
    }

    // Brings the cache's download and play states in line with the playlist and the player.
    final class CacheStatusRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusRefreshTask() {}

        /**
         * Works through every track in order, stopping early if cancelled. A cache entry marked
         * downloaded loses its flag when storage is unmounted or the file is gone. With storage
         * available, queued downloadable tracks start downloading. Playing or streaming marks on
         * tracks that are not current in this list become STOPPED, and the current track takes
         * STREAMING, PLAYING or PAUSED from the service. The result says whether any status was
         * changed.
         */
        @Override
        protected Boolean doInBackground( final Void[] params ) {
            // The shared fields are read once, so changes made on the UI thread do not affect
            // this run.
            final Playlist playlist = Podcast31622.this.playlist;
            final AudioService audioService = Podcast31622.this.audioService;
            final AudioCacheService audioCacheService = Podcast31622.this.audioCacheService;
            boolean updated;
            if ( playlist != null && audioCacheService != null ) {
                final boolean cacheAvailable = StorageUtils.isMounted();
                final boolean autoDownload = StorageUtils.isAvailable();
                if ( audioService != null ) {
                    final boolean is_our_playlist =
                        playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, is_our_playlist is false, so every
                    // playing or streaming mark is reset and no row is set from the service,
                    // whatever matches returns.
                    final AudioItem current_item =
                        is_our_playlist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.size();
                    updated = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        final AudioItem item = playlist.getItem(i);
                        if ( item != null ) {
                            final String uri = item.uri;
                            final boolean is_current_item =
                                item.matches(current_item);
                            if ( audioCacheService.contains(uri) ) {
                                final CacheItem cache_item =
                                    audioCacheService.getItem(uri);
                                // For example a track downloaded earlier whose file was deleted
                                // outside the app, or whose storage is unmounted, is no longer
                                // shown as downloaded.
                                if ( cache_item.downloaded && !(cacheAvailable && isCachedFilePresent(uri)) ) {
                                    audioCacheService.setFlag( uri, false );
                                    updated = true;
                                }
                                final CacheItem.CacheState state = cache_item.state;
                                if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.trackType.isLiveStream() ) {
                                        audioCacheService.download( item.uri, false, false );
                                    }
                                } else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!is_our_playlist || !is_current_item) ) {
                                    audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                    updated = true;
                                }
                            }
                            if ( is_our_playlist && is_current_item ) {
                                if ( audioService.isPlaying() ) {
                                    if ( audioService.isStreaming() ) {
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        updated = true;
                                    }
                                } else if ( audioService.isPaused() ) {
                                    audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags can be checked; play states
                    // are left as they are.
                    final int count = playlist.size();
                    updated = false;
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        final AudioItem item = playlist.getItem(i);
                        if ( item != null ) {
                            final String uri = item.uri;
                            if ( audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(cacheAvailable && isCachedFilePresent(uri)) ) {
                                audioCacheService.setFlag( uri, false );
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if ( playlist != null ) {
                    AudioCacheService service = audioCacheService;
                }
                updated = false;
            }
            return updated;
        }

        @Override
        protected void onCancelled() {}

        /**
         * Rows are redrawn only when the task finished uncancelled and changed something, so idle
         * refreshes cost no redraw.
         */
        @Override
        protected void onPostExecute( final Boolean updated ) {
            if ( !isCancelled() && updated && recyclerView != null ) {
                final RecyclerView.Adapter<?> adapter =
                    recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
