package com.synonix.glueanalyzerccforstick;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.synonix.glueanalyzerccforstick.data.GlobalData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity the way the device does and drives its main thread, for the tests and for
 * Start.
 */
public class App {
    /**
     * A fresh process: the system applies the manifest's screen orientation before onCreate,
     * which Robolectric leaves to the caller.
     */
    public static ActivityController<MainActivity> start() throws Exception {
        GlobalData.isRunning = true;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        int orientation = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), PackageManager.GET_META_DATA).screenOrientation;
        controller.get().setRequestedOrientation(orientation);
        controller.setup();
        idle(0);
        return controller;
    }

    /** Runs the main thread's due work after advancing its clock by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets background threads work, running the main thread meanwhile, until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle(0);
        }
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps a view of the newest popup, e.g. a message box's OK. */
    public static void tapPopup(int id) {
        View view = popup().getContentView().findViewById(id);
        view.performClick();
        idle(0);
    }
}
