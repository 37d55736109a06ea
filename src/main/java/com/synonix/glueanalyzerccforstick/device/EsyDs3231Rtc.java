/*
 * Keeps the system clock and a DS3231-style real-time clock on an I2C bus in step. open() opens
 * the bus device and zeroes the register at DS3231_ALARM_REGS. If the RTC reads ahead of the
 * system time, open() first sets the system time from it, then calls syncWithNet. syncWithNet
 * fetches a time from a web endpoint on a background thread and applies it to the system clock and
 * the RTC on the Handler's thread. The get/set pairs convert the chip's BCD registers to and from
 * a LocalDateTime taken as UTC, and the two public flags record whether a fetch is running and
 * whether the last finished one wrote the RTC.
 */
package com.synonix.glueanalyzerccforstick.device;

import android.os.Handler;

import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyI2CDevice;
import com.synonix.lib.hardware.SynoNixUtils;
import com.google.android.things.device.TimeManager;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class EsyDs3231Rtc {

    private static final String TAG = EsyDs3231Rtc.class.getSimpleName();

    private static final int DS3231_ALARM_REGS = 7;
    private static final int DS3231_TIME_REGS = 0;

    private static final String I2C_NAME = "I2C1";
    /**
     * Seven-bit bus address 0x68, the fixed address of this RTC chip family.
     */
    private static final int I2C_ADDRESS = 0x68;

    private EsyI2CDevice esyI2CDevice;

    public boolean isSyncWithNet = false;
    public boolean isSynchronizing = false;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so every posted
     * result below runs on that thread; building it on a thread without a Looper throws.
     */
    public Handler mHandler = new Handler();

    public void open() {
        try {
            // If opening fails, the outer catch only prints the error and no sync starts, leaving
            // esyI2CDevice null so later get or set calls throw NullPointerException.
            esyI2CDevice = SynoNixUtils.i2cDeviceOpen(
                    I2C_NAME, I2C_ADDRESS);

            // 如果不是手机,则需要初始化硬件时钟
            if (!SynoNixUtils.isPhone) {
                esyI2CDevice.device.writeRegByte(DS3231_ALARM_REGS, (byte) 0x00);

                // 硬件时钟比系统时钟快时,先用硬件时钟设置系统时间
                try {
                    // The RTC value is compared as UTC milliseconds and used only when it is
                    // ahead, so this step can move the system time forward but never back.
                    if (getEpochTimeMillis() > System.currentTimeMillis()) {
                        TimeManager timeManager = TimeManager.getInstance();
                        timeManager.setTimeFormat(24);
                        timeManager.setTimeZone(GlobalData.timeZone);
                        // The RTC is read again here, so the value set is a fresh whole-second
                        // reading, not the one compared above.
                        timeManager.setTime(getEpochTimeMillis());
                    }
                } catch (Exception e) {
                    // an unreadable RTC still gets the network time below
                    e.printStackTrace();
                }

                // 同步时钟
                syncWithNet(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Callback {
        void onResult(boolean success);
    }

    /**
     * 从网络上同步时间
     * 耗时操作一般需要另启动线程来做
     */
    public void syncWithNet(final Callback callback) {

        // A call made while a fetch is running returns at once and its callback is never invoked;
        // only the caller that started the fetch hears the result.
        if (isSynchronizing) {
            return;
        }

        isSynchronizing = true;

        new Thread(new Runnable() {

            @Override
            public void run() {

                // The reply must be JSON of the ProofTimeResult shape, with data.t as epoch
                // milliseconds; any connection or parsing error lands in the catch below, which
                // clears the busy flag and reports false without touching either clock.
                try {
                    // 从网络上获取时间
                    final ProofTimeResult result = EsyUtils.om.readValue(new URL(GlobalConst.PROOF_TIME_URL), ProofTimeResult.class);
                    // read here, so a reply without a numeric time ends in the failure below
                    final long time = Long.parseLong(result.data.t);

                    // 设置系统时间

                    // 设置RTC
                    // 通过Handler让所有的UI等操作只能运行在主线程
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TimeManager timeManager = TimeManager.getInstance();
                            timeManager.setTimeFormat(24);
                            timeManager.setTimeZone(GlobalData.timeZone);
                            // The system clock is set before the RTC write, so it is updated even
                            // when the I2C write then fails and success becomes false.
                            timeManager.setTime(time);
                            boolean success = true;
                            try {
                                setEpochTimeMillis(time);
                            } catch (IOException e) {
                                e.printStackTrace();
                                success = false;
                            }

                            isSynchronizing = false;
                            // isSyncWithNet changes only here; the failure path leaves its
                            // previous value, so it can stay true after a later failed fetch.
                            isSyncWithNet = success;

                            if (callback != null) {
                                callback.onResult(success);
                            }
                        }
                    });
                } catch (Exception e) {

                    e.printStackTrace();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isSynchronizing = false;

                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private static int bcdToDec(byte val) {
        // Each nibble holds one decimal digit: 0x59 gives 5 * 10 + 9 = 59; masking with 0xff
        // before the shift keeps a sign-extended byte from giving a negative tens digit.
        return (((val & 0xff) >>> 4) * 10) + (val & 0x0f);
    }

    private static byte decToBcd(int val) {
        // Inverse of bcdToDec for 0..99: 45 gives (4 << 4) + 5 = 0x45.
        return (byte) ((val / 10 << 4) + (val % 10));
    }

    public LocalDateTime getUtcDateTime() throws IOException {
        byte[] data = new byte[7];
        // One burst read of registers 0 to 6: seconds, minutes, hours, day of week, date, month
        // with century bit, year; data[3], the day of week, is not used in the result.
        esyI2CDevice.device.readRegBuffer(DS3231_TIME_REGS, data, data.length);
        TimeManager.getInstance();

        // Worked example: month byte 0x81 and year byte 0x24 give century bit 1, so 100 + 1900 +
        // 24 = 2024, and 0x81 & 0x1F gives month 1; hours are read as plain BCD, matching the form
        // setUtcDateTime writes.
        return LocalDateTime.of(
                // 月份寄存器最高位为世纪位
                ((data[5] & 0x80) >>> 7) * 100 + 1900 + bcdToDec(data[6]),
                bcdToDec((byte) (data[5] & 0x1F)),
                bcdToDec(data[4]),
                bcdToDec(data[2]),
                bcdToDec(data[1]),
                bcdToDec(data[0])
        );
    }

    public long getEpochTimeMillis() throws IOException {
        // The chip keeps whole seconds only, so the millisecond part of the result is always zero.
        return getUtcDateTime().toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    public void setUtcDateTime(LocalDateTime dateTime) throws IOException {
        byte[] data = new byte[7];
        data[0] = decToBcd(dateTime.getSecond());
        data[1] = decToBcd(dateTime.getMinute());
        data[2] = decToBcd(dateTime.getHour());
        // getValue() is 1 for Monday through 7 for Sunday.
        data[3] = decToBcd(dateTime.getDayOfWeek().getValue());
        data[4] = decToBcd(dateTime.getDayOfMonth());
        data[5] = decToBcd(dateTime.getMonthValue());
        // Years 2000 to 2099 add (124 / 100) << 7 = 0x80 for 2024, setting bit 7 above the month
        // BCD, whose largest value 0x12 leaves that bit clear; years 1900 to 1999 add nothing.
        data[5] += ((dateTime.getYear() - 1900) / 100) << 7;
        data[6] = decToBcd(dateTime.getYear() % 100);
        esyI2CDevice.device.writeRegBuffer(DS3231_TIME_REGS, data, data.length);
    }

    public void setEpochTimeMillis(long millis) throws IOException {
        // Integer division drops the sub-second part before the value reaches the chip.
        LocalDateTime dateTime = LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC);
        this.setUtcDateTime(dateTime);
    }

    /**
     * Shape of the time reply; syncWithNet reads only data.t.
     */
    public static class ProofTimeResult {

        public String api;
        public Data data;
        public String[] ret;
        public String v;

        public static class Data {

            public String t;
        }
    }
}
