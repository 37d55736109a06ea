/*
 * Robolectric tests that start MainActivity through App.start, feed it frames with App.adcFrame
 * and object edges with App.objectEdge, then check GlobalData, the views, saved storage and the
 * pin levels PeripheralManager records. Results arrive asynchronously, so checks poll with
 * App.waitFor under a 5000 ms limit. GlobalData is shared between tests, so start resets the
 * fields they depend on, and stop destroys the activity after each one.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.things.pio.PeripheralManager;
import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.EsyLocalStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Glue analysis, calibration and mat stop, fed with ADC frames over SPI0.0. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private ActivityController<MainActivity> controller;

    /** Started with std glue amount 1000 and tolerances of 200, nothing counted or learnt yet. */
    private MainActivity start() throws Exception {
        // Fields are set after App.start, so each test begins from these values, whatever an
        // earlier test left.
        controller = App.start();
        GlobalData.currentAnalysisSettings.stdGlueAmount = 1000;
        GlobalData.currentAnalysisSettings.glueUpperTolerance = 200;
        GlobalData.currentAnalysisSettings.glueLowerTolerance = 200;
        GlobalData.currentOutputData = new OutputData();
        GlobalData.alertList.clear();
        GlobalData.lastAnalysisResult = null;
        GlobalData.lastObjDetectLearnInterval = 0;
        GlobalData.sampleActiveExpiredTime = 0;
        return controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anActiveSampleIsShownAndOnceTheIntervalIsLearntCountedAndAlerted() throws Exception {
        MainActivity activity = start();
        App.adcFrame(1, 1, 2, 2, 3, 2, 1100, 1100);
        // 1100 against the standard 1000 shows as +100; nothing is counted yet, because no object
        // interval has been learnt.
        App.waitFor(() -> "1100(+100)".equals(text(activity, R.id.textViewCurGlueAmount)), 5000);
        assertEquals(0, GlobalData.currentOutputData.output);

        // Two object edges let the interval be learnt.
        App.objectEdge();
        App.objectEdge();
        ((RadioButton) activity.findViewById(R.id.radioButtonOscilloscope)).setChecked(true);
        Thread.sleep(GlobalData.refreshInterval); // the figures follow at most once an interval
        App.adcFrame(1, 1, 2, 2, 3, 2, 1300, 1300);
        // On the oscilloscope view the amount is shown without the difference.
        App.waitFor(() -> "1300".equals(text(activity, R.id.textViewCurGlueAmount)), 5000);
        // 1300 lies 300 above the standard, beyond the 200 tolerance, so the output counts as
        // waste and one too-much-glue alert is raised.
        assertEquals(1, GlobalData.currentOutputData.output);
        assertEquals(1, GlobalData.currentOutputData.wasteTooMuchGlue);
        assertEquals(1, GlobalData.alertList.size());
        assertEquals(Alert.TYPE_TOO_MUCH_GLUE, GlobalData.alertList.get(0).category);
        assertEquals("Too much glue", activity.textViewAlert.getText().toString());
        // The log is searched for a level of 1 at any point rather than the current level.
        App.waitFor(() -> PeripheralManager.levelLog("BCM4").stream().anyMatch(e -> e[1] == 1), 5000);
    }

    @Test
    public void theToleranceEdgesAndAShortFrameDecideTheAlert() throws Exception {
        start();
        // A preset interval lets every frame be counted without learning.
        GlobalData.lastObjDetectLearnInterval = 400;
        // With 1000 ± 200, 1200 and 800 sit on the edges and count as good, while 1201 and 799
        // fall just outside and each add one waste count.
        App.adcFrame(1, 1, 2, 1, 3, 1, 1200);
        App.adcFrame(1, 1, 2, 1, 3, 1, 1201);
        App.adcFrame(1, 1, 2, 1, 3, 1, 800);
        App.adcFrame(1, 1, 2, 1, 3, 1, 799);
        App.adcFrame(1, 1, 2, 3, 3, 2, 1300, 1300); // 3 counted, 2 sent: overflow comes first
        // Five frames are counted, the overflowing one included.
        App.waitFor(() -> GlobalData.currentOutputData.output == 5, 5000);

        List<Integer> categories = new ArrayList<>();
        for (Alert alert : GlobalData.alertList) categories.add(alert.category);
        // Only three alerts: the edge frames raised none, and the overflow frame raised no glue
        // alert, since wasteTooMuchGlue stays 1.
        assertEquals(Arrays.asList(10, 101, 100), categories);
        assertEquals("Data overflow (sample rate 3)", GlobalData.alertList.get(0).toString());
        assertEquals(1, GlobalData.currentOutputData.wasteTooMuchGlue);
        assertEquals(1, GlobalData.currentOutputData.wasteTooLittleGlue);
    }

    @Test
    public void corruptFramesAreDroppedAndTheNextFrameIsParsed() throws Exception {
        start();
        AnalysisResult before = GlobalData.currentAnalysisResult;
        App.adcFrame(1, 0, 3, 40000); // a data length past the signed short range
        App.adcFrame(1, 0, 3, 1251);  // one sample more than a frame holds
        App.adcFrame(1, 0, 2, 2, 3, 2, 7, 4095, 4, 300, 0); // time elapsed is an int
        App.waitFor(() -> GlobalData.currentAnalysisResult != before, 5000);

        AnalysisResult result = GlobalData.currentAnalysisResult;
        // lastAnalysisResult still being the old result shows that neither corrupt frame produced
        // one and that the third frame is the first parsed.
        assertSame(before, GlobalData.lastAnalysisResult);
        assertArrayEquals(new int[]{7, 4095}, result.adcSampleDataList);
        assertEquals(2, result.curSampleRate);
        assertEquals(300, result.timeElapsedFromObjDetect);
    }

    @Test
    public void calibrationAveragesActiveFramesIntoTheStandardAndSavesIt() throws Exception {
        MainActivity activity = start();
        // Two good frames finish calibration.
        GlobalData.calibrationNum = 2;
        ((RadioButton) activity.findViewById(R.id.radioButtonAdvanced)).setChecked(true);
        App.idle(0);
        Switch calibration = activity.findViewById(R.id.switchCalibration);
        calibration.performClick();
        // The switch stays disabled while frames are being averaged.
        assertFalse(calibration.isEnabled());

        // This frame averages (900+1000+1000+1100)/4 = 1000 and the next one 1100, so the standard
        // becomes (1000+1100)/2 = 1050.
        App.adcFrame(1, 1, 2, 4, 3, 4, 900, 1000, 1000, 1100);
        App.adcFrame(1, 1, 3, 1251); // corrupt: not counted
        App.adcFrame(1, 1, 2, 2, 3, 2, 1100, 1100);
        App.waitFor(calibration::isEnabled, 5000);
        // Finishing turns the switch off and enables it again.
        assertFalse(calibration.isChecked());
        assertEquals("3", text(activity, R.id.textViewStdSampleRate));
        assertEquals("1050", text(activity, R.id.textViewStdGlueAmount));
        assertEquals(1050, GlobalData.currentAnalysisSettings.stdGlueAmount);
        String saved = EsyLocalStorage.getItem("settingsList");
        // The saved text is the failure message, so a mismatch shows what was stored.
        assertTrue(saved, saved.contains("\"stdGlueAmount\":1050") && saved.contains("\"stdSampleRate\":3"));
    }

    @Test
    public void successiveRejectsStopTheMatWithOnePulse() throws Exception {
        start();
        // With threshold 3 and the counters cleared, the third successive 1300 reject stops the
        // mat and the fourth must not send another pulse.
        GlobalData.currentAnalysisSettings.matStopThreshold = 3;
        GlobalData.successiveRejectAmount = 0;
        GlobalData.matStopAlreadySent = false;
        GlobalData.lastObjDetectLearnInterval = 400;
        for (int i = 0; i < 4; i++) App.adcFrame(1, 1, 2, 1, 3, 1, 1300);
        App.waitFor(() -> GlobalData.currentOutputData.output == 4, 5000);

        // the pulse is over and nothing else is queued on the mat stop output
        App.waitFor(() -> !PeripheralManager.level("BCM18") && PeripheralManager.levelLog("BCM18").size() == 3, 5000);
        // Three logged levels with level 1 in the middle make up the single pulse.
        assertEquals(1, PeripheralManager.levelLog("BCM18").get(1)[1]);
        assertTrue(GlobalData.gpioOutMatStop.eventQueue.isEmpty());
    }
}
