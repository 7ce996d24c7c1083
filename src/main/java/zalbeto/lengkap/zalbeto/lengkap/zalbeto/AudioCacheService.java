/*
 * Keeps one cache of audio items (an AudioCacheMap) and exposes it through CacheList by delegating
 * each call, with a neutral fallback when the cache is null. Saving and loading that cache to a
 * named file run in separate services started with startService. Their result broadcasts come back
 * to the inner receivers, which match the filename against savingFile or loadingFile, install a
 * loaded map, and re-announce the outcome under this service's own AudioCache actions. switchCache
 * chains the two steps: it saves the current file, parks the target in pendingFile, and the saver
 * receiver loads that target once the save ends. Downloads go through FileDownloader, whose
 * broadcasts move item states, while a forwarding listener on the map broadcasts each status
 * change and passes it to an external listener.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.CacheItem.CacheState;

/**
 * Layanan pengelola cache audio: unduhan, penghapusan berkas,
 * serta simpan/muat daftar cache ke berkas.
 * @see AudioCacheMap
 */
public class AudioCacheService extends Service implements CacheList {
	public AudioCacheService() {
		super();
	}

	/**
	 * @see Context#bindService
	 * @see Service#onBind
	 * @return ServiceBinder baru untuk layanan ini
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a fresh ServiceBinder wrapping this instance, so bound clients reach
		// the public methods of this service.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	/**
	 * Berlangsung ketika semua klien terlepas dari layanan.
	 * @see Context#unbindService
	 * @see Service#onUnbind
	 * @return `true` saat dipanggil
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}

	/**
	 * Created and registered in onCreate and unregistered and nulled in onDestroy; the null check
	 * in onCreate keeps it from being registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Handles the three outcomes of a save started by saveCache, and acts only on a broadcast
	 * whose filename equals savingFile. Every outcome clears the saving state and then, if
	 * switchCache left a target in pendingFile, starts loading it, so a switch still goes ahead
	 * when the save was cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Success is re-announced under the AudioCache SAVED action, so clients only need to
			// listen to this service's broadcasts.
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				
				// A missing filename, or one for a different save than the one now running, is
				// ignored.
				if (filename != null
				&&  filename.equals(savingFile))
				{					
					Intent broadcast = new Intent();
					broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// Clearing savingFile lets a later saveCache with the same name pass its
					// duplicate check.
					saving = false;
					savingFile = "";
					
					// In this class pendingFile gets a non-empty value only from switchCache;
					// loading it here completes the switch (save the old file, then load the new
					// one).
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						// loadCache clears pendingFile itself when it starts the load, so this
						// reset matters when loadCache rejected the name, for example because that
						// file is already loading.
						pendingFile = "";
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");

				if (filename != null
				&&  filename.equals(savingFile))
				{
					// Unlike success, a cancel keeps the file name in the re-announced broadcast;
					// the pending load still runs afterwards.
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");

				if (filename != null
				&&  filename.equals(savingFile))
				{					
					// The error broadcast carries an empty FILE extra instead of the filename.
					broadcastError();
					saving = false;
					savingFile = "";
					
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}			
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Handles the outcomes of a load started by loadCache, and acts only on broadcasts whose
	 * filename matches loadingFile. On success the map sent back in the AUDIO_CACHE extra replaces
	 * the current cache, and cacheFileName is set so later switches and the save in onDestroy
	 * target the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				
				if (filename != null
				&&  filename.equals(loadingFile))
				{
					cacheFileName = filename;
					// The loaded map replaces the current one outright, so items that exist only
					// in memory are dropped.
					cache = (AudioCacheMap) intent.getParcelableExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUDIO_CACHE");
					
					// A load that completes a pending switch also clears pendingFile, so a later
					// save result does not start the same load again.
					if (filename.equals(pendingFile))
						pendingFile = "";
					
					// The fresh map has no listener yet. It gets the same forwarding listener that
					// onCreate installs, so status changes keep reaching the STATUS_CHANGE
					// broadcast and the external listener.
					cache.setListener(new Listener() {
						@Override
						public final void onStatusChanged(String link, CacheState state)
						{
							broadcastStatus(link, state);
							
							if (listener != null)
								listener.onStatusChanged(link, state);
						}
					});
					
					Intent broadcast = new Intent();
					broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					// Loading state is cleared only after the new cache and its listener are in
					// place.
					loading = false;
					loadingFile = "";
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				
				if (filename != null
				&&  filename.equals(loadingFile))
				{					
					// On cancel or error the previous cache and cacheFileName stay as they were.
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
				
				if (filename != null
				&&  filename.equals(loadingFile))
				{					
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	private final Handler handler = new Handler();
	
	/**
	 * Instance dari {@link AudioCacheMap}
	 */
	private CacheList cache = new AudioCacheMap();
	
	/**
	 * Name of the file the current cache came from. It stays empty until a load succeeds.
	 * switchCache uses it to choose between loading directly and saving first.
	 */
	private String cacheFileName = "";
	
	/**
	 * @return String {@link CacheList#getCacheDirPath}
	 */
	@Override
	public final String getCacheDirPath() {
		// This and the delegating methods below return a neutral value or do nothing when cache is
		// null, as it is after onDestroy.
		return (cache != null? cache.getCacheDirPath(): "");
	}
	
	/**
	 * @return CacheItem {@link CacheList#getItem}
	 */
	@Override
	public final CacheItem getItem(String link) {
		// With no cache, callers get CacheItem.createEmpty() instead of null.
		return (cache != null ? cache.getItem(link): CacheItem.createEmpty());
	}
	
	/**
	 * @see CacheList#setProgress
	 */
	@Override
	public final void setProgress(String link, int progress) {
		if (cache != null)
			cache.setProgress(link, progress);
	}
	
	/**
	 * @see CacheList#setItemProgress
	 */
	@Override
	public final void setItemProgress(String link, int progress, CacheState state) {
		if (cache != null)
			cache.setItemProgress(link, progress, state);
	}
	
	/**
	 * @see CacheList#setPath
	 */
	@Override
	public final void setPath(String link, String path) {
		if (cache != null)
			cache.setPath(link, path);
	}
	
	/**
	 * @see CacheList#setStatus
	 */
	@Override
	public final void setStatus(String link, CacheState state) {
		if (cache != null)
			cache.setStatus(link, state);
	}
	
	/**
	 * @see CacheList#setFlag
	 */
	@Override
	public final void setFlag(String link, boolean cached) {
		if (cache != null)
			cache.setFlag(link, cached);
	}
	
	/**
	 * @see CacheList#setListener
	 */
	@Override
	public final void setListener(Listener l) {
		// The listener is held here, not on the map, because the map is replaced on each load. The
		// forwarding listener reads this field on every change, so a new value applies to the
		// current map and to any later one.
		listener = l;
	}
	
	/**
	 * Listener luar yang menerima setiap perubahan status cache.
	 */
	private Listener listener;
	
	/**
	 * @see CacheList#contains
	 */
	@Override
	public final boolean contains(String link) {
		return (cache != null? cache.contains(link): false);
	}
	
	/**
	 * @see CacheList#isCached(String)
	 */
	@Override
	public final boolean isCached(String link) {
		return (cache != null? cache.isCached(link): false);
	}
	
	/**
	 * @see CacheList#getProgress(String)
	 */
	@Override
	public final int getProgress(String link) {
		// -1 stands for no progress when there is no cache.
		return (cache != null? cache.getProgress(link): -1);
	}
	
	/**
	 * @see CacheList#getStatus
	 */
	@Override
	public final CacheState getStatus(String link) {
		return (cache != null? cache.getStatus(link): CacheState.NONE);
	}
	
	/**
	 * @see CacheList#getFilePath
	 */
	@Override
	public final String getFilePath(String link) {
		return (cache != null? cache.getFilePath(link): "");
	}
	
	/**
	 * @see CacheList#getTempPath
	 */
	@Override
	public final String getTempPath(String link) {
		return (cache != null? cache.getTempPath(link): "");
	}
	
	/**
	 * @see CacheList#makeFilePath
	 */
	@Override
	public final String makeFilePath(String link) {
		return (cache != null? cache.makeFilePath(link): "");
	}
	
	/**
	 * Generic error notice with an empty FILE extra. It is used for save and load failures and for
	 * download errors that come without a message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The state is sent as its enum name, so a receiver can rebuild it with CacheState.valueOf.
	 */
	final void broadcastStatus(String link, CacheState state) {
		Intent intent = new Intent();
		intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.STATUS", state.name());
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILE", link);
		sendBroadcast(intent);
	}
	
	/**
	 * True from saveCache until the saver reports back; savingFile names that save and is empty
	 * when none is running.
	 */
	private boolean saving;
	private String  savingFile;
	
	/**
	 * Simpan daftar unduhan ke berkas melalui {@link AudioCacheSaver}.
	 * @param name filename untuk nama file saat disimpan.
	 */
	final void saveCache(String name) {
		// Rejects an empty name, a null cache and a repeat of the save already running. Example:
		// two saveCache("a.dat") calls before SAVED arrives start only one AudioCacheSaver.
		if (name != null && name.length() > 0 && cache != null && !name.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The cast requires the cache to be an AudioCacheMap, which is what goes into the
			// intent as the AUDIO_CACHE extra.
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", name);
			
			saving = true;
			// The name is recorded before the saver starts so that the receiver can match the
			// result to this request.
			savingFile = name;
			
			startService(intent);
		}
	}
	
	private boolean loading;
	private String  loadingFile;
	
	/**
	 * Target of a switch that waits for the save of the current file to finish; empty when there
	 * is none.
	 */
	private String  pendingFile = "";
	
	/**
	 * Memuat daftar unduhan musik dari dalam berkas yang sudah ada.
	 * @param name filename untuk file yang digunakan saat loading.
	 */
	final void loadCache(String name) {
		// Same guard as saveCache, keyed on loadingFile, so a second request for a file already
		// loading is dropped.
		if (name != null && name.length() > 0 && cache != null && !name.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", name);
			
			loading = true;
			loadingFile = name;
			
			startService(intent);

			// Once its load has started, the pending target is cleared, so the saver receiver does
			// not start it a second time.
			if (name.equals(pendingFile))
				pendingFile = "";
		}		
	}
	
	/**
	 * Mengganti berkas cache: cache saat ini disimpan dahulu,
	 * lalu berkas baru dimuat.
	 * @param filename filename untuk file cache
	 * @see AudioCacheSaver
	 * @see AudioCacheLoader
	 */
	public final void switchCache(String filename) {
		// Empty names are ignored. With no current file the target is loaded directly. With a
		// different file the current one is saved first and the saver receiver then loads the
		// target. With the same file nothing is loaded and any earlier pending target is dropped.
		// Example: with cacheFileName "a.dat", switchCache("b.dat") saves a.dat, and SAVED,
		// CANCELLED or ERROR for a.dat then loads b.dat.
		if (filename.length() > 0)
		{
			if (cacheFileName == null || cacheFileName.length() == 0)
			{
				loadCache(filename);
			}
			else if (!filename.equals(cacheFileName))
			{
				pendingFile = filename;
				// If a.dat is already being saved, saveCache starts nothing new, but the running
				// save's result still triggers the pending load.
				saveCache(cacheFileName);
			}
			else
			{
				pendingFile = "";
			}
		}
	}

	/**
	 * Unduh dengan layanan {@link FileDownloader}, status terkini
	 * akan diperbarui dalam cache saat siaran
	 * ditangkap oleh {@link FileDownloaderReceiver}.
	 */
	public final boolean download(final String fileUrl, final boolean overwrite, final boolean autoplay) {
		// Returns false at once for a null cache or an empty link; nothing is queued.
		if (cache == null || fileUrl == null || fileUrl.length() <= 0)
			return false;
		
		// Without overwrite, an item marked cached whose file still exists is not fetched again.
		// It is set READY, and ALREADY_IN_CACHE is sent with the path and autoplay flag. If the
		// file is gone, the code falls through to a fresh download.
		if (!overwrite && cache.isCached(fileUrl))
		{
			final String filePath = cache.getFilePath(fileUrl);
			
			if (new File(filePath).exists())
			{	
				cache.setStatus(fileUrl, CacheState.READY);
			
				Intent intent = new Intent();
				intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", fileUrl);
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", filePath);
				intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", autoplay);

				sendBroadcast(intent);
				return true;
			}
		}
		
		// When storage is unavailable, the method returns false before the item's status or path
		// is changed.
		if (!StorageUtils.isAvailable())
		{
			return false;
		}
		
		// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves it to
		// DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
		cache.setStatus(fileUrl, CacheState.QUEUED);
		
		// The cache directory is created if missing, a new path is made and stored on the item,
		// and the downloader gets that stored path read back through getFilePath.
		new File(cache.getCacheDirPath()).mkdirs();		
		final String newPath = cache.makeFilePath(fileUrl);
		
		cache.setPath(fileUrl, newPath);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", fileUrl);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", cache.getFilePath(fileUrl));
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", autoplay);				
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.OVERWRITE", false);
		
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		
		intent.putStringArrayListExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		
		return true;
	}

	/**
	 * Maps downloader broadcasts onto item states and drops those for links not in the cache.
	 * DOWNLOADING and DOWNLOADED are re-announced under AudioCache actions. CANCELLED only changes
	 * the status. ERROR changes the status and sends an error broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fileUrl = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				
				// cache is used without a null check; onDestroy unregisters this receiver before
				// it sets cache to null.
				if (fileUrl != null && fileUrl.length() > 0
				&&  cache.contains(fileUrl))
				{
					final String filePath = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH");
					
					cache.setStatus(fileUrl, CacheState.DOWNLOADING);
					
					Intent broadcast = new Intent();
					broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", fileUrl);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", filePath);
					sendBroadcast(broadcast);
				}
			}
			
			if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fileUrl = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				
				if (fileUrl != null && fileUrl.length() > 0
				&&  cache.contains(fileUrl))
				{
					final String filePath = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH");
					
					// The flag is set before the status, so anything reacting to DOWNLOADED
					// already sees the item as cached.
					cache.setFlag(fileUrl, true);
					cache.setStatus(fileUrl, CacheState.DOWNLOADED);
					
					// autoplay comes back from the downloader's broadcast and defaults to false if
					// that broadcast lacks it.
					boolean autoplay = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);
					
					Intent broadcast = new Intent();
					broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", fileUrl);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", filePath);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fileUrl = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				
				if (fileUrl != null && fileUrl.length() > 0
				&&  cache.contains(fileUrl))
				{
					cache.setStatus(fileUrl, CacheState.CANCELLED);
				}
			}
			else if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fileUrl = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
				
				if (fileUrl != null && fileUrl.length() > 0
				&&  cache.contains(fileUrl))
				{
					cache.setStatus(fileUrl, CacheState.ERROR);
					
					final String message = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE");
					
					// If the downloader gives a message, it is passed on in the ERROR_MESSAGE extra.
					// Otherwise the generic error broadcast is sent.
					if (message != null && message.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE", message);
						sendBroadcast(broadcast);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}	
	
	/**
	 * Membatalkan unduhan musik yang sedang berjalan.
	 * @param link url untuk mendapatkan alamat file.
	 */
	public final void cancelDownload(String link) {
		// Null cache, null link and empty link are silently ignored.
		if (cache == null || link == null || link.length() <= 0)
			return;
		
		CacheState cacheState = cache.getStatus(link);
			
		// A cancel request goes out only for an item in DOWNLOADING state, so QUEUED items are
		// left alone. The status becomes CANCELLED only when the downloader's CANCELLED broadcast
		// arrives.
		if (cacheState == CacheState.DOWNLOADING)
		{
			// Minta FileDownloader membatalkan unduhan.
			Intent intent = new Intent();
			intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.action.CANCEL");
			intent.setClass(this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", link);
			startService(intent);
		}
	}
	
	/**
	 * Menghapus file unduhan.
	 * @param link url untuk mendapatkan alamat file.
	 * @return `false` bila tautan kosong, tidak ada dalam cache,
	 *         atau penyimpanan tidak tersedia.
	 * @see FileDeleter
	 */
	public final boolean deleteDownload(final String link) {
		// Returns false for a null cache or an empty link, the same as for unavailable storage or
		// an item that is not cached.
		if (cache == null || link == null || link.length() <= 0)
			return false;
		
		// Hapus dalam file:
		// hapus dalam cache juga.
		
		if (!StorageUtils.isAvailable())
			return false;

		if (!cache.isCached(link))
			return false;

		final String path = cache.getFilePath(link);
		
		// A cached item without a path counts as done: the method returns true and changes
		// nothing.
		if (path == null || path.length() <= 0)
			return true;
		
		// If the file is already gone, the item is reset to not cached and READY right away, and
		// no DELETED broadcast is sent.
		if (!new File(path).exists())
		{
			cache.setFlag(link, false);
			cache.setStatus(link, CacheState.READY);
			return true;
		}
		
		// The deletion runs through FileDeleter and reports to this callback, so the true returned
		// below means the request was started, not that the file is gone.
		new FileDeleter(new FileDeleter.Callback() {
			@Override
			public void onResult(boolean result)
			{
				if (result)
				{
					cache.setFlag(link, false);
					cache.setStatus(link, CacheState.READY);
					
					Intent broadcast = new Intent();
					broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.DELETED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", link);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
				else
				{
					// On failure the item stays cached, and an ERROR broadcast carries a localized
					// message naming the path, plus the link.
					final String message = getString(R.string.unable_to_delete_file, path);
					
					Intent broadcast = new Intent();
					broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE", message);
					broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", link);
					sendBroadcast(broadcast);
				}
			}
		}).execute(path);
		
		return true;
	}
	
	/**
	 * Shared by the saver and loader receivers; the FILENAME extra names the cancelled file.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Berlangsung saat service menerima Intent dari {@link Context#startService(Intent)}:
	 * simpan/muat cache, unduh, atau hapus berkas sesuai action.
	 * @see Context#startService
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM are accepted and do nothing, and any other action falls through.
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		String action = intent.getAction();
		
		if (action.equals("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.START"))
		{
			// Tidak ada yang dilakukan.
		}		
		else if (action.equals("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
			
			// SAVE_CACHE and LOAD_CACHE both use the same fixed default file name when none is
			// given.
			if (filename == null || filename.length() == 0)
				filename = "zalbeto.lengkap.zalbeto.lengkap.zalbeto_cache.dat";
			
			saveCache(filename);
		}
		else if (action.equals("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
			
			if (filename == null || filename.length() == 0)
				filename = "zalbeto.lengkap.zalbeto.lengkap.zalbeto_cache.dat";
			
			loadCache(filename);
		}		
		else if (action.equals("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.SET_ITEM"))
		{
			// Tidak ada yang dilakukan.
		}
		else if (action.equals("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DOWNLOAD"))
		{
			final String  link      = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.OVERWRITE", false);
			final boolean autoplay  = intent.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false);	
			
			// The boolean result is dropped here; the outcome only shows through item status and
			// broadcasts.
			download(link, overwrite, autoplay);
		}
		else if (action.equals("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCache.action.DELETE"))
		{
			final String link = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
			deleteDownload(link);
		}
		
		return START_NOT_STICKY;
	}
	
	/**
	 * Berlangsung saat layanan dibuat: siapkan cache dan
	 * daftarkan receiver untuk siaran unduhan, simpan dan muat.
	 */
	@Override
	public void onCreate() {
		
		IntentFilter   filter;
		
		// A null cache or the AudioCacheMap.EMPTY instance is replaced with a fresh map before the
		// listener is attached.
		if (cache == null
		||  cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// Forwarding listener: each status change is broadcast as STATUS_CHANGE and then passed to
		// the external listener if one is set.
		cache.setListener(new Listener() {
			@Override
			public final void onStatusChanged(String link, CacheState state)
			{
				broadcastStatus(link, state);
				
				if (listener != null)
					listener.onStatusChanged(link, state);
			}
		});
		
		// The four downloader actions are listed in the filter; the DEFAULT category matches the
		// category each of these services adds to its own broadcasts.
		if (downloaderReceiver == null)
		{
			filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
						
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				
				// Registration resets the in-progress state, so a stale name cannot block the
				// first save or load.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			filter = new IntentFilter("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);

				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * From Android 13 (TIRAMISU) the call passes RECEIVER_NOT_EXPORTED, so these receivers do not
	 * get broadcasts sent by other apps; older versions use the two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Berlangsung saat layanan berakhir: lepaskan semua receiver,
	 * simpan cache ke berkas, lalu lepaskan listener cache.
	 */
	@Override
	public void onDestroy() {
		// Receivers are unregistered before cache is set to null, so none of their handlers runs
		// against a null cache.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Because savingFile was reset just above, this save passes the duplicate check. When no
		// file was ever loaded, cacheFileName is empty and nothing is saved.
		saveCache(cacheFileName);
		
		// Detaching the listener before dropping the map stops any further STATUS_CHANGE
		// broadcasts from it.
		if (cache != null) cache.setListener(null);		
		cache = null;
	}

}
