/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports every outcome by broadcast. Progress is kept both in the status field and in private
 * SharedPreferences, so the static helpers such as isExpanding can query it from other components
 * without binding to the service. The loaded or expanded playlist lives in the static
 * currentPlaylist, which ACTION_SAVE and ACTION_EXPAND read, so a successful load or a
 * setCurrentPlaylist call must come before either. ACTION_CANCEL is acted on in onStartCommand on
 * the main thread: it sets the cancelled flag and cancels the store or expander in flight, and
 * onHandleIntent then reports CANCELLED_* instead of an error.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31622_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the status name under PREFKEY_STATUS; setStatus writes it
     * and readStatus reads it.
     */
    public static final String PLAYLIST_IO_PREFS_NAME = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_PLAYLIST_SAVED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILES_RES_ID = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_ERROR = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31622.PlaylistManager.broadcast.ERROR";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here sets it back to false, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field rather than a local so that onStartCommand and onDestroy, on another thread,
     * can mark the running read or write as cancelled.
     */
    private     volatile Playlist.PlaylistStore playlistFile;
    private     volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives this instance; an IntentService stops once its queue is
     * empty, but later save and expand intents still need the playlist.
     */
    private     static Playlist currentPlaylist;

    /**
     * Field copy of the persisted status; broadcastStatus and the expand branch read this field,
     * not the preferences.
     */
    private     volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the stored playlist only if it was read without cancel or error and is fresh enough;
     * otherwise it returns null. Cancel and store-error exits leave status unchanged (LOADING when
     * called from onHandleIntent), while stale, missing and IO failures set STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long expiryTimeMillis) {
        long now, ageInMillisecs;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile == null) { return null; }
        try
        {
            // Because now is taken before the read, time spent reading does not add to the
            // measured age.
            now = System.currentTimeMillis();
            playlistFile.read(this, fileName);
            if (playlistFile.isCancelled() || playlistFile.hasError()) return null;

            // With the default limit of 86400000 ms (24 h), a file stamped 25 hours ago has an age
            // of 90000000, which is over the limit, so it is STALE. A timestamp in the future
            // gives a negative age and is also treated as stale. A limit of zero or less skips the
            // check.
            ageInMillisecs = now - playlistFile.timestamp;
            if (expiryTimeMillis > 0L)
            {
                if (ageInMillisecs < 0L || ageInMillisecs > expiryTimeMillis)
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Yields UNKNOWN when the preferences or the key are absent. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result      = savedStatus;
        SharedPreferences ioPrefs = context.getSharedPreferences(PLAYLIST_IO_PREFS_NAME, Context.MODE_PRIVATE);

        if (ioPrefs != null)
        {
            if (ioPrefs.contains(PREFKEY_STATUS))
            {
                savedStatus = PlaylistStatus.valueOf(ioPrefs.getString(PREFKEY_STATUS, savedStatus.name()));
                result = savedStatus;
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isSavingOrExpanding alike, so a caller polling either
     * helper sees an expand in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);

        return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);

        return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * commit() writes synchronously, so a readStatus call made right after this returns already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences ioPrefs = getSharedPreferences(PLAYLIST_IO_PREFS_NAME, Context.MODE_PRIVATE);

        if (ioPrefs != null)
        {
            SharedPreferences.Editor ioPrefsEditor = ioPrefs.edit();
            if (ioPrefsEditor != null)
            {
                ioPrefsEditor.putString(PREFKEY_STATUS, status.name());
                ioPrefsEditor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty destination gives ERROR_SAVING plus an ACTION_ERROR
     * broadcast. A successful write gives SAVED plus ACTION_PLAYLIST_SAVED carrying the file name.
     * An IOException gives ERROR_SAVING plus ACTION_ERROR.
     */
    private void savePlaylist(Playlist playlist, String destFileName) {
        if (playlist == null || destFileName == null || "".equals(destFileName))
        {   setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastStatus(destFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile == null) { return; }
            try {
                playlistFile.save(this, destFileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, destFileName);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastStatus(destFileName, null);
            }
        }
    }

    /**
     * The string passed to IntentService names its worker thread.
     */
    public Podcast31622_PlaylistManager() {
        super("Podcast31622_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A read in progress is abandoned on destroy, but a store that is mid-save is left alone;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and reaches onHandleIntent later as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The action is always ACTION_ERROR, including for cancellations, so receivers tell the cases
     * apart by the status name in EXTRA_STATUS.
     */
    private void broadcastStatus(String filename, String playlistId) {
        Intent statusIntent = new Intent();

        statusIntent.setAction(ACTION_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(statusIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String destFileName   = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours, used when the caller gives no maximum age.
                long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (destFileName == null || "".equals(destFileName))
                {   setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastStatus(destFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(destFileName, maxPlaylistAgeMillisecs);

                    //broadcast a CANCELLED message rather than an ERROR
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastStatus(destFileName, null);
                    } else if (playlist == null) {
                        // Reached for a null result that was not cancelled; EXTRA_STATUS then
                        // shows why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                        // store reported an error.
                        Intent unableToLoadIntent = new Intent();

                        unableToLoadIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        unableToLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        unableToLoadIntent.putExtra(EXTRA_STATUS, status.name());
                        unableToLoadIntent.putExtra(EXTRA_FILENAME, destFileName);
                        sendBroadcast(unableToLoadIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on a successful load, so a failed load
                        // leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, destFileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static once, so the whole expand works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist playlistCopy = playlist;

                    // Missing resource extras default to 0.
                    int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename       = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set saveAfterExpand
                    // is true and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    playlist = null; //Expanded playlist; stays null when cancelled or on failure

                    // cancelled is checked only once, before expanding; a cancel that arrives
                    // during addTracks is caught later through playlistExpander.isCancelled().
                    if (cancelled)
                    {   //broadcast a CANCELLED message rather than an ERROR
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastStatus(null, playlistId);
                    }
                    else
                    {
                        if (playlistCopy != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                playlistExpander = new Playlist.PlaylistExpander(playlistCopy.id, playlistCopy.title);
                                if (playlistExpander != null)
                                {
                                    // The four arrays are read from resources by id and handed
                                    // together to addTracks, which decides how they pair up.
                                    String[] files        = resources.getStringArray(filesResId);
                                    String[] titles       = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                    // Copies the source metadata so the expanded playlist keeps
                                    // the author, category, description and artwork; id and title
                                    // already came in through the constructor.
                                    playlistExpander.author   = playlistCopy.author;
                                    playlistExpander.category  = playlistCopy.category;

                                    playlistExpander.description  = playlistCopy.description;
                                    playlistExpander.artwork         = playlistCopy.artwork;

                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Matches only when the pre-expand cancel above set this status, so the cancel
                    // is not reported twice.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {   // already reported before expanding
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled())
                    {   //broadcast a CANCELLED message rather than an ERROR
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastStatus(null, playlistId);
                    }
                    else if (playlist == null)
                    {   setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastStatus(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one before the optional
                            // save, so the save writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist sets its own status, so the final status becomes SAVED or
                        // ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpand)
                        {   savePlaylist(playlist, filename);
                        }
                    }
                }
                else
                {   setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    broadcastStatus(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist turns this SAVING into
                // ERROR_SAVING and broadcasts ACTION_ERROR.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
