/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread and reports each
 * outcome as a broadcast. LOAD reads a file through Playlist.PlaylistStore and accepts it only if
 * it is young enough. EXPAND builds a new Playlist from the current one plus four string-array
 * resources through Playlist.PlaylistExpander, and may save it in the same call. The static
 * currentPlaylist carries the result from one request to the next and to other classes. Each
 * status change is also written to SharedPreferences, so the static helpers can query it without a
 * service instance. CANCEL is acted on in onStartCommand, on the main thread, so it can reach a
 * store or expander while the worker is still busy.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304468_PlaylistManager extends IntentService {
    /**
     * Prefix for the action, extra and preference names below.
     */
    private static final String PACKAGE = "zalbeto.lengkap.zalbeto.lengkap.zalbeto";

    /**
     * Actions callers put on intents for this service. LOAD, EXPAND and SAVE are handled in
     * onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD    = PACKAGE + ".Audio304468.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND  = PACKAGE + ".Audio304468.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE  = PACKAGE + ".Audio304468.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL  = PACKAGE + ".Audio304468.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is read by LOAD, EXPAND and SAVE and echoed on broadcasts. The four *_RES_ID extras
     * are string-array resource ids used by EXPAND. STATUS carries a PlaylistStatus name on
     * outgoing broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID             = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME                = PACKAGE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID            = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID           = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS       = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                  = PACKAGE + ".PlaylistManager.extra.STATUS";

    /**
     * Outgoing broadcasts, all sent with CATEGORY_DEFAULT. ERROR always carries STATUS, and
     * carries FILENAME or PLAYLIST_ID only when those are known.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED      = PACKAGE + ".Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED    = PACKAGE + ".Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED       = PACKAGE + ".Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR                = PACKAGE + ".Audio304468.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file holding the last status, so getStatus can read it from any ContextWrapper.
     */
    private static final String PREFS_NAME = PACKAGE + ".Audio304468.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these objects on the main
     * thread while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistStore playlistStorage;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by CANCEL and not reset anywhere in this class, so later LOAD and EXPAND requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status. broadcastError reads it, and onDestroy reads it to leave
     * a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single request and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audio304468_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Audio304468_PlaylistManager.class.getSimpleName());
   }

    /** @see android.app.IntentService#onCreate() */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /** @see android.app.IntentService#onDestroy() */
    @Override
    public void onDestroy() {
        // A pending or running load is cancelled, but not while status is SAVING, so a write in
        // progress is left to finish. The expander is cancelled in either case.
        if ((status != PlaylistStatus.SAVING) && (playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning()))
            playlistStorage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /** @see android.app.IntentService#onStartCommand(android.content.Intent, int, int) */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, for example when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            // Handling CANCEL here, rather than in the queued onHandleIntent, lets it reach the
            // store and expander of a request that is already running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; when onHandleIntent reaches it, its branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** @see android.app.IntentService#onHandleIntent(android.content.Intent) */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before reading, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day (86400000 ms). A value of zero or less turns off the age
                // check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends the request with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // All three cancel signals are checked after the read, because CANCEL may have
                    // arrived while the file was being read.
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load. The broadcast
                                // carries just the filename, so receivers fetch the playlist with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                bintent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bintent);
                            }
                        } else {
                            // Not cancelled but no playlist: status holds what loadPlaylist
                            // recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            bintent.putExtra(EXTRA_STATUS, status.name());
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bintent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come
                // first. Otherwise it ends with ERROR_EXPANDING and a broadcast with no ids.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                String playlistId = null;

                boolean doSave = false;

                String filename = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // Each resource id is 0 when its extra is missing.
                    int f = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int t = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int d = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int y = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns off saving. A null filename passes this check, but
                    // savePlaylist rejects it and reports ERROR_SAVING.
                    doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resource work; that path sets
                    // CANCELLED_EXPANDING, which the check further down relies on.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is kept in a field so onStartCommand or onDestroy
                                // can cancel it during the build. It starts from the source
                                // playlist's id and title, plus the metadata copied below.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    files = res.getStringArray(f);
                                    titles = res.getStringArray(t);
                                    descriptions = res.getStringArray(d);
                                    trackTypes = res.getStringArray(y);

                                    playlistExpander.category = playlist.category;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;

                                    // The four arrays are passed in parallel. A null result, or a
                                    // cancelled expander, is handled by the branches below.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expander's output
                    // is never published.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bintent);
                        }
                        // The save runs in the same worker call, after the EXPANDED broadcast, so
                        // receivers get EXPANDED and then SAVED or ERROR.
                        if (doSave)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds. savePlaylist turns a null playlist or a
                // bad filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Package-level access to the playlist held between requests.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works without a service instance. EXPANDING also counts as
     * loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is updated first, then the preference is written with commit, which is
     * synchronous, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Otherwise it returns the last persisted
     * value, which stays stored after the service instance ends.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A new store is created for each load, so the field always refers to the read that a cancel
     * should reach.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistStore();
        if (playlistStorage != null) {
            try {
                // The clock is read before the file, so reading time does not count toward the
                // age. Example: maxAge 86400000 and a timestamp 1000 ms before now gives age 1000,
                // so FRESH; a timestamp after now gives a negative age, so STALE.
                long now = System.currentTimeMillis();
                playlistStorage.read(this, filename);
                // If the store is cancelled or reports an error, the playlist stays null and
                // status stays LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasError()) {
                    long age = now-playlistStorage.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while status is SAVING; onDestroy checks that status and leaves
            // this store alone.
            playlistStorage = new Playlist.PlaylistStore(playlist);
            if (playlistStorage == null)
                return;
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bintent = new Intent();
                bintent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bintent);
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra is the current status field, so callers set status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(ACTION_BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bintent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(bintent);
    }

}
