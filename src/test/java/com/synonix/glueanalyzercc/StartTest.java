/*
 * Checks what a start restores from files on external storage and how the tab buttons swap the
 * content frame. The first test writes a key-value JSON file and a temporary file with the current
 * output, starts the activity and compares the global data and screen against them. It then lets
 * simulated time pass to see the clock text tick. The second test walks every tab, checking that
 * only the tapped button is checked and the matching fragment fills the frame, and that the alert
 * button leaves all tabs unchecked.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.widget.RadioButton;

import com.synonix.glueanalyzercc.data.GlobalData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

/** The start and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() {
        stop();
    }

    /**
     * Writes a file under the external storage directory, creating parent folders first, so the
     * start finds it before any other code has made them.
     */
    private static void write(String name, String json) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startRestoresWhatWasStoredAndTicks() throws Exception {
        // Each stored value is itself a string, so lists and objects appear as escaped JSON inside
        // JSON and are parsed a second time on load.
        write("com.synonix.glueanalyzercc.json", "{"
                + "\"settingsList\":\"[{\\\"name\\\":\\\"P1\\\",\\\"sampleFactor\\\":7,\\\"glueLength\\\":120.0}]\","
                + "\"last_settings_name\":\"P1\",\"refreshInterval\":\"300\",\"calibrationNum\":\"8\","
                + "\"dailyShiftEndList\":\"[{\\\"hhmmText\\\":\\\"20:00\\\"},{\\\"hhmmText\\\":\\\"08:00\\\"}]\","
                + "\"historyOutputDataList\":\"[{\\\"name\\\":\\\"P1\\\",\\\"timeStamp\\\":60000,\\\"output\\\":5}]\","
                + "\"time_zone\":\"GMT+2\"}");
        // The current output is stamped one second before the start, and its output 3 is expected
        // on the home screen.
        write("com.synonix.glueanalyzercc.tmp", "{\"currentOutputData\":\"{\\\"name\\\":\\\"P1\\\",\\\"timeStamp\\\":"
                + (System.currentTimeMillis() - 1000) + ",\\\"output\\\":3}\"}");

        MainActivity activity = start();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("P1", GlobalData.currentAnalysisSettings.name);
        assertEquals(7, GlobalData.currentAnalysisSettings.sampleFactor);
        assertEquals(300, GlobalData.refreshInterval);
        assertEquals(8, GlobalData.calibrationNum);
        // The shift ends were stored as 20:00 then 08:00, yet 08:00 comes first, so the loaded
        // check points are put in time order.
        assertEquals("08:00", GlobalData.historyCheckPointList.get(0).hhmmText);
        assertEquals(5, GlobalData.historyOutputDataList.get(0).output);
        // The stored "GMT+2" becomes the default zone, which Java reports in its normalized form
        // "GMT+02:00".
        assertEquals("GMT+02:00", TimeZone.getDefault().getID());
        assertEquals("P1", text(R.id.textViewPresetName));
        assertEquals("3", text(R.id.textViewOutput));
        // The title pairs the page name with the machine state in the default language.
        assertEquals("主页 - 已停机", text(R.id.textViewTitle));

        // Each pass of 1100 ms crosses at least one second boundary, so the second reading of the
        // clock must differ from the first.
        pass(1100);
        String time = text(R.id.textViewTime);
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d\\n\\d\\d:\\d\\d:\\d\\d"));
        pass(1100);
        assertNotEquals(time, text(R.id.textViewTime));
    }

    @Test
    public void tabsSwapTheContent() {
        MainActivity activity = start();
        int[] tabs = {R.id.radioButtonOscilloscope, R.id.radioButtonAdvanced, R.id.radioButtonAdjustment,
                R.id.radioButtonHistory, R.id.radioButtonSystem, R.id.radioButtonHome};
        Class<?>[] fragments = {FragmentOscilloscope.class, FragmentAdvanced.class, FragmentAdjustment.class,
                FragmentHistoryOutput.class, FragmentSystem.class, FragmentHome.class};
        // Home is clicked last so the title check after the loop sees the home page name.
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertEquals(fragments[i], activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
            for (int tab : tabs) {
                assertEquals(tab == tabs[i], ((RadioButton) activity.findViewById(tab)).isChecked());
            }
        }
        assertEquals(activity.getString(R.string.home), text(R.id.textViewTitle).split(" - ")[0]);

        // The alert page is not one of the tabs, so every tab is unchecked and the title has no
        // state part after the name.
        click(R.id.buttonAlert);
        assertEquals(FragmentAlert.class, activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
        assertFalse(((RadioButton) activity.findViewById(R.id.radioButtonHome)).isChecked());
        assertEquals(activity.getString(R.string.alert), text(R.id.textViewTitle));
    }
}
