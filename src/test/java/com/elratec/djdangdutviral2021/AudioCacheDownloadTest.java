/*
 * Drives AudioCacheService downloads end to end against a local HttpServer under Robolectric. Each
 * test asks the service for URIs, then has the ServiceRunner run the services it started, such as
 * FileDownloader and AudioCacheUpdater. It then checks the cache items, the files on disk, the
 * broadcasts received and whether the service left the foreground. The server counts requests, so
 * a test can show that a URI was fetched only once.
 */
package com.elratec.djdangdutviral2021;

import static com.elratec.djdangdutviral2021.AudioCacheServiceTest.BROADCAST;
import static com.elratec.djdangdutviral2021.AudioCacheServiceTest.FROM_URI;
import static com.elratec.djdangdutviral2021.ServiceRunner.APP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Twenty thousand zero bytes; tests compare each downloaded file with this array byte for
     * byte.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Actions whose broadcasts the tests count through runner.received.
     */
    private final ServiceRunner runner = new ServiceRunner(BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
    private HttpServer server;
    private String base;
    private int requests;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, so /song also serves /song1 and /song2; a path with no
        // context, like /missing, gets 404 Not Found.
        server.createContext("/song", exchange -> reply(exchange, "audio/mpeg"));
        server.createContext("/page", exchange -> reply(exchange, "text/html"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void reply(HttpExchange exchange, String type) throws IOException {
        requests++;
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declaring the length sets Content-Length, so the downloader learns a total of 20000
        // bytes.
        exchange.sendResponseHeaders(200, SONG.length);
        exchange.getResponseBody().write(SONG);
        exchange.close();
    }

    @After
    public void close() {
        // Stops at once, with no wait for exchanges still open.
        server.stop(0);
        runner.close();
    }

    @Test
    public void downloadsEachUriIntoTheCacheAndLeavesTheForegroundAfterTheLast() throws Exception {
        AudioCacheService service = runner.cacheService();
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        String first = base + "/song1";
        String second = base + "/song2";

        service.onStartCommand(new Intent(APP + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, first)
                .putExtra(APP + "extra.AUTOPLAY", true)
                .putExtra(APP + "extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        assertTrue(service.requestDownload(second));
        runner.runStarted();

        // After the first download the second is still pending, so the service stays in the
        // foreground, the progress notification shows all 20000 bytes and the autoplay broadcast
        // has gone out.
        assertFalse(shadowOf(service).isForegroundStopped());
        Notification progress = shadowOf(runner.app.getSystemService(NotificationManager.class))
                .getNotification(R.id.audio_download_notification);
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("autoplay", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());
        runner.runStarted();

        // The service leaves the foreground only after the last queued download.
        assertTrue(shadowOf(service).isForegroundStopped());
        for (String uri : new String[] {first, second}) {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            File file = new File(service.getFilePath(uri));
            // The temp path issued for the download becomes the file path, inside the cache
            // directory.
            assertEquals(service.getTempPath(uri), file.getPath());
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        }
        assertEquals(2, runner.received(BROADCAST + "DOWNLOADED").size());
    }

    @Test
    public void aCachedUriIsNotFetchedAgain() throws Exception {
        AudioCacheService service = runner.cacheService();
        String uri = base + "/song";
        service.requestDownload(uri);
        runner.runStarted();

        // A second request for a cached URI is accepted but starts no service and makes no HTTP
        // request; the status is READY and ALREADY_IN_CACHE is broadcast instead.
        assertTrue(service.requestDownload(uri));
        runner.idle();
        assertTrue(shadowOf(service).isForegroundStopped());

        assertNull(shadowOf(runner.app).getNextStartedService());
        assertEquals(1, requests);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(1, runner.received(BROADCAST + "ALREADY_IN_CACHE").size());
    }

    @Test
    public void failedDownloadsEndInErrorAndNoNetworkRefusesOne() throws Exception {
        AudioCacheService service = runner.cacheService();
        service.requestDownload(base + "/missing");
        // Answered with 200, but text/html is expected to be refused by MIME type.
        service.requestDownload(base + "/page");
        runner.runStarted();
        runner.runStarted();

        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/missing").status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "/page").status);
        List<Intent> errors = runner.received(BROADCAST + "ERROR");
        // Errors arrive in request order, and the FILE extra carries the requested URI.
        assertEquals(base + "/missing", errors.get(0).getStringExtra(APP + "extra.FILE"));
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(APP + "extra.ERROR_MESSAGE"));
        assertTrue(errors.get(1).getStringExtra(APP + "extra.ERROR_MESSAGE").contains("text/html"));

        // Marks the network as lost, so the next requestDownload returns false and the service
        // stays out of the foreground.
        runner.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        runner.idle();
        boolean accepted = service.requestDownload(base + "/song");
        // A connectivity broadcast without EXTRA_NO_CONNECTIVITY marks the network available
        // again; NetworkChecker keeps this in a static field, so later tests depend on this reset.
        runner.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runner.idle();
        assertFalse(accepted);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadStoppedMidwayIsCancelled() throws Exception {
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            // Promises 40000 bytes but sends half, flushes and waits, so the downloader is still
            // mid-stream when destroy sets its stop flag; the wait is capped at 5 seconds.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.getResponseBody().flush();
            sending.countDown();
            try {
                stopped.await(5, TimeUnit.SECONDS);
                exchange.getResponseBody().write(SONG);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        AudioCacheService service = runner.cacheService();
        String uri = base + "/slow";
        service.requestDownload(uri);
        // The downloader is driven by hand so the test can destroy it while it runs.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(runner.app).getNextStartedService()).create().startCommand(0, 1);

        assertTrue(sending.await(5, TimeUnit.SECONDS));
        downloader.destroy();
        // Released only after destroy, so whatever read returns the remaining bytes is followed by
        // the stop check.
        stopped.countDown();
        // Polls for up to 250 × 20 ms = 5 seconds, idling the main looper so the downloader's
        // answers reach the service.
        for (int i = 0; i < 250 && service.getItem(uri).status != CacheItem.Status.CANCELLED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInThatCacheFile() throws Exception {
        AudioCacheService service = runner.cacheService();
        service.setCurrent("first.cache", false);
        // Clearing the started services makes the next one the download for this request.
        shadowOf(runner.app).clearStartedServices();
        String uri = base + "/song";
        service.requestDownload(uri);
        Intent download = shadowOf(runner.app).getNextStartedService();
        // Switching the current cache before the download runs makes its answer belong to a cache
        // that is no longer current.
        service.setCurrent("second.cache", false);
        shadowOf(runner.app).clearStartedServices();

        runner.start(FileDownloader.class, download);
        // The finished download is therefore handed to AudioCacheUpdater, which records it in
        // first.cache on disk.
        assertTrue(runner.runStarted() instanceof AudioCacheUpdater);

        assertTrue(AudioCacheMap.load(runner.app, "first.cache").isCached(uri));
        assertEquals(1, runner.received(BROADCAST + "DOWNLOADED").size());
    }
}
