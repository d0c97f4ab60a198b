/*
 * Tests the Home screen: counters and qualified rate drawn from GlobalData.currentOutputData,
 * waste clearing behind a confirm box, output clearing that needs a check point before it moves
 * output into history, the manual-reject switch and the reject-enable switch. Setup seeds 10
 * output with 2 too-much-glue and 1 wrong-length waste, then idles one refresh interval so the
 * screen shows those numbers before any test reads it.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.Switch;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = start();
        synchronized (GlobalData.lock) {
            GlobalData.currentOutputData.clear();
            GlobalData.historyCheckPointList.clear();
            GlobalData.historyOutputDataList.clear();
            GlobalData.currentOutputData.output = 10;
            GlobalData.currentOutputData.wasteTooMuchGlue = 2;
            GlobalData.currentOutputData.wasteWrongLength = 1;
        }
        idle(GlobalData.refreshInterval);
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void countersShowAndWasteIsClearedAfterConfirm() {
        assertEquals("10", text(R.id.textViewOutput));
        assertEquals("3", text(R.id.textViewWaste));
        // The qualified rate is (10 − 3) / 10 = 70.00%.
        assertEquals("70.00%", text(R.id.textViewQualifiedRate));

        click(R.id.buttonClearWaste);
        // Cancel leaves the waste at 3.
        click(popup(), R.id.buttonCancel);
        assertEquals(3, GlobalData.currentOutputData.getWaste());
        click(R.id.buttonClearWaste);
        assertEquals(activity.getString(R.string.clear_waste_prompt), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);
        idle(GlobalData.refreshInterval);

        // Confirming removes the 3 waste items from output as well, so 10 − 3 = 7 output with a
        // rate of 100.00%.
        assertEquals("7", text(R.id.textViewOutput));
        assertEquals("0", text(R.id.textViewWaste));
        assertEquals("100.00%", text(R.id.textViewQualifiedRate));
    }

    @Test
    public void clearOutputNeedsAShiftEndThenMovesOutputIntoHistory() throws Exception {
        // With no check point defined, Clear Output shows set_shift_end_first and output stays at
        // 10.
        click(R.id.buttonClearOutput);
        assertEquals(activity.getString(R.string.set_shift_end_first), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);
        assertEquals(10, GlobalData.currentOutputData.output);

        HistoryCheckPoint checkPoint = new HistoryCheckPoint();
        checkPoint.hhmmText = "12:00";
        GlobalData.historyCheckPointList.add(checkPoint);
        // The expected stamp comes from GlobalData.lastTickTime, and the history record must carry
        // exactly this check-point time.
        long checkTime = HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime);
        click(R.id.buttonClearOutput);
        // The success box is awaited as a second window before the test reads it and the moved
        // history.
        waitFor(() -> windows().size() > 1);
        assertEquals(activity.getString(R.string.save_success), text(popup(), R.id.messageBoxContent));

        OutputData history = GlobalData.historyOutputDataList.get(0);
        assertEquals(10, history.output);
        assertEquals(checkTime, history.timeStamp);
        assertEquals(0, GlobalData.currentOutputData.output);
    }

    @Test
    public void manualRejectQueuesCalibrationNumRejects() {
        // Zeroing the counter first means the tap's effect is seen alone. The tap queues
        // calibrationNum rejects and holds the switch on and disabled.
        GlobalData.manualRejectRemain.set(0);
        click(R.id.spaceManualReject);
        Switch manualReject = (Switch) activity.findViewById(R.id.switchManualReject);
        assertTrue(manualReject.isChecked());
        assertFalse(manualReject.isEnabled());
        assertEquals(GlobalData.calibrationNum, GlobalData.manualRejectRemain.get());

        // Once the remaining count is back to 0, one refresh turns the switch off and enables it
        // again.
        GlobalData.manualRejectRemain.set(0);
        idle(GlobalData.refreshInterval);
        assertFalse(manualReject.isChecked());
        assertTrue(manualReject.isEnabled());
    }

    @Test
    public void rejectEnableChangesOnlyAfterConfirmAndOffRaisesAlert31() throws Exception {
        Switch rejectEnable = (Switch) activity.findViewById(R.id.switchRejectEnable);
        // The starting state can be either on or off. Tapping alone must not change the switch,
        // and Cancel must leave the setting as it was.
        boolean on = GlobalData.currentAnalysisSettings.rejectEnabled;
        click(R.id.spaceRejectEnable);
        assertEquals(on, rejectEnable.isChecked());
        click(popup(), R.id.buttonCancel);
        assertEquals(on, GlobalData.currentAnalysisSettings.rejectEnabled);

        // If reject starts off, it is first turned on so the off transition below can be tested.
        if (!on) {
            click(R.id.spaceRejectEnable);
            click(popup(), R.id.buttonOk);
            assertTrue(GlobalData.currentAnalysisSettings.rejectEnabled);
        }
        GlobalData.alertList.clear();
        // Turning reject off adds a TYPE_REJECT_DISABLED alert as the newest entry and shows its
        // text in the alert line.
        click(R.id.spaceRejectEnable);
        click(popup(), R.id.buttonOk);
        assertFalse(rejectEnable.isChecked());
        assertFalse(GlobalData.currentAnalysisSettings.rejectEnabled);
        assertEquals(Alert.TYPE_REJECT_DISABLED, GlobalData.alertList.get(0).category);
        idle(0);
        assertEquals(activity.getString(R.string.alert_reject_disabled), activity.textViewAlert.getText().toString());
        // The valve enable output blinks while reject is off.
        boolean level = outputPin("BCM23").getValue();
        // Waiting for the pin to change and then return proves one full blink cycle.
        waitFor(() -> outputPin("BCM23").getValue() != level);
        waitFor(() -> outputPin("BCM23").getValue() == level);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewRejectEnableText).getVisibility());
    }
}
