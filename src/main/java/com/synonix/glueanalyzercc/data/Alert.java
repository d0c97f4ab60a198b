/*
 * Keeps a shared, newest-first log of alerts and shows each new alert's text in the main screen.
 * addAlert inserts into GlobalData.alertList while holding GlobalData.lock and trims the oldest
 * entry. It then posts the alert's toString text to MainActivity on the UI thread. For a
 * data-overflow alert, setResult must run before toString, because the text reads the sample count
 * that setResult stores in params.
 */
package com.synonix.glueanalyzercc.data;

import com.synonix.glueanalyzercc.MainActivity;
import com.synonix.glueanalyzercc.R;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

/**
 * 报警类
 */
public class Alert {
    /**
     * Default category; AnalysisResult.alert also starts at this value, and toString turns it into
     * an empty string.
     */
    public static final int TYPE_NONE = -1;
    //采样数据溢出
    public static final int TYPE_DATA_OVERFLOW = 10;
    //剔除使能被关闭
    public static final int TYPE_REJECT_DISABLED = 0X1F;
    //用量超上限
    public static final int TYPE_TOO_MUCH_GLUE = 100;
    //用量超下限
    public static final int TYPE_TOO_LITTLE_GLUE = 101;
    //长度错误
    public static final int TYPE_WRONG_LENGTH = 102;

    //报警类型
    public int category = TYPE_NONE;
    //报警参数
    public ArrayList<Long> params = new ArrayList<>();
    //报警时间
    public long time;

    /**
     * 添加一个报警项
     *
     * @param alert 报警项
     */
    public static void addAlert(final Alert alert) {
        // Holding GlobalData.lock keeps the insert and the trim together. With ALERT_MAX at 100,
        // the 100th insert makes the size 100, which is at least the limit, so the last (oldest)
        // entry is removed and the list never holds more than 99 alerts.
        synchronized (GlobalData.lock) {
            GlobalData.alertList.add(0, alert);
            if (GlobalData.alertList.size() >= GlobalConst.ALERT_MAX)
                GlobalData.alertList.remove(GlobalData.alertList.size() - 1);
        }
        // The display update is posted outside the lock. It casts EsyUtils.app to MainActivity, so
        // the app object must be that activity.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) EsyUtils.app).setAlert(alert.toString());
            }
        });
    }

    /**
     * 添加一个报警项，时间取当前时间
     *
     * @param category 类型
     */
    public static void addAlert(int category) {
        addAlert(new Alert(category, System.currentTimeMillis()));
    }

    /**
     * 清除报警
     */
    public static void clearAlert() {
        synchronized (GlobalData.lock) {
            GlobalData.alertList.clear();
        }
    }

    /**
     * 警报构造
     *
     * @param category  类型
     * @param timeStamp 时间戳
     */
    public Alert(int category, long timeStamp) {
        this.category = category;
        this.time = timeStamp;
    }

    /**
     * 设置计算结果
     *
     * @param result 计算结果
     */
    public void setResult(AnalysisResult result) {
        this.result = result;
        // Only overflow alerts take a parameter: the result's curSampleRate becomes params[0]. A
        // second call appends again, but toString reads only index 0.
        if (category == TYPE_DATA_OVERFLOW)
            params.add((long) result.curSampleRate);
    }

    /**
     * 获取计算结果
     *
     * @return 计算结果
     */
    @JsonIgnore
    public AnalysisResult getResult() {
        return this.result;
    }

    /**
     * 获取显示用报警文本
     *
     * @return 报警文本
     */
    @JsonIgnore
    @Override
    public String toString() {
        switch (category) {
            case TYPE_DATA_OVERFLOW:
                // Needs setResult to have run first; otherwise params is empty and get(0) throws
                // IndexOutOfBoundsException.
                return String.format(EsyUtils.app.getString(R.string.alert_data_overflow), params.get(0));

            case TYPE_REJECT_DISABLED:
                return EsyUtils.app.getString(R.string.alert_reject_disabled);

            case TYPE_TOO_MUCH_GLUE:
                return EsyUtils.app.getString(R.string.too_much_glue);

            case TYPE_TOO_LITTLE_GLUE:
                return EsyUtils.app.getString(R.string.too_little_glue);

            case TYPE_WRONG_LENGTH:
                return EsyUtils.app.getString(R.string.wrong_length);

            // Covers TYPE_NONE and any category not listed above.
            default:
                return "";
        }

    }

    //计算结果
    private AnalysisResult result;
}
