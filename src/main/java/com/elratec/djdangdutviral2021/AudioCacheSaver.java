package com.elratec.djdangdutviral2021;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to the app-private file of that name and
 * answers with SAVED or ERROR. Runs in the foreground, as it is started there.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.elratec.djdangdutviral2021.AudioCacheSaver.broadcast";
    private static final String EXTRA_FILENAME = "com.elratec.djdangdutviral2021.extra.FILENAME";
    private static final String AUDIO_CACHE_CHANNEL = "audio_cache";
    /**
     * This differs from AudioCacheUpdater's id 3.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started in the foreground, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AUDIO_CACHE_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * Sends an answer that carries every extra of the request.
     */
    static void answer(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // A filter matches only if it lists every category of the intent, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied in, so a receiver can tell which request an answer
        // belongs to, for example by its file name.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command enters the foreground before the intent is queued for the worker
        // thread.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under this name. The answer is then ERROR and no file is
        // written.
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFileName);
        String result = ".ERROR";
        if (map != null) {
            try {
                map.save(this, cacheFileName);
                result = ".SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        answer(this, BROADCAST + result, intent);
    }
}
