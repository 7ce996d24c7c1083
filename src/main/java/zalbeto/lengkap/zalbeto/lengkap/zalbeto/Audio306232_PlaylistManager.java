/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves playlists, as an IntentService whose requests run one at a time in
 * onHandleIntent on a worker thread. Each step's status is kept in a volatile field and copied to
 * private SharedPreferences under "STATUS", so other components can query it through the static
 * helpers. Results go out as broadcasts: loaded, not loaded, expanded, saved or error. A static
 * current playlist is replaced by successful LOAD and EXPAND requests and read by SAVE. CANCEL is
 * handled in onStartCommand on the main thread, so it reaches running work before the worker queue
 * gets to it.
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

public class Audio306232_PlaylistManager extends IntentService {

    public Audio306232_PlaylistManager() {
        super("Audio306232_PlaylistManager");
    }

    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed service
     * while the process lives; the shown code sets it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pCurrentPlaylist) {
        currentPlaylist = pCurrentPlaylist;
    }

    /**
     * Holds the store for the current load or save; it is volatile because the worker thread
     * assigns it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only CANCEL sets this to true, and nothing in this class sets it back, so after a cancel
     * every later LOAD or EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy used by onDestroy and by the broadcasts; the static queries read the
     * SharedPreferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", pStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        // isExpanding, isLoading and isSaving overlap: while the status is EXPANDING, all three
        // return true.
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ( status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING );
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ( status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING );
    }

    private static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when nothing has been stored yet; a stored string that is not an
        // enum constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled by writing its state directly; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // onHandleIntent is busy; the intent is still passed to super and later reaches
        // onHandleIntent, which ignores it.
        if (pIntent != null) {
            String action = pIntent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = pIntent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
                // With no extra, the maximum age is 86400000 ms, which is 24 hours.
                long maxAgeInMillis = pIntent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips reading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A cancel can come from the service flag, the loader or the expander, and it
                    // is checked only after the read has returned.
                    if ( !cancelled && ( loader == null || !loader.isCancelled() ) &&
                            ( expander == null || !expander.isCancelled() ) ) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // These ids select the string arrays read below; an absent extra gives 0.
                    int filesResId = pIntent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = pIntent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = pIntent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = pIntent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String resFile = pIntent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so saving can still be requested;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ( !"".equals(resFile) &&
                            pIntent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

                    // The flag is copied before expanding so that a cancel arriving during
                    // expansion is reported through the expander's own state, and not as a cancel
                    // before expansion.
                    boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts with the current playlist's id and title, and
                            // the lines below copy its other fields; the tracks come only from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // When the request was cancelled before expanding, the error broadcast has
                    // already been sent above, so nothing more is done.
                    if (cancelledBeforeExpanding) { }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners then see the
                        // status move on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) { savePlaylist(expandedPlaylist, resFile); }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.SAVE".equals(action)) {
                String filename = pIntent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
                // The status is set before the null and empty checks in savePlaylist, so a
                // rejected request still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or is not found. The status records
     * which case occurred, except for a cancelled or failed read, where it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // The current time is taken before the read, so the time the read takes does not add to
        // the playlist's age.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                long nowInMillis = System.currentTimeMillis();
                loader.read(this, filename);
                if ( loader.isCancelled() || loader.hasError() ) { }
                else {
                    long playlistAge = nowInMillis - loader.timestamp;
                    // With the default limit of 86400000 ms, a file stamped 90000000 ms ago has an
                    // age above the limit and is STALE. A timestamp in the future gives a negative
                    // age and is also STALE, and a limit of 0 or less turns the check off.
                    if ( maxAgeInMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeInMillis) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ioex) { ioex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }
        return playlist;
    }

    private void savePlaylist(Playlist pPlaylist, String filename) {
        // A null playlist or a null or empty filename falls through to the error at the end; the
        // same happens when save throws IOException.
        if (pPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces any loader left from a load; while the status is SAVING,
            // onDestroy leaves it running.
            loader = new Playlist.PlaylistStore(pPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            }
            catch (IOException ioex) { ioex.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        // The STATUS extra tells receivers which failure occurred; the filename and playlist id
        // are added only when they are known.
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306232.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorBroadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorBroadcast);
    }
}
