package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The player: a bound and started service around one MediaPlayer. It plays the tracks of the
 * playlist it is given (asset tracks from the playlist's folder, local files, and URLs, which it
 * streams or, with the cache enabled, plays from their downloaded file), steps through them as the
 * playlist's shuffle and repeat modes say, and broadcasts its state, position, track, now-playing
 * text and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PACKAGE = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.";

	/**
	 * Where the next track starts, in ms; used once.
	 */
	public int startPosition;

	/**
	 * The kind of screen that drives the player; sent back with each state change.
	 */
	public int playerType;

	private Playlist playlist;

	private MediaPlayer player;

	private PlaybackState state = PlaybackState.Stopped;

	private AudioItem currentItem = AudioItem.empty();

	private String nowPlayingText;

	private boolean streaming;

	private boolean cached;

	private boolean cacheEnabled;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			playerType = intent.getIntExtra(PACKAGE + "extra.PLAYER_TYPE", playerType);
			final String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				startPosition = intent.getIntExtra(PACKAGE + "extra.SEEK_TO", startPosition);
				play(intent.getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getNextAction().equals(action)) {
				if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
					load();
				}
			} else if (getPreviousAction().equals(action)) {
				if (playlist != null && playlist.previous()) {
					load();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return PACKAGE + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PACKAGE + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PACKAGE + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PACKAGE + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PACKAGE + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether a track may be played from its downloaded file, where AudioCacheService keeps it.
	 */
	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a track from a URL plays as it comes in.
	 */
	public boolean isStreaming() {
		return isPlaying() && streaming;
	}

	/**
	 * True while the current track plays from its downloaded file.
	 */
	public boolean isCached() {
		return cached;
	}

	/**
	 * True once the current track is ready, so that its position and duration are known.
	 */
	public boolean isTrackLoaded() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * In ms, or -1 while no track is loaded.
	 */
	public int getPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms, or -1 while no track is loaded.
	 */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/**
	 * The current track's title, or the "no track" text.
	 */
	public String getNowPlayingText() {
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(PACKAGE + "extra.SEEK_POSITION", position)
					.putExtra(PACKAGE + "extra.FILE", currentItem.uri));
		}
	}

	/**
	 * Plays the track at the index, or the current one for -1, or the first. The track that is
	 * already loaded is paused or resumed instead; the start position is for a track loaded anew.
	 */
	private void play(int trackIndex) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
		} else if (playlist.getCurrentIndex() == -1 && !playlist.next(Playlist.AdvanceTrigger.MANUAL)) {
			return;
		}
		final boolean sameTrack = isTrackLoaded() && AudioItem.areSame(currentItem, playlist.getCurrentItem());
		if (sameTrack) {
			startPosition = 0;
		}
		if (sameTrack && isPlaying()) {
			pause();
		} else if (sameTrack) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			load();
		}
	}

	private void pause() {
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Loads the playlist's current track and starts it once it is prepared.
	 */
	private void load() {
		release();
		currentItem = playlist.getCurrentItem();
		nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
				: currentItem.uri;
		sendBroadcast(newBroadcast("TRACK_CHANGED").putExtra(PACKAGE + "extra.TRACK_INDEX",
				playlist.getCurrentIndex()));
		sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT",
				nowPlayingText));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		final File download = new File(AudioCacheMap.EMPTY.makeFilePath(currentItem.uri));
		cached = cacheEnabled && currentItem.isDownloadable() && download.exists();
		try {
			if (currentItem.isAsset()) {
				final AssetFileDescriptor file = getAssets().openFd(currentItem.getAssetPath(playlist.folder));
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			} else {
				player.setDataSource(cached ? download.getPath() : currentItem.uri);
			}
			streaming = currentItem.isDownloadable() && !cached;
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(PACKAGE + "extra.STATE", newState.name())
				.putExtra(PACKAGE + "extra.PLAYER_TYPE", playerType)
				.putExtra(PACKAGE + "extra.CURRENT_ITEM", currentItem));
	}

	private Intent newBroadcast(String name) {
		return new Intent(PACKAGE + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		startPosition = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Plays the next track as the modes say, or stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.AdvanceTrigger.TRACK_FINISHED)) {
			load();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		final String message = getString(R.string.unable_to_play_track, nowPlayingText);
		stop();
		sendBroadcast(newBroadcast("ERROR").putExtra(PACKAGE + "extra.ERROR_MESSAGE", message));
		return true;
	}
}
