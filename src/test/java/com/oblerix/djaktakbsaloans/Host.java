package com.oblerix.djaktakbsaloans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part under Robolectric: hands each started service intent to one running
 * instance of its service, as Android does, and idles the loopers.
 */
final class Host {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // A new application each test: the broadcast manager bound to the last one goes
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs started services and loopers until nothing more is started or posted. */
    void run() {
        for (int round = 0; round < 200; round++) {
            boolean busy = deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            if (!busy) {
                return;
            }
        }
    }

    /** Hands each service intent started so far to its service; true when there was one. */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
            delivered = true;
        }
        return delivered;
    }

    /** Runs the host until the condition holds, waiting for other threads up to ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The cells of the screen's grid, in order. */
    static List<TextView> gridCells(Activity screen) {
        ViewGroup grid = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<TextView> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add((TextView) grid.getChildAt(i));
        }
        return cells;
    }

    /** Hands the intent to the service's instance, creating it first. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }
}
