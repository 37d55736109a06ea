/*
 * Drives a microwave unit over UART0 at 9600 baud, 8 data bits, no parity, 1 stop bit, using
 * Modbus ASCII frames. open() starts a worker thread that takes MCEvent objects from eventQueue
 * first in, first out, calls process() on each and sleeps refreshInterval between rounds; addEvent
 * is the producer side and wakes it. setFrequency does not go through the queue and writes
 * straight to the port from the caller's thread. onUartDeviceDataReceived pushes alertTriggerTime
 * forward whenever bytes arrive.
 */
package com.synonix.glueanalyzerccforstick.device;

import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsyUartDevice;
import com.google.android.things.pio.UartDevice;

import java.util.ArrayList;

public class EsyMicrowaveController {

    public static final String TAG = "esymicrowavecontroller";

    public static final String MC_UART_NAME = "UART0";

    public static final int MC_BAUDRATE = 9600;
    public static final int MC_DATA_SIZE = 8;
    public static final int MC_PARITY = UartDevice.PARITY_NONE;
    public static final int MC_STOP_BIT = 1;
    public static final int MC_BUFFER_SIZE = 256;

    // 微波控制协议相关

    public static final byte STX = ':';
    public static final byte ADDRESS = 1;
    public static final short REG_ADDR_FREQUENCY = 1;

    /**
     * Queue item; process() returns false to stop the worker and true to keep it running.
     */
    public static abstract class MCEvent {
        public static final int TYPE_NONE = -1;
        public static final int TYPE_READ = 0;
        public static final int TYPE_WRITE = 1;
        public static final int TYPE_END = 2;
        public int type = TYPE_NONE;

        public MCEvent(int type) {
            this.type = type;
        }

        public abstract boolean process();
    }

    public static class MCEventEnd extends MCEvent {

        public MCEventEnd() {
            super(TYPE_END);
        }

        @Override
        public boolean process() {
            // Returning false is what ends the worker loop, so close() stops the thread by
            // queueing this behind any events already waiting.
            return false;
        }
    }

    public EsyUartDevice esyUartDevice = null;

    // 通信超时的时间点,收到数据后顺延
    public long alertTriggerTime = 0;

    // 待处理的事件队列
    public ArrayList<MCEvent> eventQueue = new ArrayList<>();

    public void open() {

        // On a phone no port is opened, so esyUartDevice stays null and setFrequency returns
        // without sending.
        if (SynoNixUtils.isPhone) {
            return;
        }

        esyUartDevice = SynoNixUtils.uartDeviceOpen(MC_UART_NAME, MC_BAUDRATE, MC_DATA_SIZE, MC_PARITY, MC_STOP_BIT, MC_BUFFER_SIZE);

        // 超时时间默认4s
        alertTriggerTime = System.currentTimeMillis() + GlobalConst.MICROWAVE_COM_TIMEOUT;

        new Thread(new Runnable() {
            @Override
            public void run() {

                MCEvent event;

                while (true) {

                    // isRunning is checked only between events; a worker blocked in wait on an
                    // empty queue does not notice it turn false until some event is added.
                    if (!GlobalData.isRunning) {
                        break;
                    }

                    // 超时后重新计时
                    if (System.currentTimeMillis() >= alertTriggerTime) {
                        alertTriggerTime = System.currentTimeMillis() + GlobalConst.MICROWAVE_COM_TIMEOUT;
                    }

                    event = null;

                    synchronized (eventQueue) {

                        // 如果没有消息就睡眠
                        while (eventQueue.isEmpty()) {
                            try {
                                // wait releases the queue lock so addEvent can get in; the loop
                                // rechecks emptiness after each wake, and an interrupt is ignored
                                // and the wait resumes.
                                eventQueue.wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        if (!eventQueue.isEmpty()) {
                            // 先进先出法, 先获取到消息的先处理
                            event = eventQueue.remove(0);
                        }
                    }

                    if (event != null) {
                        if (!event.process()) {
                            break;
                        }
                    }

                    try {
                        // The sleep follows every round, so at most one event is handled per
                        // refreshInterval.
                        Thread.sleep(GlobalData.refreshInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    public void addEvent(MCEvent e) {

        synchronized (eventQueue) {

            // 放到队尾
            eventQueue.add(e);
            // notify wakes a single waiting thread, which is enough with one worker.
            eventQueue.notify();
        }
    }

    public void setFrequency() {

        if (esyUartDevice == null) {
            return;
        }

        try {

            // Worked frame for microwaveParam 100: ':' then "01" "10" "0001" "0001" "0064", then
            // the LRC of 0x01 + 0x10 + 0x01 + 0x01 + 0x64 = 0x77, which is 0x89 and is sent as
            // "89", then CR LF; 21 bytes in all.
            EsyModbusAsciiBuf cmdBuffer = EsyModbusAsciiBuf.create(MC_BUFFER_SIZE);

            cmdBuffer.prepareHeader(STX, ADDRESS, EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER);

            // 起始地址
            cmdBuffer.putShort(REG_ADDR_FREQUENCY);
            // 内容占几个寄存器
            cmdBuffer.putShort(1);
            // 内容,具体内容
            cmdBuffer.putShort(GlobalData.currentAnalysisSettings.microwaveParam);
            // 填入LRC, 结束符

            cmdBuffer.prepareTail();

            // After prepareTail the position equals the frame length, so only the filled part of
            // the 256-byte array is sent.
            esyUartDevice.uartDevice.write(cmdBuffer.buffer, cmdBuffer.byteBuffer.position());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onUartDeviceDataReceived(UartDevice uartDevice, byte[] buffer) {

        try {
            // 任意收到数据就重新计时
            alertTriggerTime = System.currentTimeMillis() + GlobalConst.MICROWAVE_COM_TIMEOUT;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {

        if (esyUartDevice != null) {
            addEvent(new MCEventEnd());
            // The end event is only queued before the port is closed, so the worker may still be
            // sleeping or processing when the device goes away.
            SynoNixUtils.close(MC_UART_NAME);
        }
    }

}
