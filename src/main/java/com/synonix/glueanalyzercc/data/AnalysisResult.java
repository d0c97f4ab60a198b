package com.synonix.glueanalyzercc.data;

/**
 * 计算结果类
 */
public class AnalysisResult {
    public int adcSampleActive;//采样活动
    public int curSampleRate;//当前采样数
    public long timeStamp;//时间戳
    public AnalysisSettings settings = null;//计算配置
    public int versionCode = GlobalData.versionCode;//版本
    public String ip;//Ip地址
    public int alert = Alert.TYPE_NONE;//报警
    public int processTime;//计算时间
    public int adcSampleDataList[];//采样数据列表
    public int adcSampleDataNormalizeList[];//归一化后数据
    public float adcSampleDataSumRatioList[];//累加比例数据
    public int adcSampleDataFlagList[];//标记列表
    public int sampleInterval;//采样间隔
    public int timeElapsedFromObjDetect;//经过时间

    /**
     * 设置报警，仅在尚未设置报警时生效
     *
     * @param alert 警报
     */
    public void setAlert(int alert) {
        // The first alert set wins, and later calls are ignored until alert is back to TYPE_NONE.
        if (this.alert == Alert.TYPE_NONE)
            this.alert = alert;
    }

    /**
     * 获取采样精度
     *
     * @param currentAnalysisSettings 对照使用的配置
     * @return 采样精度
     */
    public float getSamplePrecision(final AnalysisSettings currentAnalysisSettings) {
        // This guards against division by zero. For example, glueLength 300 and curSampleRate 150
        // give a precision of 2.
        if (currentAnalysisSettings == null ||
                currentAnalysisSettings.glueLength == 0 || curSampleRate == 0)
            return 0;
        return currentAnalysisSettings.glueLength * 1f / curSampleRate;
    }

    /**
     * 获取出胶速度
     *
     * @param currentAnalysisSettings 对照使用的配置
     * @return 出胶速度
     */
    public float getSpeed(final AnalysisSettings currentAnalysisSettings) {
        if (currentAnalysisSettings == null || adcSampleActive == 0 || timeElapsedFromObjDetect == 0)
            return 0;
        // The speed is glue length per minute of elapsed time. For example, glueLength 300 with
        // timeElapsedFromObjDetect 600 gives 30.
        return currentAnalysisSettings.glueLength * 60f / timeElapsedFromObjDetect;
    }
}
