/*
 * Exercises the Oscilloscope, Advanced, Adjustment and preset screens, plus the grid background
 * view on its own. Each test sets GlobalData's current result or settings, opens a tab through
 * App, and checks both the widgets and the settings objects they write to. An edit is therefore
 * expected in the current settings and in the matching preset returned by
 * AnalysisSettings.getByName. The oscilloscope test also draws into a Robolectric shadow canvas to
 * read back the drawn paths, and sends touch events to the view. Validation is checked through the
 * message popup and by confirming that nothing was saved.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.AnalysisSettings;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.ui.EsyGridBgView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {
    private MainActivity activity;
    private View screen;

    @Before
    public void start() throws Exception {
        // Cleared before start so that the history flag the preset test asserts cannot come from
        // an earlier test.
        GlobalData.isHistorySettings = false;
        activity = App.start().get();
        screen = activity.findViewById(android.R.id.content);
    }

    private String title() {
        return activity.textViewTitle.getText().toString();
    }

    /**
     * A named preset built with AnalysisSettings(true), used to fill the preset list.
     */
    private static AnalysisSettings preset(String name) {
        AnalysisSettings preset = new AnalysisSettings(true);
        preset.name = name;
        return preset;
    }

    @Test
    public void oscilloscopeDrawsTheResultAndShowsThePointTouched() {
        GlobalData.currentAnalysisResult = App.result(0, 100, 200);
        App.tap(screen, R.id.radioButtonOscilloscope);
        assertEquals("Oscilloscope - Stopped", title());
        // With this result the axis is in milliseconds; the result set next switches it to
        // millimetres.
        assertEquals("500ms", App.text(screen, R.id.textViewAxisXMax));

        GlobalData.currentAnalysisSettings.stdGlueAmount = 2048;
        int[] samples = new int[240];
        // A ramp 0, 10, ..., 2390. Its mean, 10 * 119.5 = 1195, is the glue amount expected below,
        // and its sample k has the value 10k.
        for (int i = 0; i < samples.length; i++) samples[i] = 10 * i;
        GlobalData.currentAnalysisResult = App.result(1, samples);
        App.idle(GlobalData.refreshInterval);
        assertEquals("120mm", App.text(screen, R.id.textViewAxisXMax));
        assertEquals("2048", App.text(screen, R.id.textViewStdGlueAmount));
        assertEquals("1195", App.text(screen, R.id.textViewCurGlueAmount));

        // the waveform, filled and stroked, then the standard line at 2048 of 4095
        ViewOscilloscope view = screen.findViewById(R.id.viewOscilloscope);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Drawn onto a 1x1 bitmap, because only the recorded paths are read, not pixels.
        view.onDrawContent(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(3, drawn.getPathPaintHistoryCount());
        ShadowPath standard = Shadow.extract(drawn.getDrawnPath(2));
        // The standard line's y is measured down from the top, so 2048 of 4095 lands at height *
        // (1 - 0.5001), about mid height.
        assertEquals(view.getHeight() * (1 - 2048 / 4095.0f), standard.getPoints().get(0).getY(), 0.01);

        // 120 mm across the width, 2 samples a mm: a touch at 26% is 31 mm, sample 62
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() * 0.26f, 1, 0);
        // 0.26 * 120 = 31.2 mm is shown as 31.00mm, and the readout is sample 62's value, 10 * 62
        // = 620. A second identical touch hides the readout again.
        view.dispatchTouchEvent(touch);
        assertEquals("31.00mm", App.text(screen, R.id.textViewCheckDataX));
        assertEquals("620", App.text(screen, R.id.textViewCheckDataY));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewCheckDataY).getVisibility());
        view.dispatchTouchEvent(touch);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.textViewCheckDataY).getVisibility());
    }

    @Test
    public void aGridWithoutCellSizesDrawsNoLinesAndEnds() throws Exception {
        EsyGridBgView grid = new EsyGridBgView(activity);
        grid.layout(0, 0, 100, 100);
        // The draw runs on a daemon thread that is joined for at most five seconds, so a draw that
        // never returned would fail the test without holding the JVM open.
        Thread draw = new Thread(() -> grid.onDraw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))));
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse(draw.isAlive());
    }

    @Test
    public void advancedFollowsTheAnalysisAndRefusesASampleFactorOutOfRange() {
        GlobalData.currentAnalysisResult = App.result(1, 250, 270);
        App.tap(screen, R.id.radioButtonAdvanced);
        assertEquals("Advanced - Stopped", title());
        TextView glue = screen.findViewById(R.id.textViewCurGlueAmount);
        // The same mean rule as on Home gives 260. The (40 + 60) / 2 = 50 after
        // dispatchAnalysisResult and idle(0) shows that the tab follows the device's new result.
        assertEquals("260(+260)", glue.getText().toString());
        assertEquals(0xFFC50500, glue.getCurrentTextColor());
        GlobalData.currentAnalysisResult = App.result(1, 40, 60);
        GlobalData.adcDevice.dispatchAnalysisResult();
        App.idle(0);
        assertEquals("50(+50)", glue.getText().toString());

        assertEquals("10", App.text(screen, R.id.editTextSampleFactor));
        // 101 lies outside 1 to 100, so the message appears, the field goes back to 10 and no
        // preset is saved.
        App.type(screen, R.id.editTextSampleFactor, "101");
        assertEquals("The value must lie between 1 and 100.", App.message());
        App.tapPopup(R.id.buttonOk);
        assertEquals("10", App.text(screen, R.id.editTextSampleFactor));
        assertTrue(GlobalData.settingsList.isEmpty());

        // An accepted value is written both into the current settings and into the Default preset.
        App.type(screen, R.id.editTextSampleFactor, "20");
        assertEquals(20, GlobalData.currentAnalysisSettings.sampleFactor);
        assertEquals(20, AnalysisSettings.getByName("Default", false).sampleFactor);

        App.tap(screen, R.id.buttonPresetLoad);
        assertEquals("Load preset", title());
    }

    @Test
    public void aNewPresetNameSavesANewPresetWhileFewerThanTwentyExist() {
        App.tap(screen, R.id.radioButtonAdvanced);
        // A name not yet in the list saves a new preset.
        App.type(screen, R.id.editTextPresetName, "Line 2");
        assertEquals("Line 2", GlobalData.settingsList.get(0).name);
        assertEquals(1, GlobalData.settingsList.size());

        while (GlobalData.settingsList.size() < 20) GlobalData.settingsList.add(preset("P" + GlobalData.settingsList.size()));
        App.type(screen, R.id.editTextPresetName, "Line 3");
        assertEquals("No more than 20 presets can be saved.", App.message());
        assertNull(AnalysisSettings.getByName("Line 3", false));
    }

    @Test
    public void adjustmentShowsTheTimingAndSavesItsEditsIntoThePreset() {
        // The adjustment tab shows the result's processTime and sampleInterval exactly as set.
        AnalysisResult result = App.result(1, 100);
        result.processTime = 7;
        result.sampleInterval = 400;
        GlobalData.currentAnalysisResult = result;
        App.tap(screen, R.id.radioButtonAdjustment);
        assertEquals("Adjustment - Stopped", title());
        assertEquals("7", App.text(screen, R.id.textViewProcessTime));
        assertEquals("400", App.text(screen, R.id.textViewSampleInterval));
        assertEquals("100", App.text(screen, R.id.editTextStdEncoder));

        // As on Advanced, an edit here lands in both the current settings and the Default preset.
        App.type(screen, R.id.editTextRejectAmount, "3");
        assertEquals(3, GlobalData.currentAnalysisSettings.rejectAmount);
        assertEquals(3, AnalysisSettings.getByName("Default", false).rejectAmount);
    }

    @Test
    public void presetScreenDeletesPresetsAndLoadsTheSettingsOfTheHistory() {
        // Two presets go into the saved list and one history record carrying its own settings,
        // with sampleFactor 33.
        GlobalData.settingsList.add(preset("A"));
        GlobalData.settingsList.add(preset("B"));
        OutputData history = new OutputData();
        history.settings = preset("Shift 1");
        history.settings.sampleFactor = 33;
        GlobalData.historyOutputDataList.add(history);
        App.tap(screen, R.id.radioButtonAdvanced);
        App.tap(screen, R.id.buttonPresetLoad);
        assertEquals(2, App.rows(screen, R.id.recyclerViewPreset));

        // Row 1 is B; deleting it after OK leaves one row, and getByName no longer finds it.
        App.tap(App.row(screen, R.id.recyclerViewPreset, 1));
        App.tap(screen, R.id.buttonDelete);
        App.tapPopup(R.id.buttonOk);
        assertEquals(1, App.rows(screen, R.id.recyclerViewPreset));
        assertNull(AnalysisSettings.getByName("B", false));

        // Row 1 of the type combo box switches the list to history records. Load applies the
        // chosen record's settings, marks them as history settings and returns to the Advanced
        // tab.
        App.tap(screen, R.id.spaceComboBoxType);
        App.tap(App.row(App.popup().getContentView(), R.id.recycleViewList, 1));
        assertEquals("History", App.text(screen, R.id.textViewComboBoxType));
        App.tap(App.row(screen, R.id.recyclerViewPreset, 0));
        App.tap(screen, R.id.buttonLoad);
        assertEquals("Shift 1", GlobalData.currentAnalysisSettings.name);
        assertTrue(GlobalData.isHistorySettings);
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButtonAdvanced)).isChecked());
        assertEquals("33", App.text(screen, R.id.editTextSampleFactor));
    }
}
