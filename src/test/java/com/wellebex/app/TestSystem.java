/*
 * Static helpers that tests call in a fixed order: reset, then listen, then whatever starts
 * services, then runStartedServices or finish, and only then find. listen hands back a list that
 * its receiver fills. That list grows only after finish or runStartedServices idles the main
 * looper, which is when local broadcasts are delivered.
 */
package com.wellebex.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part in the tests (Robolectric only records a started service): runs the
 * services that the code starts and delivers the local broadcasts.
 */
final class TestSystem
{
    private TestSystem() {}

    /**
     * Clears what outlives a test: the static LocalBroadcastManager and the cache registry. Each
     * AsyncTask runs at once; its result is delivered when the main looper idles.
     */
    static void reset()
    {
        // With the instance cleared, the next getInstance builds a new manager, so receivers from
        // earlier tests, and their lists, no longer get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Creates AudioCacheService and binds to it, as a client of this package does.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheService bindCacheService()
    {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cast to LocalBinder cannot be checked, hence the suppressed warning.
        return ((LocalBinder<AudioCacheService>) created.onBind(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))).getService();
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    static List<Intent> listen(String... actions)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // A filter without this category would not match intents that carry CATEGORY_DEFAULT;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
                { received.add(intent); }
        }, filter);
        // The list is live: it fills as broadcasts are delivered, and callers may clear it between
        // steps.
        return received;
    }

    /**
     * Returns the first intent with the action in order of arrival, or null when none arrived.
     */
    static Intent find(List<Intent> received, String action)
    {
        for(Intent intent : received)
            if(action.equals(intent.getAction()))
                return intent;
        return null;
    }

    /**
     * Lets an IntentService finish its queue, then destroys it and delivers its broadcasts.
     */
    static void finish(ServiceController<? extends IntentService> service)
    {
        // mServiceLooper is IntentService's own looper; idling it runs every queued intent before
        // destroy. The main looper is idled last so that the local broadcasts sent meanwhile reach
        // the receivers.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs every service started so far, and those that they start in turn.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException
    {
        Application application = RuntimeEnvironment.getApplication();
        // Idling the main looper first lets work already posted there, such as AsyncTask results,
        // start its services before the queue is read.
        shadowOf(getMainLooper()).idle();
        for(Intent intent = shadowOf(application).getNextStartedService(); intent != null;
            intent = shadowOf(application).getNextStartedService())
        {
            // The intent must name its component. Each intent gets a new instance with start id 1,
            // and the loop asks again after each one, so services started while one runs are run
            // as well.
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            finish(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }
}
