/*
 * Drives the advanced settings page. It shows glue length, sample precision and the standard
 * versus current sample rate of the current analysis result, and lets the user rename and save the
 * current preset, turn rejection on or off, start a calibration and edit several numeric settings.
 * Values refresh on a repeating GlobalData.refreshInterval timer and on each new analysis result
 * from the device; the standard rate is refreshed only at creation and when a calibration ends.
 * The reject switch goes through a confirmation dialog before its new state is saved. The
 * calibration switch stays locked from the start of a calibration until the device reports its
 * end.
 */
package com.synonix.glueanalyzercc;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.AnalysisSettings;
import com.synonix.glueanalyzercc.data.GlobalConst;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

public class FragmentAdvanced extends Fragment
        implements EsyAdcDevice.OnAnalysisResultAvailableListener
        , MainActivity.OnSampleActiveCheckListener
        , EsyAdcDevice.OnCalibrationEndListener
{
    public EsyEditText editTextPresetName;

    private TextView textViewGlueLength;
    private TextView textViewSamplePrecision;

    private TextView textViewStdSampleRate;
    private TextView textViewCurSampleRate;

    private Switch switchRejectEnable;
    private TextView textViewRejectEnableText;
    private TextView spaceRejectEnable;

    private Switch switchCalibration;
    private TextView spaceCalibration;

    /**
     * True means the next change of the reject switch must be confirmed. It is false only between
     * pressing OK in the dialog and the re-check that this triggers.
     */
    private boolean showRejectEnableChangePrompt = true;

    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {@Override public void run() {refresh();}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advanced, container, false);

        textViewGlueLength = (TextView)v.findViewById(R.id.textViewGlueLength);
        textViewSamplePrecision = (TextView)v.findViewById(R.id.textViewSamplePrecision);

        textViewStdSampleRate = (TextView)v.findViewById(R.id.textViewStdSampleRate);
        textViewCurSampleRate = (TextView)v.findViewById(R.id.textViewCurSampleRate);

        v.findViewById(R.id.buttonPresetLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)EsyUtils.app).showFragmentPreset();
            }
        });

        editTextPresetName = (EsyEditText)v.findViewById(R.id.editTextPresetName);
        editTextPresetName.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText e, String text) {
                GlobalData.saveCurrentSettings();
                // A null lookup after saving is taken to mean the preset limit was hit and the
                // save did not take effect.
                if (AnalysisSettings.getByName(GlobalData.currentAnalysisSettings.name, false) == null){
                    MessageBox.show(String.format(EsyUtils.app.getString(R.string.too_much_preset), GlobalConst.PRESET_MAX));
                }
            }
        });

        switchRejectEnable = (Switch)v.findViewById(R.id.switchRejectEnable);
        // The saved state is set before the listener is attached, so filling in the switch does
        // not open the confirmation dialog.
        switchRejectEnable.setChecked(GlobalData.currentAnalysisSettings.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

        textViewRejectEnableText = (TextView)v.findViewById(R.id.textViewRejectEnableText);
        spaceRejectEnable = (TextView)v.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label area toggles the switch as a tap on the switch would, and does
                // nothing while the switch is disabled.
                if(!switchRejectEnable.isEnabled())return;
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        switchCalibration = (Switch)v.findViewById(R.id.switchCalibration);
        // A positive calibrationRemain means a calibration is running, so the switch shows checked
        // and is locked. At zero it is unchecked and usable, and a negative value leaves it
        // unchecked and locked.
        switchCalibration.setEnabled(GlobalData.calibrationRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationRemain > 0);

        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on does anything. The switch is locked at once so the
                // calibration cannot be toggled off, and an unchecked event, such as the one from
                // onCalibrationEnd, is ignored here.
                if(isChecked) {
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });

        spaceCalibration = (TextView)v.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!switchCalibration.isEnabled())return;
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextSampleFactor);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextGlueLengthTolerance);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextGlueUpperBounds);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextGlueLowerBounds);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextSampleGapSkip);
        GlobalData.prepareEditBoxDoneSave(v, R.id.editTextCheckThresholdFactor);

        refreshStd();
        refresh();

        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        return v;
    }

    // Reverts the switch and asks for confirmation first; the confirmed change is then applied on the next call.
    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!showRejectEnableChangePrompt){
                // Confirmed path: persist, re-arm the prompt, and raise the reject disabled alert
                // when rejection is turned off.
                GlobalData.currentAnalysisSettings.rejectEnabled = isChecked;
                GlobalData.saveCurrentSettings();
                showRejectEnableChangePrompt = true;
                if(!isChecked) {
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
                }
                return;
            }

            final boolean promptIsChecked = isChecked;

            // The listener is detached while the switch is put back, so the revert neither saves
            // nor opens a second dialog. If the user cancels, the switch simply stays at its old
            // state.
            switchRejectEnable.setOnCheckedChangeListener(null);
            switchRejectEnable.setChecked(!isChecked);
            switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

            MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                @Override
                public void onResult(View v, int result) {
                    // RESULT_OK is the confirm button. Re-checking the switch calls this listener
                    // again, which now takes the no-prompt path.
                    if(result == MessageBox.RESULT_OK){
                        showRejectEnableChangePrompt = false;
                        switchRejectEnable.setChecked(promptIsChecked);
                    }
                }
            });
        }
    };

    public void refreshStd() {
        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        // The standard rate is the number of calibration entries; when there is no calibration
        // data, the text keeps its previous value.
        if (textViewStdSampleRate != null && analysisResult.settings.calibrationDataList != null)
            textViewStdSampleRate.setText(String.valueOf(analysisResult.settings.calibrationDataList.length));
    }

    public void refresh(){
        // Clearing the pending run first keeps one timer chain, since the device callbacks call
        // refresh as well.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

        textViewGlueLength.setText(String.format("%.2f", analysisResult.settings.glueLength));

        if (textViewCurSampleRate != null) {
            int stdSampleRate = 0;
            if(analysisResult.settings.calibrationDataList!=null)stdSampleRate = analysisResult.settings.calibrationDataList.length;
            // The current rate counts as in range when it differs from the standard rate by at
            // most stdSampleRate * glueLengthTolerance / glueLength. For example, with standard
            // 200, tolerance 5 and glue length 100 the limit is 10, so 208 passes and 215 fails.
            // The glueLength > 0 test comes first, so no division by zero happens, and a glue
            // length of zero or less counts as out of range. With no calibration data the standard
            // is 0, so only a current rate of 0 passes.
            textViewCurSampleRate.setTextColor(GlobalData.getStatusTextColor(
                    analysisResult.settings.glueLength > 0
                    && Math.abs(analysisResult.curSampleRate - stdSampleRate) <= (stdSampleRate * analysisResult.settings.glueLengthTolerance / analysisResult.settings.glueLength)
            ));
            textViewCurSampleRate.setText(String.valueOf(analysisResult.curSampleRate));
        }

        if(textViewSamplePrecision!=null)
            textViewSamplePrecision.setText(String.format("%.2f", analysisResult.getSamplePrecision(analysisResult.settings)));

        refreshTitle();

        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.advanced) + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop:R.string.machine_start));
    }

    @Override
    public void onAnalysisResultAvailable() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                refresh();
            }
        });
    }

    @Override
    public void onCalibrationEnd(){
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
                refreshStd();
            }
        });
    }

    @Override
    public void onSampleActiveCheck() {
        // Called by the activity; only the title depends on the sample-active state, so nothing
        // else is redrawn here.
        if(!isAdded()) return;
        refreshTitle();
    }

    /**
     * Unregisters what onCreateView registered, so the device and the activity stop calling a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);
        handler.removeCallbacks(refreshRunnable);
    }
}
