/*
 * Checks the data rules behind the screens, run under Robolectric with the app started by
 * AppDriver. It covers the check threshold taken from calibration data and a factor, the timestamp
 * of the next daily check point, the folding of current output into per-minute history records
 * capped at 100, the bound on the alert list and the upgrade of the settings table to a new schema
 * version. Each test begins with the shared GlobalData history, check-point and current-output
 * state emptied, so records left by an earlier test cannot change its counts.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The rules under the screens: check threshold, next check point, per-minute history, alert list limit. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    @Before
    public void setUp() {
        start();
        // The lists are cleared while holding GlobalData.lock, the same lock the tests elsewhere
        // take when they seed this shared state.
        synchronized (GlobalData.lock) {
            GlobalData.historyOutputDataList.clear();
            GlobalData.historyCheckPointList.clear();
            GlobalData.currentOutputData.clear();
        }
    }

    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void checkThresholdLiesBetweenMinimumAndMean() {
        AnalysisSettings settings = new AnalysisSettings();
        // With no calibration data the threshold is 0.
        assertEquals(0, settings.getCheckThreshold());
        settings.calibrationDataList = new int[]{100, 300, 500};
        settings.checkThresholdFactor = 0.5f;
        // Worked example: the minimum is 100 and the mean is 300, so a factor of 0.5 gives 100 +
        // 0.5 × (300 − 100) = 200. A factor of 0 falls back to the minimum, 100.
        assertEquals(200, settings.getCheckThreshold());
        settings.checkThresholdFactor = 0;
        assertEquals(100, settings.getCheckThreshold());
    }

    /**
     * Returns today's hour:minute in the default time zone, with seconds and milliseconds zeroed,
     * so it compares exactly with check-point timestamps.
     */
    private static long today(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void nextCheckPointIsLaterTodayOrTomorrowsFirst() {
        // The check points are added out of order. The save and load round trip must bring them
        // back sorted, which the assertion on index 0 checks.
        for (String time : new String[]{"20:00", "08:00"}) {
            HistoryCheckPoint checkPoint = new HistoryCheckPoint();
            checkPoint.hhmmText = time;
            GlobalData.historyCheckPointList.add(checkPoint);
        }
        HistoryCheckPoint.save();
        HistoryCheckPoint.load();
        assertEquals("08:00", GlobalData.historyCheckPointList.get(0).hhmmText);
        // At 07:59 the next check point is 08:00 today. At exactly 08:00 that check point counts
        // as passed, so the next is 20:00. After the last one, at 21:00, the next wraps to
        // tomorrow's 08:00.
        assertEquals(today(8, 0), HistoryCheckPoint.getCurrentCheckPointTimeStamp(today(7, 59)));
        assertEquals(today(20, 0), HistoryCheckPoint.getCurrentCheckPointTimeStamp(today(8, 0)));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(today(8, 0));
        // Calendar.add moves one calendar day and keeps the wall-clock 08:00. Adding a fixed 24
        // hours would drift across a daylight-saving change.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.getTimeInMillis(), HistoryCheckPoint.getCurrentCheckPointTimeStamp(today(21, 0)));
    }

    @Test
    public void outputIsKeptPerMinuteUpToAHundredRecords() {
        long minute = 60000;
        // The base is 1000 whole minutes, so it lies on a minute boundary and becomes the stamp of
        // the merged record.
        long base = 1000 * minute;
        GlobalData.currentOutputData.output = 3;
        // The calls at base+5 s and base+59 s fall in the same minute. They merge into one record
        // stamped base, with output 3 + 2 = 5, wrong-length waste 1 and the current settings'
        // name.
        OutputData.clearCurrentOutputList(base + 5000, null);
        GlobalData.currentOutputData.output = 2;
        GlobalData.currentOutputData.wasteWrongLength = 1;
        OutputData.clearCurrentOutputList(base + 59000, null);
        assertEquals(1, GlobalData.historyOutputDataList.size());
        OutputData record = GlobalData.historyOutputDataList.get(0);
        assertEquals(base, record.timeStamp);
        assertEquals(5, record.output);
        assertEquals(1, record.wasteWrongLength);
        assertEquals(GlobalData.currentAnalysisSettings.name, record.settings.name);

        // Nothing produced: no record.
        OutputData.clearCurrentOutputList(base + minute, null);
        assertEquals(1, GlobalData.historyOutputDataList.size());

        // These calls offer 100 more one-output minutes, 101 records in all. The list keeps 100,
        // newest first: index 0 is base+100 min, index 99 is base+1 min, and the base record drops
        // out.
        for (int i = 1; i <= 100; i++) {
            GlobalData.currentOutputData.output = 1;
            OutputData.clearCurrentOutputList(base + i * minute, null);
        }
        assertEquals(100, GlobalData.historyOutputDataList.size());
        assertEquals(base + 100 * minute, GlobalData.historyOutputDataList.get(0).timeStamp);
        assertEquals(base + minute, GlobalData.historyOutputDataList.get(99).timeStamp);

        // All three types count as output, giving 3. Clearing waste then subtracts the two waste
        // outputs from that count: 3 − 2 = 1 output and 0 waste.
        OutputData.addOutput(Alert.TYPE_TOO_MUCH_GLUE);
        OutputData.addOutput(Alert.TYPE_TOO_LITTLE_GLUE);
        OutputData.addOutput(Alert.TYPE_NONE);
        assertEquals(3, GlobalData.currentOutputData.output);
        OutputData.clearCurrentWaste();
        assertEquals(1, GlobalData.currentOutputData.output);
        assertEquals(0, GlobalData.currentOutputData.getWaste());
    }

    @Test
    public void alertListKeepsTheNewestBelowItsLimit() {
        GlobalData.alertList.clear();
        // The test adds 150 alerts with times 0 to 149. Only 99 are kept, newest first, so index 0
        // holds 149 and index 98 holds 149 − 98 = 51.
        for (int i = 0; i < 150; i++) {
            Alert.addAlert(new Alert(Alert.TYPE_WRONG_LENGTH, i));
        }
        assertEquals(99, GlobalData.alertList.size());
        assertEquals(149, GlobalData.alertList.get(0).time);
        assertEquals(51, GlobalData.alertList.get(98).time);
    }

    @Test
    public void settingsTableOpensAfterItsSchemaVersionIsRaised() {
        // The database is created at version 1 and closed, then reopened at version 2 so the
        // upgrade path runs. The COUNT query only succeeds if the GenericSettings table exists
        // after that upgrade.
        new DbHelper(RuntimeEnvironment.getApplication(), 1).getWritableDatabase().close();
        DbHelper upgraded = new DbHelper(RuntimeEnvironment.getApplication(), 2);
        try (Cursor cursor = upgraded.getWritableDatabase().rawQuery("SELECT COUNT(*) FROM " + DbHelper.GenericSettings.TABLE_NAME, null)) {
            assertTrue(cursor.moveToFirst());
        } finally {
            // The helper is closed in finally, so a failed assertion still releases the database.
            upgraded.close();
        }
    }
}
