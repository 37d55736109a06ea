package com.synonix.lib;

import com.google.android.things.pio.Gpio;

/**
 * Told by SynoNixUtils of every edge on an input pin opened with gpioInOpen and of every debounced
 * key press on a key opened with gpioKeyOpen.
 */
public interface SynoNixListener {
    void onGpioEdgeCallback(Gpio gpio);

    void onGpioKeyCallback(String name, boolean value);
}
