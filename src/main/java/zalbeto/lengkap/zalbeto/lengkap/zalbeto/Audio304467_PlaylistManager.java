/*
 * IntentService that loads, expands or saves one playlist, chosen by the intent action. Load reads
 * a file through a PlaylistStore and checks its age. Expand rebuilds the current playlist from
 * four string-array resources with a PlaylistExpander. Save writes the current playlist to a file.
 * A playlist that loads or expands successfully is kept in the static currentPlaylist. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through isLoading, isSaving and isExpanding, and broadcasts report results and errors. A
 * cancel is acted on in onStartCommand on the main thread while the work runs on the worker
 * thread.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so storage and
 * expander refer to the latest load, save or expand. They are volatile because onStartCommand and
 * onDestroy read them on the main thread.
 */
public class Audio304467_PlaylistManager extends IntentService
{
    // A stored copy of the playlist currently in use.
    private static Playlist currentPlaylist;

    // The class used for reading/writing a playlist from/to a file
    private volatile Playlist.PlaylistStore storage;

    // The class used to complete a playlist with data from the resources
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only a cancel intent in onStartCommand sets this, and nothing clears it, so every later load
     * or expand handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast send its name.
     * It starts as UNKNOWN, which is also what getStatus returns when nothing is stored.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio304467_PlaylistManager()
    {
        super("Audio304467_PlaylistManager");
    }

    /**
     * Returns the playlist stored by a successful load or expand or by setCurrentPlaylist, or null
     * until one is set. Being static, it outlives the service instance.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // load an existing playlist from file; return the loaded playlist or null when not loaded
    // @param filename name of the file to load the playlist from
    // @param maxAgeMS maximum age of the file for the playlist to stay valid
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        // rc stays null on every path except a fresh file that was read without cancel or error.
        Playlist rc = null;
        // A new store is made for each load and kept in the field, so onStartCommand or onDestroy
        // on the main thread can mark this read as cancelled.
        storage = new Playlist.PlaylistStore();
        if (storage != null)
        {
            try
            {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                storage.read(this, filename);
                // A cancelled or failed read returns null without changing the status, leaving
                // whatever was set before the call, LOADING when called from onHandleIntent.
                if
                (
                    storage.isCancelled()
                    ||
                    storage.hasError()
                )
                    return rc;
                // age is the number of milliseconds between the file's stored timestamp and now.
                // With the default maxAgeMS of 86400000, a timestamp 90000000 ms old is stale and
                // one 3600000 ms old is fresh.
                long age = now - storage.timestamp;
                // A maxAgeMS of zero or less turns the age check off. A negative age, meaning a
                // timestamp later than now, also counts as stale. A stale file gives null even
                // though it was read.
                if
                (
                    maxAgeMS > 0
                    &&
                    (
                        age < 0
                        ||
                        age > maxAgeMS
                    )
                )
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    rc = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnf)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rc;
    }

    // broadcast the most recently set error status
    // @param filename name of the playlist file involved, if any
    // @param playlistId id of the playlist involved, if any
    private void broadcastError(String filename, String playlistId)
    {
        // notify any other components of the error
        Intent intent = new Intent();
        // The status extra carries status.name(), so setStatus must be called before this method
        // for the broadcast to report the right error.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent rather than sent as an extra.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    // Cache a playlist
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces any cached playlist, and passing null clears it.
        currentPlaylist = playlist;
    }

    // save a playlist to a file; set the status of the save in the preferences
    // @param filename name of the file to save the playlist to
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast, before any
        // store is created.
        if
        (
            playlist == null
            || filename == null
            || "".equals(filename)
        )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write, and onDestroy checks for it and leaves a running store
        // alone while saving.
        setStatus(PlaylistStatus.SAVING);
        // This store wraps the playlist being written and replaces the field, so a cancel now
        // applies to this save.
        storage = new Playlist.PlaylistStore(playlist);
        if (storage != null)
        {
            try
            {
                storage.save(this, filename);
                // On success the method returns right after the saved broadcast, so the error
                // lines below run after an IOException from save.
                setStatus(PlaylistStatus.SAVED);
                // notify other components of the fact that a playlist has been saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Remember the status and store it in the preferences for later lookup.
    // @param status new value for the status
    private void setStatus(PlaylistStatus status)
    {
        // The field serves this instance, while the preference copy lets the static checks read
        // the status from any context, even when no service instance exists.
        this.status = status;

        // store the status in the preferences
        SharedPreferences share = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // commit() writes synchronously on the calling thread, so a getStatus call after this
        // returns already sees the new value.
        if (share != null)
        {
            SharedPreferences.Editor editor = share.edit();
            if (editor != null)
                editor.putString(PREFS_STATUS_KEY, status.name()).commit();
        }
    }

    // Test whether a playlist is expanding now
    static boolean isExpanding(ContextWrapper wrapper)
    {
        // True only for EXPANDING, as read from preferences by getStatus.
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    // Test whether a playlist is loading or expanding now
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    // Test whether a playlist is saving or expanding right now
    static boolean isSaving(ContextWrapper wrapper)
    {
        // EXPANDING counts here as well as in isLoading, so both checks are true during an expand.
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        // Reads the value stored by setStatus, or gives UNKNOWN if the key was never written.
        SharedPreferences share = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        if (share != null && share.contains(PREFS_STATUS_KEY))
            rc = PlaylistStatus.valueOf(share.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return rc;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store or expander that is still pending or running is cancelled when the service is
        // destroyed, except that a store is left to finish while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                storage != null && (storage.isPending() || storage.isRunning()))
        {
            storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Load, expand or save a playlist based on the action in the intent and the extras passed
    // with it.
    // @param intent action and extras selecting what to do with the playlist
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one intent at a time, and a null intent
        // does nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, and passing 0 or less accepts a file of
                // any age.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    86400000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancel check comes after the read because a cancel can arrive on the main
                // thread while loadPlaylist is reading.
                Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Don't take further actions when loading has been cancelled
                if (cancelled ||
                        (
                                storage!=null &&
                                storage.isCancelled()
                        )
                                || (
                                expander != null &&
                                        expander.isCancelled()
                        )
                        )
                {
                    // CANCELLED_LOADING replaces whatever status loadPlaylist set, even when a
                    // playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A fresh playlist becomes the current playlist before the loaded broadcast is
                // sent, so receivers can fetch it with getCurrentPlaylist.
                if (playlist != null)
                {
                    // notify any other components of the fact that the playlist can be used now
                    if (playlist != null)
                    {
                        Intent notIntent = new Intent();
                        notIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        notIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notIntent);
                    }
                    return;
                }
                // notify other components of the fact that the playlist hasn't been loaded
                Intent notIntent = new Intent();
                // Reached for a stale, missing or unreadable file, and the status extra carries
                // the status loadPlaylist left, such as STALE or NOT_FOUND.
                notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notIntent.putExtra(EXTRA_STATUS, status.name());
                notIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(notIntent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the current playlist, so a load or setCurrentPlaylist must
                // come first. Without a current playlist the expand fails with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                Playlist rv = null;
                final String playlistId = (playlist != null) ? playlist.id:null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                final String filename;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id defaults to 0 when its extra is missing, and getStringArray(0) throws
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra is true and the filename is not empty. A null
                // filename passes this check, and savePlaylist then fails with ERROR_SAVING.
                saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Don't expand when the service has been cancelled
                if (cancelled)
                {
                    // A cancel received before this intent was handled stops the expand before any
                    // resource is read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // expand the playlist with the data from the string array resources
                else if (playlist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // The expander gets the playlist's id and title, copies description,
                        // author, artwork and category from the playlist below, and takes its
                        // tracks from the four string arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander != null)
                        {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles =
                                    res.getStringArray(titlesResId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            // A null result from build() is reported as ERROR_EXPANDING below.
                            rv = expander.addTracks(files, titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // This check follows the build because onStartCommand may cancel the expander
                // while tracks are being added.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (rv != null)
                    setStatus(PlaylistStatus.EXPANDED);
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // notify any other components of the fact that a playlist has been expanded
                if (rv != null)
                {
                    // The expanded playlist replaces the current one before the broadcast, which
                    // carries its id.
                    Intent notIntent = new Intent();
                    notIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(rv);
                    notIntent.putExtra(EXTRA_PLAYLIST_ID, rv.id);
                    sendBroadcast(notIntent);
                }
                // The save runs within this same intent after the expanded broadcast, moving the
                // status to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(rv, filename);
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again and reports a missing playlist or filename as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // do nothing: the service is stopped in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // When the service is started with ACTION_CANCEL, set the cancelled flag
        if (intent != null)
        {
            // This runs on the main thread when the intent arrives, so a cancel reaches a load or
            // expand already running on the worker thread instead of waiting behind it.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The store and expander are marked cancelled directly. Unlike in onDestroy, a
                // store is cancelled here even while the status is SAVING.
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stop this service.
                this.stopSelf();
            }
        }
        // The superclass call is made for every intent, the cancel intent included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Extra keys for the filename to load or save, the status name, the load's maximum age, the
     * save-after-expand flag, and the four string-array resource ids used by an expand.
     */
    static final String EXTRA_FILENAME =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra key for the playlist id, sent with the expanded broadcast and with expand errors.
     */
    static final String EXTRA_PLAYLIST_ID =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast actions, each sent with Intent.CATEGORY_DEFAULT. The error broadcast always
     * carries EXTRA_STATUS and also carries the filename or playlist id when known.
     */
    private static final String BROADCAST_ERROR =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Preference file and key where setStatus stores the status name for getStatus.
     */
    private static final String PREFS_NAME =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Intent actions handled in onHandleIntent. Only ACTION_CANCEL is visible outside the class,
     * and it takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL =
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304467.PlaylistManager.action.CANCEL";
}
