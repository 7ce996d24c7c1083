package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.CacheItem.CacheState;

/**
 * The cache as a map from audio URL to {@link CacheItem}. It travels in intents as a Parcelable
 * and is written to and read from its file by {@link AudioCacheSaver} and {@link AudioCacheLoader},
 * in the same form.
 */
public class AudioCacheMap implements CacheList, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private Listener listener;

	public AudioCacheMap() {
	}

	/** The entry of the link, made when missing. */
	private CacheItem item(String link) {
		CacheItem item = items.get(link);
		
		if (item == null)
		{
			item = CacheItem.createEmpty();
			items.put(link, item);
		}
		return item;
	}

	private void changed(String link, CacheState state) {
		if (listener != null)
			listener.onStatusChanged(link, state);
	}

	/**
	 * Downloads go to the app's own folder on the external storage.
	 */
	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/zalbeto.lengkap.zalbeto.lengkap.zalbeto/files/audio").getPath();
	}

	@Override
	public synchronized CacheItem getItem(String link) {
		final CacheItem item = items.get(link);
		return (item != null ? item : CacheItem.createEmpty());
	}

	@Override
	public synchronized void setProgress(String link, int progress) {
		item(link).progress = progress;
	}

	@Override
	public synchronized void setItemProgress(String link, int progress, CacheState state) {
		final CacheItem item = item(link);
		item.progress = progress;
		item.state = state;
		changed(link, state);
	}

	@Override
	public synchronized void setPath(String link, String path) {
		item(link).path = path;
	}

	@Override
	public synchronized void setStatus(String link, CacheState state) {
		item(link).state = state;
		changed(link, state);
	}

	@Override
	public synchronized void setFlag(String link, boolean cached) {
		item(link).downloaded = cached;
	}

	@Override
	public synchronized void setListener(Listener l) {
		listener = l;
	}

	@Override
	public synchronized boolean contains(String link) {
		return items.containsKey(link);
	}

	@Override
	public synchronized boolean isCached(String link) {
		return getItem(link).downloaded;
	}

	@Override
	public synchronized int getProgress(String link) {
		return getItem(link).progress;
	}

	@Override
	public synchronized CacheState getStatus(String link) {
		return getItem(link).state;
	}

	@Override
	public synchronized String getFilePath(String link) {
		return getItem(link).path;
	}

	/**
	 * {@link FileDownloader} writes to this path and renames the file to its own path when done.
	 */
	@Override
	public synchronized String getTempPath(String link) {
		final String path = getFilePath(link);
		return (path.length() > 0 ? path + ".part" : "");
	}

	/**
	 * The file is named after the hash of the URL, with the URL's extension.
	 */
	@Override
	public String makeFilePath(String link) {
		final String extension = MimeTypeMap.getFileExtensionFromUrl(link);
		final String name = Integer.toHexString(link.hashCode()) + (extension.length() > 0 ? "." + extension : "");
		return new File(getCacheDirPath(), name).getPath();
	}

	/** Writes every entry in the form that {@link #readFrom} reads. */
	final synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
		}
	}

	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		
		for (int count = in.readInt(); count > 0; count--)
		{
			final CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.downloaded = in.readBoolean();
			item.state = CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		try {
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			// A byte array stream does not throw.
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
