package com.elratec.djdangdutviral2021;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's services under Robolectric as Android would, from the intents that started them,
 * and records the local broadcasts of the given actions.
 */
final class ServiceRunner extends BroadcastReceiver {
    static final String APP = "com.elratec.djdangdutviral2021.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast of a registered action, in the order it arrived, from all services.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();

    ServiceRunner(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered on the main looper, so they reach the list only after
        // idle().
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
        // A FileDeleter then deletes at once and reports on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    /** The recorded broadcasts of one action. */
    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    <T extends Service> T start(Class<T> serviceClass, Intent intent) {
        ServiceController<T> controller =
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // Kept so that close() can destroy the service.
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the audio cache service and returns it as its binder hands it out. */
    @SuppressWarnings("unchecked")
    AudioCacheService cacheService() {
        Intent intent = new Intent(APP + "AudioCache.action.START");
        return ((ServiceBinder<AudioCacheService>) start(AudioCacheService.class, intent)
                .onBind(intent)).getService();
    }

    /** Runs the next service that the app started, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    Service runStarted() throws ClassNotFoundException {
        // Each call takes the oldest intent not yet taken, so successive calls run the started
        // services in order.
        Intent intent = shadowOf(app).getNextStartedService();
        // The class comes from the intent's component, so the intent must name one.
        return intent == null ? null : start((Class<Service>) Class.forName(
                intent.getComponent().getClassName()), intent);
    }

    /** Lets every worker looper finish, then delivers what they broadcast. */
    void idle() {
        // Worker loopers run first, so whatever they post is waiting when the main looper is
        // idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the services, so that none of them hears a later test's broadcasts. */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
        for (ServiceController<?> controller : controllers) {
            // Destroying runs each service's onDestroy.
            controller.destroy();
        }
    }
}
