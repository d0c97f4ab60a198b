/*
 * Shows the live glue waveform and the figures derived from the current analysis result, redrawing
 * on a timer and whenever the ADC device reports a new result or the end of a calibration.
 * onCreateView binds the views, wires the cursor, reject and calibration controls, and registers
 * this fragment with GlobalData.adcDevice and the main activity. It then calls refresh, which
 * reposts itself every GlobalData.refreshInterval milliseconds through one Handler. Device
 * callbacks hop to the UI thread and return early once the fragment is detached. onDestroy removes
 * the same listeners and cancels the pending refresh, and a change to the reject switch is saved
 * only after a confirmation dialog.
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
import com.synonix.glueanalyzercc.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;

public class FragmentOscilloscope extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, MainActivity.OnSampleActiveCheckListener, EsyAdcDevice.OnCalibrationEndListener {
    //region Class Member

    public TextView textViewGlueAmount;
    public TextView textViewCurLength;
    public TextView textViewCurGlueAmountMax, textViewCurGlueAmountMin;
    public TextView textViewCheckDataX;
    public TextView textViewCheckDataY;
    private TextView textViewAxisXMax; //X轴终点值显示
    private ViewOscilloscope viewOscilloscope; //示波器
    private Switch switchCalibration;
    private TextView spaceCalibration;
    private TextView spaceRejectEnable;
    private TextView textViewRejectEnableText;
    private Switch switchRejectEnable;
    /**
     * True while a reject-switch change still needs confirmation. The dialog's OK sets it false so
     * that the repeated setChecked call is applied directly, and that path sets it back to true.
     */
    private boolean showRejectEnableChangePrompt = true;

    /**
     * The handler and runnable are kept as fields so that removeCallbacks in refresh and onDestroy
     * can cancel the one pending redraw.
     */
    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh(); //更新界面
        }
    };

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oscilloscope, container, false);

        // Only updates the title, and only when the fragment is attached, so it does not need any
        // of the views bound below.
        onSampleActiveCheck();

        textViewAxisXMax = (TextView) view.findViewById(R.id.textViewAxisXMax);

        textViewCheckDataX = (TextView) view.findViewById(R.id.textViewCheckDataX);
        // Both cursor labels stay hidden until the oscilloscope reports a cursor position.
        textViewCheckDataX.setVisibility(View.INVISIBLE);
        textViewCheckDataY = (TextView) view.findViewById(R.id.textViewCheckDataY);
        textViewCheckDataY.setVisibility(View.INVISIBLE);

        textViewGlueAmount = (TextView) view.findViewById(R.id.textViewGlueAmount);
        textViewGlueAmount.setText("--");

        textViewCurLength = (TextView) view.findViewById(R.id.textViewCurLength);

        textViewCurGlueAmountMax = (TextView) view.findViewById(R.id.textViewCurGlueAmountMax);
        textViewCurGlueAmountMin = (TextView) view.findViewById(R.id.textViewCurGlueAmountMin);

        viewOscilloscope = (ViewOscilloscope) view.findViewById(R.id.viewOscilloscope);
        viewOscilloscope.onCheckDataChangedListener = new ViewOscilloscope.OnCheckDataChangedListener() {
            @Override
            public void onCheckDataChanged(float checkDataX, float checkDataY) {
                AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

                // A negative checkDataX means there is no cursor; hideCheckedData sets it to -1
                // for this case.
                if (checkDataX >= 0) {
                    textViewCheckDataX.setVisibility(View.VISIBLE);
                    textViewCheckDataX.setText(String.format("%.2f", checkDataX) + EsyUtils.app.getResources().getString(R.string.millimeter));
                    // The label sits at the cursor's share of the glue length across the view
                    // width. With glueLength 100 mm, checkDataX 25 and a 400 px wide view, it
                    // lands 100 px right of the view's left edge.
                    textViewCheckDataX.setX(viewOscilloscope.getX() + viewOscilloscope.getWidth() * checkDataX / analysisResult.settings.glueLength);

                    textViewCheckDataY.setVisibility(View.VISIBLE);
                    textViewCheckDataY.setText(String.valueOf(checkDataY));
                    // The Y scale runs from 0 at the bottom to 4095 at the top. A checkDataY of
                    // 4095 puts the label at the view's top, 0 puts it at the bottom, and 2047.5
                    // puts it halfway.
                    textViewCheckDataY.setY(viewOscilloscope.getY() + (4095f - checkDataY) * viewOscilloscope.getHeight() / 4095f);
                } else {
                    textViewCheckDataX.setVisibility(View.INVISIBLE);
                    textViewCheckDataY.setVisibility(View.INVISIBLE);
                }

                // refreshGlueAmount reads this label's visibility and X position, so it has to run
                // after they are set above.
                refreshGlueAmount();
            }
        };

        switchRejectEnable = (Switch) view.findViewById(R.id.switchRejectEnable);
        switchRejectEnable.setChecked(GlobalData.currentAnalysisSettings.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

        textViewRejectEnableText = (TextView) view.findViewById(R.id.textViewRejectEnableText);

        spaceRejectEnable = (TextView) view.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the area around the switch toggles it, unless the switch is disabled.
                if (!switchRejectEnable.isEnabled()) {
                    return;
                }
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        switchCalibration = (Switch) view.findViewById(R.id.switchCalibration);
        // While a calibration is running (calibrationRemain > 0), the switch shows on and stays
        // locked. Only onCalibrationEnd unlocks it again.
        switchCalibration.setEnabled(GlobalData.calibrationRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationRemain > 0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on starts a calibration. It is disabled at once, so it
                // cannot be turned off or restarted before onCalibrationEnd.
                if (isChecked) {
                    switchCalibration.setEnabled(false);

                    GlobalData.calibrationStart();
                }
            }
        });

        spaceCalibration = (TextView) view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchCalibration.isEnabled()) {
                    return;
                }
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        // These registrations must match the removals in onDestroy.
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        ((MainActivity) EsyUtils.app).addOnSampleActiveCheckListener(this);

        // Starts the periodic refresh loop.
        refresh(); //更新界面

        return view;
    }

    //region 手动更新

    /**
     * 隐藏游标数据
     */
    public void hideCheckedData() {
        textViewCheckDataX.setVisibility(View.INVISIBLE);
        textViewCheckDataY.setVisibility(View.INVISIBLE);
        // A value of -1 tells the oscilloscope there is no cursor, and invalidate redraws the view
        // without it.
        viewOscilloscope.checkDataX = -1;
        viewOscilloscope.invalidate();
    }

    /**
     * 刷新界面
     */
    public void refresh() {
        // Any queued run is cancelled first, so calls from device callbacks do not stack extra
        // timers; the post at the end leaves exactly one pending.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        // With no sample activity, the X-axis label shows the refresh interval in ms instead of
        // the glue length in mm.
        if (analysisResult.adcSampleActive == 0) { //无活动
            textViewCheckDataX.setVisibility(View.INVISIBLE);
            textViewCheckDataY.setVisibility(View.INVISIBLE);

            textViewAxisXMax.setText(GlobalData.refreshInterval + EsyUtils.app.getResources().getString(R.string.millisecond)); //设置X轴最大值显示
        } else {
            textViewAxisXMax.setText(analysisResult.settings.glueLength + EsyUtils.app.getResources().getString(R.string.millimeter)); //设置X轴最大值显示
        }

        //当前点胶长度（单位mm）
        int stdSampleRate = 0;
        if (analysisResult.settings.calibrationDataList != null) {
            // The standard sample count is the number of calibration samples, or 0 without
            // calibration.
            stdSampleRate = analysisResult.settings.calibrationDataList.length;
        }
        // The length is in tolerance when curSampleRate is within the tolerance converted to
        // samples. With 1000 calibration samples, glueLength 50 and tolerance 2, the limit is
        // 2*1000/50 = 40, so 960 to 1040 pass. A glueLength of 0 fails the first test, so the
        // division is never reached.
        textViewCurLength.setTextColor(GlobalData.getStatusTextColor(analysisResult.settings.glueLength > 0 && Math.abs(analysisResult.curSampleRate - stdSampleRate) <= analysisResult.settings.glueLengthTolerance * stdSampleRate / analysisResult.settings.glueLength));
        if (analysisResult.settings.calibrationDataList != null && analysisResult.adcSampleActive == 1) {
            // The sample count is scaled by mm per calibration sample. 900 samples against 1000
            // calibration samples of a 50 mm line gives 45.00.
            textViewCurLength.setText(String.format("%.2f", 1f * analysisResult.adcSampleDataList.length * analysisResult.settings.glueLength / analysisResult.settings.calibrationDataList.length));
        } else {
            textViewCurLength.setText("--");
        }

        //当前点胶量（最大值、最小值）
        if (analysisResult.settings.calibrationDataList != null && analysisResult.adcSampleActive == 1) {
            // glueMin starts at 99 and zero ratios are skipped, so a zero never becomes the
            // minimum. If every ratio is zero, 99.00 is shown.
            float glueMax = 0;
            float glueMin = 99;
            for (int i = 0; i < analysisResult.adcSampleDataSumRatioList.length; i++) {
                float curGlueAmount = analysisResult.adcSampleDataSumRatioList[i];
                if (curGlueAmount > glueMax) {
                    glueMax = curGlueAmount;
                }
                if (curGlueAmount < glueMin && curGlueAmount != 0) {
                    glueMin = curGlueAmount;
                }
            }

            // Each value gets the in-range colour only when it lies inside the lower and upper
            // bounds, both inclusive.
            textViewCurGlueAmountMax.setTextColor(GlobalData.getStatusTextColor(glueMax >= analysisResult.settings.glueLowerBounds && glueMax <= analysisResult.settings.glueUpperBounds));
            textViewCurGlueAmountMax.setText(String.format("%.2f", glueMax));

            textViewCurGlueAmountMin.setTextColor(GlobalData.getStatusTextColor(glueMin >= analysisResult.settings.glueLowerBounds && glueMin <= analysisResult.settings.glueUpperBounds));
            textViewCurGlueAmountMin.setText(String.format("%.2f", glueMin));
        } else {
            textViewCurGlueAmountMax.setTextColor(GlobalData.getStatusTextColor(true));
            textViewCurGlueAmountMax.setText("--");
            textViewCurGlueAmountMin.setTextColor(GlobalData.getStatusTextColor(true));
            textViewCurGlueAmountMin.setText("--");
        }

        //刷新波形图
        viewOscilloscope.invalidate();

        //刷新指定位置点胶量
        refreshGlueAmount();

        //刷新标题
        refreshTitle();

        // Reposting here keeps the redraw loop running until onDestroy removes it.
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    //endregion

    /**
     * 刷新指定位置点胶量
     */
    public void refreshGlueAmount() {
        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();
        if (textViewCheckDataX.getVisibility() == View.VISIBLE) {
            // The label's pixel offset is mapped back to a sample index. With 500 normalized
            // samples, a 400 px view and the label 100 px in, the index is (int)(500*100/400) =
            // 125, which is read from adcSampleDataSumRatioList.
            float checkedRatio = analysisResult.adcSampleDataSumRatioList[(int) (analysisResult.adcSampleDataNormalizeList.length * (textViewCheckDataX.getX() - viewOscilloscope.getX()) / viewOscilloscope.getWidth())];
            // A ratio of 0 counts as no data, so it shows "--" with the in-range colour.
            textViewGlueAmount.setTextColor(GlobalData.getStatusTextColor(checkedRatio == 0 || (checkedRatio >= analysisResult.settings.glueLowerBounds && checkedRatio <= analysisResult.settings.glueUpperBounds)));
            if (checkedRatio == 0) {
                textViewGlueAmount.setText("--");
            } else {
                textViewGlueAmount.setText(String.format("%.2f", checkedRatio));
            }
        } else {
            textViewGlueAmount.setTextColor(GlobalData.getStatusTextColor(true));
            textViewGlueAmount.setText("--");
        }
    }

    /**
     * 分析结果可用事件
     */
    @Override
    public void onAnalysisResultAvailable() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // refresh calls refreshTitle, which uses getResources, so a detached fragment
                // returns before touching anything.
                if (!FragmentOscilloscope.this.isAdded()) {
                    return;
                }

                refresh(); //更新界面
            }
        });
    }

    /**
     * Shows machine stop once the current time has reached GlobalData.sampleActiveExpiredTime, and
     * machine start otherwise, after the oscilloscope label and the locked-result suffix.
     */
    public void refreshTitle() {
        ((MainActivity) EsyUtils.app).setTitle(getResources().getString(R.string.oscilloscope) + GlobalData.getLockedResultTitle() + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    /**
     * 检测是否有数据采样等活动
     */
    @Override
    public void onSampleActiveCheck() {
        // Skips when not attached, because refreshTitle needs the fragment's resources.
        if (!isAdded()) {
            return;
        }

        refreshTitle();
    }

    /**
     * 校准完成事件
     */
    @Override
    public void onCalibrationEnd() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!FragmentOscilloscope.this.isAdded()) {
                    return;
                }

                // setChecked(false) fires the switch listener, but that listener acts only on
                // true, so no new calibration starts here.
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);

                refresh(); //更新界面
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cursor listener is dropped and the device and activity registrations from
        // onCreateView are removed, so no callbacks reach a destroyed fragment.
        viewOscilloscope.onCheckDataChangedListener = null;
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        ((MainActivity) EsyUtils.app).removeOnSampleActiveCheckListener(this);

        // Stops the self-reposting refresh loop.
        handler.removeCallbacks(refreshRunnable);
    }

    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // This branch is reached only when the dialog's OK repeats the change. It stores and
            // saves the setting, then turns the prompt back on for the next toggle.
            if (!showRejectEnableChangePrompt) { //已确认，无需提示
                GlobalData.currentAnalysisSettings.rejectEnabled = isChecked;
                GlobalData.saveCurrentSettings(); //保存当前配置
                showRejectEnableChangePrompt = true;

                //禁用剔除时添加警报
                if (!isChecked) {
                    // Turning rejection off always raises the reject disabled alert.
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
                }

                return;
            }

            final boolean promptIsChecked = isChecked;
            // On the first pass the listener is detached while the switch is reverted, so the
            // revert does not re-enter here and open a second dialog. The change waits for
            // confirmation.
            switchRejectEnable.setOnCheckedChangeListener(null);
            switchRejectEnable.setChecked(!isChecked); //停止修改
            switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener); //停止修改

            //弹出对话框确认修改
            MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANEL, new MessageBox.OnResultListener() {
                @Override
                public void onResult(View view, int buttonType) {
                    // RESULT_OK confirms. Any other button leaves the switch as it was before the
                    // change.
                    if (buttonType == MessageBox.RESULT_OK) {
                        // With the flag false, the setChecked below re-enters this listener and
                        // takes the save path above.
                        showRejectEnableChangePrompt = false;

                        switchRejectEnable.setChecked(promptIsChecked);
                    }
                }
            });
        }
    };
}
