/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a broadcast with CATEGORY_DEFAULT. Loading
 * reads a stored playlist through a PlaylistStore and rejects it when it is older than a maximum
 * age. Expanding rebuilds the current playlist from four string-array resources through a
 * PlaylistExpander and can chain a save; saving writes the current playlist through a new
 * PlaylistStore. The resulting playlist is held in a static field shared with the rest of the app,
 * and each status change is mirrored to private shared preferences so static helpers can read it
 * from any ContextWrapper. Cancel intents skip the queue in onStartCommand and flag the running
 * store or expander.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results by broadcast.
// The current status is also kept in shared preferences so it can be queried from outside.
public class Audio304473_PlaylistManager extends IntentService
{
    /**
     * Result broadcast actions: LOADED and SAVED carry the file name, EXPANDED carries the
     * playlist ID, and NOT_LOADED and ERROR carry the status name plus the file name or playlist
     * ID when one is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.broadcast.ERROR";
    
    // action handlers dispatch to the appropriate method
    // Load
    private static final String ACTION_LOAD = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.action.LOAD";
    // Expand
    private static final String ACTION_EXPAND = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.action.EXPAND";
    // Save
    private static final String ACTION_SAVE = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.action.SAVE";
    // Cancel
    private static final String ACTION_CANCEL = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager.action.CANCEL";
    
    // COMMON PARAMS
    
    private static final String EXTRA_PREFIX = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.";
    /**
     * The only public extra key; it carries the status name on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    // LOAD method
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // EXPAND method
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only in the expand branch, where an empty file name overrides it and turns the save
     * off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Written from onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; this class never clears it, so once set every later request on this
     * instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set here; broadcasts read this copy, while the static
     * helpers read the shared-preferences copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the store or expander that is
     * currently working from another thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Static, so it stays readable through getPlaylist after the service instance is gone; the
     * worker thread replaces it before each LOADED or EXPANDED broadcast.
     */
    private static Playlist currentPlaylist;
    static Playlist getPlaylist() { return currentPlaylist; }
    static void setPlaylist(Playlist p) { currentPlaylist = p; }
    
    public Audio304473_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio304473_PlaylistManager");
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status, so they answer even when no service instance
     * exists; the stored value stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is not marked cancelled; the expander is cancelled
        // in either case.
        if (status != PlaylistStatus.SAVING)
        {
            // unless a save is in progress, cancel whatever the store is still doing
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            {
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            // the expander is still working
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Handles the load, expand and save actions and broadcasts the results
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can deliver a null intent, which is ignored here.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // loadPlaylist then replaces LOADING with FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, or leaves it unchanged when the store was cancelled or reported
                // an error.
                setStatus(PlaylistStatus.LOADING);
                // Loads combined playlist at passed in filepath
                final String filepathToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // maximum accepted age of the stored playlist, one day by default; 0 or less accepts any age
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty path skips loading; a null path is reported without a file name,
                // because broadcastError omits null extras.
                if (filepathToLoad != null && !"".equals(filepathToLoad))
                {
                    Playlist p = loadPlaylist(filepathToLoad, maxAgeMilliseconds);
                    // Since && binds tighter than ||, any one of the three cancel signals counts,
                    // and it wins even over a playlist that was read successfully.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // we were cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepathToLoad, null);
                    }
                    else
                    {
                        if (p != null && p != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;  // set before broadcasting so receivers see the new playlist
                            broadcast.putExtra(EXTRA_FILENAME, filepathToLoad);
                            sendBroadcast(broadcast);
                        }
                        else
                        {
                            // else notify error
                            Intent broadcast = new Intent();
                            // A null playlist means it was stale, missing, unreadable or had a
                            // store error, and the status extra tells which; for example, a file
                            // saved 30 hours ago under the default one-day limit arrives here as
                            // STALE.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filepathToLoad);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepathToLoad, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a concurrent setPlaylist cannot change which playlist is
                // being expanded.
                final Playlist p0 = currentPlaylist;
                // if no current playlist, there is nothing to expand
                if (p0 != null)
                {
                    final String playlistIDToExpand = p0.id;
                    // A missing resource ID defaults to 0, and getStringArray(0) then throws
                    // Resources.NotFoundException, which is not caught in this method.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filepathToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns the chained save off; a null one leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filepathToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] sourceAudioFiles;
                    String[] sourceAudioTitles;
                    String[] sourceAudioDescriptions;
                    String[] sourceTrackTypes;
                    Playlist p = null;
                    // A cancel that came in during this or any earlier request stops the expansion
                    // before any resource is read.
                    if (cancelled)
                    {
                        // we were cancelled before even started expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p0.id);
                    }
                    else if (p0 != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // Stored in the field before the long addTracks call so that
                            // onStartCommand can cancel it from the main thread.
                            playlistExpander = new Playlist.PlaylistExpander(p0.id, p0.title);
                            if (playlistExpander != null)
                            {
                                sourceAudioFiles = r.getStringArray(filesResID);
                                sourceAudioTitles = r.getStringArray(titlesResID);
                                sourceAudioDescriptions = r.getStringArray(descriptionsResID);
                                sourceTrackTypes = r.getStringArray(trackTypesResID);
                                // The result keeps the source playlist's ID, title, description,
                                // author, category and artwork; only its tracks come from the four
                                // resource arrays passed together to addTracks.
                                playlistExpander.description = p0.description;
                                playlistExpander.author = p0.author;
                                playlistExpander.category = p0.category;
                                playlistExpander.artwork = p0.artwork;
                                p = playlistExpander.addTracks(sourceAudioFiles, sourceAudioTitles, sourceAudioDescriptions, sourceTrackTypes).build();
                            }
                        }
                    }
                    // The branches are checked in this order so a cancel before the start is
                    // reported only once, and a cancel during addTracks takes precedence over
                    // whatever build returned.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // already reported before expanding started
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // we were cancelled while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIDToExpand);
                    }
                    else if (p != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;  // set before broadcasting so receivers see the new playlist
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        sendBroadcast(broadcast);
                        
                        // save only after the expanded result has been broadcast
                        if (saveAfterExpanding)
                        {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                            // chained save the status no longer reads EXPANDED.
                            savePlaylist(p, filepathToSave);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIDToExpand);
                    }
                }
                else
                {
                    // With no current playlist, the ERROR broadcast carries neither a file name
                    // nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the static field holds at this moment; a null playlist
                // or a null or empty file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before IntentService queues that intent for
     * onHandleIntent, so a cancel takes effect while a task is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // handle cancel right away instead of queueing it behind the running task
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels again; the cancel intent itself is still
            // passed to super, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the stored playlist only when it was read with no cancel or error and falls within
     * the age limit; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMilliseconds)
    {
        Playlist combinedPlaylist = null;
        // Assigned to the field before read starts so that a cancel from onStartCommand can reach
        // it.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before reading, so a slow read does not add to the measured
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.read(this, filepath);
                if (playlistStore.isCancelled() || playlistStore.hasError())
                {
                    // we were cancelled or there was an error while loading
                }
                else
                {
                    long ageMillis = currentTimeMillis - playlistStore.timestamp;
                    // A negative age means the timestamp lies in the future, which also counts as
                    // stale; with maxAge 86,400,000 and a file saved 90,000,000 ms ago, ageMillis
                    // 90,000,000 exceeds the limit and gives STALE, while maxAge 0 would give
                    // FRESH.
                    if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds))
                    {
                        // playlist is too old based on the max age passed in
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        combinedPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return combinedPlaylist;
    }
    
    /**
     * Each path sends one broadcast: SAVED on success, or ERROR with ERROR_SAVING for a null
     * playlist, a null or empty file name, or an IOException.
     */
    private void savePlaylist(Playlist p, String filepathToSave)
    {
        if (p != null && filepathToSave != null && !"".equals(filepathToSave))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any store left over from a load, and because the status is SAVING,
            // onDestroy does not mark it cancelled.
            playlistStore = new Playlist.PlaylistStore(p);
            if (playlistStore == null)
            {
                return;
            }
            try
            {
                playlistStore.save(this, filepathToSave);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filepathToSave);
                sendBroadcast(broadcast);
                // Returning here skips the error tail shared by the other paths.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filepathToSave, null);
    }
    
    /**
     * The status extra holds whatever setStatus stored just before this call; the file name and
     * playlist ID are added only when they are not null.
     */
    private void broadcastError(String filepath, String playlistIDToExpand)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filepath != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filepath);
        }
        if (playlistIDToExpand != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIDToExpand);
        }
        sendBroadcast(broadcast);
    }

}
