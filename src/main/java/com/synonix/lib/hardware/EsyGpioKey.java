/*
 * Debounces a push key on one pin and reports presses to a single listener. Construction opens the
 * pin as an input, arms one edge type chosen by the logic level and registers an interrupt
 * callback on SynoNixUtils.iotHandler. Each edge cancels any pending check and posts a new one
 * after the debounce delay. When that check runs, it reads the pin, and the listener gets true
 * only if the level still matches the pressed level, so releases are never reported. close cancels
 * the pending check, drops the listener and frees the pin.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.util.Log;
import android.view.ViewConfiguration;

import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;
import com.google.android.things.pio.PeripheralManager;

import java.io.IOException;

public class EsyGpioKey implements AutoCloseable {

    public static enum LogicState {
        PRESSED_WHEN_HIGH,
        PRESSED_WHEN_LOW
    }

    public static interface OnKeyEventListener {
        public void onKeyEvent(EsyGpioKey esyGpioKey, boolean state);
    }

    private static final String TAG = EsyGpioKey.class.getSimpleName();
    private int triggerType;
    /**
     * Defaults to the platform tap timeout, in milliseconds.
     */
    private long mDebounceDelay = ViewConfiguration.getTapTimeout();
    private Handler mDebounceHandler;
    private CheckDebounce mPendingCheckDebounce;
    private Gpio mKeyGpio;
    private OnKeyEventListener mListener;
    private GpioCallback mInterruptCallback = new InterruptCallback();

    /**
     * connect stores mKeyGpio before any call that can throw, so close here releases the opened
     * pin before the error is rethrown.
     */
    public EsyGpioKey(String pin, LogicState logicLevel) throws IOException {
        PeripheralManager pioService = PeripheralManager.getInstance();
        Gpio keyGpio = pioService.openGpio(pin);
        try {
            connect(keyGpio, logicLevel);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Unlike the public constructor, a failure here leaves the passed pin open.
     */
    @VisibleForTesting
    EsyGpioKey(Gpio keyGpio, LogicState logicLevel) throws IOException {
        connect(keyGpio, logicLevel);
    }

    private void connect(Gpio keyGpio, LogicState logicLevel) throws IOException {
        mKeyGpio = keyGpio;
        mKeyGpio.setDirection(Gpio.DIRECTION_IN);

        // PRESSED_WHEN_LOW arms the falling edge and later expects a low read; PRESSED_WHEN_HIGH
        // arms the rising edge and expects a high read.
        triggerType = logicLevel == LogicState.PRESSED_WHEN_LOW ? Gpio.EDGE_FALLING : Gpio.EDGE_RISING;
        mKeyGpio.setEdgeTriggerType(triggerType);
        // Active-high makes getValue return the raw level, which is what the debounce check
        // compares against.
        mKeyGpio.setActiveType(Gpio.ACTIVE_HIGH);
        mKeyGpio.registerGpioCallback(SynoNixUtils.iotHandler, mInterruptCallback);

        // The Handler binds to the calling thread's Looper, so construction must happen on a
        // Looper thread. Debounce checks run there, while edges arrive on SynoNixUtils.iotHandler.
        mDebounceHandler = new Handler();
    }

    public void setOnKeyEventListener(OnKeyEventListener listener) {
        mListener = listener;
    }

    /**
     * Any pending check is dropped, so an edge that is already waiting is not reported; the new
     * delay applies from the next edge.
     */
    public void setDebounceDelay(long debounceDelay) {
        if (debounceDelay < 0) {
            throw new IllegalArgumentException("Debounce delay cannot be negative.");
        }
        removeDebounceCallback();
        mDebounceDelay = debounceDelay;
    }

    @VisibleForTesting
    long getDebounceDelay() {
        return mDebounceDelay;
    }

    /**
     * The pending check and the listener are cleared first so nothing reports during teardown;
     * mKeyGpio is nulled in finally even if closing throws, so later checks skip the pin and a
     * second close does nothing.
     */
    @Override
    public void close() throws IOException {
        removeDebounceCallback();
        mListener = null;

        if (mKeyGpio != null) {
            mKeyGpio.unregisterGpioCallback(mInterruptCallback);
            try {
                mKeyGpio.close();
            } finally {
                mKeyGpio = null;
            }
        }
    }

    @VisibleForTesting
    void performKeyEvent(boolean value) {
        if (mListener != null) {
            mListener.onKeyEvent(this, value);
        }
    }

    private void removeDebounceCallback() {
        if (mPendingCheckDebounce != null) {
            mDebounceHandler.removeCallbacks(mPendingCheckDebounce);
            mPendingCheckDebounce = null;
        }
    }

    public boolean getValue(){
        try {
            return mKeyGpio.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    class InterruptCallback implements GpioCallback {
        @Override
        public boolean onGpioEdge(Gpio gpio) {
            // Each edge restarts the timer: with a 100 ms delay and bouncing edges at 0, 30 and 60
            // ms, only the check posted at 60 ms runs, at 160 ms.
            removeDebounceCallback();
            mPendingCheckDebounce = new CheckDebounce(triggerType == Gpio.EDGE_RISING);
            mDebounceHandler.postDelayed(mPendingCheckDebounce, mDebounceDelay);
            return true;
        }
    }

    private final class CheckDebounce implements Runnable {
        private boolean mTriggerState;

        public CheckDebounce(boolean state) {
            mTriggerState = state;
        }

        public boolean getTriggerState() {
            return mTriggerState;
        }

        @Override
        public void run() {
            if (mKeyGpio != null) {
                try {
                    // If the level changed back within the delay, no event is sent.
                    if (mKeyGpio.getValue() == mTriggerState) {
                        performKeyEvent(true);
                    }
                    // only this check is done; a newer one posted by an edge meanwhile stays
                    if (mPendingCheckDebounce == this) mPendingCheckDebounce = null;
                } catch (IOException e) {
                    Log.e(TAG, "Unable to read key value", e);
                }
            }
        }
    }
}
