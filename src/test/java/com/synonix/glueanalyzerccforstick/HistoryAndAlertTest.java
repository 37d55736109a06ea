/*
 * Drives the History and Alert screens of MainActivity under Robolectric through App's tap, row
 * and popup helpers. It seeds the static lists in GlobalData directly and reads back both the
 * widgets and those lists. The history test adds two shift records, filters them with the shift
 * combo box and checks the derived percentages in the detail popup. It then deletes one record and
 * clears the rest after confirmation. The alert test queues two alerts, locks the waveform of the
 * one that carries an analysis result, follows the lock into the oscilloscope and adjustment
 * titles, then unlocks and clears.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndAlertTest {
    private MainActivity activity;
    private View screen;

    @Before
    public void start() throws Exception {
        activity = App.start().get();
        screen = activity.findViewById(android.R.id.content);
    }

    private String title() {
        return activity.textViewTitle.getText().toString();
    }

    /**
     * Builds a history record for today at the given hour. The division and multiplication by
     * 60000 drop the seconds and milliseconds, so 08:00:37.512 becomes 08:00:00.000 and the record
     * falls exactly on the minute.
     */
    private static OutputData shift(int hour, int output, int tooMuchGlue, int tooLittleGlue) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        OutputData data = new OutputData();
        data.timeStamp = time.getTimeInMillis() / 60000 * 60000;
        data.output = output;
        data.wasteTooMuchGlue = tooMuchGlue;
        data.wasteTooLittleGlue = tooLittleGlue;
        return data;
    }

    /**
     * Opens the shift combo box and taps row n of its popup list; in the test below, row 1 is the
     * one that shows "08:00".
     */
    private void pickShift(int n) {
        App.tap(screen, R.id.spaceComboBoxShift);
        App.tap(App.row(App.popup().getContentView(), R.id.recycleViewList, n));
    }

    @Test
    public void historyFiltersByShiftShowsDetailsDeletesAndClears() {
        // Check points at 08:00 and 20:00 give the two shifts the records below fall on.
        App.checkPoints("08:00", "20:00");
        GlobalData.historyOutputDataList.add(shift(20, 100, 0, 0));
        GlobalData.historyOutputDataList.add(shift(8, 200, 3, 2));
        App.tap(screen, R.id.radioButtonHistory);
        assertEquals("History - Stopped", title());
        assertEquals(2, App.rows(screen, R.id.recyclerViewAlert));

        pickShift(1);
        assertEquals("08:00", App.text(screen, R.id.textViewComboBoxShift));
        assertEquals(1, App.rows(screen, R.id.recyclerViewAlert));
        App.tap(App.row(screen, R.id.recyclerViewAlert, 0));
        App.tap(screen, R.id.buttonDetail);
        View detail = App.popup().getContentView();
        assertEquals("200", App.text(detail, R.id.textViewOutput));
        // The detail figures follow from output 200 with 3 plus 2 wasted: waste is 5 and the
        // qualified rate is (200 - 5) / 200 = 97.50%. Each waste kind is shown as a share of the
        // output: 3 / 200 = 1.50% and 2 / 200 = 1.00%.
        assertEquals("97.50%", App.text(detail, R.id.textViewQualifiedRate));
        assertEquals("5", App.text(detail, R.id.textViewWaste));
        assertEquals("3(1.50%)", App.text(detail, R.id.textViewTooMuchGlue));
        assertEquals("2(1.00%)", App.text(detail, R.id.textViewTooLittleGlue));
        // Tapping the popup's background view closes the detail popup without any button.
        App.tapPopup(R.id.textViewScreen);
        assertFalse(App.popup().isShowing());

        // With the 08:00 filter active and its only row selected, Delete removes that record and
        // the filtered list becomes empty.
        App.tap(screen, R.id.buttonDelete);
        assertEquals(0, App.rows(screen, R.id.recyclerViewAlert));
        // Row 0 of the combo box shows the 20:00 record, the only one left. Clear then needs the
        // OK of its confirmation popup before both the list and GlobalData.historyOutputDataList
        // are empty.
        pickShift(0);
        assertEquals(1, App.rows(screen, R.id.recyclerViewAlert));
        App.tap(screen, R.id.buttonClear);
        App.tapPopup(R.id.buttonOk);
        assertEquals(0, App.rows(screen, R.id.recyclerViewAlert));
        assertTrue(GlobalData.historyOutputDataList.isEmpty());
    }

    @Test
    public void alertScreenLocksTheWaveformOfAnAlertReleasesItAndClears() {
        // The alert list is static, so it is cleared first. The reject-disabled alert goes in
        // without an analysis result, and the too-much-glue alert goes in with one.
        Alert.clearAlert();
        Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
        AnalysisResult result = App.result(1, 3000);
        Alert glue = new Alert(Alert.TYPE_TOO_MUCH_GLUE, result.timeStamp);
        glue.setResult(result);
        Alert.addAlert(glue);
        App.tap(screen, R.id.buttonAlert);
        assertEquals("Alert - Stopped", title());
        assertEquals(2, App.rows(screen, R.id.recyclerViewAlert));
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(result.timeStamp));
        // The later alert is expected in row 0, with its time stamp formatted to milliseconds and
        // two spaces before the category text.
        assertEquals(time + "  Too much glue", App.text(App.row(screen, R.id.recyclerViewAlert, 0), R.id.textViewContent));

        // reject disabled has no waveform
        App.tap(App.row(screen, R.id.recyclerViewAlert, 1));
        App.tap(screen, R.id.buttonView);
        assertNull(GlobalData.lockedAnalysisResult);
        // A different current result is installed so that the assertSame below proves the lock
        // takes the alert's own result, not the live one.
        GlobalData.currentAnalysisResult = App.result(0, 1);
        App.tap(App.row(screen, R.id.recyclerViewAlert, 0));
        App.tap(screen, R.id.buttonView);
        assertSame(result, GlobalData.lockedAnalysisResult);
        assertEquals(2, GlobalData.lockedAlertList.size());
        // The locked screens add the locked result's time stamp, written in base 36 and put in
        // parentheses, to their titles.
        String lock = "(" + Long.toString(result.timeStamp, 36) + ")";
        assertEquals("Oscilloscope" + lock + " - Stopped", title());
        assertEquals("120mm", App.text(screen, R.id.textViewAxisXMax));
        App.tap(screen, R.id.radioButtonAdjustment);
        assertEquals("Adjustment" + lock + " - Stopped", title());

        App.tap(screen, R.id.buttonAlert);
        // Unlock drops the locked result and the title loses its suffix; Clear again waits for OK
        // before the alert list empties.
        App.tap(screen, R.id.buttonUnlock);
        assertNull(GlobalData.lockedAnalysisResult);
        assertEquals("Alert - Stopped", title());
        App.tap(screen, R.id.buttonClear);
        App.tapPopup(R.id.buttonOk);
        assertEquals(0, App.rows(screen, R.id.recyclerViewAlert));
        assertTrue(GlobalData.alertList.isEmpty());
    }
}
