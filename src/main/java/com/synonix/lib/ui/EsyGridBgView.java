/*
 * Draws grid lines whose positions are fractions of the view's size into an offscreen bitmap, then
 * a one-pixel border, and copies that bitmap to the screen. Grid settings come from XML
 * attributes, apart from the two line switches. Subclasses draw extra content through
 * onDrawContent, which lands above the grid and below the border. The bitmap is kept between draws
 * at the view's size and freed when the view leaves the window.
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
import android.util.AttributeSet;
import android.view.View;

import com.synonix.lib.R;

public class EsyGridBgView extends View {
    public float cellOffsetX = 0, cellOffsetY = 0; //格子开始的位置（0~1,1时没有格子了）
    public float cellWidth = 0, cellHeight = 0; //格子宽、高（0~1）
    public int lineColor = 0; //格子线颜色，-16776961 蓝，-16777216 黑。
    public int borderColor = 0; //界线颜色，-16776961 蓝，-16777216 黑。

    /**
     * Not read from XML; set them in code and invalidate the view to redraw.
     */
    public boolean drawVLine = true; //画垂直线
    public boolean drawHLine = true; //画水平线

    /**
     * Offscreen target reused across draws; created only in onDraw and recycled in
     * onDetachedFromWindow.
     */
    public Bitmap mCachedBmp;

    public EsyGridBgView(Context context) {
        super(context);
        init(null);
    }

    public EsyGridBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EsyGridBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public EsyGridBgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Without attributes every field keeps its default, so cell sizes stay 0 and no grid lines are
     * drawn. The view has no size yet while being constructed, so the getWidth and getHeight
     * fallbacks are 0 as well, and an absent cellWidth or cellHeight attribute turns that
     * direction off.
     */
    private void init(AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.EsyGridBgView);
        cellOffsetX = typedArray.getFloat(R.styleable.EsyGridBgView_cellOffsetX, 0);
        cellOffsetY = typedArray.getFloat(R.styleable.EsyGridBgView_cellOffsetY, 0);
        cellWidth = typedArray.getFloat(R.styleable.EsyGridBgView_cellWidth, getWidth());
        cellHeight = typedArray.getFloat(R.styleable.EsyGridBgView_cellHeight, getHeight());
        lineColor = typedArray.getColor(R.styleable.EsyGridBgView_lineColor, Color.BLACK);
        borderColor = typedArray.getColor(R.styleable.EsyGridBgView_borderColor, Color.BLACK);
        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Created at the size seen on the first draw, and again when the view's size has changed.
        // Recycling on detach makes the next draw create it again.
        if (mCachedBmp == null || mCachedBmp.getWidth() != getWidth() || mCachedBmp.getHeight() != getHeight())
            mCachedBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(mCachedBmp);
        // CLEAR mode sets every pixel to transparent whatever the colour, wiping the previous
        // frame before redrawing.
        tempCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);

        Path path = new Path();
        {
            // A cell size of 0 draws no lines of that direction.
            if (drawVLine && cellWidth > 0) {
                // x steps from the offset by cellWidth while below 1, and a line at 0 is skipped:
                // with offset 0, cellWidth 0.25 and a 400-pixel width, lines fall at 100, 200 and
                // 300.
                for (float x = cellOffsetX; x < 1; x += cellWidth) { //画X轴格子
                    if (x > 0) { //边界不画
                        path.moveTo(x * getWidth(), 0);
                        path.lineTo(x * getWidth(), getHeight());
                    }
                }
            }
            if (drawHLine && cellHeight > 0) {
                for (float y = cellOffsetY; y < 1; y += cellHeight) { //画Y轴格子
                    if (y > 0) { //边界不画
                        path.moveTo(0, y * getHeight());
                        path.lineTo(getWidth(), y * getHeight());
                    }
                }
            }

            Paint paint = new Paint();
            {
                paint.setColor(lineColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
            }
            tempCanvas.drawPath(path, paint);
        }
        // Runs after the grid lines and before the border, so subclass content covers the grid but
        // not the border.
        onDrawContent(tempCanvas);
        {//上下左右画边框
            path = new Path();
            path.moveTo(0, 0);
            // The right and bottom edges sit at width-1 and height-1 so the stroke falls inside
            // the bitmap.
            path.lineTo(getWidth() - 1, 0);
            path.lineTo(getWidth() - 1, getHeight() - 1);
            path.lineTo(0, getHeight() - 1);
            path.close();
            Paint paint = new Paint();
            {
                paint.setColor(borderColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
            }
            tempCanvas.drawPath(path, paint);
        }
        canvas.drawBitmap(mCachedBmp, 0, 0, new Paint());
    }

    public void onDrawContent(Canvas canvas) {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mCachedBmp != null) {
            mCachedBmp.recycle();
            mCachedBmp = null;
        }
    }
}
