package com.belnoRex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The service that loads, expands, and saves playlists.
 *
 */
public class Audioplayer_1614816812_45b4a5d01d_PlaylistManager extends IntentService {

	/**
	 * Read from onDestroy and broadcastError; setStatus also writes it to shared preferences, so
	 * other components see it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance. LOAD and EXPAND replace it; EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	//This will immediately stop an expansion, but it won't actually
	//stop the service until its IntentQueue is flushed.
	private volatile boolean cancelled;

	//Action to do on a playlist file
	private static final String M_PREFIX = "com.example.songsapp.Audioplayer_1614816812_45b4a5d01d.PlaylistManager.";
	private static final String ACTION_LOAD = M_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = M_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = M_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = M_PREFIX + "action.CANCEL";

	//Broadcast Actions
	static final String BROADCAST_PREFIX = M_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	//Extras
	private static final String EXTRA_PREFIX = "com.example.songsapp.PlaylistManager.extra.";
	// Use this for the filename within storage
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Milliseconds, Zero for no max.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";

	/**
	 * Broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1614816812_45b4a5d01d_PlaylistManager() {
		super("Audioplayer_1614816812_45b4a5d01d_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check. onHandleIntent uses 24 hours only when the
	 * extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1614816812_45b4a5d01d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the filename, discarding anything older than maxAge. Sets
	 * the Status of the Playlist Manager.
	 *
	 * @param filename
	 * @param maxAge
	 * @return the Playlist, or null If <code>filename</code> does not
	 * exist, or it is older than <code>maxAge</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.phase == Playlist.PlaylistLoader.LoadPhase.FINISHED) {
					// As a "risk management" measure, we will return a null Playlist
					// here even if the loader finished. This should never happen,
					// but the client code can't handle a 0-track Playlist
					// properly. Without that check, the client code would think
					// the playlist loaded correctly. We want the client code to
					// know there was a problem.
				} else {
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 (24 h) and a timestamp 25 h old gives age
					// 90,000,000, which is STALE and returns null. A timestamp in the future gives
					// a negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						//store the current playlist in-memory for resiliance
						AudioService.storePlaylist(p);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				p = null;
			} catch (IOException e) {
				// if an exception is thrown here, it is probably because of
				// an error reading the file on disk, probably due to
				// an i/o error or a file corrupted by a an incomplete write
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}
		}
		return p;
	}

	/**
	 * Gets the last known status of the playlist manager. There is no
	 * guarantee that the status has not changed since it was saved.
	 *
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing is stored. valueOf only accepts constant names, and setStatus
		// stores exactly those.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the STATUS key must match saveExtra.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.example.songsapp.Audioplayer_1614816812_45b4a5d01d.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus
						.valueOf(prefs.getString("STATUS", status.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return M_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1614816812_45b4a5d01d_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false for a null playlist, a null or empty filename, or an IOException; each ends
		// as ERROR_SAVING plus an error broadcast.
		boolean success = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces this.loader, so onDestroy and CANCEL then act on the saving loader.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				} else {
					try {
						loader.save(this, filename);
						success = true;
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						// the problem is probably due to i/o error
						// writing the file to disk
					}
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field and the preferences are both updated on every change. commit() writes
	 * synchronously on the worker thread before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveExtra("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void saveExtra(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.example.songsapp.Audioplayer_1614816812_45b4a5d01d.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		//Broadcast an error.
		//The intent can include a filename and playlistID, either of which may be null.
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the failure status before calling this.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tests whether the playlist manager thinks it is already expanding,
	 * based on its most recent status.
	 *
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, not this instance's field, so it also works when the service
		// is not running.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never marked INTERRUPTED. A running expansion is still cancelled.
		if (status == PlaylistStatus.SAVING) {
			// don't interrupt a save
		} else {
			if (loader != null
					&&
					(loader.phase == Playlist.PlaylistLoader.LoadPhase.LOADING
							|| loader.phase == Playlist.PlaylistLoader.LoadPhase.PARSING)) {
				loader.phase = Playlist.PlaylistLoader.LoadPhase.INTERRUPTED;
			}
		}
		if (expander != null && (expander.phase == Playlist.PlaylistExpander.ExpandPhase.EXPANDING
				||
				expander.phase == Playlist.PlaylistExpander.ExpandPhase.DOWNLOADING_AND_WRITING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				boolean fail = false;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// Checked after the load, because CANCEL is handled on the main thread in
					// onStartCommand and can flag the loader or expander while this load runs.
					if (cancelled
							||
							(loader != null && loader.isCancelled())
							||
							(expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p == null) {
							fail = true;//can't load
						} else {
							//Notify that it loaded
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							Audioplayer_1614816812_45b4a5d01d_PlaylistManager.currentPlaylist = p;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
				// Reached only when loading returned null without cancellation; EXTRA_STATUS then
				// carries the reason loadPlaylist set.
				if (fail) {
					// Notify that it did not load
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					Playlist expanded = null;
					// All four array ids must be supplied; 0 is not a valid resource id for
					// getStringArray.
					final int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename (null) still honours the extra; savePlaylist then ends in
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist == null) {
							// error
							expanded = null;
						} else {
							Resources res = getResources();
							if (res == null) {
								//error
								expanded = null;
							} else {
								expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
								if (expander == null) {
									//error
									expanded = null;
								} else {
									String[] files = res.getStringArray(fileRes);
									String[] titles = res.getStringArray(titlesRes);
									String[] descriptions = res
											.getStringArray(descriptionsRes);
									String[] trackTypesArray = res
											.getStringArray(trackTypesRes);
									// Carries the source playlist's settings into the expansion.
									expander.directory = playlist.directory;
									expander.mode = playlist.mode;
									expander.fileExtension = playlist.fileExtension;
									expander.options = playlist.options;
									expanded = expander.expand(files, titles,
											descriptions, trackTypesArray
									).toPlaylist();
								}
							}
						}
					}
					// Checked after expand because CANCEL can call expander.cancel() from the main
					// thread during expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//expanded is null
						broadcastError(null, playlistId);
					} else {
						//if we expanded successfully, expanded is not null
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the original playlist, not the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							//expanded is a new playlist
							// update current playlist
							//notify that a new expanded playlist has been created
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before saving, so receivers and
							// later SAVE intents use the expanded playlist.
							Audioplayer_1614816812_45b4a5d01d_PlaylistManager.currentPlaylist = expanded;
							localIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id);
							broadcaster.sendBroadcast(localIntent);
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast; a failure here changes the
								// status to ERROR_SAVING and sends an error broadcast.
								savePlaylist(expanded, filename);
							} else {
								//just have this expanded Playlist in memory
							}
						} else {
							//expanded is null
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Persisted before the lookup, so isSavingOrExpanding is true even while the
				// playlist is read.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so CANCEL takes effect at once instead of waiting behind queued
	 * intents. The intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				//cancel anything immediately
				if (loader != null) {
					loader.phase = Playlist.PlaylistLoader.LoadPhase.INTERRUPTED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
