/*
 * Tests the Oscilloscope's drawing and cursor, the grid background, and the alert list with its
 * lock and unlock actions. GraphicsMode NATIVE makes views draw real pixels, which alphaAt reads
 * back. Setup calibrates on 100 samples of 1000 with glue length 100 and check width 10. It then
 * sends an ADC frame of 100 samples at 2000 and waits until the current result's timestamp moves
 * past its old value, so every test starts with that bead as the live result.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.GlobalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Oscilloscope and the alerts with lock and unlock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OscilloscopeAlertTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = start();
        // No result is locked, so the screens show the live result.
        GlobalData.lockedAnalysisResult = null;
        synchronized (GlobalData.lock) {
            GlobalData.alertList.clear();
            GlobalData.currentAnalysisSettings.calibrationDataList = fill(100, 1000);
            GlobalData.currentAnalysisSettings.glueLength = 100;
            GlobalData.currentAnalysisSettings.checkWidth = 10;
        }
        // A bead with twice the calibrated glue becomes the current result.
        long before = GlobalData.currentAnalysisResult.timeStamp;
        GlobalData.lastRefreshTime = 0;
        sendAdcFrame(adcFrame(1, 100, fill(100, 2000), 600));
        waitFor(() -> GlobalData.currentAnalysisResult.timeStamp > before);
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Draws the view into an ARGB bitmap and returns the alpha at a position given as a fraction
     * of width and height; 0 means nothing was drawn there.
     */
    private static int alphaAt(View view, float fx, float fy) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel((int) (view.getWidth() * fx), (int) (view.getHeight() * fy)));
    }

    @Test
    public void oscilloscopeDrawsTheResultAndACursorShowsItsValues() {
        click(R.id.radioButtonOscilloscope);
        ViewOscilloscope view = (ViewOscilloscope) activity.findViewById(R.id.viewOscilloscope);
        assertTrue(view.getWidth() > 0);
        // The samples at 2000 of 4095 fill the plot below mid height; above it nothing is drawn.
        assertTrue(alphaAt(view, 0.5f, 0.7f) > 0);
        assertEquals(0, alphaAt(view, 0.5f, 0.3f));
        // A glue amount of 2000 / 1000 = 2.00, and a length of 100.00.
        assertEquals("2.00", text(R.id.textViewCurGlueAmountMax));
        assertEquals("100.00", text(R.id.textViewCurLength));

        // A touch at a quarter of the width maps to 25.00 mm of the 100 mm bead. The cursor reads
        // the sample value 2000.0 and an amount of 2.00.
        float x = view.getWidth() * 0.25f;
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 10, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewCheckDataX).getVisibility());
        assertEquals("25.00" + activity.getString(R.string.millimeter), text(R.id.textViewCheckDataX));
        assertEquals("2000.0", text(R.id.textViewCheckDataY));
        assertEquals("2.00", text(R.id.textViewGlueAmount));

        // A second touch takes the cursor away.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 10, 0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewCheckDataX).getVisibility());
        assertEquals("--", text(R.id.textViewGlueAmount));
    }

    @Test
    public void gridIsDrawnAtTheViewsNewSizeAndWithoutCells() throws Exception {
        click(R.id.radioButtonOscilloscope);
        View view = activity.findViewById(R.id.viewOscilloscope);
        // The first draw happens at the old size. The layout is then grown by 40 px, and the
        // border must appear at the new right edge.
        alphaAt(view, 0.5f, 0.5f);
        view.layout(0, 0, view.getWidth() + 40, view.getHeight() + 40);
        // The border is drawn on the new right edge.
        assertTrue(alphaAt(view, (view.getWidth() - 1f) / view.getWidth(), 0.5f) > 0);

        // A grid view made in code has no cell size.
        View plain = new com.synonix.lib.ui.EsyGridBgView(activity);
        plain.layout(0, 0, 50, 50);
        // The drawing runs on a daemon thread joined for 5 s. It must finish in that time, and a
        // thread left hanging cannot keep the JVM alive.
        Thread drawing = new Thread(() -> alphaAt(plain, 0, 0));
        drawing.setDaemon(true);
        drawing.start();
        drawing.join(5000);
        assertFalse(drawing.isAlive());
    }

    @Test
    public void alertsAreListedLockedShownAndUnlocked() {
        AnalysisResult result = GlobalData.currentAnalysisResult;
        // The first alert has time 1000 and no result. The second carries the live result, and the
        // list shows it first.
        Alert first = new Alert(Alert.TYPE_TOO_LITTLE_GLUE, 1000);
        Alert second = new Alert(Alert.TYPE_TOO_MUCH_GLUE, result.timeStamp);
        second.setResult(result);
        Alert.addAlert(first);
        Alert.addAlert(second);
        click(R.id.buttonAlert);
        assertEquals(2, items(R.id.recyclerViewAlert).size());
        assertTrue(text(items(R.id.recyclerViewAlert).get(0), R.id.textViewCategory).startsWith(activity.getString(R.string.too_much_glue)));

        // Lock the selected alert's result: the Oscilloscope shows it, the title names it.
        items(R.id.recyclerViewAlert).get(0).performClick();
        assertEquals(View.VISIBLE, items(R.id.recyclerViewAlert).get(0).findViewById(R.id.imageViewBg).getVisibility());
        click(R.id.buttonLock);
        assertSame(result, GlobalData.lockedAnalysisResult);
        assertEquals(FragmentOscilloscope.class, activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
        // The title names the locked result by its timestamp in base 36, inside parentheses.
        assertTrue(text(R.id.textViewTitle).contains("(" + Long.toString(result.timeStamp, 36) + ")"));

        // While locked, the alert screen shows the locked list and cannot clear it.
        Alert.addAlert(Alert.TYPE_WRONG_LENGTH);
        click(R.id.buttonAlert);
        assertEquals(2, items(R.id.recyclerViewAlert).size());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonClear).getVisibility());

        click(R.id.buttonUnlock);
        assertNull(GlobalData.lockedAnalysisResult);
        // After unlocking, the list shows all 3 alerts and the title returns to the plain alert
        // string.
        assertEquals(3, items(R.id.recyclerViewAlert).size());
        assertEquals(activity.getString(R.string.alert), text(R.id.textViewTitle));

        // With nothing selected, the live result is locked.
        click(R.id.buttonLock);
        assertSame(GlobalData.currentAnalysisResult, GlobalData.lockedAnalysisResult);
        // The lock is reset by hand so the alert screen below is unlocked and Clear is available.
        GlobalData.lockedAnalysisResult = null;

        click(R.id.buttonAlert);
        // Clear empties both GlobalData.alertList and the shown list.
        click(R.id.buttonClear);
        assertTrue(GlobalData.alertList.isEmpty());
        assertEquals(0, items(R.id.recyclerViewAlert).size());
    }
}
