package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its title and description, where it is (an asset file name under the
 * playlist's folder, a file path or a URL) and what kind of track that is.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track the resource arrays name: a file in the app's assets, a file at a URL, a
	 * live stream, which has no end and no tags but a server status page, or a podcast's RSS feed,
	 * which PlaylistExpander turns into the feed's episodes.
	 */
	public enum TrackType {
		ASSET,
		URL,
		LIVE,
		FEED;

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

	public String title;

	public String description;

	public String uri;

	public String artist;

	public String album;

	public String year;

	/**
	 * A podcast episode's publication date, as its feed gives it.
	 */
	public String date;

	/**
	 * In seconds; 0 where unknown.
	 */
	public int duration;

	public TrackType trackType;

	public AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	/**
	 * The item that stands for no track; it matches no track of a playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.matches(b);
	}

	/**
	 * True for the same track: the same place, kind and title.
	 */
	public boolean matches(AudioItem other) {
		return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	public boolean isShoutcast() {
		return trackType.isLiveStream();
	}

	/**
	 * Where an asset track is in the assets: under the playlist's folder, if it has one.
	 */
	public String getAssetPath(String folder) {
		return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
	}

	/**
	 * True for a file on the device: a track that is neither an asset nor at an http or https URL.
	 */
	public boolean isLocalFile() {
		return trackType == TrackType.URL && !isDownloadable();
	}

	/**
	 * True for a track at an http or https URL.
	 */
	public boolean isDownloadable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
