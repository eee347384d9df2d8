package com.elratec.djdangdutviral2021;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app-private file of the given name, registers it under that name and
 * answers with LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.elratec.djdangdutviral2021.AudioCacheLoader.broadcast";
    private static final String EXTRA_FILENAME = "com.elratec.djdangdutviral2021.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The read happens before registering, so a failed read registers nothing under this
            // name.
            AudioCacheService.registerMap(cacheFileName, AudioCacheMap.load(this, cacheFileName));
            result = ".LOADED";
        } catch (FileNotFoundException e) {
            // A missing file gets its own answer and prints no trace, unlike the errors below.
            result = ".FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = ".ERROR";
        }
        AudioCacheSaver.answer(this, BROADCAST + result, intent);
    }
}
