/*
 * Keeps each opened GPIO, SPI and UART device in a static map under its name, so opening a name
 * again replaces the handle that the static helpers reach. I2C devices are shared per name and
 * address instead.
 */
package com.google.android.things.pio;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Android Things device's peripheral I/O (the provided jar's class only throws
 * "Stub!"). It hands out in-memory pins, SPI, I2C, UART and PWM devices under the names asked
 * for. A run or a test plays the line through the static methods at the end: it sets input levels
 * (edges reach the callbacks on the handlers they were registered with), queues SPI replies and
 * UART input, and reads back pin levels with their history, what was written to SPI and UART, and
 * the I2C registers. The DS3231 on I2C1 at 0x68 starts as the chip powers up: day 1, month 1,
 * year 00.
 */
public class PeripheralManager {
    private static final PeripheralManager instance = new PeripheralManager();
    private static final Map<String, Pin> pins = new ConcurrentHashMap<>();
    private static final Map<String, Spi> spis = new ConcurrentHashMap<>();
    private static final Map<String, I2c> i2cs = new ConcurrentHashMap<>();
    private static final Map<String, Uart> uarts = new ConcurrentHashMap<>();

    PeripheralManager() {
    }

    public static PeripheralManager getInstance() {
        return instance;
    }

    public Gpio openGpio(String name) throws IOException {
        Pin pin = new Pin(name);
        pins.put(name, pin);
        return pin;
    }

    public Pwm openPwm(String name) throws IOException {
        return new PwmOut(name);
    }

    public SpiDevice openSpiDevice(String name) throws IOException {
        Spi spi = new Spi(name);
        spis.put(name, spi);
        return spi;
    }

    /** The registers outlive the handle, as the chip does. */
    public I2cDevice openI2cDevice(String name, int address) throws IOException {
        return i2c(name, address);
    }

    public UartDevice openUartDevice(String name) throws IOException {
        Uart uart = new Uart(name);
        uarts.put(name, uart);
        return uart;
    }

    /** Runs the callback on the handler given at registration, or on the main thread. */
    private static void post(Handler handler, Runnable runnable) {
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(runnable);
    }

    public static class Pin implements Gpio {
        private final String name;
        private int edgeTriggerType = EDGE_NONE;
        private volatile boolean value;
        private final List<long[]> levelLog = new ArrayList<>();
        private final Map<GpioCallback, Handler> callbacks = new ConcurrentHashMap<>();
        /** Set once the app releases the pin. */
        public volatile boolean closed;

        Pin(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setDirection(int direction) {
            if (direction != DIRECTION_IN) setValue(direction == DIRECTION_OUT_INITIALLY_HIGH);
        }

        @Override
        public void setEdgeTriggerType(int type) {
            edgeTriggerType = type;
        }

        /**
         * The active type is ignored here, so ACTIVE_LOW does not invert the levels read and
         * written, unlike Android Things.
         */
        @Override
        public void setActiveType(int type) {
        }

        @Override
        public void setValue(boolean value) {
            this.value = value;
            synchronized (levelLog) {
                levelLog.add(new long[]{System.currentTimeMillis(), value ? 1 : 0});
            }
        }

        @Override
        public boolean getValue() {
            return value;
        }

        @Override
        public void registerGpioCallback(GpioCallback callback) {
            registerGpioCallback(null, callback);
        }

        @Override
        public void registerGpioCallback(Handler handler, GpioCallback callback) {
            callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }

        @Override
        public void unregisterGpioCallback(GpioCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void close() {
            closed = true;
        }

        /** Drives the input to a level; an edge of the watched kind reaches every callback. */
        void input(boolean level) {
            boolean old = value;
            value = level;
            boolean edge = old != level && (edgeTriggerType == EDGE_BOTH
                    || (edgeTriggerType == EDGE_RISING && level) || (edgeTriggerType == EDGE_FALLING && !level));
            if (!edge) return;
            for (Map.Entry<GpioCallback, Handler> entry : callbacks.entrySet()) {
                final GpioCallback callback = entry.getKey();
                post(entry.getValue(), new Runnable() {
                    @Override
                    public void run() {
                        callback.onGpioEdge(Pin.this);
                    }
                });
            }
        }
    }

    public static class Spi implements SpiDevice {
        private final String name;
        private final LinkedList<byte[]> replies = new LinkedList<>();
        private final List<byte[]> written = new ArrayList<>();

        Spi(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setFrequency(int hz) {
        }

        @Override
        public void setBitJustification(int justification) {
        }

        @Override
        public void setDelay(int delay) {
        }

        @Override
        public void setMode(int mode) {
        }

        @Override
        public void setBitsPerWord(int bits) {
        }

        @Override
        public void setCsChange(boolean change) {
        }

        @Override
        public void write(byte[] buffer, int length) {
            transfer(buffer, new byte[length], length);
        }

        @Override
        public void read(byte[] buffer, int length) {
            transfer(new byte[length], buffer, length);
        }

        /** Keeps what went out; the next queued reply comes back, zeros when none is queued. */
        @Override
        public synchronized void transfer(byte[] txBuffer, byte[] rxBuffer, int length) {
            written.add(Arrays.copyOf(txBuffer, length));
            byte[] reply = replies.isEmpty() ? new byte[0] : replies.removeFirst();
            Arrays.fill(rxBuffer, 0, length, (byte) 0);
            System.arraycopy(reply, 0, rxBuffer, 0, Math.min(length, reply.length));
        }

        @Override
        public void close() {
        }
    }

    public static class I2c implements I2cDevice {
        private final String name;
        public final byte[] registers = new byte[256];

        I2c(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void read(byte[] buffer, int length) {
            readRegBuffer(0, buffer, length);
        }

        @Override
        public synchronized byte readRegByte(int reg) {
            return registers[reg];
        }

        @Override
        public synchronized short readRegWord(int reg) {
            return (short) ((registers[reg] & 0xff) | (registers[reg + 1] << 8));
        }

        @Override
        public synchronized void readRegBuffer(int reg, byte[] buffer, int length) {
            System.arraycopy(registers, reg, buffer, 0, length);
        }

        @Override
        public void write(byte[] buffer, int length) {
            writeRegBuffer(0, buffer, length);
        }

        @Override
        public synchronized void writeRegByte(int reg, byte data) {
            registers[reg] = data;
        }

        @Override
        public synchronized void writeRegWord(int reg, short data) {
            registers[reg] = (byte) data;
            registers[reg + 1] = (byte) (data >> 8);
        }

        @Override
        public synchronized void writeRegBuffer(int reg, byte[] buffer, int length) {
            System.arraycopy(buffer, 0, registers, reg, length);
        }

        @Override
        public void close() {
        }
    }

    public static class Uart implements UartDevice {
        private final String name;
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private final LinkedList<Byte> input = new LinkedList<>();
        private final Map<UartDeviceCallback, Handler> callbacks = new ConcurrentHashMap<>();

        Uart(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setBaudrate(int rate) {
        }

        @Override
        public void setParity(int mode) {
        }

        @Override
        public void setDataSize(int size) {
        }

        @Override
        public void setStopBits(int bits) {
        }

        @Override
        public void setHardwareFlowControl(int mode) {
        }

        @Override
        public void setModemControl(int lines) {
        }

        @Override
        public void clearModemControl(int lines) {
        }

        @Override
        public void sendBreak(int duration) {
        }

        @Override
        public synchronized void flush(int direction) {
            input.clear();
        }

        @Override
        public synchronized int read(byte[] buffer, int length) {
            int count = 0;
            while (count < length && !input.isEmpty()) buffer[count++] = input.removeFirst();
            return count;
        }

        @Override
        public synchronized int write(byte[] buffer, int length) {
            written.write(buffer, 0, length);
            return length;
        }

        @Override
        public void registerUartDeviceCallback(UartDeviceCallback callback) {
            registerUartDeviceCallback(null, callback);
        }

        @Override
        public void registerUartDeviceCallback(Handler handler, UartDeviceCallback callback) {
            callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }

        @Override
        public void unregisterUartDeviceCallback(UartDeviceCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void close() {
        }

        void receive(byte[] data) {
            synchronized (this) {
                for (byte b : data) input.add(b);
            }
            for (Map.Entry<UartDeviceCallback, Handler> entry : callbacks.entrySet()) {
                final UartDeviceCallback callback = entry.getKey();
                post(entry.getValue(), new Runnable() {
                    @Override
                    public void run() {
                        callback.onUartDeviceDataAvailable(Uart.this);
                    }
                });
            }
        }
    }

    public static class PwmOut implements Pwm {
        private final String name;
        public volatile double dutyCycle;
        public volatile double frequencyHz;
        public volatile boolean enabled;

        PwmOut(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setPwmDutyCycle(double duty) {
            dutyCycle = duty;
        }

        @Override
        public void setPwmFrequencyHz(double hz) {
            frequencyHz = hz;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void close() {
        }
    }

    // ---- what a run or a test uses to play the line ----

    /** Drives an input pin to a level, as the line's sensor would. */
    public static void setInput(String name, boolean level) {
        pins.get(name).input(level);
    }

    /** One full pulse on an input: high, then low. */
    public static void pulse(String name) {
        setInput(name, true);
        setInput(name, false);
    }

    public static boolean level(String name) {
        return pins.get(name).getValue();
    }

    /** Every level an output was set to, as {time in ms, 0 or 1}, oldest first. */
    public static List<long[]> levelLog(String name) {
        Pin pin = pins.get(name);
        synchronized (pin.levelLog) {
            return new ArrayList<>(pin.levelLog);
        }
    }

    public static Pin pin(String name) {
        return pins.get(name);
    }

    /** The reply the next SPI transfer on that device reads. */
    public static void queueSpiReply(String name, byte[] reply) {
        Spi spi = spis.get(name);
        synchronized (spi) {
            spi.replies.add(reply);
        }
    }

    /** What every transfer on that SPI device sent, oldest first. */
    public static List<byte[]> spiWritten(String name) {
        Spi spi = spis.get(name);
        synchronized (spi) {
            return new ArrayList<>(spi.written);
        }
    }

    public static synchronized I2c i2c(String name, int address) {
        String key = name + "@" + address;
        I2c i2c = i2cs.get(key);
        if (i2c == null) {
            i2c = new I2c(name);
            if (name.equals("I2C1") && address == 0x68) {
                i2c.registers[4] = 1;
                i2c.registers[5] = 1;
            }
            i2cs.put(key, i2c);
        }
        return i2c;
    }

    /** Bytes arriving on a UART; the registered callbacks are told. */
    public static void uartReceive(String name, byte[] data) {
        uarts.get(name).receive(data);
    }

    public static byte[] uartWritten(String name) {
        Uart uart = uarts.get(name);
        synchronized (uart) {
            return uart.written.toByteArray();
        }
    }
}
