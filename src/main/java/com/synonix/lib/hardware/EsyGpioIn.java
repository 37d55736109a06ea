/*
 * Wraps an already-opened input pin: it reads the pin's level on demand and, if asked, registers
 * one callback that hands each edge to the shared listener list on the caller's handler. The
 * constructor never sets the pin's edge type, so triggerType only decides whether the callback is
 * registered. close unregisters that callback before it closes the pin.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.util.Log;

import com.synonix.lib.SynoNixListener;
import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.GpioCallback;

import java.io.IOException;

/**
 * Wraps an input pin and, when a trigger type other than EDGE_NONE is given, passes every edge to
 * each listener in SynoNixUtils.synoNixListenerList on the given handler.
 */
public class EsyGpioIn implements AutoCloseable {

    public static String TAG = EsyGpioIn.class.getSimpleName();

    public EsyGpioInCallback callback;
    public Gpio gpio;
    public String name;
    public EsyGpioIn(Gpio gpio, int triggerType, Handler handler) {
        this.gpio = gpio;
        name = gpio.getName();
        // If registration throws, the error is only logged and callback stays set, so close will
        // still try to unregister it.
        if (triggerType!=Gpio.EDGE_NONE) {
            callback = new EsyGpioInCallback();
            try {
                this.gpio.registerGpioCallback(handler, callback);
            }
            catch (Exception ex) {
                Log.e(TAG, "Unable to register callback on " + name, ex);
            }
        }
    }

    /**
     * A read failure is printed and reported as false, the same result as a low level.
     */
    public boolean getValue(){
        try {
            return gpio.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        // gpio is nulled only after a successful close, so a second call does nothing; an
        // IOException leaves it set.
        if (gpio!=null) {
            try {
                if (callback!=null) {
                    gpio.unregisterGpioCallback(callback);
                    callback =null;
                }
                gpio.close();
                gpio = null;
            } catch (IOException e) {
                Log.e(TAG, "Unable to close " + name, e);
            }
        }
    }

    public class EsyGpioInCallback implements GpioCallback {
        @Override
        public boolean onGpioEdge(Gpio gpio) {
            // The list's monitor is held while every listener runs, so code that synchronizes on
            // that list waits until dispatch ends.
            synchronized (SynoNixUtils.synoNixListenerList) {
                for(SynoNixListener listener : SynoNixUtils.synoNixListenerList)
                    listener.onGpioEdgeCallback(gpio);
            }
            // Returning true keeps the callback registered for later edges.
            return true;
        }
        @Override
        public void onGpioError(Gpio gpio, int error) {
            Log.e(TAG, gpio + ": Error event " + error);
        }
    }
}
