/*
 * Drives the Advanced, preset list and Adjustment screens through their widgets and checks that
 * each edit reaches the current settings, the matching entry in the preset list and local storage.
 * Each test starts the activity with the preset list emptied, acts through the shared driver
 * helpers (click, type, popup, items, idle) and then reads back the global data. Out-of-range or
 * empty entries are put back and explained in a message popup, and a new preset name is refused
 * once the list holds 20. Presets and history entries are loaded from the preset screen, which
 * hands control back to Advanced.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;

import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyLocalStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Advanced, presets and Adjustment, with the setting boxes' binding. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh activity, then the history flag and preset list are cleared, so
        // presets restored by the start do not change the list sizes and indexes the tests count
        // on.
        activity = start();
        GlobalData.isHistorySettings = false;
        GlobalData.settingsList.clear();
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Builds a preset with only a name and sample factor set; the true argument is passed through
     * to the constructor unchanged.
     */
    private static AnalysisSettings preset(String name, int sampleFactor) {
        AnalysisSettings settings = new AnalysisSettings(true);
        settings.name = name;
        settings.sampleFactor = sampleFactor;
        return settings;
    }

    @Test
    public void advancedSavesPresetNamesUpToTwentyAndChecksLimits() throws Exception {
        GlobalData.lockedAnalysisResult = null;
        GlobalData.refreshInterval = 1000;
        click(R.id.radioButtonAdvanced);
        assertEquals(activity.getString(R.string.advanced), text(R.id.textViewTitle).split(" - ")[0]);
        // A new result is shown as it arrives, before the next timed refresh.
        GlobalData.lastRefreshTime = 0;
        // Zeroing the last refresh time makes the screen due for a refresh, so the result is shown
        // as soon as it is ready and not after the 1000 ms interval set above.
        sendAdcFrame(adcFrame(1, 77, fill(4, 1000), 600));
        // The frame is analysed off the main thread, so the test polls for up to 200 × 20 ms = 4 s
        // until the result's sample rate becomes 77.
        for (int i = 0; i < 200 && GlobalData.currentAnalysisResult.curSampleRate != 77; i++) {
            Thread.sleep(20);
        }
        // The extra pause and idle(0) let the UI work posted after the analysis run before the
        // text view is read.
        Thread.sleep(100);
        idle(0);
        assertEquals("77", text(R.id.textViewCurSampleRate));

        // With the preset list empty, the typed name creates entry 0 and is also stored as the
        // last used name.
        type(R.id.editTextPresetName, "Line A");
        assertEquals("Line A", GlobalData.currentAnalysisSettings.name);
        assertEquals("Line A", GlobalData.settingsList.get(0).name);
        assertEquals("Line A", EsyLocalStorage.getItem("last_settings_name"));

        // A value out of its limits is put back and the message names the limits.
        String factor = text(R.id.editTextSampleFactor);
        // 101 is one past the upper limit of 100, so the box falls back to its old text and the
        // setting keeps its old value.
        type(R.id.editTextSampleFactor, "101");
        assertEquals(factor, text(R.id.editTextSampleFactor));
        assertEquals(Integer.parseInt(factor), GlobalData.currentAnalysisSettings.sampleFactor);
        assertEquals(String.format(activity.getString(R.string.input_exceed_limit), "1", "100"), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);
        type(R.id.editTextSampleFactor, "100");
        assertEquals(100, GlobalData.currentAnalysisSettings.sampleFactor);
        assertEquals(100, GlobalData.settingsList.get(0).sampleFactor);
        // An empty box is treated as out of limits too and goes back to the last accepted value,
        // 100.
        type(R.id.editTextSampleFactor, "");
        assertEquals("100", text(R.id.editTextSampleFactor));
        assertEquals(String.format(activity.getString(R.string.input_exceed_limit), "1", "100"), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);
        // A later edit is written into the preset entry with the current name, not only into the
        // current settings.
        type(R.id.editTextGlueUpperBounds, "1.5");
        assertEquals(1.5f, GlobalData.settingsList.get(0).glueUpperBounds, 0);

        // Pads the list to exactly 20 entries, the limit named in the message below.
        for (int i = GlobalData.settingsList.size(); i < 20; i++) {
            GlobalData.settingsList.add(preset("P" + i, 10));
        }
        // A new name would need a 21st entry, so it is refused: no preset is created and the list
        // stays at 20.
        type(R.id.editTextPresetName, "Line B");
        assertNull(AnalysisSettings.getByName("Line B", false));
        assertEquals(20, GlobalData.settingsList.size());
        assertEquals(String.format(activity.getString(R.string.too_much_preset), 20), text(popup(), R.id.messageBoxContent));

        click(popup(), R.id.buttonOk);
        click(R.id.buttonPresetLoad);
        assertEquals(FragmentPreset.class, activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
    }

    @Test
    public void presetsAreListedLoadedAndDeleted() throws Exception {
        // Two saved presets plus one history entry whose settings carry sample factor 33, so each
        // load below can be told apart by its factor.
        GlobalData.settingsList.add(preset("A", 11));
        GlobalData.settingsList.add(preset("B", 22));
        OutputData history = new OutputData();
        history.timeStamp = 120000;
        history.settings = preset("H", 33);
        GlobalData.historyOutputDataList.clear();
        GlobalData.historyOutputDataList.add(history);
        activity.showFragmentPreset();
        idle(0);
        // The preset screen opens on saved presets only; the history entry is not among the two
        // rows.
        assertEquals(2, items(R.id.recyclerViewPreset).size());
        assertEquals("B", text(items(R.id.recyclerViewPreset).get(1), R.id.textViewName));

        // A row must be selected before Load; loading B applies its factor 22, records B as the
        // last name and returns to Advanced with the box refreshed.
        items(R.id.recyclerViewPreset).get(1).performClick();
        click(R.id.buttonLoad);
        assertEquals(22, GlobalData.currentAnalysisSettings.sampleFactor);
        assertEquals("B", EsyLocalStorage.getItem("last_settings_name"));
        assertEquals(FragmentAdvanced.class, activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContent).getClass());
        assertEquals("22", text(R.id.editTextSampleFactor));

        // The history list, chosen in the type dropdown, loads a history preset.
        activity.showFragmentPreset();
        idle(0);
        click(R.id.spaceComboBoxType);
        items(popup(), R.id.recycleViewList).get(1).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.history), text(R.id.textViewComboBoxType));
        assertEquals("H", text(items(R.id.recyclerViewPreset).get(0), R.id.textViewName));
        // Delete is disabled while history entries are shown, so only saved presets can be
        // deleted.
        assertFalse(activity.findViewById(R.id.buttonDelete).isEnabled());
        items(R.id.recyclerViewPreset).get(0).performClick();
        click(R.id.buttonLoad);
        assertTrue(GlobalData.isHistorySettings);
        assertEquals(33, GlobalData.currentAnalysisSettings.sampleFactor);

        // The flag is reset by hand so the delete below works on the saved preset list.
        GlobalData.isHistorySettings = false;
        activity.showFragmentPreset();
        idle(0);
        items(R.id.recyclerViewPreset).get(0).performClick();
        click(R.id.buttonDelete);
        click(popup(), R.id.buttonOk);
        assertNull(AnalysisSettings.getByName("A", false));
        assertEquals(1, items(R.id.recyclerViewPreset).size());
        // waitFor polls because the stored list is updated after the click has returned.
        waitFor(() -> !EsyLocalStorage.getItem("settingsList").contains("\"A\""));
    }

    @Test
    public void adjustmentBindsItsBoxesAndShowsResultTimes() {
        // Naming the current settings lets the Adjustment edits be found below as the saved preset
        // "Adj".
        GlobalData.currentAnalysisSettings.name = "Adj";
        click(R.id.radioButtonAdjustment);
        type(R.id.editTextTrackLength, "250.5");
        type(R.id.editTextStdEncoder, "2048");
        type(R.id.editTextRejectDurationPulse, "40");
        type(R.id.editTextRejectDelayDistance, "90");
        type(R.id.editTextMatStopThreshold, "4");
        AnalysisSettings saved = AnalysisSettings.getByName("Adj", false);
        assertEquals(250.5f, saved.trackLength, 0);
        assertEquals(2048, saved.stdEncoder);
        assertEquals(40, saved.rejectDurationPulse);
        assertEquals(90, saved.rejectDelayDistance);
        assertEquals(4, saved.matStopThreshold);

        GlobalData.currentAnalysisResult.processTime = 12;
        GlobalData.currentAnalysisResult.sampleInterval = 1300;
        // Idling for one refresh interval lets the timed refresh copy the result's times into
        // their text views.
        idle(GlobalData.refreshInterval);
        assertEquals("12", text(R.id.textViewProcessTime));
        assertEquals("1300", text(R.id.textViewSampleInterval));
    }
}
