package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a section and its current track. next() and previous() step through the tracks in
 * the order of the shuffle mode and, at the end of the list, as the repeat mode says.
 * PlaylistExpander builds a playlist from the section's four resource arrays, and PlaylistStore
 * writes one to a file and reads it back.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * Who made the playlist: the app, from the section's resources, or the user.
	 */
	public enum PlaylistOrigin {
		AUTOMATIC, MANUAL
	}

	/**
	 * Why the playlist moves on: a tap on next, or the end of the current track.
	 */
	public enum AdvanceTrigger {
		MANUAL, TRACK_FINISHED
	}

	public final String id;

	/**
	 * The assets folder of the asset tracks: the folder part of the id.
	 */
	public final String folder;

	public String title;

	public String description;

	public String author;

	public String category;

	public String artwork;

	/**
	 * The screen that shows the playlist, as PlaylistExpander was given it.
	 */
	public final String activityClassName;

	public ShuffleMode shuffleMode;

	public RepeatMode repeatMode;

	/**
	 * The player's state while it plays this playlist.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;

	/**
	 * The track indexes in the order SHUFFLE mode plays them; made when first needed.
	 */
	private List<Integer> shuffledOrder;

	private int currentIndex;

	Playlist(PlaylistExpander expander) {
		id = expander.path;
		folder = id != null && id.indexOf('/') != -1 ? id.substring(0, id.lastIndexOf('/')) : "";
		title = expander.title;
		description = expander.description;
		author = expander.author;
		category = expander.category;
		artwork = expander.artwork;
		activityClassName = expander.activityClassName;
		shuffleMode = expander.shuffleMode;
		repeatMode = expander.repeatMode;
		items = new ArrayList<AudioItem>(expander.items);
		currentIndex = isValidIndex(expander.currentIndex) ? expander.currentIndex : -1;
	}

	/**
	 * True when the resource arrays name a playlist file or a podcast feed at a URL, which
	 * PlaylistExpander.addTracks fetches; such a playlist is built by the playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
		final String[] types = context.getResources().getStringArray(trackTypesRes);
		final String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (PlaylistExpander.isPlaylistFile(types[i], files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nothing to prepare: playlists are compared by their ids and tracks as they stand.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The track at the index, or null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * -1 while no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True for the same section's playlist, whichever copy of it; false for null.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True for this very object.
	 */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * Makes a new random play order for SHUFFLE mode, starting with the current track.
	 */
	public void shuffle() {
		shuffledOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				shuffledOrder.add(i);
			}
		}
		Collections.shuffle(shuffledOrder);
		if (currentIndex != -1) {
			shuffledOrder.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in play order and returns true, or returns false where there is
	 * none. The end of a track repeats it in ONE_TRACK mode and, at the end of the list, stops in
	 * OFF mode; otherwise the list starts over.
	 */
	public boolean next(AdvanceTrigger trigger) {
		if (items.isEmpty()) {
			return false;
		}
		final boolean finished = trigger == AdvanceTrigger.TRACK_FINISHED;
		if (finished && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position == items.size()) {
			if (finished && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the track before the current one in play order; from the first, to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		final int position = positionOf(currentIndex) - 1;
		currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
		return true;
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (shuffledOrder == null) {
			shuffle();
		}
		return true;
	}

	private int positionOf(int index) {
		return isShuffled() ? shuffledOrder.indexOf(index) : index;
	}

	private int trackAt(int position) {
		return isShuffled() ? shuffledOrder.get(position) : position;
	}

	/**
	 * Builds a playlist: its id (the path), metadata and modes, and the tracks of the section's
	 * four resource arrays. Called on the playlist manager's worker thread, it can be cancelled
	 * from another thread.
	 */
	public static class PlaylistExpander {

		/**
		 * The playlist id, "section folder/name".
		 */
		public String path;

		public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;

		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * The screen that shows the playlist.
		 */
		public String activityClassName;

		public String description;

		public String author;

		public String category;

		public String artwork;

		private final String title;

		private final List<AudioItem> items = new ArrayList<AudioItem>();

		int currentIndex = -1;

		private volatile boolean started, running, cancelled;

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public PlaylistExpander(String id, String title) {
			path = id;
			this.title = title;
		}

		/**
		 * True for an entry that names a playlist file (.pls) or, as a FEED, an RSS feed at a URL.
		 */
		static boolean isPlaylistFile(String trackType, String file) {
			return AudioItem.TrackType.valueOf(trackType) == AudioItem.TrackType.FEED
					|| (AudioItem.TrackType.valueOf(trackType) != AudioItem.TrackType.ASSET
					&& file.toLowerCase().matches("https?://[^?#]*\\.pls([?#].*)?"));
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
				int descriptionsRes, int trackTypesRes) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
		}

		/**
		 * Adds a track for each entry of the four arrays. An entry that names a playlist file or a
		 * feed adds the streams or episodes it lists instead, or none when it can't be fetched.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
				if (isPlaylistFile(trackTypes[i], files[i])) {
					try {
						if (type == AudioItem.TrackType.FEED) {
							addFeedTracks(files[i]);
						} else {
							addListedTracks(files[i], titles[i], descriptions[i], type);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
				}
			}
			running = false;
			return this;
		}

		/**
		 * Adds the entries of a PLS file, resolved against its URL. An entry's own title, where the
		 * file gives one, replaces the title from the resources.
		 */
		private void addListedTracks(String url, String title, String description,
				AudioItem.TrackType type) throws IOException {
			AudioItem listed = null;
			for (String line : Downloader.download(url).split("\n")) {
				final String value = line.substring(line.indexOf('=') + 1).trim();
				if (line.startsWith("File")) {
					listed = new AudioItem(title, description, new URL(new URL(url), value).toString(), type);
					items.add(listed);
				} else if (line.startsWith("Title") && listed != null && value.length() > 0) {
					listed.title = value;
				}
			}
		}

		/**
		 * Adds an episode for each item of an RSS feed that has an enclosure: its title,
		 * description, publication date, duration (itunes:duration) and the enclosure's URL,
		 * resolved against the feed's.
		 */
		private void addFeedTracks(String url) throws IOException {
			try {
				final XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(Downloader.download(url)));
				AudioItem episode = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					final String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						if (episode.uri != null) {
							items.add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("enclosure".equals(tag)) {
							episode.uri = new URL(new URL(url), parser.getAttributeValue(null, "url")).toString();
						} else if ("title".equals(tag)) {
							episode.title = parser.nextText().trim();
						} else if ("description".equals(tag)) {
							episode.description = parser.nextText().trim();
						} else if ("pubDate".equals(tag)) {
							episode.date = parser.nextText().trim();
						} else if ("duration".equals(tag)) {
							episode.duration = toSeconds(parser.nextText());
						}
					}
				}
			} catch (XmlPullParserException e) {
				throw new IOException(e);
			}
		}

		/**
		 * A feed's duration, "h:mm:ss", "m:ss" or seconds, in seconds; 0 where it is none of these.
		 */
		static int toSeconds(String duration) {
			int seconds = 0;
			try {
				for (String part : duration.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Writes a playlist to an app-private JSON file with the time it was written, and reads it
	 * back. The playlist manager may cancel a read from another thread through state.
	 */
	public static class PlaylistStore {

		public enum LoaderState {
			PENDING, RUNNING, DONE, ERROR, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;

		/**
		 * When the file read was written, in ms since 1970.
		 */
		public long timestamp;

		private final Playlist playlist;

		private JSONObject json;

		public PlaylistStore() {
			this(null);
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its timestamp; a missing file throws FileNotFoundException.
		 */
		public void read(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				final String text = Downloader.readText(in);
				if (state == LoaderState.RUNNING) {
					json = new JSONObject(text);
					timestamp = json.getLong("timestamp");
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				throw failed(new IOException(e));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		/**
		 * The playlist of the file read.
		 */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				final PlaylistExpander expander = new PlaylistExpander(text(json, "id"), text(json, "title"));
				expander.description = text(json, "description");
				expander.author = text(json, "author");
				expander.category = text(json, "category");
				expander.artwork = text(json, "artwork");
				expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				expander.currentIndex = json.getInt("currentIndex");
				final JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
							text(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = text(track, "artist");
					item.album = text(track, "album");
					item.year = text(track, "year");
					item.date = text(track, "date");
					item.duration = track.optInt("duration");
					expander.items.add(item);
				}
				return expander.build();
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.trackType.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year)
							.put("date", item.date).put("duration", item.duration));
				}
				final JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("artwork", playlist.artwork)
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				throw failed(new IOException(e));
			} catch (IOException e) {
				throw failed(e);
			}
		}

		private IOException failed(IOException e) {
			state = LoaderState.ERROR;
			return e;
		}

		private static String text(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}
	}
}
