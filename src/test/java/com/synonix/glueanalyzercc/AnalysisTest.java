/*
 * Tests bead analysis and calibration by feeding Z-signal pulses and ADC frames through the board
 * that AppDriver drives, then checking alerts, counters and output pins. setUp starts the app and
 * resets the shared GlobalData state under GlobalData.lock: a calibration of 100 samples at 1000,
 * no material active, no pending gap skip and no rejects. Most tests first call materialArrives so
 * that beads are counted. They then call judge, which sends one frame and returns once the reject
 * pin or the normal pin has changed level.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import android.widget.Switch;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.lib.EsyLocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Analysis and calibration: ADC frames and Z-signal edges fed through the board,
 * judged by EsyAdcDevice against the calibration.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = start();
        synchronized (GlobalData.lock) {
            GlobalData.alertList.clear();
            GlobalData.currentOutputData.clear();
            // s is the live settings object, so the new calibration applies to the next bead
            // without reloading.
            AnalysisSettings s = GlobalData.currentAnalysisSettings;
            s.calibrationDataList = fill(100, 1000);
            s.glueLength = 100;
            s.checkWidth = 10;
            // No material on the line, as after the last one ended.
            GlobalData.sampleActiveExpiredTime = 0;
            GlobalData.lastSampleActiveExpiredTime = 0;
            GlobalData.gapSkipRemain = 0;
            GlobalData.successiveRejectAmount = 0;
            GlobalData.matStopAlreadySent = false;
        }
    }

    @After
    public void tearDown() {
        stop();
    }

    /** Two valid Z signals, so the material's learn interval is known and beads are counted. */
    private void materialArrives() throws Exception {
        zPulse();
        zPulse();
        // The learn interval becomes positive only after two accepted Z pulses, so tests that
        // count beads call this first.
        waitFor(() -> GlobalData.lastObjDetectLearnInterval > 0);
    }

    /** Sends one bead; each bead flips the reject (BCM6) or the normal (BCM19) notify output. */
    private Alert judge(int sampleCount, int[] data) throws Exception {
        // Pin levels are read before sending, because each bead toggles a pin rather than setting
        // it to a fixed level.
        int before = GlobalData.alertList.size();
        boolean reject = outputPin("BCM6").getValue();
        boolean normal = outputPin("BCM19").getValue();
        sendAdcFrame(adcFrame(1, sampleCount, data, 600));
        waitFor(() -> outputPin("BCM6").getValue() != reject || outputPin("BCM19").getValue() != normal);
        // Returns null when no alert was added; otherwise it reads index 0, where the newest alert
        // is expected to be.
        return GlobalData.alertList.size() > before ? GlobalData.alertList.get(0) : null;
    }

    @Test
    public void beadWithTooMuchGlueIsCountedAlertedAndRejected() throws Exception {
        // Reject enable on Home, confirmed in its message box.
        ((Switch) activity.findViewById(R.id.switchRejectEnable)).setChecked(true);
        // Turning the switch on opens a confirmation popup, and the setting is taken only after
        // its OK button is tapped.
        click(popup(), R.id.buttonOk);
        assertTrue(GlobalData.currentAnalysisSettings.rejectEnabled);
        materialArrives();
        boolean normalLevel = outputPin("BCM19").getValue();

        // Every sample is at 1500 against a calibration of 1000, so the bead has too much glue.
        Alert alert = judge(100, fill(100, 1500));

        assertEquals(Alert.TYPE_TOO_MUCH_GLUE, alert.category);
        assertEquals(1, GlobalData.currentOutputData.output);
        assertEquals(1, GlobalData.currentOutputData.wasteTooMuchGlue);
        // The normal pin is unchanged, so it was the reject pin that flipped.
        assertEquals(normalLevel, outputPin("BCM19").getValue());
        waitFor(() -> activity.textViewAlert.getText().toString().equals(activity.getString(R.string.too_much_glue)));
        assertTrue(outputPin("BCM4").getValue());
    }

    @Test
    public void beadsAreJudgedByBoundsLengthAndOverflow() throws Exception {
        materialArrives();
        // A bead equal to the calibration gives no alert; one at 700 gives too little glue.
        assertNull(judge(100, fill(100, 1000)));
        assertEquals(Alert.TYPE_TOO_LITTLE_GLUE, judge(100, fill(100, 700)).category);
        // 110 samples against 100 calibrated is more than the tolerance of 5 in 100.
        assertEquals(Alert.TYPE_WRONG_LENGTH, judge(110, fill(110, 1000)).category);
        // The frame claims 120 samples but carries 100 values; the alert keeps 120 as its first
        // parameter.
        Alert overflow = judge(120, fill(100, 1000));
        assertEquals(Alert.TYPE_DATA_OVERFLOW, overflow.category);
        assertEquals(Long.valueOf(120), overflow.params.get(0));
        // Without reject enabled nothing is counted as output.
        assertEquals(0, GlobalData.currentOutputData.output);
    }

    @Test
    public void consecutiveRejectsStopTheMachineOnce() throws Exception {
        // With a threshold of 2, the first reject leaves the stop unsent and the second sends it.
        GlobalData.currentAnalysisSettings.matStopThreshold = 2;
        materialArrives();
        judge(100, fill(100, 1500));
        assertFalse(GlobalData.matStopAlreadySent);
        judge(100, fill(100, 1500));
        assertTrue(GlobalData.matStopAlreadySent);
        waitFor(() -> outputPin("BCM18").getValue());
    }

    @Test
    public void framesWhoseDataCountIsOverTheMaximumAreDropped() throws Exception {
        materialArrives();
        for (int count : new int[]{1300, 0x8000}) {
            byte[] frame = adcFrame(1, 4, fill(4, 1000), 600);
            // Offset 12 is the data-count field of the adcFrame layout; 1300 and 0x8000 (which
            // reads as -32768 as a short) both claim far more than the 4 values carried.
            java.nio.ByteBuffer.wrap(frame).order(java.nio.ByteOrder.LITTLE_ENDIAN).putShort(12, (short) count);
            sendAdcFrame(frame);
        }
        // The analysis goes on with the next bead.
        assertNull(judge(100, fill(100, 1000)));
    }

    @Test
    public void calibrationAveragesBeadsIntoThePreset() throws Exception {
        // Two beads are averaged into the preset named cal, starting from no calibration.
        GlobalData.calibrationNum = 2;
        GlobalData.currentAnalysisSettings.name = "cal";
        GlobalData.currentAnalysisSettings.calibrationDataList = null;
        activity.findViewById(R.id.spaceCalibration).performClick();
        Switch calibration = (Switch) activity.findViewById(R.id.switchCalibration);
        // The switch stays disabled while calibration runs.
        assertFalse(calibration.isEnabled());

        sendAdcFrame(adcFrame(1, 4, new int[]{100, 200, 300, 400}, 600));
        waitFor(() -> GlobalData.calibrationRemain == 1);
        sendAdcFrame(adcFrame(1, 4, new int[]{300, 400, 500, 600}, 600));
        waitFor(() -> GlobalData.calibrationRemain == 0);
        waitFor(calibration::isEnabled);

        // Each value is the mean of the two beads, e.g. (100 + 300) / 2 = 200 and (400 + 600) / 2
        // = 500.
        assertArrayEquals(new int[]{200, 300, 400, 500}, GlobalData.currentAnalysisSettings.calibrationDataList);
        assertFalse(calibration.isChecked());
        assertArrayEquals(new int[]{200, 300, 400, 500}, AnalysisSettings.getByName("cal", false).calibrationDataList);
        // The preset is also saved to local storage, under settingsList.
        waitFor(() -> EsyLocalStorage.getItem("settingsList").contains("[200,300,400,500]"));
    }

    @Test
    public void gapSkipKeepsOneZSignalInThreeAndTheMaterialEndsAfterThreeSeconds() throws Exception {
        // With a skip of 2, the first two pulses are skipped and only the third marks material as
        // active, which the zero expiry after the second pulse confirms.
        GlobalData.currentAnalysisSettings.sampleGapSkip = 2;
        zPulse();
        zPulse();
        pass(100);
        assertEquals(0, GlobalData.sampleActiveExpiredTime);
        zPulse();
        waitFor(() -> GlobalData.sampleActiveExpiredTime > 0);
        waitFor(() -> activity.textViewTitle.getText().toString().endsWith(activity.getString(R.string.machine_start)));

        GlobalData.currentOutputData.output = 7;
        // 3200 ms without a pulse passes the three-second limit, so the material ends and the
        // count is saved to the temporary data file.
        pass(3200);
        waitFor(() -> GlobalData.sampleActiveExpiredTime == 0);
        assertEquals(0, GlobalData.gapSkipRemain);
        waitFor(() -> activity.textViewTitle.getText().toString().endsWith(activity.getString(R.string.machine_stop)));
        assertTrue(GlobalData.tempDataFile.getItem("currentOutputData").contains("\"output\":7"));
    }

    @Test
    public void microwaveParameterIsWrittenEveryRefreshInterval() throws Exception {
        GlobalData.currentAnalysisSettings.microwaveParam = 0x1234;
        com.google.android.things.pio.UartDevice uart = GlobalData.microwaveController.esyUartDevice.uartDevice;
        int before = uart.getWritten().length;
        // Two refresh intervals plus 200 ms leaves time for at least two writes.
        pass(2 * GlobalData.refreshInterval + 200);
        String written = new String(uart.getWritten()).substring(before);
        // ASCII Modbus: address 01, function 10, register 0001, count 0001, byte count 02, value 1234, LRC, CR LF.
        assertTrue(written, written.contains(":011000010001021234A5\r\n:011000010001021234A5"));
    }
}
