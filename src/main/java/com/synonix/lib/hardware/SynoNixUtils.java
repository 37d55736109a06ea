/*
 * Opens board peripherals by name through the PeripheralManager, configures them, and records each
 * wrapper in pinMap under that name so close(name) and cleanup can release it later. init must run
 * first: it gets the manager and starts the handler thread whose Handler is the default for input
 * GPIO and UART callbacks. With isPhone set, init skips the hardware, and some open methods build
 * wrappers around null devices. Key events are sent to the registered listeners. The to* methods
 * turn configuration strings into platform constants and fall back to a default for unrecognized
 * text.
 */
package com.synonix.lib.hardware;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.synonix.lib.SynoNixListener;
import com.google.android.things.pio.Gpio;
import com.google.android.things.pio.I2cDevice;
import com.google.android.things.pio.PeripheralManager;
import com.google.android.things.pio.Pwm;
import com.google.android.things.pio.SpiDevice;
import com.google.android.things.pio.UartDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * IOT related IO application library
 */
public class SynoNixUtils {
	/**
	 * Set only by init, so it stays null in phone mode.
	 */
	public static PeripheralManager manager;
	public static String TAG = "SynoNixUtils";

	/**
	 * Keyed by peripheral name. Opening the same name again replaces the entry, so only the latest
	 * wrapper is reached by close or cleanup.
	 */
	public static HashMap<String, AutoCloseable> pinMap = new HashMap<String, AutoCloseable>();
	/**
	 * Guarded by its own monitor in add, remove and key dispatch.
	 */
	public static ArrayList<SynoNixListener> synoNixListenerList = new ArrayList<SynoNixListener>();
	public static HandlerThread handlerThread = null;
	/**
	 * Runs callbacks on handlerThread's looper. It is null until init runs.
	 */
	public static Handler iotHandler = null;

	//When set, no peripheral hardware is opened
	public static boolean isPhone = false;

	public static void init() {
		if (isPhone) {
			return;
		}
		manager = PeripheralManager.getInstance();
		handlerThread = new HandlerThread("SynoNixUtils");
		handlerThread.start();
		iotHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * indexOf compares with equals, so a listener that is already present is not added a second
	 * time.
	 */
	static public void addListener(SynoNixListener synoNixListener) {
		synchronized (synoNixListenerList) {
			if (synoNixListenerList.indexOf(synoNixListener) == -1) {
				synoNixListenerList.add(synoNixListener);
			}
		}
	}

	static public void removeListener(SynoNixListener synoNixListener) {
		synchronized (synoNixListenerList) {
			synoNixListenerList.remove(synoNixListener);
		}
	}

	/**
	 * initial is a direction constant such as one from toGpioDirectionOutInitial. It makes the pin
	 * an output and sets its starting level in one call. On failure this logs and returns null,
	 * and nothing is put in pinMap.
	 */
	static public EsyGpioOut gpioOutOpen(String name, int initial, int activeType, boolean eventEnable) {
		Gpio gpio = null;
		EsyGpioOut esyGpio = null;
		try {
			if (!isPhone) {
				gpio = manager.openGpio(name);
				gpio.setDirection(initial);
				gpio.setActiveType(activeType);
			}
			esyGpio = new EsyGpioOut(gpio, eventEnable);
			pinMap.put(name, esyGpio);
		} catch (Exception exp) {
			Log.e(TAG, "Unable to access " + name, exp);
		}
		return esyGpio;
	}

	static public EsyGpioIn gpioInOpen(String name, int activeType, int edgeTriggerType) {
		return gpioInOpen(name, activeType, edgeTriggerType, iotHandler);
	}

	/**
	 * In phone mode this returns null and opens nothing. The direction is set to input before the
	 * edge trigger is set.
	 */
	static public EsyGpioIn gpioInOpen(String name, int activeType, int edgeTriggerType, Handler handler) {
		if (isPhone) {
			return null;
		}
		Gpio gpio = null;
		EsyGpioIn esyGpio = null;
		try {
			gpio = manager.openGpio(name);
			gpio.setDirection(Gpio.DIRECTION_IN);
			gpio.setActiveType(activeType);
			gpio.setEdgeTriggerType(edgeTriggerType);
			esyGpio = new EsyGpioIn(gpio, edgeTriggerType, handler);
			pinMap.put(name, esyGpio);
		} catch (Exception exp) {
			Log.e(TAG, "Unable to access " + name, exp);
		}
		return esyGpio;
	}

	/**
	 * Each key event is forwarded with the pin name to every registered listener while the list
	 * lock is held, so addListener and removeListener wait until dispatch ends.
	 */
	static public EsyGpioKey gpioKeyOpen(String name, EsyGpioKey.LogicState logicState, long debounceDelay) {
		EsyGpioKey esyGpioKey = null;
		try {
			esyGpioKey = new EsyGpioKey(name, logicState);
			esyGpioKey.setDebounceDelay(debounceDelay);
			esyGpioKey.setOnKeyEventListener(new EsyGpioKey.OnKeyEventListener() {
				@Override
				public void onKeyEvent(EsyGpioKey esyGpio, boolean isPressed) {
					synchronized (synoNixListenerList) {
						for (SynoNixListener synoNixListener : synoNixListenerList) {
							synoNixListener.onGpioKeyCallback(name, isPressed);
						}
					}
				}
			});
			pinMap.put(name, esyGpioKey);
		} catch (IOException exp) {
			Log.e(TAG, "Unable to access " + name, exp);
		}
		return esyGpioKey;
	}

	/**
	 * Frequency is set before duty cycle. There is no isPhone guard, and it returns null on any
	 * failure, with the pin closed again.
	 */
	static public Pwm pwmOpen(String name, double frequency, double dutyCycle) {
		Pwm pwm = null;
		try {
			pwm = manager.openPwm(name);
			pwm.setPwmFrequencyHz(frequency);
			pwm.setPwmDutyCycle(dutyCycle);
			pinMap.put(name, pwm);
		} catch (Exception exp) {
			Log.e(TAG, "Unable to access " + name, exp);
			closeQuietly(pwm);
			pwm = null;
		}
		return pwm;
	}

	static public EsyI2CDevice i2cDeviceOpen(String name, int address) {
		I2cDevice i2cDevice = null;
		EsyI2CDevice esyI2CDevice = null;
		try {
			if (!isPhone) {
				i2cDevice = manager.openI2cDevice(name, address);
			}
			esyI2CDevice = new EsyI2CDevice(i2cDevice);
			pinMap.put(name, esyI2CDevice);
		} catch (IOException exp) {
			Log.e(TAG, "Unable to access " + name, exp);
		}
		return esyI2CDevice;
	}

	/**
	 * There is no isPhone guard. The port is fully configured before the wrapper registers its
	 * callback and starts its worker. On IOException the opened port is closed and null is
	 * returned.
	 */
	static public EsyUartDevice uartDeviceOpen(String name, int baudrate, int dataSize, int parity, int stopBits, int bufferReadSize) {
		EsyUartDevice esyUartDevice = null;
		UartDevice uartDevice = null;
		try {
			uartDevice = manager.openUartDevice(name);
			uartDevice.setBaudrate(baudrate);
			uartDevice.setDataSize(dataSize);
			uartDevice.setParity(parity);
			uartDevice.setStopBits(stopBits);
			esyUartDevice = new EsyUartDevice(uartDevice, bufferReadSize);
			pinMap.put(name, esyUartDevice);
		} catch (IOException exp) {
			Log.e(TAG, "Unable to access " + name, exp);
			closeQuietly(uartDevice);
		}
		return esyUartDevice;
	}

	/**
	 * In phone mode the wrapper gets a null device. Any exception closes a device that was already
	 * opened and returns null.
	 */
	static public EsySpiDevice spiDeviceOpen(String name, int mode, int hz, int wordSize, int bitJustification) {
		EsySpiDevice esySpiDevice = null;
		SpiDevice spiDevice = null;
		try {
			if (!isPhone) {
				spiDevice = manager.openSpiDevice(name);
				spiDevice.setMode(mode);
				spiDevice.setFrequency(hz);
				spiDevice.setBitsPerWord(wordSize);
				spiDevice.setBitJustification(bitJustification);
			}
			esySpiDevice = new EsySpiDevice(spiDevice);
			pinMap.put(name, esySpiDevice);
		} catch (Exception exp) {
			Log.e(TAG, "Unable to access " + name, exp);
			closeQuietly(spiDevice);
		}
		return esySpiDevice;
	}

	/**
	 * The entry is removed first, so it is gone even if close throws. An unknown name does
	 * nothing.
	 */
	static public void close(String name) {
		AutoCloseable obj = null;
		obj = pinMap.remove(name);
		if (obj != null) {
			try {
				obj.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Releases a device whose setup failed; a null one is skipped.
	 */
	static void closeQuietly(AutoCloseable device) {
		if (device == null) return;
		try {
			device.close();
		} catch (Exception ignore) {
		}
	}

	/**
	 * The handler thread is quit before the devices close. Each close failure is logged and the
	 * loop goes on, and the map is emptied at the end. Listeners are left registered.
	 */
	static public void cleanup() {
		if (handlerThread != null) {
			handlerThread.quit();
		}
		for (Map.Entry<String, AutoCloseable> item : pinMap.entrySet()) {
			try {
				item.getValue().close();
			} catch (Exception exp) {
				Log.e(TAG, "Unable to close " + item.getKey(), exp);
			}
		}
		pinMap.clear();
	}

	/**
	 * compareTo is case-sensitive, so only exactly "low" gives initially low. Anything else, such
	 * as "LOW", gives initially high.
	 */
	static public int toGpioDirectionOutInitial(String value) {
		if (value.compareTo("low") == 0) {
			return Gpio.DIRECTION_OUT_INITIALLY_LOW;
		} else {
			return Gpio.DIRECTION_OUT_INITIALLY_HIGH;
		}
	}

	/**
	 * Only exactly "high" gives active high. Any other text gives active low.
	 */
	static public int toGpioActiveType(String value) {
		if (value.compareTo("high") == 0) {
			return Gpio.ACTIVE_HIGH;
		} else {
			return Gpio.ACTIVE_LOW;
		}
	}

	/**
	 * Unrecognized text gives EDGE_NONE, so no edge is reported.
	 */
	static public int toGpioEdgeTriggerType(String value) {
		if (value.compareTo("both") == 0) {
			return Gpio.EDGE_BOTH;
		}
		if (value.compareTo("rising") == 0) {
			return Gpio.EDGE_RISING;
		}
		if (value.compareTo("falling") == 0) {
			return Gpio.EDGE_FALLING;
		} else {
			return Gpio.EDGE_NONE;
		}
	}

	/**
	 * Only exactly "high" gives pressed when high.
	 */
	static public EsyGpioKey.LogicState toGpioButtonPressedState(String value) {
		if (value.compareTo("high") == 0) {
			return EsyGpioKey.LogicState.PRESSED_WHEN_HIGH;
		} else {
			return EsyGpioKey.LogicState.PRESSED_WHEN_LOW;
		}
	}

	/**
	 * Unrecognized text, including "none", gives PARITY_NONE.
	 */
	static public int toUartDeviceParity(String value) {
		if (value.compareTo("even") == 0) {
			return UartDevice.PARITY_EVEN;
		}
		if (value.compareTo("odd") == 0) {
			return UartDevice.PARITY_ODD;
		}
		if (value.compareTo("mark") == 0) {
			return UartDevice.PARITY_MARK;
		}
		if (value.compareTo("space") == 0) {
			return UartDevice.PARITY_SPACE;
		} else {
			return UartDevice.PARITY_NONE;
		}
	}

	/**
	 * Any text other than "mode0", "mode1" or "mode2" yields MODE3.
	 */
	static public int toSpiDeviceMode(String value) {
		if (value.compareTo("mode0") == 0) {
			return SpiDevice.MODE0;
		} else if (value.compareTo("mode1") == 0) {
			return SpiDevice.MODE1;
		} else if (value.compareTo("mode2") == 0) {
			return SpiDevice.MODE2;
		} else {
			return SpiDevice.MODE3;
		}
	}

	/**
	 * Any text other than exactly "msb_first" gives LSB first.
	 */
	static public int toSpiDeviceBitJustification(String value) {
		if (value.compareTo("msb_first") == 0) {
			return SpiDevice.BIT_JUSTIFICATION_MSB_FIRST;
		} else {
			return SpiDevice.BIT_JUSTIFICATION_LSB_FIRST;
		}
	}
}
