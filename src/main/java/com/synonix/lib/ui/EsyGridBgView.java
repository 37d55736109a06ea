/*
 * Draws a grid background whose line positions are fractions of the view's width and height, plus
 * a one-pixel border, into a cached bitmap that is then copied to the screen. Cell offsets, sizes
 * and colors come from XML attributes in init or from the public fields. Each onDraw clears the
 * bitmap, draws the grid lines, then the subclass hook onDrawContent, and finally the border on
 * top. The bitmap is rebuilt when the view size changes and is released on detach.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.synonix.lib.R;

public class EsyGridBgView extends View {
    public Bitmap mCachedBmp;
    /**
     * Cell fields are fractions of the view size, not pixels: with offset 0 and width 0.25,
     * vertical lines fall at 25%, 50% and 75% of the width.
     */
    public float  cellOffsetX = 0;
    public float  cellOffsetY = 0;
    public float  cellWidth   = 0;
    public float  cellHeight   = 0;
    /**
     * The transparent defaults apply only when no attributes are given. With attributes, both
     * colors default to black.
     */
    public int lineColor = Color.TRANSPARENT;
    public int borderColor = Color.TRANSPARENT;
    public boolean drawVLine = true;
    public boolean drawHLine = true;

    /**
     * Constructor
     * @param context
     */
    public EsyGridBgView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public EsyGridBgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public EsyGridBgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyleAttr
     * @param defStyleRes
     */
    public EsyGridBgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * 初始化方法
     * @param attrs
     */
    private void init(@Nullable AttributeSet attrs){
        // Without attributes, cells stay 0 and colors transparent, so nothing is drawn until the
        // fields are set.
        if (attrs == null)
            return;

        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.EsyGridBgView);
        cellOffsetX = typedArray.getFloat(R.styleable.EsyGridBgView_cellOffsetX,0);
        cellOffsetY = typedArray.getFloat(R.styleable.EsyGridBgView_cellOffsetY,0);
        // Inside a constructor the view has not been laid out, so getWidth() and getHeight() give
        // 0 and a missing cell size disables that set of lines.
        cellWidth = typedArray.getFloat(R.styleable.EsyGridBgView_cellWidth,getWidth());
        cellHeight = typedArray.getFloat(R.styleable.EsyGridBgView_cellHeight,getHeight());
        lineColor = typedArray.getColor(R.styleable.EsyGridBgView_lineColor, Color.BLACK);
        borderColor = typedArray.getColor(R.styleable.EsyGridBgView_borderColor, Color.BLACK);
        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new bitmap is allocated only on first draw, after detach, or on a size change.
        // Otherwise the cached one is reused.
        if (mCachedBmp == null || mCachedBmp.getWidth() != getWidth() || mCachedBmp.getHeight() != getHeight()){
            mCachedBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas tempCanvas = new Canvas(mCachedBmp);
        // CLEAR mode erases the reused bitmap to transparent. The color argument has no effect
        // here.
        tempCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);//描边模式
        paint.setAntiAlias(true);

        Path path = new Path();
        // A cell width of 0 (no attribute) draws no vertical lines; the same holds for cellHeight
        // below.
        if (drawVLine && cellWidth > 0) {
            for (float vCellValue = cellOffsetX; vCellValue < 1; vCellValue += cellWidth) {
                // A line at fraction 0 would overlap the left border, so it is skipped; a negative
                // offset steps forward until it passes 0.
                if (vCellValue > 0) {
                    path.moveTo(getWidth() * vCellValue, 0);
                    path.lineTo(getWidth() * vCellValue, getHeight());
                }
            }
        }
        if (drawHLine && cellHeight > 0) {
            for (float hCellValue = cellOffsetY; hCellValue < 1; hCellValue += cellHeight) {
                if (hCellValue > 0) {
                    path.moveTo(0, getHeight() * hCellValue);
                    path.lineTo(getWidth(), getHeight() * hCellValue);
                }
            }
        }
        paint.setColor(lineColor);
        tempCanvas.drawPath(path,paint);

        // Subclasses draw between the grid and the border, so their content covers the grid lines
        // but not the border.
        onDrawContent(tempCanvas);

        path = new Path();
        path.moveTo(0,0);
        // Stopping at width-1 and height-1 keeps the right and bottom edges inside the bitmap.
        path.lineTo(getWidth()-1,0);
        path.lineTo(getWidth()-1,getHeight()-1);
        path.lineTo(0,getHeight()-1);
        path.close();
        paint.setColor(borderColor);
        tempCanvas.drawPath(path,paint);

        canvas.drawBitmap(mCachedBmp, 0, 0, new Paint());
    }

    /**
     * 内容绘制方法
     * @param canvas
     */
    public void onDrawContent(Canvas canvas){
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap's pixels; setting it to null makes the next onDraw allocate a fresh
        // one.
        if (mCachedBmp != null){
            mCachedBmp.recycle();
            mCachedBmp = null;
        }
    }
}
