/*
 * Keeps the program's shared runtime state in static fields: device and GPIO handles, the active
 * and saved analysis settings, output counters and history, alerts, analysis results, and timing
 * and reject bookkeeping. Other classes read and write these fields directly, and several
 * multi-field updates, such as starting calibration and changing the output counters, are grouped
 * under the shared `lock` object. The helper methods choose which analysis result to show, store
 * the current settings as a preset, start calibration from a copy of the current settings, and
 * drive the reject valve enable output from `rejectEnabled`.
 */
package com.synonix.glueanalyzerccforstick.data;

import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.View;

import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;
import com.synonix.glueanalyzerccforstick.device.EsyDs3231Rtc;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.ui.EsyEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalData {

    public static boolean uiRtl;

    public static String defaultCountry;

    public static String defaultLanguage;

    public static String timeZone;

    public static String esyProductId;

    public static String esyDeviceId;

    public static String esyDeviceAuth;

    public static String esyChannel;

    /**
     * Declared volatile, so a write from one thread is visible to others without holding `lock`.
     */
    public static volatile int lastObjDetectLearnInterval;

    public static int refreshInterval;
    public static long lastRefreshTime;

    public static int versionCode;

    public static int calibrationNum;

    public static long sampleActiveExpiredTime;
    public static long lastSampleActiveExpiredTime;
    public static long manualRejectExpiredTime;
    /**
     * Monitor held by calibrationStart and by the OutputData counter and history methods, so their
     * grouped field changes are seen together.
     */
    public static Object lock = new Object();

    /**
     * Each key starts with a type prefix, "I:" or "F:", followed by a colon-separated field path.
     * The raw Pair holds Integer values for "I:" keys and Float values for "F:" keys, with the
     * first value no larger than the second, so readers must cast according to the prefix.
     */
    public static HashMap<String, Pair> settingsConstraintMap = new HashMap<String, Pair>() {
        {
            put("I:currentAnalysisSettings:sampleFactor", new Pair<>(1, 100));
            put("I:refreshInterval", new Pair<>(200, 1000));
            put("F:currentAnalysisSettings:rejectDurationFactor", new Pair<>(0.0f, 0.9f));
            put("F:currentAnalysisSettings:rejectDelayTriggerFactor", new Pair<>(0.0f, 1.0f));
        }
    };

    public static EsyOneNetMqttClient mqttClient = new EsyOneNetMqttClient();

    public static EsyDs3231Rtc ds3231Rtc = new EsyDs3231Rtc();

    public static boolean isRunning = true;

    public static AnalysisSettings currentAnalysisSettings = new AnalysisSettings();

    public static ArrayList<AnalysisSettings> settingsList = new ArrayList<>();

    public static OutputData currentOutputData = new OutputData();

    public static ArrayList<OutputData> historyOutputDataList = new ArrayList<>();

    public static ArrayList<Alert> alertList = new ArrayList<>();

    public static AnalysisResult currentAnalysisResult = new AnalysisResult();

    public static AnalysisResult lastAnalysisResult = null;
    /**
     * When non-null, this result replaces currentAnalysisResult in getCurrentAnalysisResult and
     * adds a suffix in getLockedResultTitle.
     */
    public static AnalysisResult lockedAnalysisResult = null;

    public static ArrayList<Alert> lockedAlertList = new ArrayList<>();

    public static ArrayList<HistoryCheckPoint> historyCheckPointList = new ArrayList<>();

    public static EsyLocalFile tempDataFile = null;

    /**
     * Set once when the class loads, so it starts at class-load time rather than at zero.
     */
    public static long lastTickTime = System.currentTimeMillis();

    public static boolean rejectEnabled = true;
    public static int calibrationRemain = 0;
    public static boolean isHistorySettings = false;
    public static AnalysisSettings calibrationSettings = null;
    public static int actualCalibrationAmount = 0;
    public static boolean isReportingHistory = false;
    public static long reportedHistoryTimeStamp = 0;
    public static long alertIndicatorExpiredTime = 0;
    public static int successiveRejectAmount = 0;
    public static boolean matStopAlreadySent = false;
    public static int rejectRemain = 0;

    public static EsyAdcDevice adcDevice = new EsyAdcDevice();

    /**
     * These outputs start as null. gpioOutRejectSolenoidValveEnable must be assigned before
     * displayRejectSolenoidValveEnable runs, because that method calls it directly.
     */
    public static EsyGpioOut gpioOutRejectSolenoidValve = null;
    public static EsyGpioOut gpioOutAlertIndicator = null;
    public static EsyGpioOut gpioOutMatStop = null;
    public static EsyGpioOut gpioOutRejectSolenoidValveEnable = null;

    public static AnalysisResult getCurrentAnalysisResult() {
        return lockedAnalysisResult == null ? currentAnalysisResult : lockedAnalysisResult;
    }

    public static String getLockedResultTitle() {
        // Writes the locked timestamp in base 36 inside parentheses, so 35 gives "(z)" and 36
        // gives "(10)". With no locked result it returns an empty string.
        return lockedAnalysisResult != null ? "(" + Long.toString(lockedAnalysisResult.timeStamp, 36) + ")" : "";
    }

    /**
     * Returns silently if the view has no child with that id. Otherwise each done event from that
     * EsyEditText saves the current settings as a preset.
     */
    public static void prepareEditBoxDoneSave(View titleView, int editTextId) {
        if (titleView.findViewById(editTextId) == null) {
            return;
        }
        ((EsyEditText)titleView.findViewById(editTextId)).setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText esyEditText, String s) {
                GlobalData.saveCurrentSettings();
            }
        });
    }

    public static void saveCurrentSettings() {
        // While isHistorySettings is set, nothing is stored, and that includes the
        // last_settings_name entry.
        if (GlobalData.isHistorySettings) {
            return;
        }
        // An existing entry with the same name is replaced and moved to the front. A new name is
        // dropped without notice once PRESET_MAX entries exist.
        AnalysisSettings analysisSettingsOld = AnalysisSettings.getByName(GlobalData.currentAnalysisSettings.name, false);
        if (analysisSettingsOld != null) {
            GlobalData.settingsList.remove(analysisSettingsOld);
        } else {
            if (GlobalData.settingsList.size() >= GlobalConst.PRESET_MAX) {
                return;
            }
        }
        // The time is stamped before cloning, so the stored preset carries the new modifiedTime.
        GlobalData.currentAnalysisSettings.modifiedTime = System.currentTimeMillis();
        GlobalData.settingsList.add(0, (AnalysisSettings) GlobalData.currentAnalysisSettings.clone());
        AnalysisSettings.save(null);
        // Writes last_settings_name only when it is missing or differs from the current name.
        if (EsyLocalStorage.getItem("last_settings_name") == null || EsyLocalStorage.getItem("last_settings_name").compareTo(GlobalData.currentAnalysisSettings.name) != 0) {
            EsyLocalStorage.setItem("last_settings_name", GlobalData.currentAnalysisSettings.name);
        }
    }

    public static void calibrationStart() {
        GlobalData.actualCalibrationAmount = 0;
        // The copy, its zeroed stdSampleRate and stdGlueAmount, and calibrationRemain (loaded from
        // calibrationNum) are set together under the lock, so a reader holding it never sees them
        // half-updated.
        synchronized (GlobalData.lock) {
            GlobalData.calibrationSettings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();
            GlobalData.calibrationSettings.stdSampleRate = 0;
            GlobalData.calibrationSettings.stdGlueAmount = 0;
            GlobalData.calibrationRemain = GlobalData.calibrationNum;
        }
    }

    public static int getStatusTextColor(boolean invalid) {
        // Returns red 0xFFC50500 only when the shown result has an active sample and the caller
        // reports invalid. For example, adcSampleActive 0 gives black even when invalid is true.
        return (GlobalData.getCurrentAnalysisResult().adcSampleActive != 0 && invalid) ? 0xFFC50500 : Color.BLACK;
    }

    public static void displayRejectSolenoidValveEnable() {
        // With reject enabled, a GpioEventOutGpio(false) event is pushed. With it disabled, a
        // GpioOutEventPwm event with the given parameters is pushed instead.
        if (GlobalData.rejectEnabled) {
            GlobalData.gpioOutRejectSolenoidValveEnable.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
        } else {
            GlobalData.gpioOutRejectSolenoidValveEnable.pushEvent(new EsyGpioOut.GpioOutEventPwm(1000, 2000, true), true);
        }
    }
}
