/*
 * Drives one output pin, either directly or through a worker thread that plays back a queue of
 * timed events: level sets, flips, delays, PWM pulse trains and an end marker. pushEvent stamps
 * each event with its planned start, which is the previous event's start plus its duration. Each
 * event sleeps against that stamp, so the sequence keeps its timing even when a step runs late.
 * The worker takes the head under the queue lock, keeps persistent events at the head so they
 * repeat, and runs each event outside the lock. An end event stops the worker, which then closes
 * the pin.
 */
package com.synonix.lib.hardware;

import android.os.Process;
import android.util.Log;

import com.google.android.things.pio.Gpio;

import java.util.ArrayList;
import java.util.Iterator;

public class EsyGpioOut implements AutoCloseable {

    public Gpio gpio;
    public static String    TAG       = EsyGpioOut.class.getSimpleName();
    /**
     * Guarded by its own monitor and shared between pushEvent and the worker.
     */
    public ArrayList<GpioOutEvent> eventQueue = new ArrayList<>();
    public ArrayList<OnGpioOutPwmEndListener> onGpioOutPwmEndListenerList = new ArrayList<>();
    public ArrayList<OnGpioDoubleCheckListener> onGpioDoubleCheckListenerList = new ArrayList<>();
    /**
     * Planned end of the last event the worker took, so an event pushed onto an empty queue waits
     * for a running event's scheduled end instead of overlapping it.
     */
    public long lastEventEnd = 0;
    public Thread thread;

    public EsyGpioOut(Gpio gpio, boolean eventEnable) {
        this.gpio = gpio;
        // Without the worker, pushed events are never processed and close closes the pin itself.
        if (!SynoNixUtils.isPhone&&eventEnable) {
            thread = new Thread(new EsyGpioOutTask(gpio));
            thread.start();
        }
    }

    /**
     * timeStamp is the planned start in milliseconds; process returns false only to stop the
     * worker, and getProcessDuration sets the start of the next pushed event.
     */
    public static abstract class GpioOutEvent {
        public long timeStamp = 0;
        public abstract boolean process(EsyGpioOut esyGpioOut, boolean isLast) throws Exception;
        public long getProcessDuration() {return 0;}
        public boolean isPersistent() {return false;}
    }

    public static class GpioOutEventEnd extends GpioOutEvent {
        @Override
        public boolean process(EsyGpioOut esyGpioOut, boolean isLast) throws Exception {
            return false;
        }
    }

    public static class GpioEventOutDelay extends GpioOutEvent {
        public long delay = 0;
        public GpioEventOutDelay(long delay) {this.delay = delay;}
        @Override
        public boolean process(EsyGpioOut esyGpioOut, boolean isLast) throws Exception {
            // Sleeps only what remains of the planned span: with delay 500 and stamp 1000, a start
            // at 1200 sleeps 300 and ends at 1500; a late start sleeps nothing.
            long finalDelay = delay-(System.currentTimeMillis()-timeStamp);
            if (finalDelay > 0) Thread.sleep(finalDelay);
            return true;
        }

        @Override
        public long getProcessDuration() {
            return delay;
        }
    }

    public static class GpioEventOutFlip extends GpioOutEvent {
        @Override
        public boolean process(EsyGpioOut esyGpioOut, boolean isLast) throws Exception {
            // Reads the current level and writes its inverse; it takes no planned time.
            esyGpioOut.setValue(!esyGpioOut.getValue());
            return true;
        }
    }

    public static class GpioEventOutGpio extends GpioOutEvent {
        public boolean checked;
        public GpioEventOutGpio(boolean checked) {this.checked = checked;}
        @Override
        public boolean process(EsyGpioOut esyGpioOut, boolean isLast) throws Exception {
            esyGpioOut.setValue(checked);
            // Listeners run on the worker thread while the list's monitor is held.
            synchronized (esyGpioOut.onGpioDoubleCheckListenerList) {
                if (!esyGpioOut.onGpioDoubleCheckListenerList.isEmpty()) {
                    Iterator<OnGpioDoubleCheckListener> iterator = esyGpioOut.onGpioDoubleCheckListenerList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onGpioDoubleCheck(esyGpioOut, checked);
                    }
                }
            }
            // End listeners fire only when the queue was empty after this event was taken.
            if (isLast) {
                synchronized (esyGpioOut.onGpioOutPwmEndListenerList) {
                    Iterator<OnGpioOutPwmEndListener> iterator = esyGpioOut.onGpioOutPwmEndListenerList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onGpioOutPwmEnd(esyGpioOut.gpio.getName());
                    }
                }
            }
            return true;
        }
    }

    public static class GpioOutEventPwm extends GpioOutEvent {
        public long dutyMillis = 0;
        public long periodMillis = 0;
        public boolean persistent = false;
        public boolean dutyFirst = true;
        public int repeat = 0;

        public GpioOutEventPwm(long dutyMillis, long periodMillis, boolean persistent, boolean dutyFirst, int repeat) {
            this.dutyMillis = dutyMillis;
            this.periodMillis = periodMillis;
            this.persistent = persistent;
            this.dutyFirst = dutyFirst;
            this.repeat = repeat;
        }

        public GpioOutEventPwm(long dutyMillis, long periodMillis, boolean persistent, boolean dutyFirst) {
            this(dutyMillis, periodMillis, persistent, dutyFirst, 1);
        }

        public GpioOutEventPwm(long dutyMillis, long periodMillis, boolean persistent) {
            this(dutyMillis, periodMillis, persistent, true);
        }

        @Override
        public boolean process(EsyGpioOut esyGpioOut, boolean isLast) throws Exception {
            // A repeat of 0 sends no pulses and only notifies end listeners.
            for (int i=0; i<repeat; i++) {
                if (dutyFirst) {
                    esyGpioOut.setValue(true);
                    Thread.sleep(dutyMillis);
                    esyGpioOut.setValue(false);

                    // Idle time is measured against a grid that starts at timeStamp: with period
                    // 100, duty 30 and stamp 0, going low at 35 after a late wake gives 70 - (35 -
                    // 30) = 65, so the next pulse still starts at 100.
                    long finalIdleDelay = (periodMillis-dutyMillis)-((System.currentTimeMillis()-timeStamp-i*periodMillis-dutyMillis));
                    if (finalIdleDelay > 0) {
                        Thread.sleep(finalIdleDelay);
                    }
                }
                else {
                    // The pulse sits at the end of each period, less 1 ms: with period 100, duty
                    // 30, stamp 0 and i = 0, it sleeps 69, goes high at 69 and goes low near 99.
                    long finalIdleDelay = (periodMillis-dutyMillis)-((System.currentTimeMillis()-timeStamp-i*periodMillis))-1;
                    if (finalIdleDelay > 0) {
                        Thread.sleep(finalIdleDelay);
                    }
                    esyGpioOut.setValue(true);
                    Thread.sleep(dutyMillis);
                    esyGpioOut.setValue(false);
                }
            }
            if (isLast) {
                synchronized (esyGpioOut.onGpioOutPwmEndListenerList) {
                    Iterator<OnGpioOutPwmEndListener> iterator = esyGpioOut.onGpioOutPwmEndListenerList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onGpioOutPwmEnd(esyGpioOut.gpio.getName());
                    }
                }
            }
            return true;
        }

        @Override
        public long getProcessDuration() {
            // Planned span used for scheduling; the worker resets a persistent event's stamp after
            // each cycle.
            return periodMillis*repeat;
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }
    }

    public static interface OnGpioOutPwmEndListener {
        public void onGpioOutPwmEnd(String gpioName);
    }

    public static interface OnGpioDoubleCheckListener {
        public void onGpioDoubleCheck(EsyGpioOut esyGpioOut, boolean value);
    }

    public void addPwmEndListener(OnGpioOutPwmEndListener onGpioOutPwmEndListener) {
        synchronized (onGpioOutPwmEndListenerList) {
            // indexOf uses equals, so adding the same listener twice keeps one entry.
            if (onGpioOutPwmEndListenerList.indexOf(onGpioOutPwmEndListener)==-1)
                onGpioOutPwmEndListenerList.add(onGpioOutPwmEndListener);
        }
    }

    public void removePwmEndListener(OnGpioOutPwmEndListener onGpioOutPwmEndListener) {
        synchronized (onGpioOutPwmEndListenerList) {
            onGpioOutPwmEndListenerList.remove(onGpioOutPwmEndListener);
        }
    }

    public void addDoubleCheckListener(OnGpioDoubleCheckListener onGpioDoubleCheckListener) {
        synchronized (onGpioDoubleCheckListenerList) {
            if (onGpioDoubleCheckListenerList.indexOf(onGpioDoubleCheckListener)==-1) onGpioDoubleCheckListenerList.add(onGpioDoubleCheckListener);
        }
    }

    public void removeDoubleCheckListener(OnGpioDoubleCheckListener onGpioDoubleCheckListener) {
        synchronized (onGpioDoubleCheckListenerList) {
            onGpioDoubleCheckListenerList.remove(onGpioDoubleCheckListener);
        }
    }

    /**
     * clear drops queued events but not one that is already running. For example, an empty queue
     * at 1000 with lastEventEnd 1200 gives a stamp of 1200, and an event pushed behind a 300 ms
     * PWM stamped 1200 gets 1500.
     */
    public void pushEvent(GpioOutEvent event, boolean clear) {
        synchronized (eventQueue) {
            if (clear) eventQueue.clear();
            if (eventQueue.isEmpty()) {
                event.timeStamp = Math.max(System.currentTimeMillis(), lastEventEnd);
            }
            else {
                event.timeStamp = eventQueue.get(eventQueue.size()-1).timeStamp+eventQueue.get(eventQueue.size()-1).getProcessDuration();
            }
            eventQueue.add(event);
            // Wakes the worker if it is waiting on an empty queue.
            eventQueue.notify();
        }
    }

    /**
     * Pin errors are printed and ignored, so queued events carry on.
     */
    public void setValue(boolean value) {
        try {
            gpio.setValue(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getValue() {
        try {
            return gpio.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void close() throws Exception {
        // With a worker, pending events are dropped and the end event stops it after the current
        // event; the worker then closes the pin, but this gpio field is left set.
        if (thread!=null) {
            pushEvent(new GpioOutEventEnd(), true);
        } else if (gpio != null) {
            gpio.close();
            gpio = null;
        }
    }

    public class EsyGpioOutTask implements Runnable {

        public Gpio gpio;
        public String name;

        public EsyGpioOutTask(Gpio gpio) {
            this.gpio = gpio;
            name = gpio.getName();
        }

        @Override
        public void run() {
            // Audio priority makes the worker less likely to be delayed past its planned wake-ups.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            GpioOutEvent event = null;
            while (true) {
                boolean isLast = false;
                synchronized (eventQueue) {
                    // The loop rechecks the queue after each wake, and interrupts are swallowed,
                    // so only an end event stops the thread.
                    while (eventQueue.isEmpty()) {
                        try {
                            eventQueue.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                    if (!eventQueue.isEmpty()) {
                        event = eventQueue.remove(0);
                        // persistent events stay at the head of the queue and repeat
                        if (event.isPersistent()) {
                            // Re-added at the head, so the worker takes it again and anything
                            // pushed behind it without clear never runs; isLast is then false, so
                            // end listeners are not told.
                            eventQueue.add(0, event);
                        }
                        isLast = eventQueue.isEmpty();
                    }
                    // Set before processing, so a push made during the event is stamped after its
                    // planned end.
                    lastEventEnd = event.timeStamp+event.getProcessDuration();
                }
                try {
                    // Runs outside the lock so pushEvent is not blocked during the event's sleeps;
                    // an exception skips just that event.
                    if (!event.process(EsyGpioOut.this, isLast)) break;
                    if (event.isPersistent()) {
                        // The next cycle measures its sleeps from when this one finished.
                        event.timeStamp = System.currentTimeMillis();
                    }
                } catch (Exception e) {

                }
            }
            // Reached only after an end event; the worker closes its own reference to the pin.
            try {
                if (gpio!=null) {
                    gpio.close();
                    gpio = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to close " + name, e);
            }
        }
    }
}
