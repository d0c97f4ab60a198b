/*
 * Drives MainActivity through AppDriver helpers to test the History screen and the daily check
 * points. One test lets the clock run past a check point and expects current output to roll into
 * history, stamped with that check point's time. Another lists seeded history, filters it by
 * shift, opens a record's detail, deletes it and clears everything. A third adds, validates,
 * modifies and deletes check points and expects them kept sorted. Persistence is checked by
 * polling the JSON that EsyLocalStorage holds, because the stored value is only asserted once it
 * appears.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import android.view.View;

import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** History and the daily check points. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The activity returned by start(), used for strings and for opening the check-point editor.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = start();
        synchronized (GlobalData.lock) {
            GlobalData.historyCheckPointList.clear();
            GlobalData.historyOutputDataList.clear();
            GlobalData.currentOutputData.clear();
        }
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Builds a history record whose only waste is too-little-glue, so its total waste and that
     * category show the same count in the detail view.
     */
    private static OutputData record(long timeStamp, int output, int waste) {
        OutputData data = new OutputData();
        data.name = "P";
        data.timeStamp = timeStamp;
        data.output = output;
        data.wasteTooLittleGlue = waste;
        return data;
    }

    @Test
    public void outputRollsIntoHistoryWhenTheClockPassesACheckPoint() throws Exception {
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MINUTE, 1);
        HistoryCheckPoint checkPoint = new HistoryCheckPoint();
        // HH:mm drops the seconds, so the check point falls somewhere from 0 to 60 s ahead of now,
        // in GlobalData.timeZone.
        checkPoint.hhmmText = EsyUtils.getDateFormat("HH:mm", GlobalData.timeZone).format(next.getTime());
        GlobalData.historyCheckPointList.add(checkPoint);
        GlobalData.currentOutputData.output = 4;

        // The expected check time is taken before the clock reaches it. The loop then advances in
        // 500 ms steps until 1.5 s past that time, leaving room for the roll to happen.
        long checkTime = HistoryCheckPoint.getCurrentCheckPointTimeStamp(System.currentTimeMillis());
        while (System.currentTimeMillis() < checkTime + 1500) {
            pass(500);
        }
        assertEquals(0, GlobalData.currentOutputData.output);
        OutputData history = GlobalData.historyOutputDataList.get(0);
        assertEquals(4, history.output);
        // The history record carries the check point's time, not the moment the roll ran.
        assertEquals(checkTime, history.timeStamp);
        // Storage is polled, so the assertion passes once the saved history JSON holds the rolled
        // output of 4.
        waitFor(() -> EsyLocalStorage.getItem("historyOutputDataList").contains("\"output\":4"));
    }

    @Test
    public void historyIsListedFilteredDetailedDeletedAndCleared() throws Exception {
        long minute = 60000;
        Calendar morning = Calendar.getInstance();
        morning.set(2026, Calendar.DECEMBER, 1, 8, 0, 0);
        morning.set(Calendar.MILLISECOND, 0);
        // The test seeds two records on one day: 18:00 (600 minutes after 08:00) and 08:00. The
        // 08:00 record has 200 output and 5 waste, so its qualified rate is (200 − 5) / 200 =
        // 97.50%.
        GlobalData.historyOutputDataList.add(record(morning.getTimeInMillis() + 600 * minute, 50, 0));
        GlobalData.historyOutputDataList.add(record(morning.getTimeInMillis(), 200, 5));
        HistoryCheckPoint checkPoint = new HistoryCheckPoint();
        checkPoint.hhmmText = "08:00";
        GlobalData.historyCheckPointList.add(checkPoint);

        click(R.id.radioButtonHistory);
        assertEquals(2, items(R.id.recyclerViewAlert).size());
        assertEquals("97.50%", text(items(R.id.recyclerViewAlert).get(1), R.id.textViewQualifiedRate));

        click(R.id.spaceComboBoxShift);
        // The second entry of the shift list is the 08:00 check point. The filter then leaves only
        // the 08:00 record.
        items(popup(), R.id.recycleViewList).get(1).performClick();
        idle(0);
        assertEquals("08:00", text(R.id.textViewComboBoxShift));
        assertEquals(1, items(R.id.recyclerViewAlert).size());

        items(R.id.recyclerViewAlert).get(0).performClick();
        click(R.id.buttonDetail);
        View detail = popup();
        assertEquals("2026-12-01 08:00", text(detail, R.id.textViewTitle));
        assertEquals("5", text(detail, R.id.textViewWaste));
        // The detail shows 5 of 200 as 2.50%.
        assertEquals("5(2.50%)", text(detail, R.id.textViewTooLittleGlue));
        int shown = windows().size();
        // Tapping the detail popup's screen area closes it, which leaves one fewer window.
        click(detail, R.id.textViewScreen);
        assertEquals(shown - 1, windows().size());

        // Delete removes the selected 08:00 record. The 18:00 record stays in history, but the
        // 08:00 filter now lists nothing.
        click(R.id.buttonDelete);
        assertEquals(1, GlobalData.historyOutputDataList.size());
        assertEquals(0, items(R.id.recyclerViewAlert).size());

        // The test leaves for Home and comes back to History before Clear. Clear only empties
        // history after its confirmation box is accepted.
        click(R.id.radioButtonHome);
        click(R.id.radioButtonHistory);
        click(R.id.buttonClear);
        click(popup(), R.id.buttonOk);
        assertTrue(GlobalData.historyOutputDataList.isEmpty());
        assertEquals(0, items(R.id.recyclerViewAlert).size());
    }

    @Test
    public void checkPointsAreAddedModifiedAndDeleted() throws Exception {
        activity.showDailyCheckPoint();
        idle(0);
        click(R.id.buttonAdd);
        View dialog = popup();
        ((android.widget.EditText) dialog.findViewById(R.id.editTextShiftEnd)).setText("25:61");
        click(dialog, R.id.buttonOk);
        assertEquals(activity.getString(R.string.wrong_format), text(dialog, R.id.textViewResult));
        ((android.widget.EditText) dialog.findViewById(R.id.editTextShiftEnd)).setText("20:00");
        click(dialog, R.id.buttonOk);
        click(R.id.buttonAdd);
        ((android.widget.EditText) popup().findViewById(R.id.editTextShiftEnd)).setText("08:00");
        click(popup(), R.id.buttonOk);
        // The list is sorted by time, so 08:00 comes first even though 20:00 was entered first.
        assertEquals("08:00", text(items(R.id.recyclerViewCheckPoint).get(0), R.id.textViewShiftEnd));
        assertEquals("20:00", text(items(R.id.recyclerViewCheckPoint).get(1), R.id.textViewShiftEnd));

        items(R.id.recyclerViewCheckPoint).get(0).performClick();
        click(R.id.buttonModify);
        assertEquals("08:00", text(popup(), R.id.editTextShiftEnd));
        ((android.widget.EditText) popup().findViewById(R.id.editTextShiftEnd)).setText("21:30");
        click(popup(), R.id.buttonOk);
        assertEquals("20:00", GlobalData.historyCheckPointList.get(0).hhmmText);
        assertEquals("21:30", GlobalData.historyCheckPointList.get(1).hhmmText);

        // Delete removes the modified 21:30 entry, leaving 20:00.
        click(R.id.buttonDelete);
        assertEquals(1, GlobalData.historyCheckPointList.size());
        assertEquals("20:00", text(items(R.id.recyclerViewCheckPoint).get(0), R.id.textViewShiftEnd));
        // The remaining check point is stored as JSON under dailyShiftEndList.
        waitFor(() -> EsyLocalStorage.getItem("dailyShiftEndList").equals("[{\"hhmmText\":\"20:00\"}]"));
    }
}
