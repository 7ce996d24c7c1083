/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, driven by the
 * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL intents, and reports each outcome as a
 * broadcast in the DEFAULT category. Load reads a PlaylistStore from a named file and rejects it
 * when it is older than the allowed age. Expand builds a full playlist from four string-array
 * resources plus the metadata of currentPlaylist, and save writes currentPlaylist or a freshly
 * expanded one back to a file. The static currentPlaylist links these steps, so an expand needs a
 * prior load or setCurrentPlaylist call. Each step's status is also written to private
 * SharedPreferences so the static isLoading, isSaving and isExpanding can answer from any context,
 * and cancel requests arrive through onStartCommand while the worker is busy.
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

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Playlist.PlaylistExpander;
import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Playlist.PlaylistStore;
import zalbeto.lengkap.zalbeto.lengkap.zalbeto.Playlist.PlaylistStore.LoaderState;

public class Podcast31620_PlaylistManager extends IntentService {
    
    /**
     * Reads the named file and returns its playlist only when it is fresh; otherwise it returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or with the caller's status unchanged if
     * the store was cancelled or reported an error. A maxAgeMillisecs of zero or less turns off
     * the age check. Example: with the default 86400000 and a file stamped 90000000 ms ago, the
     * age exceeds the limit, so STALE is set and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark this
        // loader cancelled from the main thread while read runs.
        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                // The time is taken before reading, so the read itself does not add to the
                // measured age.
                long timeNow = System.currentTimeMillis();
                fileStore.read(this, filename);
                if (!fileStore.isCancelled() && !fileStore.hasError()) {
                    long ageMillisecs = timeNow - fileStore.timestamp;
                    // A negative age means the stored timestamp lies in the future, and that is
                    // treated as stale too.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.getPlaylist(this); 
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // No saved playlist found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Writes the playlist to the file and broadcasts ACTION_PLAYLIST_SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException instead sets ERROR_SAVING and
     * sends ACTION_ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileStore = new PlaylistStore(playlist);
        if (fileStore != null) {
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveBcastIntent = new Intent();
                saveBcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                saveBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveBcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(saveBcastIntent);
                // Returning here keeps the success path away from the error handling below, which
                // is reached only after an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    /**
     * Sends ACTION_ERROR carrying the current status name, so callers set the error or cancel
     * status first; filename and playlist id are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        
        Intent statusBcastIntent = new Intent();
        statusBcastIntent.setAction(ACTION_ERROR);
        statusBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusBcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusBcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusBcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(statusBcastIntent);
    }
    
    /**
     * Keeps the status in the field and mirrors it to private SharedPreferences, where getStatus
     * reads it. commit returns only after the write is done, so the stored value matches the field
     * when this method returns.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        
        SharedPreferences sp = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    
    /**
     * Returns {@code true} if the Playlist Manager is expanding a playlist, otherwise {@code false}.
     * 
     * @param context
     * @return boolean
     */
    static boolean isExpanding(ContextWrapper context) {
        
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns {@code true} if the Playlist Manager is loading or expanding a playlist, 
     * otherwise {@code false}.
     * 
     * @param context
     * @return boolean
     */
    static boolean isLoading(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns {@code true} if the Playlist Manager is saving or expanding a playlist, 
     * otherwise {@code false}.
     * 
     * @param context
     * @return boolean
     */
    static boolean isSaving(ContextWrapper context) {
        
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN until a STATUS key has been written. Otherwise the stored string is turned
     * back into the enum, which works for the names setStatus writes.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        
        currentPlaylist = playlist;
    }
    
    public Podcast31620_PlaylistManager() {
        super("Podcast31620_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        
        super.onCreate();
    }
    
    /**
     * Stops work still running when the service is destroyed. The file loader is left alone while
     * the status is SAVING so a save in progress is not cut off; the expander is cancelled
     * whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        
        // Cancel any in-progress operations.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = LoaderState.CANCELLED;  // Cancel the file loader object.
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();  // Cancel the PlaylistExpander object.
        }
        
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the IntentService worker thread, branching on its
     * action; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent == null) {
            return;
        }
        
        Playlist loadedPlaylist = null;
        String action = intent.getAction();
        
        // Load action.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 × 60 × 60 × 1000 = 86400000 ms.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);  // One day.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading because onStartCommand may have set the flag or marked the
            // store while read was running; a cancelled load sends ACTION_ERROR even when a
            // playlist was read.
            if (cancelled
                    || (fileStore != null && fileStore.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // cancelled by user
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent loadBcastIntent = new Intent();
                    loadBcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the shared current playlist before the
                    // broadcast, so receivers can fetch it with getCurrentPlaylist.
                    currentPlaylist = loadedPlaylist;
                    loadBcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadBcastIntent);
                }
            } else {
                Intent loadBcastIntent = new Intent();
                loadBcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                loadBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                loadBcastIntent.putExtra(EXTRA_STATUS, status.name());
                loadBcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(loadBcastIntent);
            }
        
        // Expand action.
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            // Expansion starts from the playlist left by a previous load or setCurrentPlaylist
            // call.
            Playlist partiallyloadedPlaylist = currentPlaylist;
            int fileNamesResId = 0;
            int titlesResId = 0;
            int descrsResId = 0;
            int trackTypesResId = 0;
            String playlistId = null;
            String filename = null;
            if (partiallyloadedPlaylist == null) {
                // The playlist with partially loaded track metadata is not available.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            playlistId = partiallyloadedPlaylist.id;
            // Each resource id falls back to 0 when its extra is absent.
            fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save flag is ignored when the filename is the empty string.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                // The operation has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, partiallyloadedPlaylist.id);
                return;
            }
            Resources resources = null;
            if (!cancelled && partiallyloadedPlaylist != null) {
                resources = getResources();
            }
            // else resources is null
            Playlist expandedPlaylist = null;
            if (resources != null) {
                // Stored in the field so a cancel request can reach the expander during addTracks
                // and build.
                expander = new PlaylistExpander(partiallyloadedPlaylist.id,
                        partiallyloadedPlaylist.title);
                if (expander != null) {
                    // The four arrays are loaded from the ids in the intent and passed together to
                    // addTracks. The partial playlist's id, title, description, author, category
                    // and artwork carry over to the expanded one.
                    String[] fileNames = resources.getStringArray(fileNamesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descrsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = partiallyloadedPlaylist.description;
                    expander.author      = partiallyloadedPlaylist.author;
                    expander.category    = partiallyloadedPlaylist.category;
                    expander.artwork     = partiallyloadedPlaylist.artwork;
                    expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                            .build();  // Expanded playlist.
                }
            }
            // Checked after building because a cancel can arrive mid-expansion.
            if (expander != null && expander.isCancelled()) {
                // cancelled by user
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent expandBcastIntent = new Intent();
                    expandBcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later ACTION_SAVE writes
                    // the expanded version.
                    currentPlaylist = expandedPlaylist;
                    expandBcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(expandBcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }
            // Saving follows only a successful expansion; savePlaylist sets its own SAVING, SAVED
            // or ERROR_SAVING status and sends its own broadcast.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        
        // Save action.
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared current playlist holds, and a null one ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        
        // Cancel action.
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing. This action is handled in onStartCommand().
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * cancel takes effect while an earlier intent is still being handled. It sets the flag, marks
     * the loader and expander cancelled, and asks the service to stop. The cancel intent is still
     * passed to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = LoaderState.CANCELLED;  // Cancel the file loader object.
                }
                if (expander != null) {
                    expander.cancel();  // Cancel the PlaylistExpander object.
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and stays readable through getCurrentPlaylist
     * between intents.
     */
    private static Playlist currentPlaylist;  // The playlist most recently loaded, expanded or set.
    /**
     * These volatile fields are written by onStartCommand and onDestroy on the main thread and
     * read on the worker thread.
     */
    private volatile PlaylistStore fileStore;  // Loads or saves a playlist.
    private volatile PlaylistExpander expander;  // Expands a partially loaded playlist.
    private volatile boolean cancelled;  // Indicates that the user cancelled the current operation.
    /**
     * The last status set by this instance; sendErrorBroadcast and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Request actions handled by onStartCommand and onHandleIntent; the broadcast actions below
     * are sent back, each in the DEFAULT category.
     */
    public static final String ACTION_LOAD
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_LOADED";  // Broadcast action.
    public static final String ACTION_PLAYLIST_NOT_LOADED
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  // Broadcast action.
    public static final String ACTION_PLAYLIST_EXPANDED
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";  // Broadcast action.
    public static final String ACTION_PLAYLIST_SAVED
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.PLAYLIST_SAVED";  // Broadcast action.
    public static final String ACTION_ERROR
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Podcast31620.PlaylistManager.broadcast.ERROR";  // Broadcast action.
    public static final String EXTRA_STATUS
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS";  // Status (broadcast Intent extra).
    public static final String EXTRA_FILENAME
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME";  // Filename (Intent extra).
    public static final String EXTRA_MAX_AGE_MILLISECS
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS";  // Used when loading a playlist.  A playlist older than this will be considered too old/stale.
    public static final String EXTRA_PLAYLIST_ID
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID";  // Playlist ID (Intent extra).
    public static final String EXTRA_FILES_RES_ID
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID";  // The audio files resource ID (Intent extra).
    public static final String EXTRA_TITLES_RES_ID
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID";  // The titles resource ID (Intent extra).
    public static final String EXTRA_DESCRIPTIONS_RES_ID
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // The descriptions resource ID (Intent extra).
    public static final String EXTRA_TRACK_TYPES_RES_ID
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // The track types resource ID (Intent extra).
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // If true, the expanded playlist is saved with the filename contained in the EXTRA_FILENAME extra of this Intent (Intent extra).
}
