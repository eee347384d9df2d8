/*
 * Tests the audio cache service under Robolectric, driving it through a ServiceRunner that starts
 * services from their intents and records the six cache broadcasts named below. Each test gets the
 * service from its binder and feeds it intents or direct calls. It then idles the loopers and
 * checks the map, the files on disk, shared preferences and how many broadcasts of each action
 * arrived. Saving and loading run in AudioCacheSaver and AudioCacheLoader services, which the
 * tests take one at a time from the app's queue of started services. The runner is closed after
 * each test, so services destroyed there hear no later test's broadcasts.
 */
package com.elratec.djdangdutviral2021;

import static com.elratec.djdangdutviral2021.ServiceRunner.APP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = APP + "AudioCache.broadcast.";
    /**
     * Extra keys shared by the intents the service takes and sends: FROM_URI holds an item's
     * source URI, FILENAME names a cache file in the app's private file storage.
     */
    static final String FROM_URI = APP + "extra.FROM_URI";
    static final String FILENAME = APP + "extra.FILENAME";
    private static final String SONG = "http://host/song.mp3";

    /**
     * Only these actions are recorded, so received() for any other action returns an empty list.
     */
    private final ServiceRunner runner = new ServiceRunner(BROADCAST + "DOWNLOADING",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED",
            BROADCAST + "STATUS_CHANGE");

    @After
    public void close() {
        runner.close();
    }

    /**
     * The path is set before the item is marked ready; as the binder test shows, an item counts as
     * cached only once it is ready.
     */
    private static void cache(AudioCacheService service, String uri, File file) {
        service.cacheMap.setFilePath(uri, file.getPath());
        service.setReady(uri, true);
    }

    /** Caches SONG in a file, and another URI in a folder that can't be deleted. */
    private static File[] cacheFileAndFolder(AudioCacheService service) throws IOException {
        File file = File.createTempFile("song", ".mp3");
        File folder = Files.createTempDirectory("song").toFile();
        // The file inside keeps the folder non-empty, which is what makes its deletion fail in the
        // tests below.
        new File(folder, "inside").createNewFile();
        cache(service, SONG, file);
        cache(service, "http://host/folder", folder);
        return new File[] {file, folder};
    }

    /**
     * Expects the file to be gone, the first DELETED broadcast to name SONG, and the first ERROR
     * message to be the unable_to_delete_file string formatted with the folder's path.
     */
    private void assertFileDeletedAndFolderRefused(File[] cached) {
        assertFalse(cached[0].exists());
        assertEquals(SONG, runner.received(BROADCAST + "DELETED").get(0).getStringExtra(FROM_URI));
        assertEquals(runner.app.getString(R.string.unable_to_delete_file, cached[1].getPath()),
                runner.received(BROADCAST + "ERROR").get(0)
                        .getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void startCreatesTheChannelAndListensToTheDownloader() {
        AudioCacheService service = runner.cacheService();
        assertNotNull(runner.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache"));

        LocalBroadcastManager.getInstance(runner.app).sendBroadcast(
                new Intent(APP + "FileDownloader.broadcast.DOWNLOADING").putExtra(FROM_URI, SONG)
                        .putExtra(APP + "extra.AUDIO_CACHE_FILENAME", ""));
        // Local broadcasts are delivered on the main looper, so nothing reaches the service or the
        // runner until the loopers idle.
        runner.idle();

        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(SONG).status);
        assertEquals(1, runner.received(BROADCAST + "DOWNLOADING").size());
    }

    @Test
    public void deleteRemovesTheCachedFileOrSaysWhyItCannot() throws IOException {
        AudioCacheService service = runner.cacheService();
        File[] cached = cacheFileAndFolder(service);

        // Start id 2, because the runner already used 1 when it started the service.
        service.onStartCommand(new Intent(APP + "AudioCache.action.DELETE")
                .putExtra(FROM_URI, SONG), 0, 2);
        // deleteCached answers true for the folder too; its failure shows only as an ERROR
        // broadcast once the loopers idle.
        assertTrue(service.deleteCached("http://host/folder"));
        runner.idle();

        assertFalse(service.isCached(SONG));
        assertFileDeletedAndFolderRefused(cached);
    }

    @Test
    public void savedCacheLoadsBackIntoAFreshService() throws Exception {
        AudioCacheService service = runner.cacheService();
        // Making a cache current starts a loader, which runStarted then runs.
        service.setCurrent("saved.cache", false);
        runner.runStarted();
        // There is no such file yet.
        assertEquals(1, runner.received(BROADCAST + "ERROR").size());
        service.setStatus(SONG, CacheItem.Status.DOWNLOADED);
        service.setReady(SONG, true);

        // The map was just changed by setStatus and setReady, so this save is not skipped as
        // unchanged.
        service.onStartCommand(new Intent(APP + "AudioCache.action.SAVE_CACHE")
                .putExtra(APP + "extra.ONLY_IF_CHANGED", true), 0, 2);
        service.onStartCommand(new Intent(APP + "AudioCache.action.LOAD_CACHE"), 0, 3);
        // Only the save is queued; the load is not yet started while the save is pending.
        Intent save = shadowOf(runner.app).getNextStartedService();
        // The load waits for the save to end.
        assertNull(shadowOf(runner.app).getNextStartedService());
        // Finishing the save is what lets the waiting load start, so the next started service is
        // the loader.
        runner.start(AudioCacheSaver.class, save);
        assertEquals(1, runner.received(BROADCAST + "SAVED").size());
        assertTrue(runner.runStarted() instanceof AudioCacheLoader);
        assertEquals(1, runner.received(BROADCAST + "LOADED").size());

        service.onDestroy();
        shadowOf(runner.app).clearStartedServices();
        // Clears the map registered under this name, so the fresh service has to read it back from
        // the saved file.
        AudioCacheService.registerMap("saved.cache", null);
        AudioCacheService fresh = runner.cacheService();
        fresh.setCurrent("saved.cache", false);
        runner.runStarted();
        assertTrue(fresh.isCached(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(SONG).status);

        // A cache that isn't current loads as often as it is asked for.
        fresh.cacheMap.save(runner.app, "saved.copy");
        for (int i = 0; i < 2; i++) {
            fresh.onStartCommand(new Intent(APP + "AudioCache.action.LOAD_CACHE")
                    .putExtra(FILENAME, "saved.copy"), 0, 2 + i);
            assertTrue(runner.runStarted() instanceof AudioCacheLoader);
        }
        // One LOADED from the first service, one from the fresh service and one for each of the
        // two copy loads: 1 + 1 + 2 = 4.
        assertEquals(4, runner.received(BROADCAST + "LOADED").size());
        // The loaded copy is registered under its own file name.
        assertTrue(AudioCacheService.getCacheMap("saved.copy").isCached(SONG));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentMap() throws Exception {
        AudioCacheService service = runner.cacheService();
        service.setCurrent("main.cache", false);
        shadowOf(runner.app).clearStartedServices();
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCached(SONG, true);
        other.save(runner.app, "other.cache");

        // With MERGE_AND_DELETE, the loader folds the file's entries into the current map, removes
        // the file and its registered map, and marks it not found in preferences.
        runner.start(AudioCacheLoader.class, new Intent().putExtra(FILENAME, "other.cache")
                .putExtra(APP + "extra.MERGE_AND_DELETE", true));

        assertTrue(service.isCached(SONG));
        assertFalse(runner.app.getFileStreamPath("other.cache").exists());
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        assertTrue(runner.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other.cache", false));
        assertEquals(1, runner.received(BROADCAST + "LOADED").size());
    }

    @Test
    public void aBrokenCacheFileIsAnErrorAndAMissingOneToMergeIsMarkedNotFound() throws Exception {
        AudioCacheService service = runner.cacheService();
        try (OutputStream out = runner.app.openFileOutput("broken.cache", Context.MODE_PRIVATE)) {
            // Five bytes that the loader cannot read as a cache, so loading it sends an ERROR.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        service.setCurrent("broken.cache", false);
        runner.runStarted();
        assertEquals(1, runner.received(BROADCAST + "ERROR").size());

        runner.start(AudioCacheLoader.class, new Intent().putExtra(FILENAME, "gone.cache")
                .putExtra(APP + "extra.MERGE_AND_DELETE", true));
        // Still one ERROR: a missing file asked to be merged is not an error, it only gets its
        // not-found flag.
        assertEquals(1, runner.received(BROADCAST + "ERROR").size());
        assertTrue(runner.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_gone.cache", false));
    }

    @Test
    public void binderAnswersQueriesAndStatusChangesAreBroadcast() {
        AudioCacheService service = runner.cacheService();

        // Each status change is broadcast with the URI under extra.FILE and the status name under
        // extra.STATUS.
        service.setStatus(SONG, CacheItem.Status.QUEUED);
        runner.idle();

        Intent change = runner.received(BROADCAST + "STATUS_CHANGE").get(0);
        assertEquals(SONG, change.getStringExtra(APP + "extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra(APP + "extra.STATUS"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(SONG).status);
        // A queued item is pinned though not yet cached; an unknown URI is neither, and its path
        // is an empty string rather than null.
        assertTrue(service.isPinned(SONG));
        assertFalse(service.isCached(SONG));
        assertFalse(service.isPinned("http://host/other.mp3"));
        assertEquals("", service.getFilePath("http://host/other.mp3"));
        service.setReady(SONG, true);
        assertTrue(service.isCached(SONG));
    }

    @Test
    public void fullMapEvictsItsOldestEntriesAndDeletesTheirFiles() throws IOException {
        AudioCacheService service = runner.cacheService();
        File[] cached = cacheFileAndFolder(service);

        // Adding defaultCacheSize new entries on top of the two cached ones pushes out the two
        // oldest, SONG and the folder.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setReady("http://host/" + i, false);
        }
        runner.idle();

        assertFalse(service.isPinned(SONG));
        // Eviction deletes files the same way an explicit delete does, including the error for the
        // folder.
        assertFileDeletedAndFolderRefused(cached);
    }
}
