/*
 * Keeps one ServiceController per service class, in the order first started, so that repeat starts
 * reach the same instance, plus a list of recorded broadcasts that received() filters by action.
 * The constructor must run first in a test: it resets the LocalBroadcastManager singleton and
 * registers the recorder. start(), run() or await() then drive the services, and destroyAll() ends
 * every one it created.
 */
package com.belnoRex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service from its intent, one instance a class as
 * Android keeps it, starts every service those record in turn, waits for IntentService workers and
 * delivers local broadcasts. It records every local broadcast of the given actions.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Raised before each start, so start ids begin at 1 and never repeat within one host.
     */
    private int startId;

    ServiceHost(String... actions) {
        // Clearing the static singleton makes getInstance build a new manager for this application
        // instead of reusing one left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            // The intent must name a component, since the class is loaded from it by name; a class
            // that cannot be found fails the test as an AssertionError.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) services.get(cls);
            if (controller == null) {
                // Only the first start of a class creates the service and calls onCreate; later
                // starts reuse that instance.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            // Delivers onStartCommand with flags 0 and the next start id, then returns the service
            // instance.
            return controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what the services started, until none is left and every worker is idle. */
    void run() {
        // Idling the main looper first lets pending main-thread work record any services it
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Each pass starts at most one recorded startService intent.
        for (Intent next = shadowOf(app).getNextStartedService(); ; next = shadowOf(app).getNextStartedService()) {
            if (next != null) {
                start(next);
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles its intents on its own looper, kept in
                    // mServiceLooper; idling that looper runs the queued onHandleIntent calls.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            // Idling the main looper again delivers whatever the workers posted back, such as
            // local broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops only after a pass that had nothing to start, during which nothing new was
            // queued.
            if (next == null && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Runs until the condition holds: AsyncTask work ends on its own thread. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Runs the host and polls every 10 ms, and fails once 10 s have passed without the
        // condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run();
        }
    }

    List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only exact action matches, in the order they were received.
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    void destroyAll() {
        // Iterates over a copy of the keys, because destroy removes entries from the map during
        // the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            destroy(cls);
        }
    }
}
