/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each request records a LoadStatus through
 * setStatus. setStatus keeps the status in a field and also writes it to private shared
 * preferences, so static readers such as isExpanding can check progress from any context. A
 * successful load or expand leaves its result in the static currentPlaylist, which a later expand
 * or save reads. Expanding can also save right after. Cancel requests are caught in
 * onStartCommand, which marks the service and its active store or builder as cancelled while a job
 * is still running.
 */
package com.oblerix.djaktakbsaloans;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@code IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Every action name is this prefix plus a suffix. getActionPrefix hands it out so other code
	 * can build matching names.
	 */
	protected static final String ACTION_PREFIX = "com.oblerix.djaktakbsaloans.Audioplayer_1590344611_2663f12f24.PlaylistManager.";
	
	protected static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";  // Filename in extra
	protected static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND"; // Resource ids in extra
	protected static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE"; //  Filename in extra
	protected static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL"; //  No extras
	
	protected static final String EXTRA_FILENAME = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILENAME";  // String
	/**
	 * When this extra is absent it is read as 86400000, so only an explicit 0 turns the age check
	 * off. createLoadIntent puts 0.
	 */
	protected static final String EXTRA_MAX_AGE = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.MAX_AGE_MILLISECS";  // long (millisecs), 0 if no age limit
	protected static final String EXTRA_STATUS = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.STATUS";  // String (LoadStatus name)
	protected static final String EXTRA_VALUE_SAVE_AFTER_EXPANDING = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // boolean, save playlist after expanding
	
	protected static final String EXTRA_FILES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	protected static final String BROADCAST_PREFIX = "com.oblerix.djaktakbsaloans.Audioplayer_1590344611_2663f12f24.PlaylistManager.broadcast.";
	protected static final String EXTRA_PLAYLIST_ID = "com.oblerix.djaktakbsaloans.PlaylistManager.extra.PLAYLIST_ID"; // String
	
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Sends the local result broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Preferences file holding the status
	private static final String STATUS_PREFERENCES = "com.oblerix.djaktakbsaloans.Audioplayer_1590344611_2663f12f24.PlaylistManager";
	
	/**
	 * Key under which setStatus writes the status name and readStatus reads it back.
	 */
	protected static final String PREFERENCE_STATUS = "STATUS";
	
	// The current status
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * volatile because onStartCommand and onDestroy run on the main thread and mark these workers
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	/**
	 * Shared across instances and threads. It is set by a successful load or expand and by
	 * setCurrentPlaylist, and it is read as the source for expand and as the playlist for save.
	 */
	private static Playlist currentPlaylist;
	
	// Set when service gets push to cancel the current operation
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so any file that loads without
	 * failing is accepted.
	 */
	protected static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
		
	}
	
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1590344611_2663f12f24_PlaylistManager");
		
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. Only
	 * NOT_FOUND, ERROR_LOADING, STALE and FRESH are set here; on cancel the status stays as the
	 * caller left it.
	 */
	private Playlist loadPlaylist(String filename, long stale) {
		Playlist playlist = null;
		
		this.playlistStore = new Playlist.PlaylistFile();
		if (this.playlistStore == null)
			return playlist;
		
		try {
			// The time is taken before the load, so a file's age is measured from when the request
			// started rather than from after the read.
			long millis = System.currentTimeMillis();
			this.playlistStore.load(this, filename);
			
			if (!this.playlistStore.isCancelled()) {
				if (!this.playlistStore.hasFailed()) {
					
					// Example: with stale 1000 and a timestamp 1500 ms before millis, age is 1500
					// and the status is STALE. A timestamp in the future gives a negative age and
					// is also STALE. With stale 0 the check is skipped.
					long age = millis - this.playlistStore.timestamp;
					if (stale > 0 && (age < 0 || age > stale)) {
						setStatus(LoadStatus.STALE);
					}
					else {
						// Only a fresh playlist is returned. AudioService is told of it before the
						// caller has checked whether the request was cancelled.
						playlist = this.playlistStore.getPlaylist(this);
						setStatus(LoadStatus.FRESH);
						
						//Set the current playlist.
						AudioService.onPlaylistLoaded(playlist); 
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			// This catch comes before IOException because FileNotFoundException is a subclass of
			// it, which gives a missing file its own status.
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	// Preferences
	
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCE_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a LoadStatus
				// name. When nothing has been stored yet, UNKNOWN is returned.
				status = LoadStatus.valueOf(preferences.getString(PREFERENCE_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty name, is rejected before any store is made. The
		// method sets ERROR_SAVING and sends an error broadcast that carries the filename only
		// when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set before writing, so isSavingOrExpanding reports true and onDestroy leaves this store
		// running.
		setStatus(LoadStatus.SAVING);
		
		this.playlistStore = new Playlist.PlaylistFile(playlist);
		if (this.playlistStore == null) {
			return;
		}
		
		try {
			this.playlistStore.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Preferences
	
	private void setStatus(LoadStatus status) {
		// The field feeds broadcastError and onDestroy. The preference copy is what the static
		// readers see.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String keyName, LoadStatus value) {
		
		final SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(keyName, value.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at call time, so callers must set the failing status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		
		LoadStatus status = readStatus(context);
		if (status == LoadStatus.EXPANDING) {
			expanding = true;
		}
		
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		
		LoadStatus status = readStatus(context);
		if (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		
		LoadStatus status = readStatus(context);
		if (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		
		return savingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be ready before any intent is handled, since every result path sends its
		// broadcast through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives. onHandleIntent would only see it after the current job finished.
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any pending or running worker.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued for onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cut off here. A store is cancelled only while it is pending
		// or running.
		if (this.status != LoadStatus.SAVING) {
			if (this.playlistStore != null) {
				if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
					this.playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
			}
		}
		if (this.playlistBuilder != null) {
			if (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()) {
				this.playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is written before the extras are checked, so other components see the
				// service as busy right away.
				setStatus(LoadStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Abort if the service or one of the workers was cancelled
					boolean abort = cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled());
					
					if (abort) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Broadcast playlist was successfully loaded
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					}
					else {
						// Broadcast playlist was NOT successfully loaded
						final Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notificationIntent.putExtra(EXTRA_STATUS, status.name());
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notificationIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				
				String playlistId = null;
				
				// Expanding works only on the playlist that a load or expand left in
				// currentPlaylist. With none, it fails at once.
				Playlist source = currentPlaylist;
				
				if (source == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);							
					broadcastError(null, null);
				}
				else {
					playlistId = source.id;
					
					// A missing resource id extra defaults to 0, which getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test. savePlaylist then sets ERROR_SAVING and
					// broadcasts an error instead of saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_VALUE_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Held in the field so a cancel in onStartCommand or onDestroy can
							// reach the builder while addTracks and build run.
							this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
							
							if (this.playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								Playlist.PlaylistBuilder builder = this.playlistBuilder;
								// Metadata is copied from the source playlist; only the tracks
								// come from the resource arrays.
								builder.author = source.author;
								builder.imageUrl = source.imageUrl;
								builder.description = source.description;
								builder.created = source.created;
								expandedPlaylist = builder.
										addTracks(files, titles, descriptions, trackTypes).
										build();
							}
						}
					}
					
					// Checked after build, so a cancel during building wins over any result build
					// returned.
					boolean abort = this.playlistBuilder != null && this.playlistBuilder.isCancelled();
					
					if (abort) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(LoadStatus.EXPANDED);
						
						// AudioService hears of the new playlist before the broadcast and before
						// currentPlaylist changes.
						AudioService.onPlaylistExpanded(expandedPlaylist); 
						
						if (expandedPlaylist != null) {
							// Broadcast playlist was successfully expanded
							final Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = expandedPlaylist;
							
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
						
						// Saving runs after EXPANDED is broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set here and again inside savePlaylist. A null currentPlaylist or
				// filename ends as ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
		
	}
}
