/*
 * Draws the current analysis result over a grid background. First comes the calibration curve with
 * its threshold line, then the normalized ADC samples, split into filled runs colored by each
 * sample's flag, and finally an optional crosshair at a chosen position. Values are divided by
 * 4095, so 0 lies on the bottom edge and 4095 on the top. Touch sets checkDataX in glue-length
 * units, clears it on a fresh press, notifies the listener and triggers a redraw, which
 * onDrawContent then reflects.
 */
package com.synonix.glueanalyzercc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.ui.EsyGridBgView;

public class ViewOscilloscope extends EsyGridBgView { // 示波器视图

    /**
     * x is the check position in glue-length units; y is the sample there, or -1 when the position
     * is cleared.
     */
    interface OnCheckDataChangedListener {
        public void onCheckDataChanged(float x, float y);
    }

    public OnCheckDataChangedListener onCheckDataChangedListener = null;
    /**
     * -1 means no check position; touch handling otherwise keeps it a whole number from 0 to
     * glueLength - 1.
     */
    public float checkDataX = -1;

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
     * Every constructor clears the inherited drawHLine and drawVLine flags.
     */
    public void initData() {
        drawHLine = false;
        drawVLine = false;
    }

    @Override
    public void onDrawContent(Canvas canvas) {
        AnalysisResult ar = GlobalData.getCurrentAnalysisResult();
        int[] dataList = ar.adcSampleDataNormalizeList;
        // Nothing is drawn without samples or settings.
        if (dataList == null || ar.settings == null)
            return;
        int[] calibrationDataList = ar.settings.calibrationDataList;
        int[] dataFlagList = ar.adcSampleDataFlagList;
        float baseX = 0;
        float stepX;
        // When calibration data exists its point count sets the x step, and the samples use that
        // step too. For example, width 1000 with 101 calibration points gives stepX 10.
        if (calibrationDataList == null || calibrationDataList.length == 0) {
            stepX = getWidth() * 1f / (dataList.length - 1);
        } else {
            stepX = getWidth() * 1f / (calibrationDataList.length - 1);
        }
        Path path = new Path();
        Paint paint = new Paint();
        // 绘制标定数据
        if (calibrationDataList != null) {
            path.moveTo(0, getHeight() - 1);
            for (int y : calibrationDataList) {
                // For height 400 and value 2048, y = 400 * (1 - 0.5) ≈ 200, which is mid-height.
                path.lineTo(baseX, getHeight() * (1 - y / 4095f));
                baseX += stepX;
            }
            path.lineTo(getWidth() - 1, getHeight() - 1);
            path.close();
            // 绘制阈值水平线
            int ths = ar.settings.getCheckThreshold();
            path.moveTo(0, getHeight() * (1 - ths / 4095f));
            path.lineTo(getWidth() - 1, getHeight() * (1 - ths / 4095f));
            paint.setARGB(0xff, 77, 166, 12);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
        }
        paint = null;
        Paint paintFill = null;
        // 绘制标准数据
        path = new Path();
        path.moveTo(0, getHeight() - 1);
        int lastDataFlag = -1;
        // Converts the check position to pixels; with checkDataX -1 the result is negative and the
        // flag override below is skipped. For example, checkDataX 50, width 1000 and glueLength
        // 200 give 250.
        float transX = checkDataX * getWidth() / ar.settings.glueLength;
        for (int i = 0; i < dataList.length; i++) {
            // 获得数据标志
            int dataFlag = dataFlagList[i];
            // While a check position is set, the stored flags are replaced: 2 for samples inside a
            // checkWidth window, 0 for all others.
            if (transX >= 0) {
                // When the position is nearer the start than checkWidth, the window runs from 0 to
                // checkWidth.
                if (transX * ar.settings.glueLength / getWidth() < ar.settings.checkWidth) { // 判断统计的宽度
                    if ((i * stepX * ar.settings.glueLength / getWidth() < ar.settings.checkWidth)) { // 判断当前数据的宽度
                        dataFlag = 2;
                    } else {
                        dataFlag = 0;
                    }
                } else {
                    // Otherwise the window ends at the position. With transX 250, width 1000,
                    // glueLength 200 and checkWidth 20, it spans 100 px, which covers samples with
                    // x in (150, 250].
                    if (transX >= i * stepX && (transX - i * stepX) * ar.settings.glueLength / getWidth() < ar.settings.checkWidth) {
                        dataFlag = 2;
                    } else {
                        dataFlag = 0;
                    }
                }
            }
            // Each run of equal flags becomes its own polygon, closed down to the baseline at the
            // previous sample's x before a new path starts.
            if (dataFlag != lastDataFlag) { // 如果开始新的序列
                if (lastDataFlag != -1) { // 如果不是第一个序列
                    path.lineTo((i - 1) * stepX, getHeight() - 1);
                    path.close();
                    canvas.drawPath(path, paintFill);
                    canvas.drawPath(path, paint);
                    // 新路径
                    path = new Path();
                }
                // Flags 1, 2 and any other value each get their own stroke color and a faint,
                // low-alpha fill.
                if (dataFlag == 1) {
                    paint = new Paint();
                    paint.setARGB(0xff, 167, 79, 1);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paintFill = new Paint();
                    paintFill.setARGB(30, 229, 145, 79);
                    paintFill.setStyle(Paint.Style.FILL);
                    paintFill.setAntiAlias(true);
                } else if (dataFlag == 2) {
                    paint = new Paint();
                    paint.setARGB(0xff, 149, 40, 180);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paintFill = new Paint();
                    paintFill.setARGB(27, 151, 132, 151);
                    paintFill.setStyle(Paint.Style.FILL);
                    paintFill.setAntiAlias(true);
                } else {
                    paint = new Paint();
                    paint.setARGB(0xff, 17, 125, 187);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paintFill = new Paint();
                    paintFill.setARGB(20, 78, 133, 193);
                    paintFill.setStyle(Paint.Style.FILL);
                    paintFill.setAntiAlias(true);
                }
                if (lastDataFlag != -1) {
                    // A new run starts 1 px right of the previous sample and rises to that
                    // sample's value, so adjacent runs meet.
                    path.moveTo((i - 1) * stepX + 1, getHeight() - 1);
                    path.lineTo((i - 1) * stepX + 1, getHeight() * (1 - dataList[i - 1] / 4095f));
                } else {
                    path.moveTo(0, getHeight() - 1);
                }
                lastDataFlag = dataFlag;
            }
            path.lineTo(i * stepX, getHeight() * (1 - dataList[i] / 4095f));
        }
        // The last run is closed to the bottom-right corner.
        path.lineTo(getWidth() - 1, getHeight() - 1);
        path.close();
        canvas.drawPath(path, paintFill);
        canvas.drawPath(path, paint);

        // 绘制检测位置数据
        if (checkDataX >= 0) {
            path = new Path();
            path.moveTo(checkDataX * getWidth() / ar.settings.glueLength, 0);
            path.lineTo(checkDataX * getWidth() / ar.settings.glueLength, getHeight() - 1);
            // Sample index = checkDataX * length / glueLength; for example, 50 * 1000 / 200 = 250.
            int pointY = dataList[(int) (checkDataX * dataList.length / ar.settings.glueLength)];
            // 绘制水平线
            path.moveTo(0, getHeight() * (1 - pointY / 4095f));
            path.lineTo(getWidth() - 1, getHeight() * (1 - pointY / 4095f));
            paint = new Paint();
            paint.setARGB(0xff, 17, 125, 187);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        AnalysisResult ar = GlobalData.getCurrentAnalysisResult();
        // Touch acts only when adcSampleActive is 1 and samples exist, but true is always returned
        // so the view keeps receiving the gesture's events.
        if (ar.adcSampleActive == 1 && ar.adcSampleDataNormalizeList != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // A press while a position is set clears it; the MOVE events that follow in the
                // same gesture set it again.
                if (event.getAction() == MotionEvent.ACTION_DOWN && checkDataX >= 0) {
                    checkDataX = -1;
                } else {
                    // The pixel x is converted to glue units, truncated, then clamped to the range
                    // from 0 to glueLength - 1.
                    checkDataX = (int) (event.getX() * ar.settings.glueLength / getWidth());
                    if (checkDataX >= ar.settings.glueLength)
                        checkDataX = ar.settings.glueLength - 1;
                    if (checkDataX < 0)
                        checkDataX = 0;
                }
                if (onCheckDataChangedListener != null) {
                    // y is read at the same sample index the crosshair uses.
                    onCheckDataChangedListener.onCheckDataChanged(checkDataX, checkDataX >= 0 ? ar.adcSampleDataNormalizeList[(int) (checkDataX * ar.adcSampleDataNormalizeList.length / ar.settings.glueLength)] : -1);
                }
                invalidate();
            }
        }
        return true;
    }

}
