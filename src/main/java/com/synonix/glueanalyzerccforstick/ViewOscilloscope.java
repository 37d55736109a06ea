/*
 * Draws the current analysis result's sample buffer as a filled waveform on a grid background, and
 * lets the user touch it to place a check marker. onDrawContent reads
 * GlobalData.getCurrentAnalysisResult on every redraw. onTouchEvent converts the touch x into a
 * position on the glue length scale and stores it in checkDataX. It then notifies the listener and
 * invalidates, so the marker is redrawn. The standard amount line and the marker are drawn only
 * when adcSampleActive is 1.
 */
package com.synonix.glueanalyzerccforstick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.lib.ui.EsyGridBgView;

public class ViewOscilloscope extends EsyGridBgView {

    /**
     * Receives the chosen position and the sample value under it, or -1 for both when the marker
     * is cleared.
     */
    interface OnCheckDataChangedListener {
        void onCheckDataChanged(float dataX, float dataValue);
    }

    /**
     * Marker position in glue length units; -1 means no marker is shown.
     */
    public float checkDataX = -1;
    public OnCheckDataChangedListener onCheckDataChangedListener = null;

    public ViewOscilloscope(Context context) {
        super(context);
        initData();
    }

    public ViewOscilloscope(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    public ViewOscilloscope(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }

    public ViewOscilloscope(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initData();
    }

    /**
     * Every constructor calls this to clear the base view's drawHLine and drawVLine flags.
     */
    public void initData() {
        drawHLine = false;
        drawVLine = false;
    }

    @Override
    public void onDrawContent(Canvas canvas) {
        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        Path path = new Path();
        // The path starts at the bottom-left corner and ends at the bottom-right before closing,
        // so the fill covers the area under the curve.
        path.moveTo(0, getHeight() - 1);
        float width = 0;
        int[] data = analysisResult.adcSampleDataList;
        if (data == null) return;
        int fillColor = Color.argb(20, 78, 133, 193);
        int lineColor = Color.argb(255, 17, 125, 187);
        Paint p = new Paint();
        p.setAntiAlias(true);
        for (int i = 0; i < data.length; i++) {
            // A sample v maps to y = height * (1 - v / 4095), so 0 lies on the bottom edge and
            // 4095 on the top; with height 400, a value of 2048 lands near y 200. Each sample then
            // advances x by width / length, e.g. 2 px for 400 samples across 800 px.
            path.lineTo(width, getHeight() * (1 - data[i] / 4095.0f));
            width += 1f * getWidth() / (data.length);
        }

        path.lineTo(getWidth() - 1, getHeight() - 1);
        path.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(fillColor);
        canvas.drawPath(path, p);

        p.setStyle(Paint.Style.STROKE);
        p.setColor(lineColor);
        // The same closed path is stroked, so the outline also runs along the bottom edge.
        canvas.drawPath(path, p);

        if (analysisResult.adcSampleActive == 1) {
            // 绘制标准胶量线
            path = new Path();
            // Horizontal line at the preset's stdGlueAmount, scaled the same way as the samples.
            path.moveTo(0, getHeight() * (1 - analysisResult.settings.stdGlueAmount / 4095.0f));
            path.lineTo(getWidth() - 1, getHeight() * (1 - analysisResult.settings.stdGlueAmount / 4095.0f));

            p = new Paint();
            p.setARGB(0xff, 0x8b, 0x12, 0xae);
            p.setStyle(Paint.Style.STROKE);
            p.setAntiAlias(true);
            canvas.drawPath(path, p);

            if (checkDataX >= 0) {
                // 绘制analyzerCheck标记
                path = new Path();
                // checkDataX is scaled from glue length units to pixels and to a sample index.
                // With glueLength 200, 400 samples and width 800, position 50 gives x 200 and
                // index 100, and a horizontal line then marks that sample's level.
                path.moveTo((checkDataX * getWidth()) / analysisResult.settings.glueLength, 0);
                path.lineTo((checkDataX * getWidth()) / analysisResult.settings.glueLength, getHeight() - 1);
                int checkDataY = analysisResult.adcSampleDataList[(int)(checkDataX * analysisResult.adcSampleDataList.length / analysisResult.settings.glueLength)];
                path.moveTo(0, getHeight() * (1 - checkDataY / 4095.0f));
                path.lineTo(getWidth() - 1, getHeight() * (1 - checkDataY / 4095.0f));

                p = new Paint();
                p.setARGB(0xff, 0x11, 0x7d, 0xbb);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                canvas.drawPath(path, p);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        // Touches are consumed but ignored while there is no active sample buffer.
        if (analysisResult.adcSampleActive != 1 || analysisResult.adcSampleDataList == null) return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // A press while a marker is shown clears it to -1; any other press, or any move,
            // places it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && checkDataX >= 0) checkDataX = -1;
            else {
                // The touch x is converted and truncated to a whole unit, e.g. x 410 on an 800 px
                // view with glueLength 200 gives 102. It is then clamped to 0..glueLength-1, which
                // keeps the derived sample index below the buffer length.
                checkDataX = (int)(event.getX() * analysisResult.settings.glueLength / getWidth());
                if (checkDataX >= analysisResult.settings.glueLength) checkDataX = analysisResult.settings.glueLength - 1;
                if (checkDataX < 0) checkDataX = 0;
            }
            // The listener gets the sample value found with the same index formula the marker
            // drawing uses.
            if (onCheckDataChangedListener != null)onCheckDataChangedListener.onCheckDataChanged(checkDataX,
                    checkDataX >= 0 ? analysisResult.adcSampleDataList[(int)(checkDataX * analysisResult.adcSampleDataList.length / analysisResult.settings.glueLength)] : -1);
            invalidate();
        }
        return true;
    }
}
