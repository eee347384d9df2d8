/*
 * Fetches one URL per request into a file and reports each step as a local broadcast through
 * AudioCacheSaver.answer, so every answer carries the request's extras. IntentService queues
 * requests and runs onHandleIntent on one worker thread, while onDestroy runs on the main thread.
 * The two share only the volatile stopped flag, which the copy loop checks before each read. A
 * non-200 status, a listed MIME type or an IOException ends in ERROR with a message, a stop ends
 * in CANCELLED, and in both cases the target file is deleted.
 */
package com.elratec.djdangdutviral2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and answers with DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED (when the service is stopped mid-download), each
 * carrying every extra of the request.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.elratec.djdangdutviral2021.FileDownloader.broadcast";
    private static final String EXTRA_FROM_URI = "com.elratec.djdangdutviral2021.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elratec.djdangdutviral2021.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.elratec.djdangdutviral2021.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.elratec.djdangdutviral2021.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.elratec.djdangdutviral2021.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.elratec.djdangdutviral2021.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.elratec.djdangdutviral2021.extra.TOTAL_BYTES";

    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        String errorMessage = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            // Must be set before getContentType below, which opens the connection, because request
            // headers cannot change after that.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg", and a missing
            // header gives the string "null".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + connection.getResponseCode() + " "
                        + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                errorMessage = "Unacceptable MIME type " + mimeType;
            } else {
                AudioCacheSaver.answer(this, BROADCAST + ".DOWNLOADING", intent);
                // Content-Length as the server sent it, or -1 when it is unknown; PROGRESS answers
                // pass it on unchanged.
                long totalBytes = connection.getContentLength();
                long bytesRead = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // With a 20000-byte body and an 8192-byte buffer, bytesRead rises to 20000
                    // over at least three reads, with one PROGRESS answer per read.
                    for (int n; !stopped && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        bytesRead += n;
                        // A copy, so the progress extras never reach the request intent that later
                        // answers reuse.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        AudioCacheSaver.answer(this, BROADCAST + ".PROGRESS", progress);
                    }
                }
                // When the loop ended because of a stop, control falls through with no error
                // message, so the partial file is deleted and CANCELLED is sent.
                if (!stopped) {
                    AudioCacheSaver.answer(this, BROADCAST + ".DOWNLOADED", intent);
                    return;
                }
            }
            connection.disconnect();
        } catch (IOException e) {
            errorMessage = e.toString();
        }
        file.delete();
        // errorMessage is null only on the stopped path, because every other path either set it or
        // returned after DOWNLOADED.
        if (errorMessage != null) {
            Intent error = new Intent(intent);
            error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            AudioCacheSaver.answer(this, BROADCAST + ".ERROR", error);
        } else {
            AudioCacheSaver.answer(this, BROADCAST + ".CANCELLED", intent);
        }
    }
}
