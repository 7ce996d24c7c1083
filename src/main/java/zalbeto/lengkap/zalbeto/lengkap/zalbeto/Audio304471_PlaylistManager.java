/*
 * Runs load, expand and save commands one at a time on the service's worker thread, chosen by
 * intent action strings, and reports each outcome by broadcast. Every step records a
 * PlaylistStatus in the instance field and in a private preferences file, so the static isLoading,
 * isSaving and isExpanding queries can read progress from any context. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE act on, so a LOAD or setCurrentPlaylist
 * must come first. A CANCEL intent is caught in onStartCommand on the main thread, which sets a
 * volatile flag and marks the active store or expander cancelled for the worker to notice.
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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in a background
 * thread, writing its progress to a Preferences file and sending broadcasts to report the Playlist
 * created.
 */
public class Audio304471_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives each service instance and is shared with every caller of the static
   * accessors.
   */
  private static Playlist currentPlaylist;

  /**
   * Returns the current Playlist. It is set when a Playlist has been loaded from a file or
   * expanded, before the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast is sent.
   *
   * @return The current Playlist or null if no Playlist has been set.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /** Sets the current Playlist. */
  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }

  /** Returns true if the service is expanding a Playlist; else returns false. */
  static boolean isExpanding(ContextWrapper aContext) {
    PlaylistStatus status = getStatus(aContext);
    return (status == PlaylistStatus.EXPANDING);
  }

  /** Returns true if the service is loading or expanding a Playlist; else returns false. */
  static boolean isLoading(ContextWrapper aContext) {
    PlaylistStatus status = getStatus(aContext);
    // EXPANDING counts for both isLoading and isSaving, because an expansion may end in a save, so
    // either query reports a busy service during it.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /** Returns true if the service is saving or expanding a Playlist; else returns false. */
  static boolean isSaving(ContextWrapper aContext) {
    PlaylistStatus status = getStatus(aContext);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Reads the value setStatus writes to the same preferences file and key, returning UNKNOWN if it
   * was never written; valueOf throws IllegalArgumentException if the stored string is not a
   * PlaylistStatus name.
   */
  private static PlaylistStatus getStatus(ContextWrapper aContext) {
    PlaylistStatus aResult = PlaylistStatus.UNKNOWN;
    String aKey = "STATUS";
    String aDefaultValue = PlaylistStatus.UNKNOWN.name();
    SharedPreferences aPlaylistManagerPrefs = aContext
        .getSharedPreferences("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager", MODE_PRIVATE);
    if (aPlaylistManagerPrefs != null && aPlaylistManagerPrefs.contains(aKey)) {
      aResult = PlaylistStatus.valueOf(aPlaylistManagerPrefs.getString(aKey, aDefaultValue));
    }
    return aResult;
  }

  /**
   * These fields are written on the worker thread and read by onStartCommand and onDestroy on the
   * main thread, hence volatile; loader holds the store for both loading and saving.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only set by onStartCommand and never cleared here, so it stays true for the rest of this
   * instance.
   */
  private volatile boolean cancelled;

  public Audio304471_PlaylistManager() {
    super("Audio304471_PlaylistManager");
  }

  /**
   * Returns null unless the read succeeds and the file is young enough, for example with the
   * default limit 86400000 a timestamp 90000000 ms old gives STALE, and one in the future gives a
   * negative difference and also STALE; a limit of zero or less turns the age check off, and a
   * cancelled or failed store leaves the caller's LOADING status unchanged.
   */
  private Playlist loadPlaylist(String aPlaylistFileName, long aMaxPlaylistFileDiff) {
    Playlist aPlaylist = null;
    Playlist.PlaylistStore aLoader = new Playlist.PlaylistStore();
    // Published before reading so a CANCEL arriving during the read can mark this store cancelled.
    loader = aLoader;
    if (aLoader != null) {
      try {
        // Taken before the read so time spent reading does not count toward the file's age.
        long aFileModTimeReference = System.currentTimeMillis();
        aLoader.read(this, aPlaylistFileName);
        if (aLoader.isCancelled() || aLoader.hasError()) {
          // no Playlist and no status change when the store was cancelled or failed
        } else if (aMaxPlaylistFileDiff > 0
            && ((aFileModTimeReference - aLoader.timestamp) < 0 || (aFileModTimeReference - aLoader.timestamp) > aMaxPlaylistFileDiff)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          aPlaylist = aLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      } catch (FileNotFoundException ex) {
        // Caught before IOException because FileNotFoundException is its subclass, which gives a
        // missing file its own status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (java.io.IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return aPlaylist;
  }

  /**
   * Any failure, whether a null playlist, a null or empty name or an IOException, leaves
   * anActualPlaylistFileName null, which sets ERROR_SAVING and sends the error broadcast; only
   * success sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist aPlaylist, String aPlaylistFileName) {
    String anActualPlaylistFileName = null;
    if (aPlaylist != null && aPlaylistFileName != null && "".equals(aPlaylistFileName) == false) {
      setStatus(PlaylistStatus.SAVING);
      Playlist.PlaylistStore aSaver = new Playlist.PlaylistStore(aPlaylist);
      // Kept in loader so cancel and onDestroy can reach the saver too; onDestroy leaves it alone
      // while status is SAVING.
      loader = aSaver;
      if (aSaver != null) {
        try {
          aSaver.save(this, aPlaylistFileName);
          // Set only after save returns without throwing, so it serves as the success flag tested
          // below.
          anActualPlaylistFileName = aPlaylistFileName;
          setStatus(PlaylistStatus.SAVED);
          Intent anIntent = new Intent();
          anIntent.setAction(
              "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED");
          anIntent.addCategory(Intent.CATEGORY_DEFAULT);
          anIntent.putExtra(
              "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", anActualPlaylistFileName);
          sendBroadcast(anIntent);
        } catch (java.io.IOException e) {
          e.printStackTrace();
        }
      }
    }
    if (anActualPlaylistFileName == null) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(aPlaylistFileName, null);
    }
  }

  /**
   * The STATUS extra carries the current status field, so callers set the status before calling;
   * the file name and playlist id extras are added only when not null.
   */
  private void broadcastError(String aPlaylistFileName, String aPlaylistId) {
    Intent anIntent = new Intent();
    anIntent.setAction(
        "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.broadcast.ERROR");
    anIntent.addCategory(Intent.CATEGORY_DEFAULT);
    anIntent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
    if (aPlaylistFileName != null)
      anIntent.putExtra(
          "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", aPlaylistFileName);
    if (aPlaylistId != null)
      anIntent.putExtra(
          "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
    sendBroadcast(anIntent);
  }

  /**
   * commit writes synchronously, so the new status is in the preferences file, where the static
   * queries read it, before any following broadcast.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    String aKey = "STATUS";
    String aValue = aStatus.name();
    SharedPreferences aPlaylistManagerPrefs = getSharedPreferences(
        "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager", MODE_PRIVATE);
    if (aPlaylistManagerPrefs != null) {
      SharedPreferences.Editor anEditor = aPlaylistManagerPrefs.edit();
      if (anEditor != null) {
        anEditor.putString(aKey, aValue);
        anEditor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  protected void onHandleIntent(Intent aCommandIntent) {
    Playlist aPlaylist = null;
    if (aCommandIntent != null) {
      String anAction = aCommandIntent.getAction();
      if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.action.LOAD".equals(anAction)) {
        // Set before the file name is checked so isLoading reports busy at once.
        setStatus(PlaylistStatus.LOADING);
        String aPlaylistFileName = aCommandIntent
            .getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
        // When the extra is absent the limit is 86400000 ms, which is 24 hours.
        long aMaxPlaylistFileDiff = aCommandIntent.getLongExtra(
            "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        if (aPlaylistFileName == null || "".equals(aPlaylistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(aPlaylistFileName, null);
        } else {
          aPlaylist = loadPlaylist(aPlaylistFileName, aMaxPlaylistFileDiff);
          // Cancellation is tested before the result, so a cancel wins even if a playlist was
          // read.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(aPlaylistFileName, null);
          } else if (aPlaylist != null) {
            if (aPlaylist != null) {
              Intent anIntent = new Intent();
              anIntent.setAction(
                  "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED");
              anIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before sending so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = aPlaylist;
              anIntent.putExtra(
                  "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", aPlaylistFileName);
              sendBroadcast(anIntent);
            }
          } else {
            // The STATUS extra holds whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
            // or LOADING when the store failed without throwing.
            Intent anIntent = new Intent();
            anIntent.setAction(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            anIntent.addCategory(Intent.CATEGORY_DEFAULT);
            anIntent.putExtra(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.STATUS", status.name());
            anIntent.putExtra(
                "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME", aPlaylistFileName);
            sendBroadcast(anIntent);
          }
        }
      } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.action.EXPAND".equals(anAction)) {
        setStatus(PlaylistStatus.EXPANDING);
        // With no current playlist this branch ends in ERROR_EXPANDING with no playlist id.
        aPlaylist = currentPlaylist;
        Playlist anExpandedPlaylist = null;
        String aPlaylistId = null;
        if (aPlaylist != null) {
          aPlaylistId = aPlaylist.id;
          // All four ids must name string array resources; getStringArray throws
          // Resources.NotFoundException for an id that does not exist, such as the default 0.
          int aFilesResId = aCommandIntent.getIntExtra(
              "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILES_RES_ID", 0);
          int aTitlesResId =
              aCommandIntent.getIntExtra(
                  "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TITLES_RES_ID", 0);
          int aDescriptionsResId = aCommandIntent.getIntExtra(
              "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
          int aTrackTypesResId =
              aCommandIntent.getIntExtra(
                  "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
          String aPlaylistFileName = aCommandIntent.getStringExtra(
              "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
          // Saving needs the extra set to true and a name that is not empty; a null name passes
          // this test and savePlaylist then reports ERROR_SAVING.
          boolean aShouldSaveAfterExpanding =
              !"".equals(aPlaylistFileName)
                  && aCommandIntent.getBooleanExtra(
                      "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);
          // Returning here skips expansion and every broadcast except the error.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, aPlaylist.id);
            return;
          } else if (aPlaylist != null) {
            Resources aRes = getResources();
            if (aRes != null) {
              // Assigned to the field so a CANCEL during addTracks or build can reach it; id and
              // title go through the constructor, the other metadata is copied below.
              expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);
              if (expander != null) {
                String[] aFiles = aRes.getStringArray(aFilesResId);
                String[] aTitles = aRes.getStringArray(aTitlesResId);
                String[] aDescriptions = aRes.getStringArray(aDescriptionsResId);
                String[] aTrackTypes = aRes.getStringArray(aTrackTypesResId);
                expander.author = aPlaylist.author;
                expander.description = aPlaylist.description;
                expander.category = aPlaylist.category;
                expander.artwork = aPlaylist.artwork;
                anExpandedPlaylist =
                    expander.addTracks(aFiles, aTitles, aDescriptions, aTrackTypes).build();
              }
            }
          }
          // A cancel during the build takes precedence over any playlist it produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, aPlaylist.id);
          } else if (anExpandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (anExpandedPlaylist != null) {
              Intent anIntent = new Intent();
              anIntent.setAction(
                  "zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              anIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = anExpandedPlaylist;
              anIntent.putExtra(
                  "zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.PLAYLIST_ID",
                  anExpandedPlaylist.id);
              sendBroadcast(anIntent);
            }
            // Saving follows the EXPANDED broadcast, so status moves from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (aShouldSaveAfterExpanding) {
              savePlaylist(anExpandedPlaylist, aPlaylistFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, aPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.action.SAVE".equals(anAction)) {
        // savePlaylist sets SAVING again when its inputs are valid, and overwrites it with
        // ERROR_SAVING when they are not.
        setStatus(PlaylistStatus.SAVING);
        String aPlaylistFileName = aCommandIntent
            .getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, aPlaylistFileName);
      } else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.action.CANCEL".equals(anAction)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent aCommandIntent, int aFlags, int aStartId) {
    if (aCommandIntent != null) {
      String anAction = aCommandIntent.getAction();
      if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.Audio304471.PlaylistManager.action.CANCEL".equals(anAction)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf asks the system to stop the service, which leads to onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(aCommandIntent, aFlags, aStartId);
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      Playlist.PlaylistStore aLoader = loader;
      if (aLoader != null && (aLoader.isPending() || aLoader.isRunning())) {
        aLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      }
    }
    Playlist.PlaylistExpander anExpander = expander;
    if (anExpander != null && (anExpander.isPending() || anExpander.isRunning())) {
      anExpander.cancel();
    }
    super.onDestroy();
  }
}
