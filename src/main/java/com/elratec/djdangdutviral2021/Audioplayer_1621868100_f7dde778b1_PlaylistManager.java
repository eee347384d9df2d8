/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static queries can read progress from
 * any component without a service instance. A successful load or expand publishes its playlist
 * through the static current-playlist holder before broadcasting, and a save writes whatever that
 * holder contains. A cancel request is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service; onDestroy flags unfinished work the
 * same way, leaving the loader alone while a save is in progress.
 */
package com.elratec.djdangdutviral2021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1621868100_f7dde778b1_PlaylistManager extends IntentService {
    /**
     * Requested actions, dispatched by string match in onHandleIntent; CANCEL is acted on in
     * onStartCommand instead, and only LOAD has an intent factory in this class.
     */
    private static final String ACTION_LOAD =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions reporting each outcome; NOT_LOADED and ERROR carry EXTRA_STATUS with
     * the status name at the moment of sending, so receivers can tell, for example, STALE from
     * NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on requests to the service and on the broadcasts it sends back.
     */
    private static final String EXTRA_FILENAME =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.elratec.djdangdutviral2021.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file holding the last status under PREF_STATUS as an enum name, which
     * lets getStatus read it from any context even when the service is not running.
     */
    private static final String PREFS_NAME =
            "com.elratec.djdangdutviral2021.Audioplayer_1621868100_f7dde778b1.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance within the process; LOAD and EXPAND
     * replace it, while SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write these while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and never cleared in this class, so it also applies to any later
     * request handled by the same instance.
     */
    private volatile boolean cancelled;
    /**
     * setStatus is the only writer, which keeps this value and the persisted one in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1621868100_f7dde778b1_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1621868100_f7dde778b1_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist from the
     * given file, without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its age; an intent lacking
        // this extra would get DAY_IN_MILLIS in onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1621868100_f7dde778b1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for stale, missing, failed or cancelled loads; callers read the reason from
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            // Taken before loading, so age is measured from when the request began rather than
            // when reading finished.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // A cancelled load leaves the result null without changing the status, for the
            // caller to set; a failed one ends in ERROR_LOADING.
            if (!playlistLoader.isCancelled() &&
                    (playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED)) {
                // Playlist successfully loaded.
                long age = now - playlistLoader.timestamp;

                // Example: with maxAge of one day (86,400,000 ms) and a file stamped two days
                // earlier, age is 172,800,000, so it is STALE; a timestamp later than now gives a
                // negative age, also STALE; maxAge 0 accepts any age.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    // Playlist is not stale.
                    playlist = new Playlist(playlistLoader, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before the playlist is stored as current and before the
                    // loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // Loaded playlist is stale.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is caught ahead of IOException, which it extends, so a missing
            // file gets its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; it needs only a context, not a running
     * service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other components open the same preferences file the status is stored in.
     */
    public static String getPrefsName() {
        return PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1621868100_f7dde778b1_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a loader wrapping it; a null playlist or a null or empty
     * filename skips the write and reports ERROR_SAVING. Success sends PLAYLIST_SAVED, failure the
     * ERROR broadcast with the filename.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field; onDestroy does not flag it because status is SAVING
            // while it runs.
            playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // Returning here skips the error reporting below, which is reached only after an
                // IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory value is set first, so broadcastError and the NOT_LOADED broadcast send the
     * same status that was persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so each status is on storage before the worker thread moves
     * on and components polling getStatus see the steps in order.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefseditor = sharedPrefs.edit();
            if (prefseditor != null) {
                prefseditor.putString(key, value.name());
                prefseditor.commit();
            }
        }
    }

    /**
     * Attaches the filename or playlist id only when non-null, so expand errors carry the id and
     * load or save errors the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last recorded step even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled; the SAVING check keeps a save,
        // which also uses playlistLoader, from being flagged.
        if (status != PlaylistStatus.SAVING &&
                (playlistLoader != null &&
                        (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                                playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its working status first, so getStatus reports LOADING, EXPANDING or
        // SAVING while the request runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always sets 0,
                // which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Any cancel signal wins over the load result, including a flag set before
                    // loading began; a loaded playlist is then dropped and CANCELLED_LOADING
                    // reported.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored as current before sending, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Captured once so the whole expansion works on one playlist even if the static
                // holder changes meanwhile.
                final Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // rather than writing.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;

                    // A cancel that arrived before this request skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Held in the field so a cancel can reach it; metadata is copied from
                            // the original, while tracks come from four parallel string-array
                            // resources whose ids default to 0 when the extras are absent.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            String[] trackFiles = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.author = originalPlaylist.author;
                            playlistExpander.description = originalPlaylist.description;
                            playlistExpander.url = originalPlaylist.url;
                            playlistExpander.version = originalPlaylist.version;
                            playlist = playlistExpander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }

                    // Checked after building, so a cancel during expansion discards the result
                    // even when a playlist was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, and is called before the
                        // expanded one replaces it as current.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        // The EXPANDED broadcast goes out first; status then moves on to SAVING
                        // and to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent is delivered, rather than waiting
            // behind the request the worker thread is processing.
            if (ACTION_CANCEL.equals(action)) {
                // Handled here, outside the queue of the worker thread.
                cancelled = true;

                if (playlistLoader != null) {
                    // onHandleIntent checks isCancelled on this loader after the load returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // onDestroy then flags any load or expansion still pending or running.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
