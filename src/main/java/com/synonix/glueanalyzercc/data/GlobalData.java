/*
 * Holds the application's shared state as static fields: the current and locked analysis results,
 * presets, alerts, calibration counters, devices and GPIO outputs. The helper methods read and
 * change that state. getCurrentAnalysisResult prefers a locked result over the live one, and the
 * status color and title methods use it. saveCurrentSettings stores a copy of the current preset
 * at the front of settingsList and writes the list to storage. calibrationStart copies the current
 * preset into calibrationSettings and resets the counters under lock. The GPIO outputs start as
 * null and must be assigned before displayRejectSolenoidValveEnable runs.
 */
package com.synonix.glueanalyzercc.data;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.View;

import com.synonix.glueanalyzercc.DbHelper;
import com.synonix.glueanalyzercc.R;
import com.synonix.glueanalyzercc.device.EsyAdcDevice;
import com.synonix.glueanalyzercc.device.EsyDs3231Rtc;
import com.synonix.glueanalyzercc.device.EsyMicrowaveController;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.hardware.EsyGpioOut;
import com.synonix.lib.ui.EsyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GlobalData {
    /**
     * Shared monitor; in the code shown it guards alertList and the calibration fields set in
     * calibrationStart.
     */
    public static Object lock = new Object();//同步锁
    //参数约束映射表
    public static HashMap<String, Pair> settingsContraintMap = new HashMap<String, Pair>() {{
        // In every entry, "I:" keys map to Integer pairs and "F:" keys to Float pairs, with the
        // first value below the second. The map is filled through an anonymous HashMap subclass's
        // instance initializer.
        put("I:currentAnalysisSettings:sampleFactor", new Pair<>(1, 100));
        put("I:refreshInterval", new Pair<>(200, 1000));
        put("F:currentAnalysisSettings:rejectDurationFactor", new Pair<>(0f, 0.9f));
        put("F:currentAnalysisSettings:rejectDelayTriggerFactor", new Pair<>(0f, 1f));
        put("I:passwordValidDuration", new Pair<>(60, 3600));
    }};
    // 多语言资源ID映射表
    public static HashMap<String, Integer> language2ResMap = new HashMap<String, Integer>() {{
        // Maps a locale code to the string resource that holds that language's display name.
        put("zh_CN", R.string.zh_CN);
        put("en_US", R.string.en_US);
    }};
    //OneNET MQTT客户端
    public static EsyOneNetMqttClient mqttClient = new EsyOneNetMqttClient();
    //RTC
    public static EsyDs3231Rtc ds3231Rtc = new EsyDs3231Rtc();
    public static boolean isRunning = true;//是否运行
    public static long lastRefreshTime;//上次刷新时间
    public static int refreshInterval;//刷新间隔
    public static int versionCode;//版本
    public static int passwordValidDuration;//密码有效时长
    public static String password = "";//当前用户密码
    /**
     * Live preset being edited; saveCurrentSettings stores copies of it, never this object itself.
     */
    public static AnalysisSettings currentAnalysisSettings = new AnalysisSettings();//当前配置
    public static ArrayList<AnalysisSettings> settingsList = new ArrayList<>();//配置列表
    public static OutputData currentOutputData = new OutputData();//当前输出数据
    public static ArrayList<OutputData> historyOutputDataList = new ArrayList<>();//历史输出数据列表
    /**
     * Newest first and capped by Alert.addAlert; always change it while holding lock.
     */
    public static ArrayList<Alert> alertList = new ArrayList<>();//报警列表
    public static AnalysisResult currentAnalysisResult = new AnalysisResult();//当前计算结果
    /**
     * When lockedAnalysisResult is non-null, getCurrentAnalysisResult returns it instead of
     * currentAnalysisResult.
     */
    public static AnalysisResult lastAnalysisResult = null;//最后计算结果
    public static AnalysisResult lockedAnalysisResult = null;//锁定计算结果
    public static ArrayList<Alert> lockedAlertList = new ArrayList<>();//锁定警报
    public static ArrayList<HistoryCheckPoint> historyCheckPointList = new ArrayList<>();//检测点列表
    public static EsyLocalFile tempDataFile = null;//临时数据文件
    public static String country;//国家
    public static String language;//语言编码
    public static String timeZone;//时区
    public static boolean uiRtl;//界面从右向左文字方向
    public static long lastTickTime = System.currentTimeMillis();//上次Tick时间
    public static int calibrationRemain = 0;//校准剩余值
    public static int calibrationNum;//需校准数量
    public static boolean isHistorySettings = false;//当前是否是历史配置
    public static AnalysisSettings calibrationSettings = null;//校准配置
    public static int actualCalibrationAmount = 0;//实际校准点数据数量
    public static int gapSkipRemain = 0;//采样间隔略过剩余值
    public static boolean isReportingHistory = false;//是否上报历史数据
    public static long reportedHistoryTimeStamp = 0;//已上报数据时间戳
    public static SQLiteDatabase writableDb;//数据库操作对象写
    public static SQLiteDatabase readableDb;//数据库操作对象读
    public static DbHelper dbHelper;//数据库辅助类
    public static long alertIndicatorExpiredTime = 0;//报警指示灯过期时间
    public static int successiveRejectAmount = 0;//连续剔除数
    public static boolean matStopAlreadySent = false;//设备停机信号是否已发送
    /**
     * Atomic, so increments and decrements from different threads are not lost.
     */
    public static AtomicInteger manualRejectRemain = new AtomicInteger(0);//手动剔除剩余数
    public static EsyAdcDevice adcDevice = new EsyAdcDevice();//ADC设备
    public static EsyMicrowaveController microwaveController = new EsyMicrowaveController();//微波控制器
    public static EsyGpioOut gpioOutAlertIndicator = null;//报警指示灯
    public static EsyGpioOut gpioOutRejectAlertNotify = null;//异常剔除通知
    public static EsyGpioOut gpioOutRejectNormalNotify = null;//正常剔除通知
    public static EsyGpioOut gpioOutMatStop = null;//设备停机
    public static EsyGpioOut gpioOutRejectSolenoidValveEnable = null;//剔除电磁阀驱动信号
    /**
     * volatile, so a write on one thread is visible on reads from other threads.
     */
    public static volatile int lastObjDetectLearnInterval;//上次物体检测学习间隔
    public static long lastSampleActiveExpiredTime;//上次采样过期时间点
    public static long sampleActiveExpiredTime;//采样过期时间点
    public static String esyProductId, esyDeviceId, esyDeviceAuth, esyChannel;//设备参数

    /**
     * 获取当前结果，有锁定结果时返回锁定结果
     *
     * @return 当前或锁定的结果
     */
    public static AnalysisResult getCurrentAnalysisResult() {
        return lockedAnalysisResult == null ? currentAnalysisResult : lockedAnalysisResult;
    }

    /**
     * 获取锁定的结果用于显示
     *
     * @return 锁定的格式化数据
     */
    public static String getLockedResultTitle() {
        // Shows the locked timestamp in base 36. Example: 35 gives "(z)" and 36 gives "(10)". With
        // no locked result it returns an empty string.
        return lockedAnalysisResult != null ?
                "(" + Long.toString(lockedAnalysisResult.timeStamp, 36) + ")" : "";
    }

    /**
     * 为编辑框设置完成回调 完成回调中自动保存
     *
     * @param view 所在的视图
     * @param id   编辑框ID
     */
    public static void prepareEditBoxDoneSave(View view, int id) {
        // Returns without doing anything if the view has no child with this id; otherwise every
        // "done" on that edit box saves the current preset.
        if (view.findViewById(id) == null)
            return;
        ((EsyEditText) view.findViewById(id)).setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText v, String text) {
                saveCurrentSettings();
            }
        });
    }

    /**
     * 保存当前的配置
     */
    public static void saveCurrentSettings() {
        // While a historical preset is shown, nothing is stored and the last-used name stays
        // unchanged.
        if (isHistorySettings)//历史配置不保存
            return;
        AnalysisSettings analysisSettingsOld =
                AnalysisSettings.getByName(currentAnalysisSettings.name, false);
        // An existing preset with the same name is removed, so the new copy replaces it. A new
        // name is dropped once the list already holds PRESET_MAX (20) presets, and then the
        // last-used name is not recorded either.
        if (analysisSettingsOld != null)
            settingsList.remove(analysisSettingsOld);
        else if (settingsList.size() >= GlobalConst.PRESET_MAX)
            return;
        currentAnalysisSettings.modifiedTime = System.currentTimeMillis();
        // A clone is stored so later edits to currentAnalysisSettings do not change the saved
        // entry. Inserting at index 0 keeps the list in most-recently-saved order.
        settingsList.add(0, (AnalysisSettings) currentAnalysisSettings.clone());
        AnalysisSettings.save(null);
        //记录上次使用的配置名称
        if (EsyLocalStorage.getItem("last_settings_name") == null ||
                EsyLocalStorage.getItem("last_settings_name").
                        compareTo(currentAnalysisSettings.name) != 0)
            EsyLocalStorage.setItem("last_settings_name", currentAnalysisSettings.name);
    }

    /**
     * 开始校准
     */
    public static void calibrationStart() {
        GlobalData.actualCalibrationAmount = 0;
        // Resets the copy, the sample list and the remaining count together under the lock.
        // actualCalibrationAmount is reset before the lock is taken.
        synchronized (GlobalData.lock) {
            GlobalData.calibrationSettings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
            // Nulls only the copy's reference, because the clone is shallow; the current preset
            // keeps its calibration array.
            GlobalData.calibrationSettings.calibrationDataList = null;
            GlobalData.calibrationRemain = GlobalData.calibrationNum;
        }
    }

    /**
     * 获取状态文本颜色
     *
     * @param valid 条件判断
     * @return 采样激活且无效时返回红色，否则黑色
     */
    public static int getStatusTextColor(boolean valid) {
        // Red only when the shown result (the locked one if present) has sampling active and the
        // condition is false; otherwise black.
        return GlobalData.getCurrentAnalysisResult().adcSampleActive != 0 &&
                !valid ? 0xffc50500 : Color.BLACK;
    }

    /**
     * 显示剔除电磁阀使能状态
     */
    public static void displayRejectSolenoidValveEnable() {
        // Needs gpioOutRejectSolenoidValveEnable to be assigned already, because it starts as
        // null.
        if (currentAnalysisSettings.rejectEnabled)
            gpioOutRejectSolenoidValveEnable.pushEvent(new EsyGpioOut.GpioEventOutGpio(false), true);
        else//剔除未使能时以PWM输出提示
            gpioOutRejectSolenoidValveEnable.pushEvent(new EsyGpioOut.GpioOutEventPwm(
                    1000, 2000, true), true);
    }
}
