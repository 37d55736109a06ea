/*
 * Checks the device-facing code against the PeripheralManager, DeviceManager and TimeManager
 * classes the tests use, whose registers, pins and UART buffers the tests preload and read back.
 * Each test starts MainActivity through App; the RTC test fills the registers before that, so
 * startup reads them. GPIO and UART work runs on SynoNixUtils' threads, so the tests wait for
 * written bytes or recorded results with App.waitFor, and drain the handler thread's looper by
 * hand for the key debounce.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.things.device.DeviceManager;
import com.google.android.things.device.TimeManager;
import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.UartDevice;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.device.EsyMicrowaveController;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.SynoNixListener;
import com.synonix.lib.hardware.EsyGpioKey;
import com.synonix.lib.hardware.EsyUartDevice;
import com.synonix.lib.hardware.SynoNixUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** RTC, reboot and power off, and the library's device calls on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void anRtcAheadSetsTheTimeAtStartAndTheRtcReadsBackItsBcd() throws Exception {
        // The register bank of the device at address 0x68 on I2C1, the DS3231's I2C address;
        // filled before start so the app reads this time.
        byte[] registers = PeripheralManager.i2c("I2C1", 0x68).registers;
        // seconds, minutes, hours, weekday, day, century bit | month, year: 2031-05-06 07:08:09
        System.arraycopy(new byte[]{0x09, 0x08, 0x07, 0x02, 0x06, (byte) 0x85, 0x31}, 0, registers, 0, 7);
        App.start();
        // With the RTC ahead, startup sets the system clock from it, in UTC.
        assertEquals(Instant.parse("2031-05-06T07:08:09Z").toEpochMilli(), TimeManager.getInstance().time);
        assertEquals("UTC", TimeManager.getInstance().timeZone);

        long time = Instant.parse("1999-12-31T23:59:58Z").toEpochMilli();
        GlobalData.ds3231Rtc.setEpochTimeMillis(time);
        // In BCD each byte shows its decimal digits: 58 s, 59 min, 23 h, weekday 5, day 31, month
        // 12 with the century bit clear for a 1900s year, and year 99.
        assertArrayEquals(new byte[]{0x58, 0x59, 0x23, 0x05, 0x31, 0x12, (byte) 0x99}, Arrays.copyOf(registers, 7));
        // Decoding the registers gives back the same instant, which has no milliseconds.
        assertEquals(time, GlobalData.ds3231Rtc.getEpochTimeMillis());
    }

    @Test
    public void rebootAndPowerOffAskFirstThenWaitAndReachTheDevice() throws Exception {
        MainActivity activity = App.start().get();
        // Counted first, so the checks below see only this test's request.
        int reboots = DeviceManager.getInstance().rebootRequests;
        ((RadioButton) activity.findViewById(R.id.radioButtonSystem)).setChecked(true);
        App.idle(0);
        activity.findViewById(R.id.buttonReboot).performClick();
        // The button only asks: no reboot until OK is tapped in the confirmation popup.
        assertEquals(reboots, DeviceManager.getInstance().rebootRequests);
        App.tapPopup(R.id.buttonOk);
        assertEquals(reboots + 1, DeviceManager.getInstance().rebootRequests);
        // After OK the newest popup is the waiting box, whose content view is one TextView.
        assertEquals(activity.getString(R.string.waiting), ((TextView) App.popup().getContentView()).getText().toString());

        // Hides the waiting box so that the next popup is the power-off confirmation.
        DialogWaiting.hide();
        activity.findViewById(R.id.buttonPowerOff).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        App.tapPopup(R.id.buttonOk);
        // Power off starts an activity with the platform's shutdown action, not a DeviceManager
        // call.
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // The waiting box is shown again and stays up after the request.
        assertTrue(App.popup().isShowing());
        assertEquals(activity.getString(R.string.waiting), ((TextView) App.popup().getContentView()).getText().toString());
    }

    /** Lets the key's edges through SynoNixUtils' thread, then the debounce delay on the main thread. */
    private static void debounce() {
        // Edge events arrive on SynoNixUtils' handler thread and are drained there first; the 50
        // ms then matches the debounce given to gpioKeyOpen.
        shadowOf(SynoNixUtils.handlerThread.getLooper()).idle();
        App.idle(50);
    }

    @Test
    public void aKeyPressReachesTheListenerOnlyWhenItOutlastsTheDebounce() throws Exception {
        App.start();
        List<String> presses = new ArrayList<>();
        SynoNixUtils.addListener(new SynoNixListener() {
            @Override
            public void onGpioEdgeCallback(Gpio gpio) {
            }

            @Override
            public void onGpioKeyCallback(String name, boolean value) {
                presses.add(name + " " + value);
            }
        });
        SynoNixUtils.gpioKeyOpen("BCM5", EsyGpioKey.LogicState.PRESSED_WHEN_HIGH, 50);
        // A pulse goes high and straight back low, shorter than the 50 ms debounce, so the
        // listener hears nothing.
        PeripheralManager.pulse("BCM5");
        debounce();
        assertEquals(0, presses.size());
        // Held high through the debounce, so exactly one press with value true arrives.
        PeripheralManager.setInput("BCM5", true);
        debounce();
        assertEquals(Arrays.asList("BCM5 true"), presses);

        // an output without an event worker is released by close itself
        SynoNixUtils.gpioOutOpen("BCM6", Gpio.DIRECTION_OUT_INITIALLY_LOW, Gpio.ACTIVE_HIGH, false);
        SynoNixUtils.close("BCM6");
        // The pin's closed flag shows the release.
        assertTrue(PeripheralManager.pin("BCM6").closed);
    }

    /** Read two holding registers from address 1; the reply is recorded as "name values" or "name failed". */
    private static EsyUartDevice.EsyUartEvent request(String name, List<String> results) {
        // Builds ":010300010002F9\r\n": address 01, function 03, start 0001, count 0002, then the
        // LRC F9, the two's complement of 01+03+00+01+00+02 = 07.
        EsyModbusAsciiBuf buffer = EsyModbusAsciiBuf.create(64);
        buffer.prepareHeader((byte) ':', (byte) 1, EsyModbusAsciiBuf.FUN_READ_HOLDING_REGISTERS);
        buffer.putShort(1);
        buffer.putShort(2);
        buffer.prepareTail();
        return new EsyUartDevice.EsyUartEvent(buffer, new EsyUartDevice.EsyUartEventCallback() {
            @Override
            public void onSuccess(EsyModbusAsciiBuf reply) {
                // A verified reply's two shorts are the two register values, 1 and 2 in every
                // reply the test sends.
                results.add(name + " " + reply.getShort() + " " + reply.getShort());
            }

            @Override
            public void onFailed() {
                results.add(name + " failed");
            }
        });
    }

    /** Waits until these frames went out and the UART's worker is back waiting for requests. */
    private static void waitWritten(String frames) throws InterruptedException {
        // All bytes written so far are compared, so the expected text grows by one frame for each
        // request that went out.
        App.waitFor(() -> new String(PeripheralManager.uartWritten("UART1"), StandardCharsets.US_ASCII).equals(frames), 5000);
        Thread.sleep(100);
    }

    @Test
    public void uartRequestsGoOutInTurnAndEndInAVerifiedReplyOrATimeout() throws Exception {
        App.start();
        EsyUartDevice uart = SynoNixUtils.uartDeviceOpen("UART1", 9600, 8, UartDevice.PARITY_NONE, 1, 256);
        // A 1 s timeout keeps the requests that get no answer short.
        uart.timeout = 1000;
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        // Every request in the test writes this same frame.
        String frame = ":010300010002F9\r\n";

        uart.sendEvent(request("A", results));
        waitWritten(frame);
        uart.sendEvent(request("B", results));
        // The bytes 01+03+04+00+01+00+02 sum to 0B, whose LRC is F5, so F4 fails the check; B's
        // frame goes out after this reply.
        PeripheralManager.uartReceive("UART1", ":01030400010002F4\r\n".getBytes(StandardCharsets.US_ASCII)); // wrong LRC
        waitWritten(frame + frame);
        uart.sendEvent(request("C", results));
        // C's frame waits behind B and goes out only after B's 1 s timeout, which records B as
        // failed.
        waitWritten(frame + frame + frame); // after B's timeout
        // With the right LRC F5, the values 0001 and 0002 complete C.
        PeripheralManager.uartReceive("UART1", ":01030400010002F5\r\n".getBytes(StandardCharsets.US_ASCII));
        App.waitFor(() -> results.size() == 2, 5000);
        assertEquals(Arrays.asList("B failed", "C 1 2"), results);

        // queued back to back: E goes out only once D has its reply, then times out alone
        uart.sendEvent(request("D", results));
        uart.sendEvent(request("E", results));
        // Four frames: only D's is out, and E's waits.
        waitWritten(frame.repeat(4));
        PeripheralManager.uartReceive("UART1", ":01030400010002F5\r\n".getBytes(StandardCharsets.US_ASCII));
        // D's reply lets E's frame out; with no reply E fails after its timeout.
        waitWritten(frame.repeat(5));
        App.waitFor(() -> results.size() == 4, 5000);
        assertEquals(Arrays.asList("B failed", "C 1 2", "D 1 2", "E failed"), results);

        // a reply in two parts: the handler thread is free in between, and the parts make one reply
        uart.sendEvent(request("F", results));
        waitWritten(frame.repeat(6));
        PeripheralManager.uartReceive("UART1", ":0103040001".getBytes(StandardCharsets.US_ASCII));
        AtomicBoolean free = new AtomicBoolean();
        // The posted task runs only if the handler thread is not blocked waiting for the rest of
        // the reply.
        SynoNixUtils.iotHandler.post(() -> free.set(true));
        App.waitFor(free::get, 500);
        // The rest ends one reply with the right LRC, which F reads as 1 and 2.
        PeripheralManager.uartReceive("UART1", "0002F5\r\n".getBytes(StandardCharsets.US_ASCII));
        App.waitFor(() -> results.size() == 5, 5000);
        assertEquals("F 1 2", results.get(4));
    }

    @Test
    public void theMicrowaveFrequencyGoesOutOnUart0AsAModbusAsciiFrame() throws Exception {
        App.start();
        EsyMicrowaveController microwave = new EsyMicrowaveController();
        microwave.open();
        // setFrequency takes the value from the current settings' microwaveParam when it runs.
        GlobalData.currentAnalysisSettings.microwaveParam = 1000;
        microwave.setFrequency();
        // address 01, preset registers 10, from register 0001, 0001 register, value 03E8, LRC 02
        assertEquals(":01100001000103E802\r\n", new String(PeripheralManager.uartWritten("UART0"), StandardCharsets.US_ASCII));
    }
}
