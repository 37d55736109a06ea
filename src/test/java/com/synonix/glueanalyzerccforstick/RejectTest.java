/*
 * Runs the reject path end to end and reads the results back from the level log that
 * PeripheralManager keeps for each pin: BCM17 for the valve and BCM23 for the enable output.
 * start() enables reject and launches the activity, then empties the ADC device's reject queue,
 * the remaining count and the output so that leftovers from startup cannot reach the pins. Each
 * test destroys its activity afterwards. The tests feed object edges and ADC frames through App,
 * queue RejectData directly, pulse the manual reject switch and toggle reject enable from three
 * tabs. Many steps run on other threads, so the tests poll with timeouts instead of idling once.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.RadioButton;
import android.widget.Switch;

import com.google.android.things.pio.PeripheralManager;
import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** Rejects and stop, manual reject and reject enable, read back from the pins. */
@RunWith(RobolectricTestRunner.class)
public class RejectTest {
    private ActivityController<MainActivity> controller;

    private MainActivity start() throws Exception {
        GlobalData.rejectEnabled = true;
        controller = App.start();
        // Replaced after App.start() rather than before it, so an output restored at startup is
        // not counted here.
        GlobalData.currentOutputData = new OutputData();
        GlobalData.adcDevice.rejectDataQueue.clear();
        GlobalData.rejectRemain = 0;
        return controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    /** The levels a pin was set to, oldest first, e.g. "0110". */
    private static String levels(String pin) {
        // Takes entry[1] of each logged pair; entry[0] is the time of the change, which the manual
        // reject test uses.
        StringBuilder levels = new StringBuilder();
        for (long[] entry : PeripheralManager.levelLog(pin)) levels.append(entry[1]);
        return levels.toString();
    }

    private static void objectEdges(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) App.objectEdge();
    }

    @Test
    public void aRejectOpensTheValveAfterTheSkippedObjectsAndAStopReleasesItAndKeepsTheOutput() throws Exception {
        MainActivity activity = start();
        // A standard of 1000 with an upper tolerance of 200 puts the frame's 1300 over 1200, so
        // the object is wasted as too much glue. The valve is to open after 2 skipped objects and
        // stay open for 2.
        GlobalData.currentAnalysisSettings.rejectDelaySkip = 2;
        GlobalData.currentAnalysisSettings.rejectAmount = 2;
        GlobalData.currentAnalysisSettings.stdGlueAmount = 1000;
        GlobalData.currentAnalysisSettings.glueUpperTolerance = 200;
        objectEdges(2);
        App.adcFrame(1, 1, 2, 1, 3, 1, 1300);
        // Two edges come before the frame; the three after it pass the skipped objects and produce
        // the two high entries that end the expected log.
        App.waitFor(() -> GlobalData.currentOutputData.output == 1, 5000);
        objectEdges(3);
        App.waitFor(() -> levels("BCM17").equals("000011"), 5000);
        App.idle(500);
        assertEquals("Home - Running", activity.textViewTitle.getText().toString());

        // Real time passes with no object edges. After it, the title is expected to read Stopped
        // and the valve log to show a low entry again.
        Thread.sleep(3100);
        App.idle(3000);
        assertEquals("Home - Stopped", activity.textViewTitle.getText().toString());
        App.waitFor(() -> levels("BCM17").startsWith("0000110"), 5000);
        // The temporary file in external storage must hold the output before the activity is
        // destroyed, because the restart below reads the counts back.
        File temp = new File(Environment.getExternalStorageDirectory(), "com.synonix.glueanalyzerccforstick.tmp");
        App.waitFor(() -> temp.length() > 0, 5000);

        controller.destroy();
        GlobalData.currentOutputData = new OutputData();
        controller = App.start();
        assertEquals(1, GlobalData.currentOutputData.output);
        assertEquals(1, GlobalData.currentOutputData.wasteTooMuchGlue);

        // once it has gone into history (Clear output), a restart restores nothing
        App.checkPoints("23:59");
        // The 23:59 check point lets Clear output go ahead. Once it saves, the file shrinks to the
        // emptied JSON line, and a restart finds no output to restore while history keeps the
        // record.
        HistoryCheckPoint.save();
        App.tap(controller.get().findViewById(android.R.id.content), R.id.buttonClearOutput);
        App.waitFor(() -> App.popup() != null && App.message().equals("Saved."), 5000);
        String emptied = "{\"currentOutputData\":\"\"}" + System.lineSeparator();
        App.waitFor(() -> temp.length() == emptied.length(), 5000);
        controller.destroy();
        controller = App.start();
        assertEquals(0, GlobalData.currentOutputData.output);
        assertEquals(1, GlobalData.historyOutputDataList.get(0).output);
    }

    @Test
    public void aRejectDueInsideALongerOneNeitherCutsItShortNorExtendsIt() throws Exception {
        start();
        // A three-object reject is queued, then, after one edge, a one-object reject that falls
        // due inside it; the expected 01110 keeps the valve high for exactly three entries.
        GlobalData.adcDevice.addRejectData(new EsyAdcDevice.RejectData(1, 3));
        App.objectEdge();
        GlobalData.adcDevice.addRejectData(new EsyAdcDevice.RejectData(1, 1));
        objectEdges(3);
        App.waitFor(() -> levels("BCM17").length() == 5, 5000);
        assertEquals("01110", levels("BCM17"));
    }

    @Test
    public void theManualRejectSwitchPulsesTheValveForOneSecond() throws Exception {
        MainActivity activity = start();
        Switch manualReject = activity.findViewById(R.id.switchManualReject);
        manualReject.performClick();
        // The switch stays disabled while the pulse runs, so it cannot be triggered again.
        assertFalse(manualReject.isEnabled());

        App.waitFor(() -> levels("BCM17").equals("010"), 5000);
        List<long[]> log = PeripheralManager.levelLog("BCM17");
        // The time between the high entry and the low entry must be about one second; 990 ms
        // leaves room for timing slack.
        assertTrue(log.get(2)[0] - log.get(1)[0] >= 990);
        // Sleeps until the expiry time the app set, then runs the looper so the switch is enabled
        // again and unchecked.
        Thread.sleep(Math.max(0, GlobalData.manualRejectExpiredTime - System.currentTimeMillis()));
        App.idle(500);
        assertTrue(manualReject.isEnabled());
        assertFalse(manualReject.isChecked());
    }

    /** Taps the tab, then the reject enable switch, and confirms. */
    private static void switchReject(MainActivity activity, int tab) {
        ((RadioButton) activity.findViewById(tab)).setChecked(true);
        // Idling after checking the tab's radio button lets the fragment switch before the enable
        // switch is looked up.
        App.idle(0);
        activity.findViewById(R.id.switchRejectEnable).performClick();
        App.tapPopup(R.id.buttonOk);
    }

    @Test
    public void rejectOffPulsesTheEnableOutputAndOnMakesItSteadyFromEachTab() throws Exception {
        MainActivity activity = start();
        switchReject(activity, R.id.radioButtonHome);
        assertFalse(GlobalData.rejectEnabled);
        assertEquals(Alert.TYPE_REJECT_DISABLED, GlobalData.alertList.get(0).category);
        // Turning reject off puts a reject-disabled alert at the head of the list and drives BCM23
        // high at least once.
        App.waitFor(() -> levels("BCM23").contains("1"), 5000);

        switchReject(activity, R.id.radioButtonOscilloscope);
        assertTrue(GlobalData.rejectEnabled);
        // With reject on, the output's event queue must drain and the pin settle low. The log
        // length taken here marks where to look for the next toggle's pulse.
        App.waitFor(() -> GlobalData.gpioOutRejectSolenoidValveEnable.eventQueue.isEmpty() && !PeripheralManager.level("BCM23"), 5000);
        int count = levels("BCM23").length();

        switchReject(activity, R.id.radioButtonAdvanced);
        assertFalse(GlobalData.rejectEnabled);
        App.waitFor(() -> levels("BCM23").substring(count).contains("1"), 5000);
    }
}
