package com.elratec.djdangdutviral2021;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for, when that file's map is not the
 * current one, and answers with SAVED or ERROR. Runs in the foreground, as it is started there.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.elratec.djdangdutviral2021.AudioCacheUpdater.broadcast";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.elratec.djdangdutviral2021.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.elratec.djdangdutviral2021.extra.KEY";
    private static final String EXTRA_PATH = "com.elratec.djdangdutviral2021.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command enters the foreground before the intent is queued for the worker
        // thread.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = ".SAVED";
        try {
            // The registered map, else the saved file, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map. Other read errors and unknown status
                    // names answer ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // This creates the key's entry if absent, which may drop the oldest entry and delete
            // its file when the map is full.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            // Only a registered map can have a statusListener. A loaded or new map has none, so no
            // one is told.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even when the map is registered, so the file records the
            // download too.
            map.save(this, cacheFileName);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = ".ERROR";
        }
        AudioCacheSaver.answer(this, BROADCAST + result, intent);
    }
}
