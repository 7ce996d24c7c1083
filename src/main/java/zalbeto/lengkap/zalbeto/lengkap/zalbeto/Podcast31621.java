/*
 * Shows a podcast's episode list and controls playback, downloads, track-info dialogs and setting
 * episodes as phone sounds, working through AudioService, AudioCacheService, SetRingtoneService
 * and Podcast31621_PlaylistManager. onStart binds the audio and cache services and registers four
 * broadcast receivers. onStop saves an expandable playlist and then undoes those steps. The bound
 * service references stay null until their ServiceConnection callbacks run, so the paths that use
 * them check for null or fall back to startService intents. An expandable playlist is requested
 * from the manager with LOAD or EXPAND intents and arrives through PlaylistManagerReceiver, while
 * a fixed one is built from resource arrays in onCreate. Whenever a service connects or the cache
 * file loads, CacheSyncTask brings cache entry states in line with what the audio service plays,
 * and context menu entries carry the action as group id and the playlist position as item id.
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
 * Implements the listener interfaces so the activity can be handed to the PlaylistAdapter built in
 * refreshEpisodeList, while onClick serves the play, pause, stop, prev, next, shuffle and repeat
 * controls by view id.
 */
public class Podcast31621 extends AndromoActivity
    implements View.OnClickListener, TrackListCallbacks.OnTrackSelectedListener, TrackListCallbacks.OnItemContextMenuListener
{
    /**
     * Episode rows. refreshEpisodeList installs a PlaylistAdapter on it once. onStop, playEpisode
     * and the service callbacks cast getAdapter() back to PlaylistAdapter, so a different adapter
     * type would make those casts fail.
     */
    protected RecyclerView episodeList;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshEpisodeList can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * When false, onItemContextMenu leaves out the download entries (groups 11 and 12). Being
     * static, it is shared by every instance of this activity.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared checker that isParentReachable asks with the key "material".
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    /**
     * Bound audio service, taken from the binder in audioConnection.onServiceConnected and set to
     * null in onDestroy. It is null before the connection arrives, so the click, menu and receiver
     * paths test it before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and clears the
     * field, which keeps a second onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Bound cache service, set in cacheConnection.onServiceConnected. Where it is null, download
     * and delete requests are sent as startService intents with the DOWNLOAD or DELETE action
     * instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * cacheBound becomes true when the connection arrives, and cacheBindRequested is set before
     * bindService. Together they keep onStart from binding twice while waiting, and they let
     * onStop unbind a binding that has not connected yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheList cacheData;
    /**
     * Latest sync task, started by a service connection or by the cache LOADED broadcast. onStop
     * cancels it, and onPostExecute skips the list redraw for a cancelled run.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Episode list that is shown and handed to the audio service. audioConnection replaces it with
     * the service's own instance when the two are isSameAs, and the manager's list replaces it on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Player control views are looked up lazily by the receivers and by setStatusText. onStop sets
     * seekBar and trackTitleView to null, so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track-info dialog. showTrackInfo or the lookup
     * callbacks write them, onSaveInstanceState saves them and onCreate reads them back, so
     * onPrepareDialog can fill the dialog again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, saved as "GettingTrackInfo". onPrepareDialog(3)
     * starts the lookup for it, and showTrackInfo, the progress dialog's cancel and onDestroy
     * clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    InfoTask trackInfoTask;
    /**
     * Compared with item urls by hasNewHtml and saved under "LastBad7Html". volatile makes a
     * write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or its cancel. It is saved so a
     * recreated activity still fills dialog 2, and while it is set onCreate requests the playlist
     * with a maximum age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Decides where the playlist comes from. When true, the manager service supplies it, onStop
     * saves it and the refresh menu item is offered; when false, onCreate builds it from the
     * resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first episode is played once both the playlist and the audio service exist.
     * refreshEpisodeList and audioConnection reset it after one attempt, and onCreate starts it at
     * false.
     */
    private boolean autoplayPending;
    /**
     * Last toolbar swatch colour other than -1, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh item whose expanded action view serves as the loading spinner. It is null when the
     * menu has not been built or refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start that was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item appears. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean pendingRefreshStart;
    /**
     * Whether the options menu keeps the refresh item. It is set true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Last text shown in the track title view, such as an audio service error. onCreate shows it
     * again after recreation.
     */
    private String statusText;

    /**
     * Resource id passed to AppName.get for the fallback share text, used when no track text can
     * be built.
     */
    int sharePlaceholderId = -1;

    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position it applies to; -1 means none. Both survive the permission dialogs and the system
     * settings screen so that onRequestPermissionsResult or onActivityResult can finish the
     * request. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Default play mode, read again from PodcastPreferences in each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Single Toast reused by setRepeatMode, so quick repeat-mode taps update one message instead
     * of queuing several.
     */
    private Toast toast = null;
    private int seekPosition = -536870913;
    private int lastSeekPosition = -536870913;

    /**
     * Same pair of flags as for the cache service. audioBindRequested is set before bindService
     * and audioBound when the connection arrives, and onStop unbinds if either one is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Gate the set-as ringtone, notification and alarm actions (groups 1, 2 and 3) in
     * onContextItemSelected. When a flag is false, the menu choice is still reported as handled
     * but nothing happens.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * Adds the share entry (group 4) to each row's context menu and allows onContextItemSelected
     * to handle it.
     */
    private boolean shareEnabled = true;

    /**
     * Chooses whether the options menu always shows the share action with its icon or removes it.
     */
    private boolean showShareAction = true;

    /**
     * Flipped on each run of blinkTimer; its value decides whether that run shows or hides the
     * current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its UI thread. Lookup results and fallbacks are posted here, so
     * dialog work runs after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the listening_to text for an item: the title, then the non-empty artist, album and
     * date in parentheses separated by commas, then a space and the uri. For title "Ep 1", artist
     * "Ann", album "Live" and no date, the argument is "Ep 1 (Ann, Live) " followed by the uri.
     * Without a title only the uri is used. With neither title nor uri, or with a null item, the
     * string is formatted with an empty argument.
     */
    private String buildShareText(AudioItem currentItem)
    {
        String title = "";
        if (currentItem != null)
        {
            String t = currentItem.title;
            if (t != null && t.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String date = currentItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) t += " (";
                if (hasArtist)
                {
                    t += artist;
                    if (hasAlbum) t += ", " + album;
                    if (hasDate)
                    {
                        // The stored date is parsed by DateParser and shown as an abbreviated
                        // localized date without the time.
                        t += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasAlbum)
                {
                    t += album;
                    if (hasDate)
                    {
                        t += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasDate)
                {
                    t += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
                if (hasArtist || hasAlbum || hasDate) t += ")";
                if (t.length() > 0) t += " ";
                // The uri always follows the title part, so the share text carries the link.
                title = t + currentItem.uri;
            }
            else
            {
                String u = currentItem.uri;
                if (u != null && u.length() > 0)
                {
                    title = currentItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, title);
    }

    /**
     * Sets a sound only once storage write permission is held. The type and position are saved
     * first because the permission request answers later. With the permission already granted,
     * setAsSound is called at once. Otherwise the permission is requested, with a rationale dialog
     * shown first when the platform says one is due.
     */
    private void setRingtoneWithPermission(int type, int itemIndex)
    {
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // In the rationale dialog, OK requests the permission with the pending type as request
            // code. Cancel, any other button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String prompt = getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                            {
                                android.support.v4.app.ActivityCompat.requestPermissions(Podcast31621.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
                                break;
                            }
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                android.content.DialogInterface.OnCancelListener cl = new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(prompt, listener, cl);
            }
            else
            {
                // The request code equals the type, so cases 1 to 3 in onRequestPermissionsResult
                // map back to the same sound types.
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        }
        else
        {
            // Maps the menu type to the RingtoneManager constant: 1 is ringtone, 2 notification
            // and 3 alarm. Any other value does nothing.
            switch (type)
            {
                case 1:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared here because no permission callback follows on this path.
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cl)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cl).create().show();
    }

    /**
     * Completion step of a live stream's info lookup, called from TrackInfoDownloadCallback and
     * for a stream whose page was the last bad one. The task and pending item are cleared first,
     * so a rotation after this point does not start the lookup again. The dialog work then runs
     * through the handler.
     */
    void showTrackInfo(AudioItem itemToExamine, final DownloadResult streamInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        android.os.Handler h = this.handler;
        if (h != null)
        {
            final AudioItem item = itemToExamine;
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismisses and discards the progress dialog, so a new one is built the next
                    // time it is shown.
                    removeDialog(3);
                    // DownloadResult.empty() is compared by identity, so that result, like null,
                    // leaves out the station statistics.
                    if (streamInfo != null && (streamInfo) != DownloadResult.empty())
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getStreamTitle().length() > 0)
                        {
                            // Example: item title "Radio" and stream title "Song" give "Radio", a
                            // blank line, then "Song".
                            trackInfoTitle = ((((item.title + lineSeparator) + lineSeparator) + streamInfo.getStreamTitle()));
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline depending on whether status is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each formatted by its own string resource.
                        trackInfoShoutcast = ((((getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator) + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator) + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator) + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator) + getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A stream lookup supplies no artist, album or year, so these are blanked to
                    // keep values from an earlier item out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new result starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons by view id. Transport actions reach the audio service as
     * startService intents built from the service's own action names, so they only work once the
     * service is bound. Prev and next move the service when it holds this playlist, and otherwise
     * only move this playlist's current index.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.play)
            {
                // The service receives this playlist first, so the TRACK_INDEX extra refers to it.
                // A missing playlist plays index 0.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                    this.startService(intent);

                    String event = getEventName();
                    String note = this.getActivityTitleForAnalytics();
                }
            }
            else if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.prev)
            {
                if (this.isAudioPlayingPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    // When the service is not on this playlist, only the current index changes,
                    // and the list is redrawn to show it. The next button does the same in the
                    // forward direction.
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.next)
            {
                if (this.isAudioPlayingPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = this.getPlayOrder();
                String msg = "";
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_shuffle_is_off);
                }

            }
            else if (id == zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.indicator_repeat)
            {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
                // missing playlist or mode counts as OFF. For example, a tap while in ONE_TRACK
                // selects ALL_TRACKS with the repeating_all_songs message.
                Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                String msg = "";
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        msg = this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.repeat_is_off);
                        break;
                    }
                }
                // Applies the mode to the service and the playlist, stores it in preferences and
                // shows the message as a toast.
                this.setRepeatMode(mode, msg);
            }
        }
    }

    /**
     * Reverses onItemContextMenu: the item id is the playlist position and the group id is the
     * action. Every handled group returns true even when its guard skips the action. Unknown
     * groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean b = false;
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Share builds its text from the chosen row rather than the playing track. If that
                // text is empty it uses the app-name text, and it sends the result with
                // ACTION_SEND as plain text.
                case 4:
                {
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (this.playlist != null)
                        {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String currentText = this.buildShareText(selectedItem);
                                if (currentText.length() == 0)
                                {
                                    currentText = this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.listening_to, AppName.get(this, this.sharePlaceholderId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                            }
                            else
                            {
                                Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            this.startActivity(shareIntent);
                        }
                    }
                    b = true;
                    break;
                }
                // Set-as actions need two permissions. WRITE_SETTINGS, required from Android 6, is
                // checked here, and storage write permission is checked inside
                // setRingtoneWithPermission. Without the first, the system settings screen is
                // opened and onActivityResult continues the request. Cases 2 and 3 follow the same
                // path for notification and alarm sounds.
                case 1:
                {
                    if (this.ringtoneAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    b = true;
                    break;
                }
                case 2:
                {
                    if (this.notificationSoundAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    b = true;
                    break;
                }
                case 3:
                {
                    if (this.alarmSoundAllowed)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    b = true;
                    break;
                }
                // Stream is offered only for items not yet cached or playing. playEpisode starts
                // the service at this position.
                case 14:
                {
                    this.playEpisode(position);
                    String event = getEventName();
                    String note = this.getActivityTitleForAnalytics();
                    b = true;
                    break;
                }

                // Download and play accepts only downloadable, non-live items. A bound cache
                // service is called directly. Otherwise the DOWNLOAD intent carries AUTOPLAY true,
                // and AudioCacheServiceReceiver starts playback when the DOWNLOADED or
                // ALREADY_IN_CACHE broadcast carries that flag.
                case 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(selectedItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            String event = getEventName();
                            String note = this.getActivityTitleForAnalytics();
                        }
                    }
                    b = true;
                    break;
                }
                // Download only applies the same checks, with AUTOPLAY false so nothing plays when
                // the download finishes.
                case 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(selectedItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    b = true;
                    break;
                }
                // Cancel needs the bound cache service; without it, the choice does nothing.
                case 13:
                {
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    b = true;
                    break;
                }
                // Play is offered for items that are local, already cached or not downloadable.
                case 15:
                {
                    this.playEpisode(position);
                    String event = getEventName();
                    String note = this.getActivityTitleForAnalytics();
                    b = true;
                    break;
                }
                // Pause, and stop in case 17, act only when the service holds this playlist and
                // the row is its current index. Choosing them on any other row does nothing.
                case 16:
                {
                    boolean isCurrentTrack = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()))
                        {
                            isCurrentTrack = this.playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack)
                        {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    b = true;
                    break;
                }
                case 17:
                {
                    boolean isCurrentTrack = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()))
                        {
                            isCurrentTrack = this.playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack)
                        {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    b = true;
                    break;
                }
                // Rewind seeks the current track to 0 in the service and resets its stored
                // progress. For any other row, only the stored progress is set to 0. The list is
                // redrawn when either happened, so rows drawn from the cache state update.
                case 18:
                {
                    boolean isCurrentTrack = false;
                    boolean rewound = false;
                    if (this.audioService != null && this.playlist != null)
                    {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()))
                        {
                            isCurrentTrack = this.playlist.isCurrentIndex(position);
                        }
                        if (isCurrentTrack)
                        {
                            this.audioService.playerType = 2;
                            this.audioService.setCacheEnabled(true);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            rewound = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    b = true;
                    break;
                }
                // Delete is called directly on a bound cache service, or otherwise sent as a
                // DELETE intent. A DELETED broadcast for an item in this playlist then shows a
                // toast.
                case 19:
                {
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", selectedItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    b = true;
                    break;
                }
                // Track info stores the item and shows progress dialog 3. onPrepareDialog for id 3
                // then picks the lookup task that matches the item's type.
                case 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            boolean isLive = selectedItem.trackType.isLiveStream();
                            this.pendingTrackInfoItem = selectedItem;
                            this.showDialog(3);
                        }
                    }
                    b = true;
                    break;
                }
                // Unknown groups are left to the superclass, and its result is returned.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            b = super.onContextItemSelected(item);
        }
        return b;
    }

    /**
     * Inflates the list menu and trims it. The share item is either always shown with its icon or
     * removed, and the refresh item is kept only when needRefreshAction is set. A spinner start
     * requested before the menu existed is applied now that refreshMenuItem can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.refresh);
            if (this.pendingRefreshStart)
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Sets up the list and player controls, restores the dialog and refresh state, then obtains
     * the playlist. If the manager service is already loading or expanding, no new request is made
     * and the result arrives later as a broadcast. Otherwise an expandable playlist is requested
     * with a LOAD intent, and a fixed one is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.Podcast31621_activity_title);

        this.episodeList = (RecyclerView) this.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip remeasuring
        // itself when the adapter changes.
        this.episodeList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.episodeList.setLayoutManager(this.layoutManager);
        // the player controls in audio_main's stub; their buttons call onClick
        ((android.view.ViewStub) this.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.music_controls)).inflate();

        boolean isInfoPending = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way when the activity went away.
            // isInfoPending then sets the playlist's maximum age to zero below.
            if (this.pendingTrackInfoItem != null) isInfoPending = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) this.setStatusText(this.statusText);
            this.pendingRefreshStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.autoplayPending = false;
        boolean loading = Podcast31621_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading)
        {
            this.playlistExpandable = Playlist.isExpandable(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.array.Podcast31621_track_types, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.array.Podcast31621_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours, the maximum age passed to the manager for the saved
                // playlist file. While the track-info dialog is showing or a lookup is pending,
                // zero is passed instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || isInfoPending) maxAge = 0L;
                Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.LOAD", null, this, Podcast31621_PlaylistManager.class);
                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31621_playlist.json");
                intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            }
            else
            {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, with repeat off and the current play order.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast31621/podcast_playlist_786943_547916_31621";
                builder = builder.fromResources(this, R.array.Podcast31621_track_files, R.array.Podcast31621_track_titles, R.array.Podcast31621_track_descriptions, R.array.Podcast31621_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = this.getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621_Episode";
                this.playlist = builder.build();
                this.refreshEpisodeList();
            }
        }
        else
        {
            // The expandability and refresh flags are recomputed only on a fresh start; after
            // recreation, the saved values stay.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.array.Podcast31621_track_types, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.array.Podcast31621_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            boolean expanding = Podcast31621_PlaylistManager.isExpanding(this);
            // A running expand shows the spinner now, or as soon as the refresh item exists.
            if (expanding)
            {
                this.startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.contentAdLayout);

        AdHelper.init();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows the track info in audio_track_info and keeps
     * its view in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an
     * indeterminate progress dialog shown during a lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = android.view.LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so the dialog is neither
                        // refilled nor has its scroll offset saved after it closes.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and clears the pending
                        // item, so the lookup is not started again, and removeDialog discards the
                        // dialog. When no task is running, nothing is cleared.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference. Unbinding has
     * already happened in onStop, which runs before this.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For dialog 2 it copies the track-info
     * fields into the views. Each optional section has a heading, a divider line and a text, which
     * are shown together when the field is non-empty and hidden together otherwise. For dialog 3
     * it starts the lookup for pendingTrackInfoItem, choosing a task by track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView tv = null;

                tv = (TextView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.title_text);
                if (tv != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        tv.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(this.getString(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.track_has_no_title));
                    }
                }

                View heading = null;
                View line = null;

                heading = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.artist_heading);
                line = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.album_heading);
                line = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.year_heading);
                line = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.description_heading);
                line = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // new description text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null)
                    {
                        tv.setVisibility(android.view.View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null)
            {
                // Live streams use ShoutcastInfoTask unless the stream url equals lastBadHtml.
                // Such a url goes straight to showTrackInfo with the empty result, so only the
                // title and description appear.
                if (pendingItem.trackType.isLiveStream())
                {
                    if (this.hasNewHtml(pendingItem.uri))
                    {
                        this.pendingTrackInfoItem = pendingItem;

                        TrackInfoDownloadCallback callback = new TrackInfoDownloadCallback(this, pendingItem);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                    else
                    {
                        this.showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                }
                else
                {
                    this.pendingTrackInfoItem = pendingItem;

                    TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, pendingItem);

                    // Packaged assets are opened as file descriptors, with the playlist folder
                    // prefixed when one is set: folder "f" and uri "a.mp3" open "f/a.mp3". All
                    // other items are read by StreamInfoTask from their uri.
                    if (pendingItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        try
                        {
                            String filename = pendingItem.uri;
                            String folder = this.playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });

                        }
                        catch (IOException ioe)
                        {
                            // An asset that cannot be opened still ends in the info dialog with the
                            // item's own fields, so the progress dialog does not stay up.
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            android.os.Handler handler = this.handler;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallback(this, pendingItem));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is removed with a toast in a later
                // message, after this prepare call has returned.
                android.os.Handler handler = this.handler;
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorNotifier(this));
                }
            }
        }
    }

    /**
     * Handles the options menu. Each case that sets b marks the item as handled, and unhandled
     * items fall through to the superclass at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean b = false;

        switch (id)
        {
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                b = true;
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.goto_current_track:
            {
                // Opens the episode screen at the current index only when the service holds this
                // playlist. The playlist is published through setCurrentPlaylist because the
                // intent carries only the index.
                if (this.playlist != null && this.audioService != null)
                {
                    boolean isPlaylistPlaying = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()))
                    {
                        isPlaylistPlaying = true;
                    }
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isPlaylistPlaying && currentIndex != -1)
                    {
                        // Open currently playing track
                        Intent intent = new Intent(this, Podcast31621_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast31621_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                b = true;
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.repeat_mode_single:
            {
                // The menu's repeat choices apply the mode with no toast, because the message
                // passed is null.
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.refresh:
            {
                // Refresh stores the list position and playback state before asking the manager to
                // expand the playlist again.
                this.savePlaybackState();
                this.expandPlaylist();
                String event = getEventName();
                String note = this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.share:
            {
                String currentText = "";
                // Share text prefers the service's now-playing text, unless that text is the
                // no_track string, and then appends the current item's uri. For example, now
                // playing "Song" gives listening_to("Song"), a space and the uri. Without a loaded
                // track it uses the playlist's current item, and as a last resort the app-name
                // text.
                if (this.audioService != null && this.audioService.isTrackLoaded())
                {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                    {
                        currentText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentText.length() > 0) currentText += " ";
                        currentText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    currentText = this.buildShareText(currentItem);
                }
                if (currentText.length() == 0)
                {
                    currentText = this.getString(R.string.listening_to, AppName.get(this, this.sharePlaceholderId));
                }
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);
                this.startActivity(emailIntent);
                b = true;
                break;
            }
            case zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                b = true;
                break;
            }
        }

        // The superclass runs only for items that were not marked as handled above.
        return b || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state on every pause, so refreshEpisodeList can scroll
     * back to the same row later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Completes a set-as request once the storage permission is answered. Request codes 1 to 3 are
     * the sound types used by setRingtoneWithPermission, and a grant calls setAsSound for the
     * saved position. The pending request is cleared after any result, whether granted, denied or
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending,
     * setRingtoneWithPermission resumes it, which may still ask for storage permission. Otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1)
                {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingItemIndex);
                }
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves the dialog and refresh state under the keys that onCreate reads back. The scroll
     * offset is taken from the live dialog only while it is showing, and the pending item is
     * written only while a lookup is in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave)
    {
        super.onSaveInstanceState(toSave);
        if (this.pendingTrackInfoItem != null)
        {
            toSave.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        toSave.putString("LastBad7Html", this.lastBadHtml);
        toSave.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", this.trackInfoTitle);
        toSave.putString("TrackInfoAlbum", this.trackInfoAlbum);
        toSave.putString("TrackInfoArtist", this.trackInfoArtist);
        toSave.putString("TrackInfoYear", this.trackInfoYear);
        toSave.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", this.trackInfoDescription);
        toSave.putBoolean("StartProgressWhenActionReady", this.pendingRefreshStart);
        toSave.putBoolean("NeedRefreshAction", this.needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        toSave.putString("StatusText", this.statusText);
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index, the same test onOptionsItemSelected applies. The
     * supportInvalidateOptionsMenu calls after a service connection or a playlist load run this
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.goto_current_track);
        if (item != null)
        {
            if (this.playlist != null && this.audioService != null)
            {
                boolean isPlaylistPlaying = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()))
                {
                    isPlaylistPlaying = true;
                }
                int currentIndex = this.playlist.getCurrentIndex();
                if (isPlaylistPlaying && currentIndex != -1)
                {
                    item.setVisible(true);
                }
                else
                {
                    // No current track
                    item.setVisible(false);
                }
            }
            else
            {
                // No current track
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // AdHelper.refresh runs only for expandable playlists.
        if (this.playlistExpandable)
        {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance was handed over; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the four receivers each time the activity becomes visible,
     * and onStop undoes each step. The cache service is bound with its START action and the audio
     * service through bindAudioService. Both use BIND_AUTO_CREATE, so binding also creates the
     * services if needed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        this.bindAudioService();

        if (!this.cacheBound && !this.cacheBindRequested)
        {
            this.cacheBindRequested = true;
            Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioCacheReceiver == null)
        {
            IntentFilter f = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null)
            {
                this.registerReceiver(this.audioCacheReceiver, f);
            }
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter f = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, f);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.registerReceiver(this.ringtoneReceiver, f);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter f = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.registerReceiver(this.playlistReceiver, f);
            }
        }
    }

    /**
     * Undoes onStart in this order. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the sync task and unbinds the audio service. It then detaches
     * the cache from the adapter before unbinding the cache service, unregisters all four
     * receivers and collapses the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            boolean saving = Podcast31621_PlaylistManager.isSavingOrExpanding(this);
            if (!saving)
            {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.audioBound || this.audioBindRequested)
        {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        // The adapter drops the cache first, so rows stop reading a service that is about to be
        // unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
        if (adapter != null)
        {
            adapter.setCache((CacheList) null);
        }

        if (this.cacheBound || this.cacheBindRequested)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }

        if (this.audioCacheReceiver != null)
        {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached control views are dropped and looked up again when they are next needed.
        this.trackTitleView = null;

        this.seekBar = null;

        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent)
    {
        // A swatch of -1 means none was found, and the previous colour is kept.
        if (swatch != -1)
        {
            this.toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * audio_main provides the recycler and the music_controls stub that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast31621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Builds a row's context menu with the action as group id and the position as item id, which
     * onContextItemSelected reverses. Downloadable remote items that are not cached get download,
     * cancel, stream and transport entries based on their cache state. Other items get play,
     * pause, stop and rewind based on the playlist's playback state, plus delete when cached.
     * Without a bound cache service, only the header and share appear.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position)
    {
        boolean isCurrentTrack = true;
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null)
            {
                String headerTitle = selectedItem.title;
                menu.setHeaderTitle(headerTitle);
            }
            else
            {
                menu.setHeaderTitle(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null)
            {
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.isLocalFile() && !this.audioCacheService.isCached(selectedItem.uri))
                {
                    if (downloadEnabled)
                    {
                        boolean canDownload = false;
                        if (this.audioCacheService != null)
                        {
                            CacheItem.CacheState state = this.audioCacheService.getStatus(selectedItem.uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. A STREAMING item still gets plain download,
                            // but not download-and-play.
                            canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload)
                        {
                            if (this.audioCacheService.getStatus(selectedItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_download);
                        }
                    }
                    boolean isFileDownloading = this.audioCacheService != null && this.audioCacheService.getStatus(selectedItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isFileDownloading)
                    {
                        menu.add(13, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (this.audioCacheService != null)
                    {
                        CacheItem.CacheState state = this.audioCacheService.getStatus(selectedItem.uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream)
                    {
                        menu.add(14, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_stream);
                    }
                    // The row counts as the current track only when the service holds this
                    // playlist and the position is its current index.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position))
                    {
                        isCurrentTrack = false;
                    }
                    // Pause needs the service to be playing. Stop needs it playing or paused, and
                    // in that case rewind appears when the service position is past 0. For any
                    // other row, rewind appears when the cache keeps progress for it.
                    if (isCurrentTrack && this.audioService.isPlaying())
                    {
                        menu.add(16, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused()))
                    {
                        menu.add(17, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(selectedItem.uri) > 0)
                    {
                        menu.add(18, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position))
                    {
                        isCurrentTrack = false;
                    }
                    // Here the playlist's recorded playback state decides the entries. Play
                    // appears unless this is the current track and it is Playing, pause appears
                    // for Playing or Preparing, and stop appears unless it is Stopped.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0)
                        {
                            menu.add(18, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(selectedItem.uri) > 0)
                    {
                        menu.add(18, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_rewind);
                    }

                    if (selectedItem != null && this.audioCacheService.isCached(selectedItem.uri))
                    {
                        menu.add(19, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled)
            {
                menu.add(4, position, 0, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts playback at a position. It marks the position current, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. Nothing is sent without a bound service
     * or an adapter row at that index.
     */
    private void playEpisode(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
        {
            selectedItem = adapter.getItem(index);
        }
        if (selectedItem != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index);
            // Resumes at the cached progress: a stored value of 0 or more is sent as SEEK_TO,
            // while a negative value sends no seek.
            if (this.audioCacheService != null)
            {
                int progress = this.audioCacheService.getProgress(selectedItem.uri);
                if (progress >= 0)
                {
                    intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_TO", progress);
                }
            }
            this.startService(intent);
            // Cleared so the title view is looked up again on the next status update.
            this.trackTitleView = null;
            // If the connection has dropped, the service is bound again with the same intent.
            if (!this.audioBound)
            {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for a tapped row after an interstitial ad, through
     * ActivityLauncher. The playlist is published through setCurrentPlaylist because the intent
     * carries only the index. Negative indices are ignored.
     */
    @Override
    public void onTrackSelected(int index)
    {
        if (index >= 0)
        {
            Intent intent = new Intent(this, Podcast31621_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast31621_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdHelper.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds only once: the two flags block a second bind while one is pending or connected. The
     * START intent carries player type 2, the same player type this activity sets on the service
     * elsewhere.
     */
    private void bindAudioService()
    {
        if (!this.audioBound && !this.audioBindRequested)
        {
            this.audioBindRequested = true;
            Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.START", null, this, AudioService.class);
            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. With lastBadHtml null, every non-null
     * url counts as new.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // True when the cached copy of the given url exists on disk.
    private boolean isCachedFileOnDisk(String url)
    {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Applies the mode to the service and to this playlist. The enum name is then stored under
     * REPEAT_MODE in the "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity" preferences
     * with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // The toast is created on first use and reused afterwards.
                if (this.toast == null)
                {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null)
                {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Stores the text so it survives recreation and shows it in track_title. The view is looked up
     * only when the cached reference is null.
     */
    private void setStatusText(String text)
    {
        this.statusText = text;
        if (null == this.trackTitleView) this.trackTitleView = (TextView) this.findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.track_title);
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the user to allow WRITE_SETTINGS, saving the pending type and position first. OK opens
     * the system ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50, which
     * onActivityResult handles. Any other answer, or dismissing the dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        this.pendingPermissionType = type;
        this.pendingItemIndex = itemIndex;

        String prompt = this.getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:zalbeto.lengkap.zalbeto.lengkap.zalbeto"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        android.content.DialogInterface.OnCancelListener cl = new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(android.content.DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        this.showPermissionDialog(prompt, listener, cl);
    }

    // Makes the playlist handed to the service keep the service's current track and state.
    private void updatePlaylistCurrent(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is not identical to the old one, the new list must
                // be the same playlist; otherwise the method returns without touching the service.
                // The service playlist's index is kept if it points at the service's current item.
                // Failing that, the item's position in the new list is searched by item and then
                // by uri, so a playing item found at position 4 makes 4 the new current index.
                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service has a playlist, its playback state is copied to the new
                // list. In every case the service then receives the new list.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Hands an episode to SetRingtoneService as ringtone, notification or alarm sound, passing the
     * item, the playlist folder and the RingtoneManager type. It refuses with a toast when
     * external storage is not mounted, there is no playlist, the index is invalid or the item is a
     * live stream. A ringtone is also refused on a device without a phone radio, while
     * notification and alarm sounds are still allowed there.
     */
    private void setAsSound(int index, int nType)
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (this.playlist != null)
            {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(index))
                {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null)
                {
                    if (selectedItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(nType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        boolean canRing = tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!canRing && nType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_TYPE", nType);
                            this.startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(nType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Asks the manager service to rebuild the playlist from its sources and save it. A playlist
     * with path, origin, modes and episode class is published through setCurrentPlaylist before
     * the service starts, and the resource array ids and the file name travel as extras.
     * PLAYLIST_EXPANDED stops the spinner started here, and so does an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast31621_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast31621/podcast_playlist_786943_547916_31621";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = this.getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621_Episode";
        Podcast31621_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31621_track_files);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31621_track_titles);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31621_track_descriptions);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31621_track_types);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31621_playlist.json");
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call; later calls only give
     * it the new playlist and, when bound, the cache service. The list then scrolls to the row
     * that savePlaybackState stored under "listIndex", 0 by default. A pending autoplay plays the
     * first episode when the service is stopped, or paused on another playlist.
     */
    private void refreshEpisodeList()
    {
        if (this.episodeList != null)
        {
            if (this.episodeList.getAdapter() == null)
            {
                this.episodeList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.layout.podcast_list_row_podcast31621));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null)
                    {
                        adapter.setCache(this.audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoplayPending && this.playlist != null && this.audioService != null)
            {
                boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistPlaying))
                {
                    this.playEpisode(0);
                }
                this.autoplayPending = false;
            }
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist, then asks the manager service to SAVE it
     * to Podcast31621_playlist.json, the file onCreate loads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.action.SAVE", null, this, Podcast31621_PlaylistManager.class);
        intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", "Podcast31621_playlist.json");
        Podcast31621_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's preferences with a synchronous commit. When no row is fully visible, -1
     * is stored as 0. Without a layout manager, nothing is written.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isAudioPlayingPlaylist()
    {
        boolean isPlaylistPlaying = false;
        if (this.audioService != null && this.playlist != null)
        {
            isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
        }
        return isPlaylistPlaying;
    }

    // These methods are needed to deal with Android 6 restrictions on System settings
    private boolean canWriteSettings()
    {
        // Before Android 6 there is no runtime check for this, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Expands the refresh action view as a spinner. If the menu item does not exist yet, the start
     * is remembered in pendingRefreshStart for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.pendingRefreshStart = false;
        }
        else this.pendingRefreshStart = true;
    }

    /**
     * Collapses the spinner if the item exists, and always clears a remembered start.
     */
    void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.pendingRefreshStart = false;
    }

    /**
     * Play order given to fixed, expanded and loaded playlists.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (this.playlist != null) shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null) shuffleMode = this.audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the audio service.
     * It clears stale downloaded flags, starts queued downloads when storage allows, and moves
     * PLAYING or STREAMING entries that are no longer current to STOPPED. It also marks the
     * current item's entry as STREAMING, PLAYING or PAUSED according to the service, and returns
     * whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Object, Object, Object>
    {
        public CacheSyncTask()
        {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The shared fields are read once, so UI thread changes do not affect this run.
            Playlist playlist = Podcast31621.this.playlist;
            AudioService audioService = Podcast31621.this.audioService;
            AudioCacheService audioCacheService = Podcast31621.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // deleteStale follows StorageUtils.isMounted and autoDownload follows
                // StorageUtils.isAvailable, each read once for the whole pass.
                boolean deleteStale = StorageUtils.isMounted();
                boolean autoDownload = StorageUtils.isAvailable();
                if (audioService != null)
                {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead. isPlaylistPlaying being false also keeps the current-item branch
                    // below from running.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // Checked on each step, so the cancel in onStop ends the loop early.
                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            boolean isInCache = audioCacheService.contains(url);
                            if (isInCache)
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A downloaded entry has its flag cleared, except when storage is
                                // mounted and the file is still on disk; those entries stay
                                // flagged.
                                if (cacheItem.downloaded && !(deleteStale && Podcast31621.this.isCachedFileOnDisk(url)))
                                {
                                    audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With writable storage, queued downloadable entries are started
                                // here. Live streams are never downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING entry is set to STOPPED unless it is
                                    // this playlist's current item.
                                    if (!isPlaylistPlaying || !isCurrentItem)
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is set from the service even when the item
                            // is not in the cache yet. A stopped service leaves the state
                            // unchanged.
                            if (isPlaylistPlaying && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flags are checked.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isInCache = audioCacheService.contains(url);
                            if (isInCache && audioCacheService.getItem(url).downloaded
                                    && !(deleteStale && Podcast31621.this.isCachedFileOnDisk(url)))
                            {
                                audioCacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Cancelled runs and runs without changes leave the list as it is.
            if (!this.isCancelled() && changed && Podcast31621.this.episodeList != null)
            {
                RecyclerView.Adapter adapter = Podcast31621.this.episodeList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Called when the audio service binds. A non-empty service playlist that isSameAs ours
     * replaces this.playlist and the adapter's list, so rows show the service's own index and
     * state. An empty or missing one receives ours instead, while a different non-empty playlist
     * is left playing. A cache sync and any pending autoplay follow, and the menu is rebuilt for
     * goto_current_track.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Podcast31621.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (Podcast31621.this.playlist != null)
            {
                if (Podcast31621.this.audioService != null)
                {
                    Playlist playlist = Podcast31621.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0)
                    {
                        if (Podcast31621.this.playlist.isSameAs(playlist))
                        {
                            Podcast31621.this.playlist = playlist;
                            Podcast31621.this.audioService.playerType = 2;
                            Podcast31621.this.audioService.setCacheEnabled(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else
                    {
                        Podcast31621.this.audioService.setPlaylist(Podcast31621.this.playlist);
                        Podcast31621.this.audioService.playerType = 2;
                        Podcast31621.this.audioService.setCacheEnabled(true);
                    }
                    Podcast31621.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast31621.this.cacheSyncTask != null)
                    {
                        Podcast31621.this.cacheSyncTask.execute(new Object[] {} );
                    }
                    if (autoplayPending)
                    {
                        Podcast31621.this.playEpisode(0);
                        autoplayPending = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioBindRequested stays set, so onStop still
            // unbinds.
            Podcast31621.this.audioBound = false;
        }
    };

    /**
     * Called when the cache service binds. It switches the service to this activity's cache file,
     * enables caching on the audio service if that service plays this playlist, gives the adapter
     * the cache and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Podcast31621.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast31621.this.cacheBound = true;
            Podcast31621.this.audioCacheService.switchCache("Podcast31621_cache.dat");
            if (Podcast31621.this.audioService != null)
            {
                if (Podcast31621.this.playlist != null)
                {
                    boolean isPlaylistPlaying = Podcast31621.this.playlist.isSameAs(Podcast31621.this.audioService.getPlaylist());
                    if (isPlaylistPlaying)
                    {
                        Podcast31621.this.audioService.setCacheEnabled(true);
                    }
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(Podcast31621.this.audioCacheService);
            }
            Podcast31621.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast31621.this.cacheSyncTask != null)
            {
                Podcast31621.this.cacheSyncTask.execute(new Object[] {} );
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // On disconnect, the adapter stops reading the cache.
            Podcast31621.this.cacheBound = false;
            Podcast31621.this.cacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheList) null);
            }
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible. Because blinkVisible starts
     * false, the first run hides the view.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (Podcast31621.this.currentTimeView != null)
            {
                if (Podcast31621.this.blinkVisible)
                {
                    Podcast31621.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Podcast31621.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast31621.this.blinkVisible = !Podcast31621.this.blinkVisible;
            }
        }
    });

    /**
     * Reacts to audio service broadcasts only while the service holds this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and the elapsed time, and ERROR shows
     * its message through setStatusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Podcast31621.this.isAudioPlayingPlaylist())
            {
                if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATE");
                    int playerType = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast31621.this.episodeList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (Podcast31621.this.seekBar == null)
                    {
                        Podcast31621.this.seekBar = (SeekBar) findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.seekbar);
                    }
                    if (Podcast31621.this.seekBar != null)
                    {
                        // The extra is in milliseconds. It is used directly as seek bar progress
                        // and formatted as the elapsed time.
                        int positionInSeconds = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.SEEK_POSITION", 0);
                        Podcast31621.this.seekBar.setProgress(positionInSeconds);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(positionInSeconds));
                        }
                    }
                }
                else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        Podcast31621.this.setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Reads the service position and updates the seek bar and the elapsed time, then reposts
     * itself on the seek bar 1000 ms later while the service is playing. A position of -1 shows
     * 0:00. The updates stop when playback stops, the service is gone or onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Podcast31621.this.audioService != null)
            {
                if (Podcast31621.this.seekBar != null)
                {
                    int positionInSeconds = Podcast31621.this.audioService.getPosition();
                    if (positionInSeconds != -1)
                    {
                        Podcast31621.this.seekBar.setProgress(positionInSeconds);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(positionInSeconds));
                        }
                    }
                    else
                    {
                        Podcast31621.this.seekBar.setProgress(positionInSeconds);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(zalbeto.lengkap.zalbeto.lengkap.zalbeto.R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (Podcast31621.this.audioService.isPlaying())
                    {
                        Podcast31621.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows, finished downloads
     * carrying AUTOPLAY start playback, and deletions of this playlist's items show a toast.
     * Loading this activity's cache file runs the sync again, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = Podcast31621.this.episodeList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED".equals(action) || "zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String url = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    // Only urls present in this playlist are handled. The AUTOPLAY flag comes from
                    // the download request of menu group 11.
                    int index = -1;
                    if (Podcast31621.this.playlist != null)
                    {
                        index = Podcast31621.this.playlist.indexOfUri(url);
                    }
                    if (index != -1)
                    {
                        boolean autoPlay = intent.getBooleanExtra(
                                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            if (Podcast31621.this.audioService != null)
                            {
                                Podcast31621.this.audioService.setPlaylist(
                                        Podcast31621.this.playlist);
                                Podcast31621.this.audioService.playerType = 2;
                                Podcast31621.this.audioService.setCacheEnabled(true);
                            }
                            // Playback starts with an explicit PLAY intent, so it works without a
                            // bound service; bindAudioService then binds if needed.
                            Intent serviceIntent = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.audio.action.PLAY", null,
                                    Podcast31621.this,
                                    AudioService.class);
                            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PLAYER_TYPE", 2);
                            Podcast31621.this.startService(serviceIntent);
                            Podcast31621.this.bindAudioService();
                        }
                    }
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    int index = -1;
                    if (Podcast31621.this.playlist != null)
                    {
                        index = Podcast31621.this.playlist.indexOfUri(url);
                    }
                    if (index != -1)
                    {
                        Toast.makeText(Podcast31621.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
                // Only this activity's cache file triggers a sync; other files loaded into the
                // service are ignored.
                if (file != null && file.equals("Podcast31621_cache.dat"))
                {
                    Podcast31621.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast31621.this.cacheSyncTask != null)
                    {
                        Podcast31621.this.cacheSyncTask.execute(new Object[] {} );
                    }
                    RecyclerView.Adapter adapter = Podcast31621.this.episodeList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast31621.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes playlists from the manager service. LOADED and EXPANDED adopt getCurrentPlaylist with
     * repeat off and the current play order, reconcile it with the service and show it. LOADED
     * also saves the list, while EXPANDED stops the spinner. NOT_LOADED starts an expand, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before this.playlist is replaced. It is true when the service has no
                // playlist or one that isSameAs the old list, and false when there is no service.
                // When true, the service is switched to the new list after reconciliation.
                boolean isPlaylistCurrent = true;
                if (Podcast31621.this.audioService == null)
                {
                    isPlaylistCurrent = false;
                }
                else if (Podcast31621.this.audioService.getPlaylist() != null)
                {
                    if (!Podcast31621.this.audioService.getPlaylist().isSameAs(Podcast31621.this.playlist))
                    {
                        isPlaylistCurrent = false;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast31621.this.getPlayOrder();

                Playlist list = Podcast31621_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    Podcast31621.this.playlist = list;
                    Podcast31621.this.playlist.repeatMode = repeatMode;
                    Podcast31621.this.playlist.shuffleMode = shuffleMode;
                    Podcast31621.this.updatePlaylistCurrent(Podcast31621.this.playlist);
                    Podcast31621.this.refreshEpisodeList();
                    Podcast31621.this.savePlaylist();
                    if (isPlaylistCurrent)
                    {
                        Podcast31621.this.audioService.setPlaylist(Podcast31621.this.playlist);
                        Podcast31621.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the playlist is expanded from its
                // sources instead.
                Podcast31621.this.expandPlaylist();
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylistCurrent = true;
                if (Podcast31621.this.audioService == null)
                {
                    isPlaylistCurrent = false;
                }
                else if (Podcast31621.this.audioService.getPlaylist() != null)
                {
                    if (!Podcast31621.this.audioService.getPlaylist().isSameAs(Podcast31621.this.playlist))
                    {
                        isPlaylistCurrent = false;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast31621.this.getPlayOrder();

                Playlist list = Podcast31621_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    Podcast31621.this.playlist = list;
                    Podcast31621.this.playlist.repeatMode = repeatMode;
                    Podcast31621.this.playlist.shuffleMode = shuffleMode;
                    Podcast31621.this.updatePlaylistCurrent(Podcast31621.this.playlist);
                    Podcast31621.this.refreshEpisodeList();
                    if (isPlaylistCurrent)
                    {
                        Podcast31621.this.audioService.setPlaylist(Podcast31621.this.playlist);
                        Podcast31621.this.audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when no playlist was published.
                Podcast31621.this.stopRefreshSpinner();
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31621.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String reason = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS");
                if (reason != null)
                {
                    // The STATUS extra holds the name of a PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(reason);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            Podcast31621.this.stopRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
}
