/*
 * Loads, expands and saves playlists as an IntentService, so each intent runs in turn on one
 * worker thread. Progress is written as a PlaylistStatus name to private SharedPreferences. Other
 * components poll that state through the static read helpers, and results and errors go out as
 * local broadcasts. The playlist in use lives in a static field: loading and expanding replace it,
 * and expanding and saving read it. Cancel intents arrive through onStartCommand on the main
 * thread. There they set volatile flags and task states that the worker checks after each long
 * step.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550588_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; it is replaced before the LOADED and EXPANDED
	 * broadcasts so receivers can read the new playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String NAME_PREFIX =
			"com.dj.musik.remix.munduralon.viral.mothere.Audio550588.PlaylistManager.";
	private static final String ACTION =
			"com.dj.musik.remix.munduralon.viral.mothere.Audio550588.PlaylistManager.action.";
	private static final String BROADCAST =
			"com.dj.musik.remix.munduralon.viral.mothere.Audio550588.PlaylistManager.broadcast.";
	/**
	 * Name of the SharedPreferences file whose "STATUS" key holds the status that setStatus writes
	 * and readStatus reads.
	 */
	private static final String PREFS =
			"com.dj.musik.remix.munduralon.viral.mothere.Audio550588.PlaylistManager";
	
	/**
	 * Package-visible so callers can build a cancel intent. It still passes through
	 * super.onStartCommand and is queued, but onHandleIntent has no branch for it.
	 */
	static final String ACTION_CANCEL = ACTION + "CANCEL";
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_SAVE = ACTION + "SAVE";

	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

	/**
	 * Extra keys use their own prefix, separate from the action and broadcast names.
	 */
	private static final String EXTRA_PROPERTIES_PREFIX =
			"com.dj.musik.remix.munduralon.viral.mothere.PlaylistManager.extra.";
	
    private static final String EXTRA_FILENAME = EXTRA_PROPERTIES_PREFIX + "FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PROPERTIES_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PROPERTIES_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PROPERTIES_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PROPERTIES_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PROPERTIES_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PROPERTIES_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PROPERTIES_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PROPERTIES_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while main-thread callbacks such as onDestroy
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in a field so cancel handling and onDestroy can reach the task that the worker is
	 * currently running.
	 */
	private volatile Playlist.PlaylistFileTask playlistFileTask;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return NAME_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default applies
	 * only when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio550588_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus returnState = PlaylistStatus.UNKNOWN;
		
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	returnState = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnState;
	}
	
    public Audio550588_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio550588_PlaylistManager");
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
    	// Obtained here because it needs the service's own context; every broadcast method depends
    	// on it.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel current tasks
		if (playlistFileTask != null && status != PlaylistStatus.SAVING) {
			if (playlistFileTask.isRunning() || playlistFileTask.isPending()) {
				playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation, so pollers see the request even when it fails
			// at once.
			this.setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeInMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_IN_MILLISECS, 1000l * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
			// Cancellation is only checked after the load returns; a cancelled load reports
			// CANCELLED_LOADING as an error, not NOT_LOADED.
			if (cancelled ||
					((this.playlistFileTask != null && this.playlistFileTask.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			broadcastPlaylist(playlist, filename);
		}
		else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so the whole expansion works from the same source.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String currentPlaylistId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean doSave = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else {
				Resources r = getResources();
				
				if (r != null) {
					this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
							sourcePlaylist.name);
				    if (this.playlistExpander != null) {
				    	String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder expander = this.playlistExpander;
						// The expanded playlist keeps the source's info, settings, options and
						// metadata; only the tracks come from the resource arrays.
						expander.info = sourcePlaylist.info;
						expander.settings = sourcePlaylist.settings;
						expander.options = sourcePlaylist.options;
						expander.metadata = sourcePlaylist.metadata;
						// The arrays are passed in the order files, titles, descriptions, track
						// types.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				    }
				}
			}

			if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the static playlist is replaced and EXPANDED is
				// broadcast with its id.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio550588_PlaylistManager.currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Saving runs on the same worker pass after the EXPANDED broadcast, so status goes
				// on to SAVING and then SAVED or ERROR_SAVING.
				if (doSave) {
					this.savePlaylist(playlist, filename);
				}
			}
			else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static playlist holds now; a null playlist or an empty filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches tasks while the worker is still busy with
        // an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFileTask != null) {
                	playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
		        // commit writes synchronously, so a readStatus call right after sees the new
		        // value.
		        editor.commit();
	        }
        }
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		boolean saved = false;
		// Stored in the field before writing so cancel handling can see it.
		playlistFileTask = new Playlist.PlaylistFileTask(playlist);
		if (playlistFileTask != null) {
			try {
				playlistFileTask.write(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			this.setStatus(PlaylistStatus.SAVED);
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		playlistFileTask = new Playlist.PlaylistFileTask();
		if (playlistFileTask != null) {
			try {
				long tick = System.currentTimeMillis();
				// Only the header is read first, so the file's timestamp can be checked before the
				// whole playlist is parsed.
				playlistFileTask.readHeader(this, filename);
				// Returns null; a failed read is ERROR_LOADING, which the NOT_LOADED broadcast
				// carries, and a cancelled one is left to the caller's cancellation check.
				if (playlistFileTask.isCancelled() || playlistFileTask.hasFailed()) {
					if (playlistFileTask.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// For example, a header written one hour ago against a one-day limit is fresh; a
				// timestamp in the future (negative age) counts as STALE.
				long age = tick - playlistFileTask.timestamp;
				if (maxAgeInMillisecs > 0l && (age < 0 || age > maxAgeInMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Reached only for a fresh file; FRESH is stored, and AudioService is told before
				// the caller broadcasts.
				playlist = playlistFileTask.readPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);	
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers reading getCurrentPlaylist see the loaded
            // playlist.
            Audio550588_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
        }
        else {
        	Intent intent = new Intent();
        	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
        }
	}
	
	/**
	 * Carries the current status name; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);
	}

}
