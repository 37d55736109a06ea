/*
 * Checks the Home screen's counters, glue reading and buttons against OutputData and GlobalData
 * that the tests change directly. Objects are counted through OutputData.addOutput, and the screen
 * shows them only after the main looper has run for one refresh interval, so every count is
 * followed by App.idle. The clear buttons are tested with their confirmation popups and check
 * points. The clock tick is tested with a forged last tick time, and the alert line with an alert
 * raised from a second thread.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity activity;
    private View screen;

    @Before
    public void start() throws Exception {
        // A fresh OutputData set before the activity starts keeps counts from earlier tests out of
        // these assertions.
        GlobalData.currentOutputData = new OutputData();
        activity = App.start().get();
        screen = activity.findViewById(android.R.id.content);
    }

    /**
     * Passes each value to OutputData.addOutput. As the tests show, -1 adds an object with no
     * waste, while an alert type adds one that is also counted as waste of that kind. Idling one
     * refresh interval lets the screen pick up the counts.
     */
    private void count(int... alerts) {
        for (int alert : alerts) OutputData.addOutput(alert);
        App.idle(GlobalData.refreshInterval);
    }

    @Test
    public void homeShowsTheCountersTheGlueAmountAndTheRejectStateSetElsewhere() {
        GlobalData.currentAnalysisResult = App.result(1, 250, 270);
        count(-1, -1, -1, Alert.TYPE_TOO_MUCH_GLUE, Alert.TYPE_TOO_LITTLE_GLUE);

        assertEquals("Home - Stopped", activity.textViewTitle.getText().toString());
        assertEquals("Default", App.text(screen, R.id.textViewPresetName));
        assertEquals("5", App.text(screen, R.id.textViewOutput));
        // Five objects with two wasted leave three good ones: 3 / 5 = 60.00%.
        assertEquals("60.00%", App.text(screen, R.id.textViewQualifiedRate));
        assertEquals("2", App.text(screen, R.id.textViewWaste));
        assertEquals("1", App.text(screen, R.id.textViewTooMuchGlue));
        assertEquals("1", App.text(screen, R.id.textViewTooLittleGlue));
        // standard 0, tolerance 200: 260 is out of it, red only while the sample is active
        TextView glue = screen.findViewById(R.id.textViewCurGlueAmount);
        // The reading is the mean of the samples, (250 + 270) / 2 = 260, followed in parentheses
        // by its difference from the standard.
        assertEquals("260(+260)", glue.getText().toString());
        assertEquals(0xFFC50500, glue.getCurrentTextColor());
        GlobalData.currentAnalysisResult = App.result(0, 250, 270);
        App.idle(GlobalData.refreshInterval);
        assertEquals(Color.BLACK, glue.getCurrentTextColor());

        // Reject is enabled before the toggle on the Oscilloscope tab, so one confirmed tap turns
        // it off, and Home must show that state when it is selected again.
        GlobalData.rejectEnabled = true;
        App.tap(screen, R.id.radioButtonOscilloscope);
        App.tap(screen, R.id.spaceRejectEnable);
        App.tapPopup(R.id.buttonOk);
        App.tap(screen, R.id.radioButtonHome);
        assertEquals("Reject off", App.text(screen, R.id.textViewRejectEnableText));
    }

    @Test
    public void clearWasteTakesTheWasteOutOfTheOutputOnceConfirmed() {
        // Three objects, one of them wasted. Cancel must leave the counters alone, and only the OK
        // path takes the waste out, giving output 2 and waste 0.
        count(-1, -1, Alert.TYPE_WRONG_LENGTH);
        App.tap(screen, R.id.buttonClearWaste);
        App.tapPopup(R.id.buttonCancel);
        App.tap(screen, R.id.buttonClearWaste);
        App.tapPopup(R.id.buttonOk);
        App.idle(GlobalData.refreshInterval);

        assertEquals("2", App.text(screen, R.id.textViewOutput));
        assertEquals("0", App.text(screen, R.id.textViewWaste));
    }

    @Test
    public void clearOutputNeedsAShiftEndAndThenMovesTheOutputIntoHistory() throws Exception {
        count(-1, -1, Alert.TYPE_TOO_MUCH_GLUE);
        // With no check points, Clear output refuses with a message. With one at 08:00 it saves in
        // the background, so the test waits up to five seconds for the "Saved." popup.
        App.checkPoints();
        App.tap(screen, R.id.buttonClearOutput);
        assertEquals("Set a shift end time first.", App.message());
        App.tapPopup(R.id.buttonOk);

        App.checkPoints("08:00");
        App.tap(screen, R.id.buttonClearOutput);
        App.waitFor(() -> App.message().equals("Saved."), 5000);
        OutputData history = GlobalData.historyOutputDataList.get(0);
        assertEquals(3, history.output);
        assertEquals(1, history.wasteTooMuchGlue);
        // From index 11 on, the record's date time text carries the check point's time rather than
        // the moment of the tap.
        assertEquals("08:00", history.getDateTime().substring(11));
        App.idle(GlobalData.refreshInterval);
        assertEquals("0", App.text(screen, R.id.textViewOutput));
    }

    @Test
    public void theClockTickMovesTheOutputIntoHistoryWhenACheckPointPasses() {
        App.checkPoints("00:00");
        count(-1, Alert.TYPE_TOO_LITTLE_GLUE);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // A last tick one millisecond before midnight makes the next clock tick cross the 00:00
        // check point, and the record is stamped with exactly midnight.
        GlobalData.lastTickTime = midnight.getTimeInMillis() - 1;
        App.idle(1000);

        OutputData history = GlobalData.historyOutputDataList.get(0);
        assertEquals(midnight.getTimeInMillis(), history.timeStamp);
        assertEquals(2, history.output);
        assertEquals(1, history.wasteTooLittleGlue);
        assertEquals("0", App.text(screen, R.id.textViewOutput));
    }

    @Test
    public void anAlertOfTheAnalysisShowsInTheMainWindowForTwoSeconds() throws Exception {
        Alert alert = new Alert(Alert.TYPE_DATA_OVERFLOW, System.currentTimeMillis());
        alert.setResult(App.result(1, 100));
        // The alert is added from its own thread, which is then joined; idle(0) runs what that
        // thread posted to the main thread.
        Thread analysis = new Thread(() -> Alert.addAlert(alert));
        analysis.start();
        analysis.join();
        App.idle(0);

        assertEquals("Data overflow (sample rate 0)", activity.textViewAlert.getText().toString());
        // The alert text is still shown at 1999 ms and is gone at 2000 ms.
        App.idle(1999);
        assertEquals("Data overflow (sample rate 0)", activity.textViewAlert.getText().toString());
        App.idle(1);
        assertEquals("", activity.textViewAlert.getText().toString());
    }
}
