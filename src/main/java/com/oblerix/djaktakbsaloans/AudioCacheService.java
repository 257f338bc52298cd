/*
 * Keeps a map from download keys to cached audio files, runs downloads, saves and loads of that
 * map through separate services, and relays their results as local broadcasts. Requests arrive as
 * onStartCommand actions or through the AudioCacheCallbacks methods. download starts a
 * FileDownloader service, and FileDownloaderReceiver updates item status when that service's
 * broadcasts come back. The map in use is named by currentFileName. openCache, switchCache and
 * mergeAndDeleteCache swap it, keeping maps by name in the static caches registry so other code
 * can find them while a save or load runs. A count of active downloads keeps the service in the
 * foreground; when it reaches zero, the map is saved if it changed since the last save and the
 * notification is removed.
 */
package com.oblerix.djaktakbsaloans;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.oblerix.djaktakbsaloans.AudioCacheMap.EvictionListener;
import com.oblerix.djaktakbsaloans.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through LocalBinder and also started with action intents; both routes act on the same
 * cache field.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

	/**
	 * Capacity passed to every AudioCacheMap this service creates; getDefaultCacheSize exposes the
	 * same value to other code.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;


	/**
	 * Static, so entries outlive any one service instance. It stays null until the first
	 * registerCache call, and getCache returns null until then.
	 */
	private static Map<String, AudioCacheMap> caches;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private StatusListener externalListener;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Raised by one in startForegroundNotification for each started download and lowered in
	 * onDownloadFinished, which clamps it at zero and leaves foreground there.
	 */
	private int activeDownloads;

	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;
	private AudioCacheUpdaterReceiver updateReceiver;

	/**
	 * Set only when the saver reports SAVED for the name in savingFileName; isUnsaved compares it
	 * with lastChangeTime.
	 */
	private long lastSavedTime;

	/**
	 * Stamped by statusListener on every status change and after each load or merge, so any of
	 * these marks the map unsaved.
	 */
	private long lastChangeTime;

	/**
	 * Each holds the name of the save or load started, or "" when idle; the receivers drop
	 * CANCELLED, ERROR and FILE_NOT_FOUND results whose name differs, and startLoader and
	 * saveCache skip a repeat of the same name.
	 */
	private String savingFileName;
	private String loadingFileName;

	/**
	 * A cache name whose load waits; each saver outcome starts it through startLoader and then
	 * clears it, and startLoader also clears it once that name starts.
	 */
	private String queuedFileName = "";

	/**
	 * Name of the map in use; "" means none has been opened. It is the fallback name for
	 * SAVE_CACHE and LOAD_CACHE, and every download is tagged with it so results can be matched to
	 * the map that started them.
	 */
	private String currentFileName = "";



	/**
	 * Turns the map's eviction callbacks into broadcasts: DELETED when the evicted file was
	 * removed, ERROR otherwise.
	 */
	private EvictionListener evictionListener = new EvictionListener() {
		@Override
		public void onEvicted(String key, String path, boolean deleted) {
			// False means the evicted file could not be deleted; the error broadcast
			// names the key and path.
			if (deleted) {
				notifyDeleted(key, path);
			}
			else {
				notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};


	/**
	 * Created at construction so cache is non-null before onCreate runs; onCreate replaces it only
	 * when it is null or the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);

	/**
	 * Every status change on the map in use marks it unsaved, broadcasts STATUS_CHANGE with the
	 * key, and then forwards to externalListener if one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();

			// The enum constant's name is sent as a string, so a receiver can map it back with
			// CacheItemStatus.valueOf.
			String notificationStatus = status.name();
			Intent i = new Intent();
			i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			i.putExtra("com.oblerix.djaktakbsaloans.extra.STATUS", notificationStatus);
			i.putExtra("com.oblerix.djaktakbsaloans.extra.FILE", key);
			localBroadcastManager.sendBroadcast(i);

			// now notify external listener if we're set
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};


	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Gets the broadcast manager, creates the notification channel on API 26 and later, attaches
	 * statusListener to the map and registers the four receivers; onDestroy undoes the
	 * registrations and nulls the fields, so the null checks keep a receiver from being registered
	 * twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Create notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			// The channel id "audio_cache" must match the id used in getNotificationBuilder. It is
			// low importance, hidden on the lock screen, with no badge, lights or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// create the cache if this is the first time or if an empty cache was loaded
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
		}
		// onDestroy detaches this listener, so it is attached again here; without it, status
		// changes would neither mark the map unsaved nor be broadcast.
		cache.statusListener = statusListener;

		if (downloadReceiver == null) {
			// CATEGORY_DEFAULT is added because a filter matches only if it lists every category
			// the incoming intent carries.
			IntentFilter intentFilter = new IntentFilter("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (saveReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.oblerix.djaktakbsaloans.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null) {
				localBroadcastManager.registerReceiver(saveReceiver, intentFilter);
				// Starting from "" means no save result is accepted until saveCache records a
				// name; the loader field below is reset for the same reason.
				savingFileName = "";
			}
		}

		if (loadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null) {
				localBroadcastManager.registerReceiver(loadReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.oblerix.djaktakbsaloans.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.oblerix.djaktakbsaloans.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updateReceiver = new AudioCacheUpdaterReceiver();
			if (updateReceiver != null) {
				localBroadcastManager.registerReceiver(updateReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START and SET_ITEM do nothing here. Every path returns START_NOT_STICKY, so the system
		// does not recreate the service with a null intent after killing it.
		if (action.equals("com.oblerix.djaktakbsaloans.AudioCache.action.START")) {

			// for now, do nothing

		} else if (action.equals("com.oblerix.djaktakbsaloans.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFileName; if both are empty,
			// saveCache ignores the request.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED true, the save runs only when lastChangeTime is later than
			// lastSavedTime.
			if (!onlyIfChanged || isUnsaved()) {
				saveCacheFor(fileName);
			}
		} else if (action.equals("com.oblerix.djaktakbsaloans.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}

			// startLoader ignores an empty name and a name whose load is already in progress.
			startLoader(fileName);
		} else if (action.equals("com.oblerix.djaktakbsaloans.AudioCache.action.SET_ITEM")) {

			// for now, do nothing

		} else if (action.equals("com.oblerix.djaktakbsaloans.AudioCache.action.DOWNLOAD")) {
			// FROM_URI is the cache key, and AUTOPLAY_INTENT is sent by a receiver once the file
			// has been written.
			String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY_INTENT");

			download(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.oblerix.djaktakbsaloans.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");

			deleteCachedFile(key);
		}

		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onDestroy() {

		// Unregister receivers
		if (downloadReceiver != null) {
			// Receivers are unregistered first so late results cannot touch the map while it is
			// saved and released below.
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (saveReceiver != null) {
			localBroadcastManager.unregisterReceiver(saveReceiver);
			saveReceiver = null;
			// Clearing savingFileName here means the saveCurrentCache call that follows is not
			// skipped as a repeat of an earlier save of the same name.
			savingFileName = "";
		}

		if (loadReceiver != null) {
			localBroadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loadingFileName = "";
		}

		if (updateReceiver != null) {
			localBroadcastManager.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}


		// Save cache changes if necessary
		saveCurrentCache();

		// Release cache
		if (cache != null) {
			// saveCurrentCache has already registered the map by name if it needed saving;
			// detaching the listeners stops that map from calling back into this destroyed
			// service.
			cache.statusListener = null;
			cache.evictionListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	// ---------- AudioCacheCallbacks methods

	@Override
	public void setSize(String fileName, int size) {
		// Each callback below forwards to the map only while one exists, so after onDestroy they
		// do nothing and the getters return "", false or an empty item.
		if (cache != null) {
			cache.setSize(fileName, size);
		}
	}

	@Override
	public void setSizeAndStatus(String fileName, int size, CacheItemStatus status) {
		if (cache != null) {
			cache.setSizeAndStatus(fileName, size, status);
		}
	}

	@Override
	public void setStatus(String fileName, CacheItemStatus status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	public String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}

		return "";
	}

	@Override
	public void setDownloaded(String fileName, boolean loaded) {
		if (cache != null) {
			cache.setDownloaded(fileName, loaded);
		}
	}

	@Override
	public boolean download(final String fileName, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// Returns true when the key is already pending, already cached, or handed to the
		// downloader; it returns false for an empty key, no map, or no network.
		boolean success = false;

		// A key that is already pending returns true at once and does not count again; only a
		// download that is started below counts one active download and shows the foreground
		// notification.
		if (isPending(fileName)) {
			return true;
		}

		if (cache != null && fileName != null && fileName.length() > 0) {
			// A record that says downloaded but whose file is gone falls through and downloads
			// again; overwrite skips this check entirely.
			if (!overwrite && cache.isDownloaded(fileName)) {
				String path = cache.getFilePath(fileName);

				File file = new File(path);
				if (file.exists()) {
					cache.setStatus(fileName, CacheItemStatus.READY);
					notifyAlreadyInCache(fileName, path);

					return true;
				}
			}

			// With no network the item's status is left unchanged and false is returned.
			if (NetworkUtil.isAvailable()) {
				cache.setStatus(fileName, CacheItemStatus.QUEUED);

				// mkdirs returns false when the directory already exists, so its result is not
				// checked.
				new File(cache.getDirectory()).mkdirs();

				String filePath = cache.createFileName(fileName);

				// Storing the generated name on the item is what lets getFilePath just below
				// return the target path.
				cache.setFileName(fileName, filePath);

				Intent i = new Intent(AudioCacheService.this, FileDownloader.class);

				i.putExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI", fileName);
				i.putExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH", cache.getFilePath(fileName));
				i.putExtra("com.oblerix.djaktakbsaloans.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY", autoplay);
				// Receivers compare this name with currentFileName to decide whether the result
				// belongs to the map still in use.
				i.putExtra("com.oblerix.djaktakbsaloans.extra.AUDIO_CACHE_FILENAME", currentFileName);
				i.putExtra("com.oblerix.djaktakbsaloans.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					i.putExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The overwrite argument only decides whether the already-downloaded check above
				// is skipped; the downloader itself is sent false.
				i.putExtra("com.oblerix.djaktakbsaloans.extra.OVERWRITE", false);

				// Reject HTML responses (e.g. error pages) instead of audio
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				i.putStringArrayListExtra("com.oblerix.djaktakbsaloans.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// Create and show notification
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				startService(i);

				// Marking the key pending lets a repeat request return early and lets the result
				// broadcast end this download.
				addPendingDownload(fileName);

				success = true;
			}
		}

		return success;
	}

	@Override
	public boolean startDownload(String key) {
		// Same as a DOWNLOAD action with no overwrite and no autoplay.
		return download(key, false, false, null);
	}

	@Override
	public void cancelDownload(String key) {
		// Only QUEUED or DOWNLOADING items are cancelled; the status changes later, when
		// FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
		if (cache != null && key != null && key.length() > 0) {
			CacheItemStatus status = cache.getStatus(key);

			if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
				Intent i = new Intent("com.oblerix.djaktakbsaloans.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				i.putExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI", key);
				i.putExtra("com.oblerix.djaktakbsaloans.extra.TIMESTAMP", System.currentTimeMillis());
				i.putExtra("com.oblerix.djaktakbsaloans.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(i);
			}
		}
	}

	@Override
	public boolean deleteCachedFile(final String key) {
		// True means a delete was started or there was nothing to delete, not that the file is
		// gone. False covers no map, an empty key, no network, or an item not downloaded.
		boolean success = false;

		if (cache != null && key != null && key.length() > 0 && NetworkUtil.isAvailable()) {
			if (cache.isDownloaded(key)) {

				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// cache is read when the callback runs, so it updates whichever map is
						// current then. Success clears the downloaded flag, sets READY and
						// broadcasts DELETED.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								if (success) {
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItemStatus.READY);
									notifyDeleted(key, path);
								}
								else {
									notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						// The task posts its result to the callback when done
						task.execute(path);

						success = true;
					}
					else {
						// consider this a success
						cache.setDownloaded(key, false);
						cache.setStatus(key, CacheItemStatus.READY);

						success = true;
					}
				}
				else {
					// consider this a success
					success = true;
				}
			}
		}

		return success;
	}

	public CacheItem getItem(String fileName) {
		if (cache != null) {
			return cache.getItem(fileName);
		}

		// With no map, callers get CacheItem.empty() instead of null.
		return CacheItem.empty();
	}

	public boolean hasItem(String fileName) {
		if (cache != null) {
			return cache.containsKey(fileName);
		}

		return false;
	}

	public boolean isDownloaded(String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}

		return false;
	}

	public String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}

		return "";
	}

	public String getItemFileName(String filename) {
		if (cache != null) {
			return cache.getFileName(filename);
		}

		return "";
	}



	// ---------- External methods

	public void mergeCache(final String fileName) {
		// Skips names marked not found in the "AudioCacheService" preferences and the name already
		// in use; otherwise the loader reads the named cache with MERGE_AND_DELETE, and its LOADED
		// broadcast reaches mergeAndDeleteCache. Because that merge marks the name not found, each
		// name is merged at most once.
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sp != null) {
					notFound = sp.getBoolean("notfound_" + fileName, false);
				}
			}

			if (!notFound) {
				if (!fileName.equals(currentFileName)) {

					// Now load the file itself, merging and deleting when done
					Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					i.putExtra("com.oblerix.djaktakbsaloans.extra.FILENAME", fileName);
					i.putExtra("com.oblerix.djaktakbsaloans.extra.MERGE_AND_DELETE", true);

					startService(i);
				}
			}
		}
	}

	public void openCache(String fileName) {
		if (fileName.length() > 0) {
			// Nothing to do if this cache is already open; with no cache open yet,
			// the current map is merged into the new one.
			if (cache != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				else if (currentFileName == null || currentFileName.length() <= 0) {
					// With no cache opened yet, entries gathered so far are carried into the named
					// map instead of being saved under an empty name.
					switchCache(fileName, true);
					return;
				}

				// Register the current cache so it can be found when the
				// asynchronous save operation runs
				registerCache(currentFileName, cache);

				// The old map is saved under its own name before the switch, and then switchCache
				// runs without merging.
				saveCacheFor(currentFileName);
			}

			switchCache(fileName, false);
		}
	}

	// ---------- Private methods


	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		/**
		 * Handles AudioCacheUpdater results, which startUpdater requests when a download finishes
		 * for a map other than the one in use. SAVED sends the autoplay intent if asked and
		 * broadcasts DOWNLOADED; any outcome for a still-pending key ends that download.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.oblerix.djaktakbsaloans.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.KEY");
				if (key != null && key.length() > 0) {

					String path = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							// A cancelled PendingIntent is ignored, and the result is still
							// processed.
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Usually the key is no longer pending here, because FileDownloaderReceiver
					// removes it before starting the updater; then only the broadcast is sent.
					if (isPending(key)) {
						removePendingDownload(key);

						notifyDownloaded(key, path);

						AudioCacheService.this.onDownloadFinished();
					}
					else {
						notifyDownloaded(key, path);
					}
				}
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);

					AudioCacheService.this.onDownloadFinished();
				}
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePendingDownload(key);

					AudioCacheService.this.onDownloadFinished();
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * local is true when the download was started for the map now in use. A result for another
		 * map is still applied when the current map holds the key. For example, started under "a"
		 * and now in "b": local is false, "b" is updated only if it has the key, and the updater
		 * records the download for "a".
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.AUDIO_CACHE_FILENAME");
			// A missing name is treated as not local.
			boolean local = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

			if ("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");
				if (key != null && key.length() > 0 && (local || cache.containsKey(key))) {

					String path = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH");
					cache.setStatus(key, CacheItemStatus.DOWNLOADING);
					// Adding the key here means a later result ends the download through
					// onDownloadFinished even if download() on this instance did not mark it
					// pending.
					addPendingDownload(key);

					Intent i = new Intent();
					i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					i.putExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI", key);
					i.putExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(i);
				}
			}

			if ("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (local || cache.containsKey(key)) {
						String path = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItemStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.oblerix.djaktakbsaloans.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Read before removePendingDownload, which would make isPending false.
						boolean doProcess = local || isPending(key);

						removePendingDownload(key);

						notifyDownloaded(key, path);

						if (doProcess) {
							AudioCacheService.this.onDownloadFinished();
						}
					}

					// The map named in the result records the download through AudioCacheUpdater;
					// startUpdater ignores the call when that name is empty.
					if (!local) {
						String path = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH");

						startUpdater(audioCacheFileName, key, path, intent);
					}
				}
			}
			else if ("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");
				if (key != null && key.length() > 0 && (local || cache.containsKey(key))) {

					// Missing extras default to 0. The counts are cast to int for setProgress; for
					// example, 250000 of 1000000 bytes shows a quarter-full bar.
					long bytesRead = intent.getLongExtra("com.oblerix.djaktakbsaloans.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.oblerix.djaktakbsaloans.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH");

					String fileDesc = "";
					if (path != null) {
						fileDesc = getFileName(path);
					}

					NotificationCompat.Builder builder = getNotificationBuilder()
							.setContentText(fileDesc)
							.setProgress((int)totalBytes, (int)bytesRead, false);

					// Update existing notification
					Notification notification = builder.build();
					// Using the foreground notification's id replaces that notification in place
					// instead of adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");
				if (key != null && key.length() > 0 && (local || cache.containsKey(key))) {

					cache.setStatus(key, CacheItemStatus.CANCELLED);

					// The status is updated for any matching key, but the active count drops only
					// for local or pending downloads, so a download is not counted twice.
					if (local || isPending(key)) {

						removePendingDownload(key);

						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
			else if ("com.oblerix.djaktakbsaloans.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI");
				if (key != null && key.length() > 0 && (local || cache.containsKey(key))) {

					cache.setStatus(key, CacheItemStatus.ERROR);

					String message = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.ERROR_MESSAGE");
					// With no message, notifyError sends an ERROR broadcast whose FILE is empty.
					if (message == null || message.length() == 0) {
						notifyError();
					}
					else {
						Intent i = new Intent();
						i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// As notifyErrorFor sends it: the message in ERROR_MESSAGE, the key in FILE.
						i.putExtra("com.oblerix.djaktakbsaloans.extra.ERROR_MESSAGE", message);
						i.putExtra("com.oblerix.djaktakbsaloans.extra.FILE", key);
						localBroadcastManager.sendBroadcast(i);
					}

					if (local || isPending(key)) {

						removePendingDownload(key);

						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		/**
		 * Each outcome is ignored unless FILENAME equals savingFileName. Only SAVED moves
		 * lastSavedTime, so after a cancel or error the map stays unsaved and the next
		 * saveCurrentCache tries again; every outcome then starts any queued load.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.oblerix.djaktakbsaloans.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				// Remember when the cache was last saved, to detect later changes
				lastSavedTime = System.currentTimeMillis();

				Intent i = new Intent();
				i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);

				i.putExtra("com.oblerix.djaktakbsaloans.extra.FILENAME", fileName);
				localBroadcastManager.sendBroadcast(i);

				// Clearing the name lets a later save of the same name go ahead.
				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				notifyCancelled(fileName);

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) {
					return;
				}

				notifyError();

				savingFileName = "";

				if (queuedFileName != null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		/**
		 * Merge loads go to mergeAndDeleteCache. A plain load is applied only if its name is still
		 * current, so a load for a cache the user has since left is dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.MERGE_AND_DELETE", false);

					if (mergeAndDelete) {
						if (mergeAndDeleteCache(fileName)) {
							lastChangeTime = System.currentTimeMillis();

							notifyLoaded(fileName);
						}
					}
					else {
						if (fileName.equals(currentFileName)) {
							// switchCache takes the map registered under this name; if it is a
							// different object from the one in use, the in-use entries are merged
							// into it.
							switchCache(fileName, true);

							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}

							lastChangeTime = System.currentTimeMillis();
							notifyLoaded(fileName);

							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				// Only the load recorded in loadingFileName is reported as cancelled.
				if (fileName == null || !fileName.equals(loadingFileName)) {
					return;
				}

				if (fileName != null) {
					notifyCancelled(fileName);
				}

				loadingFileName = "";
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.MERGE_AND_DELETE", false);

				// For a merge load, the missing file is remembered so mergeCache will not ask for
				// it again; for a plain load, an ERROR broadcast is sent only if it is the load in
				// progress.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName == null || !fileName.equals(loadingFileName)) {
						return;
					}

					notifyError();

					loadingFileName = "";
				}
			}
			else if ("com.oblerix.djaktakbsaloans.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.oblerix.djaktakbsaloans.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.oblerix.djaktakbsaloans.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are dropped without a broadcast.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {

					notifyError();

					loadingFileName = "";
				}
			}
		}
	}

	private void startForegroundNotification(Notification notification) {
		// Every call reuses the same notification id, so a second download replaces the
		// notification rather than adding one.
		++activeDownloads;

		startForeground(R.id.audio_download_notification, notification);
	}



















	public static void registerCache(String fileName, AudioCacheMap cache) {
		// An empty or null name is ignored; a null map removes the entry. Because the registry is
		// static, entries outlive this instance.
		if (fileName != null && fileName.length() > 0) {

			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}

			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				}
				else {
					caches.remove(fileName);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String fileName) {
		// Returns null for an empty name or before anything has been registered.
		if (fileName != null && fileName.length() > 0 && caches != null) {
			return caches.get(fileName);
		}

		return null;
	}

	final void startLoader(String fileName) {
		// The name is recorded before the loader starts, so its result can be matched; a queued
		// request for the same name is then dropped.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra("com.oblerix.djaktakbsaloans.extra.FILENAME", fileName);

			loadingFileName = fileName;

			startService(i);

			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}
	
	private static void markNotFound(Context context, String fileName) {
		// Writes "notfound_" plus the name to the same private preferences file and key that
		// mergeCache reads; apply writes in the background.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private void startUpdater(String cacheFileName, String key, String path, Intent originalIntent) {
		// Runs only when all three values are non-empty. All extras of the downloader's result are
		// copied, and then the map name, key and path are set on top.
		if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent i = new Intent("com.oblerix.djaktakbsaloans.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (originalIntent != null) {
				i.putExtras(originalIntent.getExtras());
			}

			i.putExtra("com.oblerix.djaktakbsaloans.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			i.putExtra("com.oblerix.djaktakbsaloans.extra.KEY", key);
			i.putExtra("com.oblerix.djaktakbsaloans.extra.PATH", path);
			// ContextCompat uses startForegroundService on API 26 and later and startService
			// before that.
			ContextCompat.startForegroundService(this, i);
		}
}

	private void saveCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			// A second request for the name already being saved is skipped until the saver reports
			// a result.
			if (!fileName.equals(savingFileName)) {

				Intent i = new Intent(this, AudioCacheSaver.class);

				// Register the cache so it can be found when the
				// asynchronous save operation runs
				registerCache(fileName, cache);

				i.putExtra("com.oblerix.djaktakbsaloans.extra.FILENAME", fileName);

				// Set before the start so that only this name's result is accepted by
				// AudioCacheSaverReceiver.
				savingFileName = fileName;

				ContextCompat.startForegroundService(this, i);
			}
		}
	}

	private void saveCurrentCache() {
		// Runs only after a change since the last save; with no cache opened, saveCache ignores
		// the empty name.
		if (isUnsaved()) {
			saveCache(currentFileName, cache);
		}
	}

	private void saveCacheFor(String fileName) {
		// Saves the map in use under whatever name is given, which is not always currentFileName,
		// as with SAVE_CACHE and an explicit FILENAME.
		saveCache(fileName, cache);
	}

	private void notifyAlreadyInCache(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI", key);
		i.putExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Used by both the downloader and updater receivers; FROM_URI carries the key and TO_PATH the
	 * file path.
	 */
	void notifyDownloaded(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI", key);
		i.putExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	void notifyDeleted(String key, String path) {
		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.oblerix.djaktakbsaloans.extra.FROM_URI", key);
		i.putExtra("com.oblerix.djaktakbsaloans.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(i);
	}

	void notifyLoaded(String fileName) {
		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.oblerix.djaktakbsaloans.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(i);
	}

	void notifyCancelled(String fileName) {
		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.oblerix.djaktakbsaloans.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(i);
	}

	void notifyError() {

		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// An empty FILE means the error is not tied to a single key, as with save and load
		// failures.
		i.putExtra("com.oblerix.djaktakbsaloans.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	void notifyErrorFor(String fileName, String message) {

		Intent i = new Intent();
		i.setAction("com.oblerix.djaktakbsaloans.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.oblerix.djaktakbsaloans.extra.ERROR_MESSAGE", message);
		i.putExtra("com.oblerix.djaktakbsaloans.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(i);
	}

	static String getFileName(String path) {
		// Cuts at the last '/', or, if there is none, at the last '\\'. For example,
		// "a/b/song.mp3" gives "song.mp3" and "C:\\x\\y.ogg" gives "y.ogg"; a path with no
		// separator comes back unchanged.
		if (path == null) {
			return "";
		}

		int pos = path.lastIndexOf('/');
		if (pos < 0) {
			pos = path.lastIndexOf('\\');
		}

		if (pos >= 0) {
			path = path.substring(pos + 1);
		}

		return path;
	}

	private boolean isUnsaved() {
		// Both times start at 0, so a fresh service reports nothing unsaved. For example, a change
		// at 5000 after a save at 4000 gives true, and a save at 6000 makes it false until the
		// next change.
		return (lastChangeTime > lastSavedTime);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so setContentText and setProgress calls change the shared
		// builder. It is ongoing and alerts once, on the channel created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}

		return notificationBuilder;
	}

	/**
	 * Keys of downloads this service is waiting on. The set is created on first add and reset to
	 * null when emptied; isPending handles the null case.
	 */
	private Set<String> pendingDownloads;

	private void addPendingDownload(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(fileName);
	}

	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	boolean isPending(String fileName) {
		return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
	}

	private void onDownloadFinished() {
		// For example, two started downloads give a count of 2. The first to finish leaves 1 and
		// keeps the notification; the second reaches 0, saves the map if changed, and removes the
		// notification.
		--activeDownloads;

		// Check to see if ready to kill active notifications
		if (activeDownloads <= 0) {
			activeDownloads = 0;

			// Save the cache if necessary.
			saveCurrentCache();

			stopForeground(true);
		}
	}

	/**
	 * With no map registered under the name, a fresh map is registered and filled by the loader;
	 * otherwise the registered map becomes current. With merge, the previous map's entries are
	 * merged into the new current map. currentFileName is set in both cases.
	 */
	private void switchCache(final String fileName, boolean merge) {
		AudioCacheMap newCache = getCache(fileName);
		if (newCache == null) {
			AudioCacheMap previous = cache;

			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, evictionListener);
			cache.statusListener = statusListener;

			// A fresh map starts empty, so merging keeps the earlier entries until the loader
			// fills it from disk.
			if (merge && previous != null) {
				cache.merge(previous);
			}

			// Register the new cache
			registerCache(fileName, cache);

			// Now load its contents from disk
			startLoader(fileName);
		}
		else {
			// A map taken from the registry may carry another instance's listeners or none, so
			// this service's listeners are attached before it becomes current.
			newCache.evictionListener = evictionListener;
			newCache.statusListener = statusListener;

			if (merge && cache != null) {
				if (newCache != cache) {
					newCache.merge(cache);
				}
			}

			cache = newCache;
		}

		currentFileName = fileName;
	}

	private boolean mergeAndDeleteCache(String fileName) {
		// Returns false, with nothing changed, when the name is current or has no registered map.
		// Otherwise the loaded map takes in the current entries, becomes current and is registered
		// under currentFileName, while currentFileName itself is unchanged.
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(currentFileName)) {

				AudioCacheMap loadedCache = getCache(fileName);
				if (loadedCache != null) {

					if (loadedCache != null) {
						// Attach this service's listeners to the loaded map
						loadedCache.evictionListener = evictionListener;
						loadedCache.statusListener = statusListener;

						if (loadedCache != cache && cache != null) {
							loadedCache.merge(cache);
						}

						cache = loadedCache;

						// Register the merged cache under the current file name
						registerCache(currentFileName, cache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory; the delete result is not used.
					final File file = getFileStreamPath(fileName);
					final String path = file.getAbsolutePath();
					if (file.exists()) {
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								// Nothing to do
							}
						});
						task.execute(path);
					}

					// Marking the name not found and dropping it from the registry keeps
					// mergeCache from loading this file again.
					markNotFound(this, fileName);

					if (fileName != null && fileName.length() > 0 && caches != null) {
						caches.remove(fileName);
					}

					return true;
				}
			}
		}

		return false;
	}
}
