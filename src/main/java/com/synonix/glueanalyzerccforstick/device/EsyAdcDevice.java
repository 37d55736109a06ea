/*
 * Drives the glue-analysis ADC. open() sets up the SPI link and starts a worker thread that waits
 * on eventQueue. On each data-ready event the worker sends a parameter frame and parses the tagged
 * records that come back, or on a phone fetches a stored result over HTTPS, then builds an
 * AnalysisResult. Active results are either summed for calibration or checked against the glue
 * tolerances, which can raise alerts, pulse outputs and queue RejectData for handleReject() to
 * turn into valve on/off events. Listeners hear about new results and calibration end; close()
 * stops the worker after the events queued before it.
 */
package com.synonix.glueanalyzerccforstick.device;

import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.AnalysisSettings;
import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.EsyModbusAsciiBuf;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.hardware.SynoNixUtils;
import com.synonix.lib.hardware.EsySpiDevice;
import com.google.android.things.pio.SpiDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class EsyAdcDevice {
    public static final String TAG = "ADC_DEVICE";
    /**
     * Slave address written into every parameter frame header.
     */
    public static final int ADC_ADDRESS = 1;
    // param
    public static final int ADC_PARAM_HEADER_FACTOR = 1;
    public static final int ADC_PARAM_HEADER_SAMPLE_GAP_SKIP = 2;
    public static final int ADC_PARAM_HEADER_INACTIVE_DATA_SENT_INTERVAL = 3;
    public static final int ADC_PARAM_HEADER_SAMPLE_ACTIVE_VALID_TERM = 4;
    public static final int ADC_PARAM_HEADER_REJECT_DELAY_DISTANCE = 5;
    public static final int ADC_PARAM_HEADER_REJECT_DURATION_PULSE = 6;
    public static final int ADC_PARAM_HEADER_NEED_CALIBRATION = 7; // bool
    // data
    public static final int ADC_DATA_HEADER_SAMPLE_ACTIVE = 1; // bool
    public static final int ADC_DATA_HEADER_SAMPLE_COUNT = 2;
    public static final int ADC_DATA_HEADER_DATA = 3;
    public static final int ADC_DATA_HEADER_TIME_ELAPSED_FROM_OBJ_DETECT = 4;
    public static final int ADC_DATA_HEADER_STD_MEASURE_PULSE = 5;
    public static final int ADC_DATA_HEADER_CUR_MEASURE_PULSE = 6;
    // util
    public static final byte ADC_STX = 'K';
    /**
     * Byte capacity prepared for the SPI buffers and the upper limit accepted for the reply's
     * length field.
     */
    public static final int ADC_BUFFER_SIZE = 2600;
    /**
     * Largest sample count accepted in a data record: 1250 samples of 2 bytes plus a 4-byte tag
     * and count is 2504 bytes, which fits in ADC_BUFFER_SIZE.
     */
    public static final int ADC_DATA_LENGTH_MAX = 1250;
    /**
     * Sent to the ADC as the value of ADC_PARAM_HEADER_SAMPLE_ACTIVE_VALID_TERM.
     */
    public static final int ADC_SAMPLE_ACTIVE_VALID_TERM = 3000;
    /**
     * SPI clock of 10.5 MHz, used for both SPI devices opened in open().
     */
    public static final int ADC_SPI_FREQUENCY = 10500000;
    public static final int ADC_SPI_MODE = 0;
    public static final int ADC_SPI_BIT_PER_WORD = 8;
    public static final String ADC_SPI_NAME = "SPI0.0";
    public static final String ADC_SPI_DUMMY_NAME = "SPI0.1";
    public EsySpiDevice spiDevice;
    public EsyModbusAsciiBuf adcBufferWrite;

    /**
     * The four lists below are each guarded by synchronizing on the list itself.
     */
    public ArrayList<OnAnalysisResultAvailableListener> onAnalysisResultAvailableListenerList = new ArrayList<>();
    public ArrayList<OnCalibrationEndListener> onCalibrationEndListenerList = new ArrayList<>();
    /**
     * Pending rejects, filled by the worker thread and counted down by handleReject().
     */
    public ArrayList<RejectData> rejectDataQueue = new ArrayList<>();
    /**
     * FIFO of work for the worker thread; addEvent() appends and wakes it.
     */
    public ArrayList<Event> eventQueue = new ArrayList<>();

    /**
     * Call once: every call starts another worker thread, and on a phone another simulation
     * thread, all on the same eventQueue.
     */
    public void open() {
        spiDevice = SynoNixUtils.spiDeviceOpen(ADC_SPI_NAME, ADC_SPI_MODE, ADC_SPI_FREQUENCY, ADC_SPI_BIT_PER_WORD, SpiDevice.BIT_JUSTIFICATION_MSB_FIRST);
        try {
            // These SPI settings are applied only on real hardware; an IOException is printed and
            // opening goes on.
            if (!SynoNixUtils.isPhone) {
                spiDevice.spiDevice.setDelay(0);
                spiDevice.spiDevice.setCsChange(false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        SynoNixUtils.spiDeviceOpen(ADC_SPI_DUMMY_NAME, ADC_SPI_MODE, ADC_SPI_FREQUENCY, ADC_SPI_BIT_PER_WORD, SpiDevice.BIT_JUSTIFICATION_MSB_FIRST);
        // 准备读写缓冲区
        spiDevice.bufferPrepare(ADC_BUFFER_SIZE);
        adcBufferWrite = EsyModbusAsciiBuf.create(spiDevice.bufferWrite);

        // 手机上没有ADC硬件, 从云端读取样本数据进行模拟.
        if (SynoNixUtils.isPhone) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrustManager[] trustAllCerts = new TrustManager[]{
                                new X509TrustManager() {
                                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                        return new X509Certificate[0];
                                    }

                                    @Override
                                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                    }

                                    @Override
                                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                                    }
                                }
                        };
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, trustAllCerts, new SecureRandom());
                        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return true;
                            }
                        });
                    } catch (Exception ignore) {
                    }

                    // The one-second wait runs before any event is queued, so the worker thread is
                    // started and waiting by then.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Each param string is later sent as the only query parameter of the cloud
                    // request, which picks the stored result to replay.
                    GlobalData.adcDevice.addEvent(new Event(Event.TYPE_DATA_READY, String.valueOf(Long.parseLong("kk28yjfc", 36))));
                    GlobalData.adcDevice.addEvent(new Event(Event.TYPE_DATA_READY, String.valueOf(Long.parseLong("kk28wnsh", 36))));
                }
            }).start();
        }

        // 处理线程.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Android takes Linux nice values here, so -10 runs the worker ahead of
                // default-priority threads.
                android.os.Process.setThreadPriority(-10);
                while (GlobalData.isRunning) {
                    Event event;
                    synchronized (eventQueue) {
                        // The loop guards against spurious wakeups; an interrupt is ignored and
                        // the wait starts again.
                        while (eventQueue.isEmpty()) {
                            try {
                                eventQueue.wait();
                            } catch (InterruptedException ignore) {
                            }
                        }
                        event = eventQueue.remove(0);
                    }
                    // isRunning is checked again after waking, so clearing it and then queueing
                    // any event ends the thread; TYPE_END ends it too, and events queued after it
                    // are never handled.
                    if (!GlobalData.isRunning) break;
                    if (event.type == Event.TYPE_END) break;
                    AnalysisResult result = null;
                    int calibrationRemain;
                    AnalysisSettings currentAnalysisSettings;
                    long timeBegin;
                    int dataSize = 0;

                    // Settings are cloned under the lock so one frame is judged against one
                    // consistent snapshot even if another thread swaps them.
                    synchronized (GlobalData.lock) {
                        currentAnalysisSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
                        calibrationRemain = GlobalData.calibrationRemain;
                    }
                    timeBegin = System.currentTimeMillis();

                    if (SynoNixUtils.isPhone) {
                        try {
                            QueryDataStreamBody body = new QueryDataStreamBody();
                            body.userId = "100";
                            body.auth = "AUTH_TOKEN_PLACEHOLDER";
                            body.dataStreamId = "analysisResult";
                            body.deviceIdTarget = "DEVICE_ID_PLACEHOLDER";
                            // The body holds a single query parameter, which is the event's param.
                            body.queryParams.add(event.param);

                            String response = EsyUtils.doPost("https://api.cloud.example:8081/device_datastream_query", EsyUtils.om.writeValueAsString(body).getBytes(), true);
                            result = EsyUtils.om.readValue(response, AnalysisResult.class);
                            // If readValue or this line throws, dataSize stays 0, so the check
                            // below skips the frame.
                            dataSize = result.adcSampleDataList.length;

                            // A stored result with no elapsed time gets 50 so that later code has
                            // a non-zero value.
                            if (result.timeElapsedFromObjDetect == 0) {
                                result.timeElapsedFromObjDetect = 50;
                            }
                            result.settings.glueLength = 120;
                            result.settings.stdGlueAmount = 1000;

                            // The fixed values are copied into the global settings so the next
                            // frame's snapshot carries them too.
                            GlobalData.currentAnalysisSettings.glueLength = result.settings.glueLength;
                            GlobalData.currentAnalysisSettings.stdGlueAmount = result.settings.stdGlueAmount;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Writing restarts at position 0 so each frame replaces the previous one.
                        adcBufferWrite.byteBuffer.position(0);
                        adcBufferWrite.prepareHeader(ADC_STX, (byte) ADC_ADDRESS, EsyModbusAsciiBuf.FUN_PRESET_MULTIPLE_REGISTER);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_FACTOR);
                        // The sample factor is written as a single byte; every other value in this
                        // frame is a short.
                        adcBufferWrite.putByte(currentAnalysisSettings.sampleFactor);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_SAMPLE_GAP_SKIP);
                        adcBufferWrite.putShort(0);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_INACTIVE_DATA_SENT_INTERVAL);
                        adcBufferWrite.putShort(GlobalData.refreshInterval);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_SAMPLE_ACTIVE_VALID_TERM);
                        adcBufferWrite.putShort(ADC_SAMPLE_ACTIVE_VALID_TERM);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_REJECT_DELAY_DISTANCE);
                        adcBufferWrite.putShort(0);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_REJECT_DURATION_PULSE);
                        adcBufferWrite.putShort(0);
                        adcBufferWrite.putShort(ADC_PARAM_HEADER_NEED_CALIBRATION);
                        // The ADC is asked for calibration only while GlobalData still has
                        // calibration frames left.
                        adcBufferWrite.putShort(calibrationRemain > 0 ? 1 : 0);
                        adcBufferWrite.prepareTail();
                        // a failed transfer leaves the last frame in the buffer
                        if (spiDevice.transfer() == null) continue;

                        ByteBuffer byteBuffer = ByteBuffer.wrap(spiDevice.bufferRead);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        // The first little-endian unsigned short is the reply's valid size,
                        // counted from the start of the buffer including these 2 bytes; the loop
                        // below compares it to the absolute read position.
                        int bufferValidSize = byteBuffer.getShort() & 0xffff;

                        // A reply that claims more than the buffer size is dropped whole; result
                        // stays null and the frame is skipped.
                        if (bufferValidSize <= ADC_BUFFER_SIZE) {
                            result = new AnalysisResult();
                            result.settings = currentAnalysisSettings;
                            boolean dataCorrupt = false;
                            // Records follow one another, each a short tag and then its payload.
                            // An example valid size of 6 holds exactly one 4-byte SAMPLE_ACTIVE
                            // record after the length field.
                            while (!dataCorrupt && byteBuffer.position() < bufferValidSize) {
                                int header = byteBuffer.getShort();
                                // An unknown tag has no case, so only its 2 tag bytes are consumed
                                // and the next short is read as a new tag.
                                switch (header) {
                                    case ADC_DATA_HEADER_SAMPLE_ACTIVE: {
                                        result.adcSampleActive = byteBuffer.getShort() & 0xffff;
                                    }
                                    break;
                                    case ADC_DATA_HEADER_SAMPLE_COUNT: {
                                        result.curSampleRate = byteBuffer.getShort() & 0xffff;
                                    }
                                    break;
                                    case ADC_DATA_HEADER_DATA: {
                                        // A data record is a count followed by that many unsigned
                                        // 16-bit samples; a count above 1250 stops parsing and
                                        // leaves adcSampleDataList null.
                                        dataSize = byteBuffer.getShort() & 0xffff;
                                        if (dataSize > ADC_DATA_LENGTH_MAX) {
                                            dataCorrupt = true;
                                        } else {
                                            result.adcSampleDataList = new int[dataSize];
                                            for (short i = 0; i < dataSize; i++) {
                                                result.adcSampleDataList[i] = byteBuffer.getShort() & 0xffff;
                                            }
                                        }
                                    }
                                    break;
                                    case ADC_DATA_HEADER_TIME_ELAPSED_FROM_OBJ_DETECT: {
                                        // This payload is a 4-byte int, unlike the 2-byte payloads
                                        // of the other records.
                                        result.timeElapsedFromObjDetect = byteBuffer.getInt();
                                    }
                                    break;
                                    case ADC_DATA_HEADER_STD_MEASURE_PULSE: {
                                        short stdMeasurePulse = byteBuffer.getShort();
                                    }
                                    break;
                                    case ADC_DATA_HEADER_CUR_MEASURE_PULSE: {
                                        short curMeasurePulse = byteBuffer.getShort();
                                    }
                                    break;
                                }
                            }
                            result.timeStamp = System.currentTimeMillis();
                        }
                    }
                    // a frame without samples, or with a data length past the maximum, is not analysed
                    if (result == null || dataSize == 0 || result.adcSampleDataList == null) continue;

                    boolean dispatchCalibrationEnd = false;
                    // Only active frames are analysed; inactive frames skip to the publish check
                    // with no alert.
                    if (result.adcSampleActive == 1) {
                        result.sampleInterval = GlobalData.lastObjDetectLearnInterval;
                        if (calibrationRemain > 0) {
                            // 将所有参数累加,到时候平均一下.
                            GlobalData.calibrationSettings.stdSampleRate += result.adcSampleDataList.length;
                            GlobalData.calibrationSettings.stdGlueAmount += result.getCurGlueAmount();
                        } else {
                            // 检查是否掉胶!
                            if (result.curSampleRate > dataSize) {
                                result.setAlert(Alert.TYPE_DATA_OVERFLOW);
                            }
                            // Both bounds are strict: with stdGlueAmount 1000, upper tolerance 50
                            // and lower 30, amounts above 1050 or below 970 raise an alert, while
                            // 1050 and 970 do not.
                            if (result.getCurGlueAmount() > (currentAnalysisSettings.stdGlueAmount + currentAnalysisSettings.glueUpperTolerance)) {
                                result.setAlert(Alert.TYPE_TOO_MUCH_GLUE);
                            }
                            if (result.getCurGlueAmount() < (currentAnalysisSettings.stdGlueAmount - currentAnalysisSettings.glueLowerTolerance)) {
                                result.setAlert(Alert.TYPE_TOO_LITTLE_GLUE);
                            }
                        }

                        // Outputs, alerts and rejects are handled only after a positive
                        // object-detect interval is known.
                        if (GlobalData.lastObjDetectLearnInterval > 0) {
                            if (GlobalData.rejectEnabled) {
                                OutputData.addOutput(result.alert);
                            }

                            if (result.alert != Alert.TYPE_NONE) {
                                Alert alert = new Alert(result.alert, result.timeStamp);
                                alert.setResult(result);
                                Alert.addAlert(alert);

                                // The indicator is pulsed again only after the previous pulse's
                                // show time has passed, so alerts in quick succession do not
                                // restart it.
                                if (System.currentTimeMillis() >= GlobalData.alertIndicatorExpiredTime) {
                                    GlobalData.gpioOutAlertIndicator.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, GlobalConst.ALERT_INDICATOR_SHOW_DURATION, false), false);
                                    GlobalData.alertIndicatorExpiredTime = System.currentTimeMillis() + GlobalConst.ALERT_INDICATOR_SHOW_DURATION;
                                }
                                // Counts consecutive alert frames; any frame without an alert
                                // resets it to 0.
                                GlobalData.successiveRejectAmount++;
                                // With a threshold of 3, the stop signal fires on the third alert
                                // in a row. matStopAlreadySent then blocks it, and this class
                                // never clears that flag.
                                if ((currentAnalysisSettings.matStopThreshold > 0) && (GlobalData.successiveRejectAmount == currentAnalysisSettings.matStopThreshold) && !GlobalData.matStopAlreadySent) {
                                    GlobalData.gpioOutMatStop.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, GlobalConst.MAT_STOP_SIGNAL_DURATION, false), true);
                                    GlobalData.matStopAlreadySent = true;
                                }
                            } else {
                                GlobalData.successiveRejectAmount = 0;
                            }

                            // Calibration frames are queued for rejection as well as frames with
                            // an alert.
                            if (((result.alert != Alert.TYPE_NONE) || (calibrationRemain > 0)) && (GlobalData.rejectEnabled)) {
                                addRejectData(new RejectData(currentAnalysisSettings.rejectDelaySkip, currentAnalysisSettings.rejectAmount));
                            }
                        }

                        // Only the global counter is decremented; the local snapshot keeps this
                        // frame treated as a calibration frame.
                        if (calibrationRemain > 0) {
                            GlobalData.actualCalibrationAmount++;
                            GlobalData.calibrationRemain--;
                            if (GlobalData.calibrationRemain <= 0) {
                                // 计算校准平均值.
                                GlobalData.calibrationSettings.stdSampleRate /= GlobalData.actualCalibrationAmount;
                                GlobalData.calibrationSettings.stdGlueAmount /= GlobalData.actualCalibrationAmount;
                                dispatchCalibrationEnd = true;

                                synchronized (GlobalData.lock) {
                                    // The calibration object itself becomes the current settings,
                                    // so later changes to either one are seen through both.
                                    GlobalData.currentAnalysisSettings = GlobalData.calibrationSettings;
                                }
                                GlobalData.saveCurrentSettings();
                            }
                        }

                        // Measured from before the SPI transfer or HTTP request, so it includes
                        // the I/O time.
                        result.processTime = (int) (System.currentTimeMillis() - timeBegin);
                    }

                    // Results are published at most once per refreshInterval, except when
                    // calibration has just ended, nothing was published before, or the active flag
                    // differs from lastAnalysisResult.
                    if (
                            dispatchCalibrationEnd
                                    || ((System.currentTimeMillis() - GlobalData.lastRefreshTime) >= GlobalData.refreshInterval)
                                    || (GlobalData.lastAnalysisResult == null)
                                    || (GlobalData.lastAnalysisResult.adcSampleActive != result.adcSampleActive)) {
                        // The previous current result moves to lastAnalysisResult before the new
                        // one is stored, so listeners see both.
                        GlobalData.lastAnalysisResult = GlobalData.currentAnalysisResult;
                        GlobalData.currentAnalysisResult = result;
                        dispatchAnalysisResult();
                        if (dispatchCalibrationEnd) {
                            // Listeners get the final result of calibration before they are told
                            // that calibration has ended.
                            calibrationEnd();
                        }
                        GlobalData.lastRefreshTime = System.currentTimeMillis();
                    }
                }
            }
        }).start();
    }

    /**
     * Each call counts every queued reject down by one and then sets the valve on or off for this
     * step.
     */
    public void handleReject() {
        synchronized (rejectDataQueue) {
            ArrayList<RejectData> rejectDataRemoveList = new ArrayList<>();
            int rejectAmount = 0;
            for (RejectData rejectData : rejectDataQueue) {
                rejectData.rejectDelaySkip--;
                // Entries that reach 0 are removed together after the loop, since removing from
                // the list during iteration would break the iterator; the largest amount among
                // them is kept.
                if (rejectData.rejectDelaySkip <= 0) {
                    rejectDataRemoveList.add(rejectData);
                    if (rejectData.rejectAmount > rejectAmount) {
                        rejectAmount = rejectData.rejectAmount;
                    }
                }
            }
            if (!rejectDataRemoveList.isEmpty()) {
                rejectDataQueue.removeAll(rejectDataRemoveList);
                // rejectRemain becomes the greater of itself and rejectAmount. With rejectRemain 2
                // and a due amount of 5 it becomes 5; with rejectRemain 6 it stays 6.
                GlobalData.rejectRemain += Math.max(0, rejectAmount - GlobalData.rejectRemain);
            }
        }
        // While rejectRemain is above 0, the valve is set on and one step is used up; otherwise it
        // is set off.
        if (GlobalData.rejectRemain > 0) {
            GlobalData.rejectRemain--;
            GlobalData.gpioOutRejectSolenoidValve.pushEvent(new EsyGpioOut.GpioEventOutGpio(true), false);
        } else {
            GlobalData.gpioOutRejectSolenoidValve.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), false);
        }
    }

    public void addRejectData(RejectData rejectData) {
        synchronized (rejectDataQueue) {
            rejectDataQueue.add(rejectData);
        }
    }

    /**
     * Returns the oldest entry, or null if the queue is empty; clearAll also drops every other
     * pending entry.
     */
    public RejectData dequeueRejectData(boolean clearAll) {
        synchronized (rejectDataQueue) {
            if (rejectDataQueue.isEmpty()) {
                return null;
            } else {
                RejectData data = rejectDataQueue.remove(0);
                if (clearAll) {
                    rejectDataQueue.clear();
                }
                return data;
            }
        }
    }

    /**
     * A listener already in the list, as judged by equals, is not added again.
     */
    public void addAnalysisResultAvailableListener(OnAnalysisResultAvailableListener listener) {
        synchronized (onAnalysisResultAvailableListenerList) {
            if (onAnalysisResultAvailableListenerList.indexOf(listener) == -1) {
                onAnalysisResultAvailableListenerList.add(listener);
            }
        }
    }

    public void removeAnalysisResultAvailableListener(OnAnalysisResultAvailableListener listener) {
        synchronized (onAnalysisResultAvailableListenerList) {
            onAnalysisResultAvailableListenerList.remove(listener);
        }
    }

    public void addCalibrationEndListener(OnCalibrationEndListener listener) {
        synchronized (onCalibrationEndListenerList) {
            if (onCalibrationEndListenerList.indexOf(listener) == -1) {
                onCalibrationEndListenerList.add(listener);
            }
        }
    }

    public void removeCalibrationEndListener(OnCalibrationEndListener listener) {
        synchronized (onCalibrationEndListenerList) {
            onCalibrationEndListenerList.remove(listener);
        }
    }

    /**
     * Listeners are called on the caller's thread while the list lock is held, so a listener must
     * not add or remove listeners on this list from inside the callback.
     */
    public void calibrationEnd() {
        synchronized (onCalibrationEndListenerList) {
            for (OnCalibrationEndListener listener : onCalibrationEndListenerList) {
                listener.onCalibrationEnd();
            }
        }
    }

    /**
     * notify() wakes the single waiting worker; events are taken in the order they were added.
     */
    public void addEvent(Event event) {
        synchronized (eventQueue) {
            eventQueue.add(event);
            eventQueue.notify();
        }
    }

    /**
     * Called on the worker thread with the list locked; listeners read the result from
     * GlobalData.currentAnalysisResult.
     */
    public void dispatchAnalysisResult() {
        synchronized (onAnalysisResultAvailableListenerList) {
            for (OnAnalysisResultAvailableListener listener : onAnalysisResultAvailableListenerList) {
                listener.onAnalysisResultAvailable();
            }
        }
    }

    /**
     * The end event is queued behind any pending events, so those are still handled first.
     */
    public void close() {
        addEvent(new Event(Event.TYPE_END));
    }

    public interface OnAnalysisResultAvailableListener {
        void onAnalysisResultAvailable();
    }

    public interface OnCalibrationEndListener {
        void onCalibrationEnd();
    }

    /**
     * One pending reject: rejectDelaySkip handleReject() calls before it is due, and then
     * rejectAmount valve steps.
     */
    public static final class RejectData {
        public long checkPoint = 0;
        public int rejectDelaySkip;
        public int rejectAmount;

        public RejectData(int rejectDelaySkip, int rejectAmount) {
            this.rejectDelaySkip = rejectDelaySkip;
            this.rejectAmount = rejectAmount;
        }
    }

    public static final class Event {
        public static final int TYPE_DATA_READY = 1;
        public static final int TYPE_END = 2;
        public int type;
        public String param;

        /**
         * param is used only by the phone simulation, as the query parameter.
         */
        public Event(int type, String param) {
            this.type = type;
            this.param = param;
        }

        /**
         * Leaves param null; used for TYPE_END.
         */
        public Event(int type) {
            this.type = type;
        }
    }

    /**
     * Request body serialized by EsyUtils.om for the cloud data-stream query.
     */
    public static final class QueryDataStreamBody {
        public String userId;
        public String auth;
        public String dataStreamId;
        public String deviceIdTarget;
        public ArrayList<String> queryParams;

        public QueryDataStreamBody() {
            // Created empty so callers can add query parameters without a null check.
            queryParams = new ArrayList<>();
        }
    }
}
