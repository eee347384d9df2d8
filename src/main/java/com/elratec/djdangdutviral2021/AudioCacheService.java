/*
 * Keeps an in-memory metadata map of cached audio files keyed by source URI and drives separate
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by
 * starting them with intents and listening for their local broadcasts. A download request marks
 * the item queued, assigns it a file path, starts the downloader and records the URI as pending.
 * The downloader's replies then update item status, the foreground progress notification and a
 * count of active downloads; when that count falls to zero the service saves changed metadata and
 * leaves the foreground. Saves and loads are sequenced through savingName, loadingName and
 * pendingLoad, so a load asked for during a save waits for the saver's reply. Maps are shared by
 * cache file name through a static table, and clients learn every outcome only through local
 * broadcasts whose actions start with the BROADCAST prefix.
 */
package com.elratec.djdangdutviral2021;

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
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call its public methods directly,
 * while started commands arrive through onStartCommand actions; both paths work on the same
 * cacheMap field and the same pending and counter state, all touched from receiver callbacks.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Actions the saver broadcasts back; AudioCacheSaverReceiver honours them only when the
     * EXTRA_FILENAME they carry equals savingName.
     */
    private static final String SAVER_SAVED = "com.elratec.djdangdutviral2021.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.elratec.djdangdutviral2021.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.elratec.djdangdutviral2021.AudioCacheSaver.broadcast.ERROR";
    /**
     * First constructor argument of each AudioCacheMap this class creates: in the field
     * initializer, in onCreate and in setCurrent.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Wall-clock millisecond stamps compared by hasUnsavedChanges. lastSaveTime moves only on a
     * SAVER_SAVED reply; lastChangeTime moves on each status callback and after a load or merge.
     * Both start at zero, so nothing counts as unsaved before the first change.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Intent keys for a download command to this service; download() puts the same keys on the
     * intent it sends to FileDownloader, and the downloader's broadcasts are read with them too.
     */
    private static final String ACTION_DOWNLOAD = "com.elratec.djdangdutviral2021.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "com.elratec.djdangdutviral2021.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elratec.djdangdutviral2021.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.elratec.djdangdutviral2021.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.elratec.djdangdutviral2021.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.elratec.djdangdutviral2021.extra.AUTOPLAY_INTENT";

    /**
     * Command action whose EXTRA_FROM_URI is passed to deleteCached.
     */
    private static final String ACTION_DELETE = "com.elratec.djdangdutviral2021.AudioCache.action.DELETE";
    /**
     * Prefix of every action this service broadcasts to clients; each of those intents also
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST = "com.elratec.djdangdutviral2021.AudioCache.broadcast";
    private static final String DOWNLOADING_BROADCAST =
            BROADCAST + ".DOWNLOADING";
    private static final String DOWNLOADED_BROADCAST =
            BROADCAST + ".DOWNLOADED";
    private static final String ALREADY_IN_CACHE_BROADCAST =
            BROADCAST + ".ALREADY_IN_CACHE";
    private static final String ERROR_BROADCAST =
            BROADCAST + ".ERROR";
    private static final String DELETED =
            BROADCAST + ".DELETED";
    private static final String LOADED_BROADCAST =
            BROADCAST + ".LOADED";
    private static final String CANCELLED_BROADCAST =
            BROADCAST + ".CANCELLED";
    private static final String SAVED_BROADCAST =
            BROADCAST + ".SAVED";

    /**
     * Sent by statusListener with the status enum's name in EXTRA_STATUS and the URI in
     * EXTRA_FILE.
     */
    private static final String STATUS_CHANGE =
            BROADCAST + ".STATUS_CHANGE";

    /**
     * Carries the source URI in error and status broadcasts.
     */
    private static final String EXTRA_FILE = "com.elratec.djdangdutviral2021.extra.FILE";
    private static final String EXTRA_STATUS = "com.elratec.djdangdutviral2021.extra.STATUS";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.elratec.djdangdutviral2021.extra.ERROR_MESSAGE";


    private static final String EXTRA_FILENAME =
            "com.elratec.djdangdutviral2021.extra.FILENAME";

    private static final String EXTRA_TIMESTAMP =
            "com.elratec.djdangdutviral2021.extra.TIMESTAMP";

    /**
     * download() puts currentName in this extra on the downloader intent, and
     * FileDownloaderReceiver reads the same key from downloader broadcasts to tell whether an
     * event belongs to the current map.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.elratec.djdangdutviral2021.extra.AUDIO_CACHE_FILENAME";
    /**
     * Keys for the URI and local path on intents to and from AudioCacheUpdater.
     */
    private static final String EXTRA_KEY = "com.elratec.djdangdutviral2021.extra.KEY";
    private static final String EXTRA_PATH = "com.elratec.djdangdutviral2021.extra.PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.elratec.djdangdutviral2021.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.elratec.djdangdutviral2021.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Loader flag: when true, the loaded map is folded into the current one and its file is
     * deleted instead of the map becoming current.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.elratec.djdangdutviral2021.extra.MERGE_AND_DELETE";
    /**
     * Byte counts read from downloader progress broadcasts and fed to the notification progress
     * bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.elratec.djdangdutviral2021.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elratec.djdangdutviral2021.extra.TOTAL_BYTES";

    /**
     * Actions FileDownloader broadcasts back, all handled by FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_BROADCAST = "com.elratec.djdangdutviral2021.FileDownloader.broadcast";
    private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER_BROADCAST + ".DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER_BROADCAST + ".DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = DOWNLOADER_BROADCAST + ".PROGRESS";
    private static final String DOWNLOADER_CANCELLED = DOWNLOADER_BROADCAST + ".CANCELLED";
    private static final String DOWNLOADER_ERROR = DOWNLOADER_BROADCAST + ".ERROR";

    /**
     * Actions AudioCacheLoader broadcasts back, handled by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST = "com.elratec.djdangdutviral2021.AudioCacheLoader.broadcast";
    private static final String LOADER_LOADED = LOADER_BROADCAST + ".LOADED";
    private static final String LOADER_FILE_NOT_FOUND = LOADER_BROADCAST + ".FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = LOADER_BROADCAST + ".CANCELLED";
    private static final String LOADER_ERROR = LOADER_BROADCAST + ".ERROR";

    /**
     * Actions AudioCacheUpdater broadcasts back, handled by AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_BROADCAST = "com.elratec.djdangdutviral2021.AudioCacheUpdater.broadcast";
    private static final String UPDATER_SAVED = UPDATER_BROADCAST + ".SAVED";
    private static final String UPDATER_CANCELLED = UPDATER_BROADCAST + ".CANCELLED";
    private static final String UPDATER_ERROR = UPDATER_BROADCAST + ".ERROR";
    /**
     * Sent to AudioCacheUpdater when a download finishes for a cache file other than the current
     * one, so that file's metadata can record the result.
     */
    private static final String ACTION_SET_DOWNLOADED =
            "com.elratec.djdangdutviral2021.AudioCacheUpdater.action.SET_DOWNLOADED";



    /**
     * URIs whose download has started but not yet finished. It is kept null rather than empty:
     * every removal site sets it back to null when the last entry goes, so all readers null-check
     * it. An ArraySet makes a repeated add harmless.
     */
    private Set<String> pendingUrls;
    private String savingName;  // will be nonblank during a save operation
    /**
     * Name of a cache file whose load is held back until the running save replies; empty when
     * none. Only the latest request is kept.
     */
    private String pendingLoad = "";

    /**
     * Set in onCreate; every receiver registration and every broadcast except the connectivity one
     * goes through this in-process manager.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file cacheMap belongs to, set by setCurrent. Save and load commands
     * without a file name fall back to it, and download() stamps it on downloader intents.
     */
    String currentName = "";
    private StatusListener listener;

    /**
     * Given to each map this service creates or adopts, so a map's removal result comes back here
     * as either a DELETED broadcast or an error broadcast with a localized message naming the
     * file.
     */
    private AudioCacheMap.RemoveListener removeCallback = new AudioCacheMap.RemoveListener() {
        @Override
        public final void onRemoveResult(String uriString, String filePath,
                                         boolean result) {
            if (result) {
                broadcastDeleted(uriString, filePath);
            } else {
                String errMsg = getString(R.string.unable_to_delete_file,
                        filePath);
                broadcastErrorMessage(uriString, errMsg);
            }
        }
    };

    /**
     * Exists before onCreate runs; onCreate replaces it only when it is null or the EMPTY
     * sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, removeCallback);



    /**
     * Number of downloads holding the foreground notification. Every path that lowers it clamps at
     * zero, and at zero it also saves changed metadata and calls stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Shared across instances and created lazily by registerMap, so it stays null until the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Channel id used both when creating the channel in onCreate and for the builder.
     */
    private static final String AUDIO_CACHE_CHANNEL = "audio_cache";
    /**
     * One builder reused for every notification, so a later setContentText or setProgress changes
     * what the next build shows.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private void showForegroundNotification(Notification notification) {
        // Every call raises the count, and each finished, cancelled or failed download of a
        // pending or current URI, or a download request that returns early, lowers it; the
        // notification is dropped only when the count reaches zero.
        activeDownloads++;
        // Progress updates post under this same id through notificationManager.notify, replacing
        // this notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the cache map for a file name, or removes it when the map is null.
     * @param cacheFileName file name the map belongs to
     * @param map the map to register, or null to remove the entry
     */
    public static void registerMap(String cacheFileName, AudioCacheMap map) {
        // Null or empty names are ignored, so no entry can exist under them; getCacheMap applies
        // the same check.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // The table is created on the first registration with a usable name.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,
                        AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(cacheFileName, map);
            } else {
                // A null map unregisters the name; the loader merge path uses this to drop the
                // merged file's entry.
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    private static final String PREFS_NAME = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Records a private boolean preference named NOTFOUND_PREFIX plus the file name; apply()
     * writes it asynchronously. Null or empty names leave the preferences untouched.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putBoolean(NOTFOUND_PREFIX + cacheFileName,
                            true);
                    prefEditor.apply();
                }
            }
        }

    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, which is given only the
     * file name. A repeat request while that name is already savingName is dropped. A request for
     * a different name replaces savingName, so only the later saver's reply is then accepted by
     * AudioCacheSaverReceiver.
     */
    private void startSaving(String cacheFileName, AudioCacheMap aMap) {
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                aMap != null) {
            if (!cacheFileName.equals(savingName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(cacheFileName, aMap);
                intent.putExtra(EXTRA_FILENAME,
                                cacheFileName);
                savingName = cacheFileName;
                // On API 26 and later the platform requires a service started this way to call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Gets a registered cache map based on cache filename
     * @param cacheFileName File from which to retrieve corresponding
     *                      metadata
     * @return a metadata map, or null if there is none
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        AudioCacheMap result = null;
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(cacheFileName);
            }
        }
        return result;
    }

    /**
     * Saves the cache metadata to persistent storage if there have been
     * changes since last save.
     */
    private void saveIfChanged() {
        // Saves only the current map under currentName; with an empty currentName, startSaving
        // does nothing.
        if (hasUnsavedChanges()) {
            startSaving(currentName, cacheMap);
        }
    }
    /**
     * Broadcasts an intent indicating that the uriString is already in cache
     * @param uriString The source URI of the audio file
     * @param filePath The path to the file where the audio is cached
     */
    private void broadcastAlreadyInCache(String uriString, String filePath) {
        // Sent by download() when the item is cached and its file still exists, instead of
        // starting a new download.
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Example: a status change at 1000 ms after a save reply at 900 ms gives true; the next
     * SAVER_SAVED stamps, say, 1200 ms and it turns false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each receiver field is non-null exactly while registered: onCreate creates and registers
     * only when null, and onDestroy unregisters and nulls.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NetworkChecker networkChecker;

    /**
     * Handles downloader events. Each one is acted on only when its cache file is the current one
     * or its URI already has an entry in cacheMap; other events are ignored here, except finished
     * downloads, which are forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // is this intended for the current cacheMap
            boolean isCurrent = (cacheFileName != null &&
                    cacheFileName.equals(currentName));

            // A DOWNLOADING event also adds the URI to pendingUrls, so its later finish, cancel or
            // error lowers activeDownloads even when the download was not started through
            // download().
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                        (isCurrent || cacheMap.contains(uriString))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);
                    addPending(uriString);
                    AudioCacheService.this.broadcastDownloading(uriString,
                            filePath);
                }
            }

            // For a finished download the URI is marked cached and DOWNLOADED, autoplay fires,
            // pending state and the counter are released and clients are told; events for other
            // cache files are then forwarded to the updater.
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrent || cacheMap.contains(uriString)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setCached(uriString, true);
                        cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);
                        // Autoplay sends the caller's PendingIntent; if the sender has cancelled
                        // it, playback is skipped quietly.
                        if (intent
                                .getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingUrls below, because
                        // isPending would then always report false.
                        boolean reduceDownloads = isCurrent ||
                                (isPending(uriString));
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uriString,
                                filePath);

                        // Only current-file or pending downloads held the counter, so only they
                        // release it. Example: two downloads running give a count of 2; the first
                        // finish leaves 1, and the second reaches 0, saves metadata and removes
                        // the notification.
                        if (reduceDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Non-current results are written into their own cache file's metadata by
                    // AudioCacheUpdater; when the URI is also in cacheMap, both the update above
                    // and this forwarding happen.
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    ACTION_SET_DOWNLOADED,
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Copying all extras keeps autoplay and the PendingIntent, so the
                            // updater's SAVED reply can still start playback, unless it was
                            // started above already.
                            updaterIntent.putExtras(intent.getExtras());
                            // cacheMap.contains(uriString) is exactly when the block above ran for
                            // a non-current event, so dropping the flag here keeps playback from
                            // starting twice.
                            if (cacheMap.contains(uriString)) {
                                updaterIntent.removeExtra(EXTRA_AUTOPLAY);
                            }
                            // Put after putExtras so these values replace the copied ones under
                            // the same keys.
                            updaterIntent.putExtra(
                                    EXTRA_AUDIO_CACHE_FILENAME,
                                    cacheFileName);
                            updaterIntent.putExtra(EXTRA_KEY,
                                    uriString);
                            updaterIntent.putExtra(EXTRA_PATH,
                                    filePath);

                            // send it to an updater service
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }

                    }
                }
            }

            // Progress events update only the notification; item status and the counter are
            // untouched.
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                        (isCurrent || cacheMap.contains(uriString))) {
                    long bytesRead =
                            intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes =
                            intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    // Shows just the file name: "/data/x/song.mp3" gives "song.mp3". A backslash
                    // is tried when there is no slash, and a path with neither is shown whole.
                    String shortName = "";
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filePath != null) {
                        shortName = filePath;
                        int lastSlash = filePath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = filePath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            shortName = filePath.substring(lastSlash + 1);
                        }
                    }
                    // When the total is missing it defaults to 0, and the platform shows no bar
                    // for a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) totalBytes, (int) bytesRead,
                                    false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);

                }
            }

            // Cancellation marks the item CANCELLED and releases the same pending entry and
            // counter as a finished download.
            if (DOWNLOADER_CANCELLED.equals(action)) {
                // cancelled also counts as finished
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                        (isCurrent || cacheMap.contains(uriString))) {
                    cacheMap.setStatus(uriString, CacheItem.Status.CANCELLED);

                    boolean reduceDownloads = isCurrent ||
                            (isPending(uriString));
                    if (pendingUrls != null) {
                        pendingUrls.remove(uriString);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (reduceDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An error marks the item ERROR, tells clients, then releases pending state and the
            // counter like the other endings.
            if (DOWNLOADER_ERROR.equals(action)) {
                String uriString = intent.getStringExtra(EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 &&
                        (isCurrent || cacheMap.contains(uriString))) {
                    cacheMap.setStatus(uriString, CacheItem.Status.ERROR);
                    String errorMessage =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message from the downloader the error broadcast carries it along with
                    // the URI; without one, the generic broadcastError is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ERROR_BROADCAST);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, uriString);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    boolean reduceDownloads = isCurrent ||
                            (isPending(uriString));
                    if (pendingUrls != null) {
                        pendingUrls.remove(uriString);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (reduceDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Accepts a reply only for the file in savingName, then clears savingName and starts any load
     * held back in pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null &&
                        cacheFileName.equals(savingName)) {
                    // Only a successful save moves lastSaveTime, so after a cancel or error the
                    // changes still count as unsaved and the next saveIfChanged retries.
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(cacheFileName);
                    savingName = "";

                    // savingName is cleared first because loadCache would otherwise park the name
                    // in pendingLoad again instead of starting the loader.
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            if (SAVER_CANCELLED.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null &&
                        cacheFileName.equals(savingName)) {
                    AudioCacheService.this.broadcastCancelled(cacheFileName);
                    savingName = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            if (SAVER_ERROR.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null &&
                        cacheFileName.equals(savingName)) {
                    AudioCacheService.this.broadcastError();
                    savingName = "";

                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies for the current file, for another file being loaded, and for
     * merge-and-delete loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED reply carries the file name; empty or missing names are ignored.
            if (LOADER_LOADED.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge-and-delete adopts the loaded file's registered map as the current
                        // map, folds the old current map into it, then deletes the loaded file and
                        // unregisters it. A merge naming the current file itself, or one with no
                        // registered map, does nothing.
                        if (!cacheFileName.equals(currentName)) {
                            AudioCacheMap retrievedMap =
                                    AudioCacheService.getCacheMap(
                                            cacheFileName);
                            if (retrievedMap != null) {
                                retrievedMap.removeListener = removeCallback;
                                retrievedMap.statusListener = statusListener;
                                // Guards against merging a map into itself.
                                if (retrievedMap != cacheMap && cacheMap != null) {
                                    retrievedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = retrievedMap;
                                // Registered under currentName so getCacheMap and later saves of
                                // the current file see the merged map.
                                registerMap(currentName, cacheMap);
                                // getFileStreamPath resolves the name inside the app-private files
                                // directory; the deletion result is not acted on.
                                File file = getFileStreamPath(cacheFileName);
                                String cacheFilePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    });
                                    deleter.execute(cacheFilePath);
                                }

                                // The loaded file has been removed, so it is flagged as not found
                                // and its name dropped from the shared table.
                                markNotFound(AudioCacheService.this, cacheFileName);
                                registerMap(cacheFileName, null);
                                // Stamping a change makes hasUnsavedChanges true, so the merged
                                // map is written the next time saveIfChanged runs.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFileName);
                            }
                        }
                    } else if (cacheFileName.equals(currentName)) {
                        // loadingName is still this name while setCurrent runs, so if setCurrent
                        // finds no registered map and calls loadCache, that call sees a load in
                        // progress and starts no second loader.
                        setCurrent(cacheFileName, true);
                        if (cacheFileName.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        // The stamp makes the freshly loaded and merged map count as unsaved, so
                        // it is saved once downloads finish or the service is destroyed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);

                        loadingName = "";
                    } else if (cacheFileName.equals(loadingName)) {
                        // A cache that isn't current is only registered.
                        broadcastLoaded(cacheFileName);
                        loadingName = "";
                    }
                }
            }
            // Only the load in progress is reported; replies for other names are ignored.
            if (LOADER_CANCELLED.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFileName != null &&
                        cacheFileName.equals(loadingName)) {
                    broadcastCancelled(cacheFileName);

                    loadingName = "";
                }
            }
            // In merge mode a missing file is only recorded as not found and loadingName is left
            // alone; otherwise a missing file for the active load becomes a generic error.
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null &&
                            cacheFileName.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            }
            // Errors from merge-mode loads are dropped; only the active plain load reports an
            // error and clears loadingName.
            if (LOADER_ERROR.equals(action)) {
                String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false)) {
                    if (cacheFileName != null &&
                            cacheFileName.equals(loadingName)) {
                        broadcastError();

                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A SAVED reply fires autoplay when the flag survived forwarding, then reports the
            // download to clients.
            if (UPDATER_SAVED.equals(action)) {
                String uriString = intent.getStringExtra(
                        EXTRA_KEY);
                if (uriString != null && uriString.length() > 0) {
                    String canonicalPath = intent.getStringExtra(
                            EXTRA_PATH);
                    if (intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                        EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // A non-current download whose URI was not in cacheMap is still pending when
                    // the updater replies, so its counter is released here; one whose URI was in
                    // cacheMap was released in FileDownloaderReceiver, so only the broadcast is
                    // sent.
                    if (isPending(uriString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uriString,
                                canonicalPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uriString,
                                canonicalPath);
                    }
                }
            }
            // Cancel and error replies send no client broadcast; they only release pending state
            // and the counter when the URI is still pending.
            if (UPDATER_CANCELLED.equals(action)) {
                String uriString = intent.getStringExtra(
                        EXTRA_KEY);
                if (uriString != null && uriString.length() > 0) {
                    if (isPending(uriString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if (UPDATER_ERROR.equals(action)) {
                String uriString = intent.getStringExtra(
                        EXTRA_KEY);
                if (uriString != null && uriString.length() > 0) {

                    if (isPending(uriString)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uriString);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets a notification builder that can be used for this service
     * @return a notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with a fixed title, download icon, low-noise flags and the audio_cache
        // channel; callers set the content text and progress for each use.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_CHANNEL)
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
     * Creates the set on first use, matching the null-when-empty rule of pendingUrls.
     */
    private void addPending(String uriString) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uriString);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel is low importance, hidden on
        // the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_CHANNEL,
                    getString(
                            R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // EMPTY is a sentinel map, so it is replaced with a real one here just like null.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), removeCallback);
        }
        // Attaching statusListener routes the map's status changes to lastChangeTime and
        // STATUS_CHANGE broadcasts.
        cacheMap.statusListener = statusListener;

        // Each registration is guarded by its field being null, so a receiver is never registered
        // twice.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Resetting the in-progress names here makes them empty strings rather than null once
            // the receivers are in place.
            savingName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
        // Registered with the context rather than the local manager, because connectivity changes
        // come from the system; download and deleteCached consult NetworkChecker.isAvailable().
        if (networkChecker == null) {
            networkChecker = new NetworkChecker();
            registerReceiver(networkChecker,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so no helper reply reaches this
        // instance afterwards.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        if (networkChecker != null) {
            unregisterReceiver(networkChecker);
            networkChecker = null;
        }
        saveIfChanged();
        // Detaching the listeners means a map still held in the static table no longer calls back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removeListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    private static final String ACTION_SET_ITEM = "com.elratec.djdangdutviral2021.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE = "com.elratec.djdangdutviral2021.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.elratec.djdangdutviral2021.AudioCache.action.LOAD_CACHE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.elratec.djdangdutviral2021.extra.ONLY_IF_CHANGED";
    private static final String ACTION_START =
            "com.elratec.djdangdutviral2021.AudioCache.action.START";
    /**
     * Dispatches command intents by action; START_NOT_STICKY means the platform does not recreate
     * the service after killing it unless new commands are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // just start
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A command without a file name falls back to currentName; if both are empty,
            // saveCache and loadCache receive an empty name and do nothing.
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    (currentName != null && currentName.length() > 0)) {
                cacheFileName = currentName;
            }
            // Example: with ONLY_IF_CHANGED true, a change at 1000 ms after a save at 900 ms
            // saves, while a save at 1100 ms skips; with the flag absent it always saves.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((cacheFileName == null || cacheFileName.length() == 0) &&
                    (currentName != null && currentName.length() > 0)) {
                cacheFileName = currentName;
            }
            loadCache(cacheFileName);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Parameters are the source URI, the overwrite flag, the autoplay flag and the
            // optional PendingIntent to send when the file is ready.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }

        else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The command's result is always reported through broadcasts, never returned here.
        return START_NOT_STICKY;
    }

    final void saveCache(final String cacheFileName) {
        // Saves whatever map is current under the given name, which need not equal currentName.
        startSaving(cacheFileName, cacheMap);
    }

    /**
     * Starts loading the cache file unless it is already being loaded
     * @param cacheFileName Name of file within app-private storage directory
     */
    final void loadCache(final String cacheFileName) {
        // A repeated request for a file already loading is ignored.
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                !cacheFileName.equals(loadingName)) {
            // A save in progress holds the load back; the saver's reply starts it.
            if (savingName != null && savingName.length() > 0) {
                // Parked loads are started by the saver's reply handler once the save ends,
                // whether it succeeds, is cancelled or fails.
                pendingLoad = cacheFileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, cacheFileName);
            // loadingName is set before the loader starts so a repeat request during the load is
            // ignored and the loader's replies can be matched to it.
            loadingName = cacheFileName;
            startService(intent);
            // Clears the parked name when this call is the one that started it.
            if (cacheFileName.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * These setters forward to cacheMap and become no-ops once onDestroy has cleared it.
     */
    public final void setProgress(final String uriString, final int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uriString, percent);
        }
    }

    public final void setProgressStatus(final String uriString,
                                  final int percent, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uriString, percent, status);
        }
    }

    public final void setStatus(final String uriString,
                                final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uriString, status);
        }
    }
    /**
     * Called by the map on status changes: it stamps a change, broadcasts STATUS_CHANGE with the
     * enum's name and forwards to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void setStatus(String uriString, CacheItem.Status stat) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, stat.name());
            intent.putExtra(EXTRA_FILE, uriString);
            broadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.setStatus(uriString, stat);
            }
        }
    };

    public final void setReady(String uriString, boolean isReady) {
        if (cacheMap != null) {
            cacheMap.setCached(uriString, isReady);
        }
    }

    /**
     * Generic error broadcast, used for saver and loader failures and downloader errors without a
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying a message and the URI it concerns; used for failed file deletions.
     */
    final void broadcastErrorMessage(String uriString, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, uriString);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(
            String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(
            String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uriString,
                          final String filePath) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(
            String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_FILENAME,
                cacheFileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Safe with a null set or a null URI, both giving false.
     */
    final boolean isPending(String uriString) {
        return (pendingUrls != null && uriString != null &&
                pendingUrls.contains(uriString));
    }

    /**
     * Plain download request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String uriString) {
        return download(uriString,
                false, false, null);
    }


    final void broadcastDownloaded(final String uriString,
                             final String filePath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(final String uriString,
                             final String filePath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uriString);
        intent.putExtra(EXTRA_TO_PATH, filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true when the request is accepted, already pending or already satisfied from cache;
     * false when there is no map, the URI is empty or the network is unavailable.
     */
    public final boolean download(final String uriString,
                         final boolean overwrite, final boolean autoplay,
                         final PendingIntent pendingIntent) {

        // returns true if request is accepted
        if (isPending(uriString)) {
            return true;
        }
        // The foreground notification is posted before any check, so a request that returns early
        // lowers activeDownloads again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloads before any check, so each early return below lowers it again.
        showForegroundNotification(notification);
        if (cacheMap != null && uriString != null &&
                uriString.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is answered with READY and
            // ALREADY_IN_CACHE instead of a new download; a cached entry whose file is gone falls
            // through to download again.
            if (!overwrite && cacheMap.isCached(uriString)) {
                String filePath = cacheMap.getFilePath(uriString);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uriString, filePath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item is QUEUED and given a fresh path before the downloader starts, so the
                // path sent in EXTRA_TO_PATH is the one stored in the map.
                cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
                // The mkdirs result is not checked; an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                String tempPath = cacheMap.newFilePath(uriString);
                cacheMap.setFilePath(uriString, tempPath);
                final Intent intent = new Intent(AudioCacheService.this,
                        FileDownloader.class);
                // add the information needed by the service to run
                intent.putExtra(EXTRA_FROM_URI,
                        uriString);
                intent.putExtra(EXTRA_TO_PATH,
                        cacheMap.getFilePath(uriString));
                intent.putExtra(EXTRA_ACCEPT_HEADER,
                        "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the current file name so FileDownloaderReceiver can later tell current
                // events from those of another cache file.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                intent.putExtra(EXTRA_TIMESTAMP,
                        System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(
                            EXTRA_AUTOPLAY_INTENT,
                            pendingIntent);
                }
                // overwrite only bypasses the cache shortcut above; the downloader always receives
                // false.
                intent.putExtra(EXTRA_OVERWRITE,
                        false);
                ArrayList<String> badTypes = new ArrayList<String>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);

                startService(intent);
                // Recorded as pending so repeat requests are absorbed and the downloader's ending
                // events release the counter.
                addPending(uriString);
                return true;
            }
        }

        // Failure path (no map, empty URI or no network): the counter raised above is released
        // and, at zero, the notification is removed.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Empty when no load is running; compared with loader replies so stale ones are ignored.
     */
    private String loadingName;  // will be nonblank during a load operation

    /**
     * Sets the current file to be accessed
     * @param cacheFileName Name of file within app-private storage directory
     * @param performLoad Whether to merge the current map into an already
     *                    registered map for the file
     */
    final void setCurrent(final String cacheFileName,
                            final boolean performLoad) {
        // With no registered map, a new empty one is registered under the name before the load
        // starts, so getCacheMap returns it for that name while the loader runs. With a registered
        // map, it is adopted with this service's listeners.
        AudioCacheMap retrievedMap =
                AudioCacheService.getCacheMap(cacheFileName);
        if (retrievedMap == null) {

            cacheMap  = new AudioCacheMap(defaultCacheSize(),
                    removeCallback);
            cacheMap.statusListener = statusListener;

            registerMap(cacheFileName, cacheMap);

            loadCache(cacheFileName);
        } else {
            retrievedMap.removeListener = removeCallback;
            retrievedMap.statusListener = statusListener;
            // With performLoad, entries of the map being replaced are folded into the adopted one
            // through mergeFrom, skipped when both are the same map.
            if (performLoad) {
                if (cacheMap != null && retrievedMap != cacheMap) {
                    retrievedMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = retrievedMap;

        }
        // Set last; the loader's LOADED reply arrives later through the broadcast manager, so
        // currentName already equals the name when AudioCacheLoaderReceiver compares it.
        currentName = cacheFileName;
    }

    /**
     * Returns true once a delete is accepted: the map exists, the URI is non-empty and cached, and
     * the network is available. The actual file deletion finishes asynchronously and is reported
     * by broadcast.
     */
    public final boolean deleteCached(final String uriString) {
        boolean isDeleted = false;
        if (cacheMap != null && uriString != null && uriString.length() > 0 &&
                NetworkChecker.isAvailable() &&
                cacheMap.isCached(uriString)) {
            final String filePath = cacheMap.getFilePath(uriString);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    FileDeleter fileDeleter =
                            new FileDeleter(new FileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            // On success the entry is marked not cached and READY, so a later
                            // download() fetches it again instead of taking the cache shortcut.
                            if (result) {
                                // ensure metadata is also removed
                                cacheMap.setCached(uriString, false);
                                cacheMap.setStatus(uriString,
                                        CacheItem.Status.READY);
                                broadcastDeleted(uriString, filePath);
                            } else {
                                String errMsg = getString(R.string.unable_to_delete_file,
                                        filePath);
                                broadcastErrorMessage(uriString, errMsg);
                            }
                        }
                    });
                    fileDeleter.execute(filePath);
                } else {
                    // the file is already gone, only the metadata is reset
                    cacheMap.setCached(uriString, false);
                    cacheMap.setStatus(uriString, CacheItem.Status.READY);
                }
            }
            // Set even when the stored path is empty and nothing was deleted.
            isDeleted = true;
        }
        return isDeleted;
    }

    /**
     * Checks whether file is currently in cache
     * @param uriString The key of the file to be checked
     * @return whether the file is in cache
     */
    public final boolean isCached(final String uriString) {
        // False when there is no map, as after onDestroy.
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(uriString);
        }
        return result;
    }

    public final CacheItem getItem(
            final String uriString) {
        // Returns the empty item when there is no map, so callers never get null from this method.
        CacheItem result = CacheItem.empty();
        if (cacheMap != null) {
            result = cacheMap.getItem(uriString);
        }
        return result;
    }

    public final boolean isPinned(final String uriString) {
        boolean result = false;
        if (cacheMap != null) {
            // An item counts as pinned whenever cacheMap has an entry for it, cached or not.
            result = cacheMap.contains(uriString);
        }
        return result;
    }

    /**
     * Gets the local file path stored for a key
     * @param uriString The key of the file to be retrieved from cache
     * @return the local file path, or an empty string without a cache map
     */
    public final String getFilePath(final String uriString) {
        // Returns an empty string without a map; otherwise whatever the map stores, including the
        // path download() assigned before the file was complete.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(uriString);
        }
        return result;
    }

    /**
     * Gets the temporary path stored for a key
     * @param uriString The key to be looked up in the cache
     * @return the temporary path, or an empty string without a cache map
     */
    public final String getTempPath(final String uriString) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getTempPath(uriString);
        }
        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
