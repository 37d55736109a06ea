package com.synonix.glueanalyzerccforstick;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.things.pio.PeripheralManager;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.AnalysisSettings;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

    /** Taps a view (a tab, a button, a list row) and runs what the tap started. */
    public static void tap(View view) {
        view.performClick();
        idle(0);
    }

    public static void tap(View root, int id) {
        tap(root.findViewById(id));
    }

    /** Types into a field as the operator does: touch it, type, end with the keyboard's "done". */
    public static void type(View root, int id, String text) {
        EditText field = root.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(0);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the newest message box. */
    public static String message() {
        return text(popup().getContentView(), R.id.messageBoxContent);
    }

    public static int rows(View root, int listId) {
        return ((ViewGroup) root.findViewById(listId)).getChildCount();
    }

    public static View row(View root, int listId, int n) {
        return ((ViewGroup) root.findViewById(listId)).getChildAt(n);
    }

    /** A result as the analysis makes it, under the current settings. */
    public static AnalysisResult result(int sampleActive, int... samples) {
        AnalysisResult result = new AnalysisResult();
        result.adcSampleActive = sampleActive;
        result.adcSampleDataList = samples;
        result.settings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
        result.timeStamp = System.currentTimeMillis();
        return result;
    }

    /** Shift end times as the check point screen keeps them. */
    public static void checkPoints(String... hhmm) {
        GlobalData.historyCheckPointList.clear();
        for (String text : hhmm) {
            HistoryCheckPoint checkPoint = new HistoryCheckPoint();
            checkPoint.hhmmText = text;
            GlobalData.historyCheckPointList.add(checkPoint);
        }
    }

    /**
     * The line's ADC answers its next request with the frame length and these little-endian
     * shorts (header/value pairs), and BCM26 changes level so that the worker asks.
     */
    public static void adcFrame(int... shorts) {
        ByteBuffer frame = ByteBuffer.allocate(2 + 2 * shorts.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) frame.capacity());
        for (int s : shorts) frame.putShort((short) s);
        PeripheralManager.queueSpiReply("SPI0.0", frame.array());
        PeripheralManager.setInput("BCM26", !PeripheralManager.level("BCM26"));
    }

    /** An object passes the detector (a BCM12 edge); returns once the app has taken it. */
    public static void objectEdge() throws InterruptedException {
        long expiry = GlobalData.sampleActiveExpiredTime;
        Thread.sleep(5);
        PeripheralManager.pulse("BCM12");
        waitFor(() -> GlobalData.sampleActiveExpiredTime != expiry, 5000);
    }
}
