/*
 * Shows a live production dashboard: preset name, speed, output and waste counts, the length and
 * glue readings of the current sample, and three switches for manual reject, reject enable and
 * calibration. refresh() reads shared state from GlobalData, repaints every view and reposts
 * itself on handler every GlobalData.refreshInterval. It also runs on the UI thread whenever the
 * ADC device reports a new analysis result. The fragment registers as a listener on the device and
 * on MainActivity in onCreateView; onDestroy unregisters it and cancels the pending refresh.
 * Switches that start a one-shot action lock themselves until shared state reports that the action
 * has finished.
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
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.glueanalyzercc.device.EsyAdcDevice;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyUtils;

public class FragmentHome extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener,MainActivity.OnSampleActiveCheckListener,EsyAdcDevice.OnCalibrationEndListener {
    private TextView textViewPresetName;
    private TextView textViewSpeed;
    private TextView textViewOutput;
    private TextView textViewQualifiedRate;
    private TextView textViewWaste;
    private TextView textViewTooMuchGlue;
    private TextView textViewTooLittleGlue;
    private TextView textViewWrongLength;
    private TextView textViewCurLength;
    private TextView textViewCurGlueAmountMax;
    private TextView textViewCurGlueAmountMin;
    private TextView textViewRejectEnableText;
    private Switch switchManualReject;
    private TextView spaceManualReject;
    private Switch switchRejectEnable;
    private TextView spaceRejectEnable;
    private Switch switchCalibration;
    private TextView spaceCalibration;
    /**
     * When true, the next user change of the reject-enable switch is reverted and a confirmation
     * dialog is shown. It is cleared only after the user confirms, so the re-applied change goes
     * through, and it is set back to true after each applied change.
     */
    private boolean showRejectEnableChangePrompt=true;

    /**
     * Bound to the thread that constructs the fragment; refreshRunnable is the only thing posted
     * to it.
     */
    private Handler handler=new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Sets the title before any views are looked up; onSampleActiveCheck returns early if the
        // fragment is not yet added.
        onSampleActiveCheck();

        view.findViewById(R.id.buttonClearWaste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The waste counts are cleared only after the user confirms with OK.
                MessageBox.show(getResources().getString(R.string.clear_waste_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int returnValue) {
                        if (returnValue == MessageBox.RESULT_OK) {
                            OutputData.clearCurrentWaste();
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.buttonClearOutput).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing output needs at least one shift-end checkpoint. With an empty list the
                // user is told to set one first, and nothing is cleared.
                if(GlobalData.historyCheckPointList.isEmpty()){
                    MessageBox.show(getResources().getString(R.string.set_shift_end_first),MessageBox.MODE_OK,null);
                    return;
                }
                // The current output list is saved against the checkpoint timestamp derived from
                // lastTickTime. On success the message is posted with runOnUiThread and shown only
                // if the fragment is still attached, because getResources needs an attached
                // fragment.
                OutputData.clearCurrentOutputList(HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime), new EsyLocalFile.OnSaveCallback() {
                    @Override
                    public void onSuccess() {
                        EsyUtils.app.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isAdded()){
                                    return;
                                }
                                MessageBox.show(getResources().getString(R.string.save_success), MessageBox.MODE_OK, null);
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }
                });

                // Updated as soon as the clear is requested, before the save callback reports
                // back.
                GlobalData.lastTickTime=System.currentTimeMillis();
            }
        });

        textViewPresetName = (TextView) view.findViewById(R.id.textViewPresetName);
        textViewSpeed= (TextView) view.findViewById(R.id.textViewSpeed);
        textViewOutput= (TextView) view.findViewById(R.id.textViewOutput);
        textViewQualifiedRate= (TextView) view.findViewById(R.id.textViewQualifiedRate);
        textViewWaste= (TextView) view.findViewById(R.id.textViewWaste);
        textViewTooMuchGlue= (TextView) view.findViewById(R.id.textViewTooMuchGlue);
        textViewTooLittleGlue= (TextView) view.findViewById(R.id.textViewTooLittleGlue);
        textViewWrongLength= (TextView) view.findViewById(R.id.textViewWrongLength);
        textViewCurLength= (TextView) view.findViewById(R.id.textViewCurLength);
        textViewCurGlueAmountMax= (TextView) view.findViewById(R.id.textViewCurGlueAmountMax);
        textViewCurGlueAmountMin= (TextView) view.findViewById(R.id.textViewCurGlueAmountMin);
        switchManualReject= (Switch) view.findViewById(R.id.switchManualReject);
        // The manual-reject views may be absent from the layout. In that case this whole block,
        // including the tap area, is skipped, and refresh also checks for null.
        if(switchManualReject!=null){
            // The switch mirrors the shared counter: while manualRejectRemain is above 0 it is
            // shown checked and locked; at 0 or below it is unchecked and usable.
            switchManualReject.setEnabled(GlobalData.manualRejectRemain.get()<=0);
            switchManualReject.setChecked(GlobalData.manualRejectRemain.get()>0);
            switchManualReject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only switching on does anything: it locks the switch and atomically adds
                    // calibrationNum to the remaining count. For example, with calibrationNum 5
                    // and a counter of 0, the counter becomes 5. Switching off comes from refresh
                    // once the counter has run out, and is ignored here.
                    if(isChecked){
                        switchManualReject.setEnabled(false);
                        GlobalData.manualRejectRemain.getAndAdd(GlobalData.calibrationNum);
                    }
                }
            });
            spaceManualReject= (TextView) view.findViewById(R.id.spaceManualReject);
            // A wider tap target next to the switch. It toggles only while the switch is enabled,
            // so it cannot start a second batch while one is running.
            spaceManualReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!switchManualReject.isEnabled()){
                        return;
                    }
                    switchManualReject.setChecked(!switchManualReject.isChecked());
                }
            });
        }

        switchRejectEnable= (Switch) view.findViewById(R.id.switchRejectEnable);
        // The stored state is set before the listener is attached, so loading it does not trigger
        // the confirmation prompt.
        switchRejectEnable.setChecked(GlobalData.currentAnalysisSettings.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
        textViewRejectEnableText= (TextView) view.findViewById(R.id.textViewRejectEnableText);
        spaceRejectEnable= (TextView) view.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!switchRejectEnable.isEnabled()){
                    return;
                }
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        switchCalibration= (Switch) view.findViewById(R.id.switchCalibration);
        // Enabled only when calibrationRemain is exactly 0, and shown checked when it is positive.
        switchCalibration.setEnabled(GlobalData.calibrationRemain==0);

        switchCalibration.setChecked(GlobalData.calibrationRemain>0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on locks the switch and starts calibration; onCalibrationEnd is what
                // unlocks and unchecks it again.
                if(isChecked){
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });
        spaceCalibration= (TextView) view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!switchCalibration.isEnabled()){
                    return;
                }
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        // First paint; this call also starts the periodic refresh loop.
        refresh();

        // These three registrations are undone in onDestroy.
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        ((MainActivity) EsyUtils.app).addOnSampleActiveCheckListener(this);
        return view;
    }

    public void refresh(){
        // Removing any pending post first keeps a single refresh chain. Without it, each
        // callback-driven call would start another timer chain alongside the existing one.
        handler.removeCallbacks(refreshRunnable);

        // This snapshot feeds the length and glue readings, while the speed reads
        // GlobalData.currentAnalysisResult directly.
        AnalysisResult result=GlobalData.getCurrentAnalysisResult();

        if(textViewPresetName!=null){
            textViewPresetName.setText(GlobalData.currentAnalysisSettings.name);
        }

        if(textViewSpeed!=null){
            textViewSpeed.setText(String.format("%.2f",GlobalData.currentAnalysisResult.getSpeed(GlobalData.currentAnalysisSettings)));
        }
        if(textViewOutput!=null){
            textViewOutput.setText(String.valueOf(GlobalData.currentOutputData.output));
        }
        if(textViewQualifiedRate!=null){
            textViewQualifiedRate.setText(String.format("%.2f%%",GlobalData.currentOutputData.getQualifiedRate()));

        }
        if(textViewWaste!=null){
            textViewWaste.setText(String.valueOf(GlobalData.currentOutputData.getWaste()));

        }
        if(textViewTooMuchGlue!=null){
            textViewTooMuchGlue.setText(String.valueOf(GlobalData.currentOutputData.wasteTooMuchGlue));

        }
        if(textViewTooLittleGlue!=null){
            textViewTooLittleGlue.setText(String.valueOf(GlobalData.currentOutputData.wasteTooLittleGlue));

        }
        if(textViewWrongLength!=null){
            textViewWrongLength.setText(String.valueOf(GlobalData.currentOutputData.wasteWrongLength));

        }
        // The reference sample count from calibration, or 0 when there is no calibration data.
        int stdSampleRate=0;
        if(GlobalData.currentAnalysisSettings.calibrationDataList!=null){
            stdSampleRate=GlobalData.currentAnalysisSettings.calibrationDataList.length;
        }
        // Length counts as good when the current sample count lies within the tolerance converted
        // from length units to samples. For example, 200 reference samples, glueLength 100 and
        // tolerance 5 give 5*200/100 = 10 samples, so 190 to 210 is good. glueLength>0 is tested
        // first, so && skips the division when it is 0.
        textViewCurLength.setTextColor(GlobalData.getStatusTextColor(GlobalData.currentAnalysisSettings.glueLength>0&&Math.abs(result.curSampleRate-stdSampleRate)<=GlobalData.currentAnalysisSettings.glueLengthTolerance*stdSampleRate/GlobalData.currentAnalysisSettings.glueLength));
        if(GlobalData.currentAnalysisSettings.calibrationDataList!=null&&result.adcSampleActive==1){
            // Scales the sample count by glueLength per reference sample. For example, 190 samples
            // against 200 reference samples with glueLength 100 shows 95.00. The 1.0f forces float
            // arithmetic.
            textViewCurLength.setText(String.format("%.2f",result.adcSampleDataList.length*1.0f*GlobalData.currentAnalysisSettings.glueLength/GlobalData.currentAnalysisSettings.calibrationDataList.length));
        }else{
            textViewCurLength.setText("--");
        }

        if(GlobalData.currentAnalysisSettings.calibrationDataList!=null&&result.adcSampleActive==1){
            // The maximum starts at 0 and the minimum at 99. Zero ratios are skipped for the
            // minimum, so if every ratio is 0 the minimum stays at 99 and shows 99.00.
            float glueMax=0.0f;
            float glueMin=99.0f;
            for(int i=0;i<result.adcSampleDataSumRatioList.length;i++){
                float curGlueAmount=result.adcSampleDataSumRatioList[i];
                if(curGlueAmount>glueMax){
                    glueMax=curGlueAmount;
                }
                if(curGlueAmount<glueMin&&curGlueAmount!=0){
                    glueMin=curGlueAmount;
                }
            }
            // Each extreme is coloured good when it lies inclusively between glueLowerBounds and
            // glueUpperBounds of the result's own settings.
            textViewCurGlueAmountMax.setTextColor(GlobalData.getStatusTextColor(glueMax>=result.settings.glueLowerBounds&&glueMax<=result.settings.glueUpperBounds));
            textViewCurGlueAmountMax.setText(String.format("%.2f",glueMax));
            textViewCurGlueAmountMin.setTextColor(GlobalData.getStatusTextColor(glueMin>=result.settings.glueLowerBounds&&glueMin<=result.settings.glueUpperBounds));
            textViewCurGlueAmountMin.setText(String.format("%.2f",glueMin));
        }else{
            // With no calibration or no active sample, both readings show "--" in the good colour.
            textViewCurGlueAmountMax.setTextColor(GlobalData.getStatusTextColor(true));
            textViewCurGlueAmountMax.setText("--");
            textViewCurGlueAmountMin.setTextColor(GlobalData.getStatusTextColor(true));
            textViewCurGlueAmountMin.setText("--");
        }

        // A counter at or below 0 while the switch is still checked means the batch is done, so
        // the switch is unlocked and unchecked. Its listener ignores unchecking, so the counter is
        // left untouched.
        if(switchManualReject!=null&&GlobalData.manualRejectRemain.get()<=0&&switchManualReject.isChecked()){
            switchManualReject.setEnabled(true);
            switchManualReject.setChecked(false);
        }

        refreshTitle();

        // Reposts itself; the loop runs until onDestroy removes the callback.
        handler.postDelayed(refreshRunnable,GlobalData.refreshInterval);
    }

    private Runnable refreshRunnable=new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * The suffix reads machine stop once the current time has reached sampleActiveExpiredTime, and
     * machine start before that.
     */
    public void refreshTitle(){

        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.home)+" - "+getResources().getString(System.currentTimeMillis()>=GlobalData.sampleActiveExpiredTime?R.string.machine_stop:R.string.machine_start));
    }

    /**
     * Uses a two-step confirmation. The first change is undone and a dialog is shown. On OK the
     * flag is cleared and the requested state is set again, which re-enters this listener and
     * applies the change.
     */
    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(showRejectEnableChangePrompt){
                final boolean promptIsChecked=isChecked;

                // Detaching the listener keeps the revert from calling it recursively; it is
                // reattached right after.
                switchRejectEnable.setOnCheckedChangeListener(null);
                switchRejectEnable.setChecked(!isChecked);
                switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

                MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int returnValue) {
                        if(returnValue==MessageBox.RESULT_OK){
                            showRejectEnableChangePrompt=false;
                            switchRejectEnable.setChecked(promptIsChecked);
                        }
                    }
                });

                return;
            }

            // An applied change is stored in the current settings, saved, and shown on the valve
            // display. The prompt is then re-armed for the next change. Disabling also raises a
            // reject-disabled alert.
            GlobalData.currentAnalysisSettings.rejectEnabled=isChecked;

            GlobalData.saveCurrentSettings();

            GlobalData.displayRejectSolenoidValveEnable();

            showRejectEnableChangePrompt=true;

            if(!isChecked){
                Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
            }
        }
    };

    @Override
    public void onAnalysisResultAvailable() {
        // Moves to the UI thread and drops the update if the fragment is no longer attached, since
        // refresh uses getResources.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()){
                    return;
                }
                refresh();
            }
        });
    }

    @Override
    public void onSampleActiveCheck() {
        // Unlike the other two callbacks, this one runs refreshTitle on the calling thread without
        // posting to the UI thread.
        if(!isAdded()){
            return;
        }

        refreshTitle();
    }

    @Override
    public void onCalibrationEnd() {

        // Unlocks and unchecks the calibration switch; its listener ignores the uncheck, so
        // calibration is not restarted.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()){
                    return;
                }
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removing the listeners and the pending refresh stops the device and the activity from
        // calling into a destroyed fragment.
        super.onDestroy();
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        ((MainActivity) EsyUtils.app).removeOnSampleActiveCheckListener(this);
        handler.removeCallbacks(refreshRunnable);
    }
}
