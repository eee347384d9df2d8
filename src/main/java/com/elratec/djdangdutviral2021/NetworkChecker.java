package com.elratec.djdangdutviral2021;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the network state from the last connectivity change; the network counts as available
 * until a change says otherwise. AudioCacheService registers it at runtime, and it gets the last
 * (sticky) connectivity broadcast at once.
 */
public class NetworkChecker extends BroadcastReceiver {
    /**
     * Starts true so requests are accepted before the first connectivity broadcast arrives.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only an explicit EXTRA_NO_CONNECTIVITY of true marks the network unavailable. Any other
        // connectivity broadcast marks it available.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
