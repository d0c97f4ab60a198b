/*
 * Holds one named analysis preset and the JSON load and save of the shared preset list kept in
 * GlobalData.settingsList. load replaces that list from local storage, and save writes the whole
 * list back. getByName finds a preset by exact name and can return a copy. The copy comes from
 * clone, a shallow field copy, so the original and the copy share the same calibrationDataList
 * array. getCheckThreshold derives the detection threshold from the calibration samples and
 * checkThresholdFactor.
 */
package com.synonix.glueanalyzercc.data;

import com.synonix.glueanalyzercc.R;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

/**
 * 计算配置类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisSettings implements Cloneable {
    //微波参数
    public int microwaveParam;
    //配置名称
    public String name;
    //配置最后更改时间
    public long modifiedTime;
    //采样因子
    public int sampleFactor;
    //出胶标准长度
    public float glueLength;
    //长度容差
    public int glueLengthTolerance;
    //采样略过数
    public int sampleGapSkip;
    //检测宽度
    public int checkWidth;
    //检测阈值系数
    public float checkThresholdFactor;
    //轨道长度
    public float trackLength;
    /**
     * Each of these fields is serialized to JSON under its own field name; the Chinese notes give
     * their meaning.
     */
    public float glueUpperBounds;//用胶量上限
    public float glueLowerBounds;//用胶量下限
    public boolean rejectEnabled;//剔除使能
    public int rejectDurationPulse;//剔除脉冲宽度
    public int rejectDelayDistance;//剔除延迟距离
    public int stdEncoder;//标准编码器脉冲数
    public int matStopThreshold;//停机阈值
    //校准数据列表
    public int[] calibrationDataList = null;

    /**
     * @param name  名字
     * @param clone 是否返回克隆实例
     * @return 从设置列表获取的设置
     */
    public static AnalysisSettings getByName(String name, boolean clone) {
        // Returns the first preset whose name equals the given one exactly, or null if none
        // matches. The clone flag lets the caller edit the result without changing the stored list
        // entry.
        AnalysisSettings result = null;
        for (AnalysisSettings aSettings : GlobalData.settingsList)
            if (aSettings.name.compareTo(name) == 0) {
                result = aSettings;
                break;
            }
        return clone && result != null ? (AnalysisSettings) result.clone() : result;
    }

    /**
     * 加载配置列表
     */
    public static void load() {
        // A missing key gives an empty list. Because of ignoreUnknown, extra JSON fields are
        // skipped, but any other parse failure also falls back to an empty list, so earlier
        // contents are dropped.
        String tempStr = EsyLocalStorage.getItem("settingsList");
        if (tempStr == null) {
            GlobalData.settingsList = new ArrayList<>();
        } else {
            try {
                GlobalData.settingsList = EsyUtils.om.readValue(
                        tempStr, new TypeReference<ArrayList<AnalysisSettings>>() {
                        });
            } catch (Exception e) {
                e.printStackTrace();
                GlobalData.settingsList = new ArrayList<>();
            }
        }
    }

    /**
     * 存储配置列表
     *
     * @param saveCallback 存储结束后回调
     */
    public static void save(EsyLocalFile.OnSaveCallback saveCallback) {
        try {
            // Always serializes the whole list, not one preset. A serialization exception is only
            // printed.
            EsyLocalStorage.setItem("settingsList", EsyUtils.om.writeValueAsString(
                    GlobalData.settingsList), saveCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves every field at its Java default; Jackson uses this no-argument constructor when it
     * reads the list back.
     */
    public AnalysisSettings() {
    }

    public AnalysisSettings(boolean useDefaultValue) {
        super();
        // Each default is parsed from a string resource. Fields not set here keep their Java
        // defaults: rejectEnabled false, microwaveParam and modifiedTime 0, calibrationDataList
        // null.
        if (useDefaultValue) {
            name = EsyUtils.app.getResources().getString(R.string.default_name);
            sampleFactor = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_sample_factor));
            glueLength = Float.parseFloat(EsyUtils.app.getResources().getString(R.string.default_glue_length));
            glueLengthTolerance = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_glue_length_tolerance));
            glueUpperBounds = Float.parseFloat(EsyUtils.app.getResources().getString(R.string.default_glue_upper_bounds));
            glueLowerBounds = Float.parseFloat(EsyUtils.app.getResources().getString(R.string.default_glue_lower_bounds));
            rejectDurationPulse = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_reject_duration_pulse));
            rejectDelayDistance = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_reject_delay_distance));
            sampleGapSkip = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.zero));
            checkWidth = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_check_width));
            checkThresholdFactor = Float.parseFloat(EsyUtils.app.getResources().getString(R.string.default_check_threshold_factor));
            trackLength = Float.parseFloat(EsyUtils.app.getResources().getString(R.string.default_track_length));
            stdEncoder = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_std_encoder));
            matStopThreshold = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_mat_stop_threshold));
        }
    }

    /**
     * 克隆方法
     *
     * @return 返回克隆品
     */
    @JsonIgnore
    @Override
    public Object clone() {
        AnalysisSettings o = null;
        try {
            // Object.clone copies fields one by one, so the array reference is shared. Reassigning
            // calibrationDataList on the copy leaves the original alone, but writing into the
            // array's elements changes both.
            o = (AnalysisSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * 获取检测阈值：最小值加上(平均值-最小值)乘以阈值系数
     *
     * @return Check阈值
     */
    @JsonIgnore
    public int getCheckThreshold() {
        int result;
        if (calibrationDataList == null || calibrationDataList.length == 0)
            return 0;

        // The minimum search starts at 4096, so the minimum found is never above 4096.
        result = 4096;
        long sum = 0;
        for (int i = 0; i < calibrationDataList.length; i++) {
            sum += calibrationDataList[i];
            if (calibrationDataList[i] < result)
                result = calibrationDataList[i];
        }
        // The average minus the minimum is cast to int before it is multiplied by the factor, and
        // += truncates the float product back to int. Example: samples {100, 200, 300} with factor
        // 0.5 give min 100 and average 200, then 100 × 0.5 = 50, so the threshold is 150.
        result += (int) (sum / calibrationDataList.length - result)
                * checkThresholdFactor;
        return result;
    }
}
