/*
 * Runs playlist work as queued background requests: LOAD reads a stored playlist and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. onHandleIntent handles these one at a time on the
 * IntentService worker thread, while CANCEL is acted on in onStartCommand so it can reach a job
 * that is already running. Each step records a PlaylistStatus in SharedPreferences, which other
 * components query through the static is... helpers. Results go out as broadcasts, and a loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so one of
 * those must have set it first.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306230_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance and can be read through getCurrentPlaylist
     * after the service stops; it is replaced on a successful LOAD or EXPAND, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read their STATUS extra
     * from it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio306230_PlaylistManager() {
        super("Audio306230_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the read succeeds and the stored timestamp is within maxAge;
     * in every other case it returns null, and the status (STALE, NOT_FOUND, ERROR_LOADING) tells
     * the caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long milliSecondsStale;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Load playlist, if it hasn't expired
                long now = System.currentTimeMillis();
                playlistLoader.read(Audio306230_PlaylistManager.this, filename);
                // A cancelled or failed read leaves the status unchanged, so the caller's
                // cancellation check decides what gets reported.
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    return playlist;
                }
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
                // maxAge and the result is STALE; a negative age, from a timestamp later than now,
                // also counts as stale, and a maxAge of 0 or less turns the age check off.
                milliSecondsStale = now - playlistLoader.timestamp;
                if (maxAge > 0 && (milliSecondsStale < 0 || milliSecondsStale > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(Audio306230_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The STATUS extra comes from the status field, so callers set the failure status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorBroadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks its inputs again so it is safe to call from both SAVE and save-after-expand; success
     * moves the status SAVING to SAVED and then broadcasts, while an IOException ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Keeps the store in playlistLoader so onDestroy and CANCEL can see it; onDestroy leaves
        // it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistStore(p);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(Audio306230_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus from another component after this returns
     * sees the new value; the status is persisted because callers can only read it through
     * SharedPreferences and a Context.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences pref = getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("STATUS", playlistStatus.name());
                prefEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; otherwise it turns the enum name written by
     * setStatus back into the constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
            return ps;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; only a load
        // that is running or pending is.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; each action ends by broadcasting either its result or an
        // error.
        if (intent != null) {
            String action = intent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the read so isLoadingOrExpanding reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, the limit is one day (24*60*60*1000 = 86,400,000 ms).
                long maxAgeInMilliseconds = intent.getLongExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // Cancellation is checked before the null result because a cancelled read also
                // returns null, and it would otherwise be reported as PLAYLIST_NOT_LOADED.
                if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistLoadedIntent);
                        return;
                    }
                    return;
                } else {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS carries the reason set by loadPlaylist, e.g. STALE for an expired
                    // file; when the store reported an error it is still LOADING.
                    playlistNotLoadedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistNotLoadedIntent);
                    return;
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist last stored; it fails at
                // once if nothing has been stored.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String playlistFilename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    // All four ids must name string-array resources for the getStringArray lookups
                    // below to succeed; 0 is only the fallback when an extra is missing.
                    filesResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFilename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
                    // Only an empty filename skips reading the flag; a null filename lets it be
                    // read, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the source's id, title, description, author,
                        // category and artwork, and takes its tracks from the four parallel
                        // arrays.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] playlistFiles = resources.getStringArray(filesResId);
                            String[] playlistTitles = resources.getStringArray(titlesResId);
                            String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.artwork = playlist.artwork;
                            expandedPlaylist = playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
                // The expander's own cancelled state is checked before its result, so a CANCEL
                // that arrives while tracks are being added is reported as CANCELLED_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(playlistExpandedIntent);
                    }
                    // The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING; the
                    // PLAYLIST_EXPANDED broadcast has already gone out by then.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                        return;
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before validation, so a bad request still briefly shows SAVING
                // before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
                if (playlist == null || filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else {
                    savePlaylist(playlist, filename);
                    return;
                }
            } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.action.CANCEL".equals(action)) {
                return;  // See .onStartCommand()
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio306230.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
