package com.synonix.glueanalyzercc.data;

/**
 * 常量表
 */
public class GlobalConst {
    //包名
    public static final String PACKAGE_NAME = "com.synonix.glueanalyzercc";
    //预设最大数目
    public static final int PRESET_MAX = 20;
    //历史输出数据存储最大数目
    public static final int HISTORY_OUTPUT_DATA_MAX = 100;
    //设计面板宽
    public static final int DESIGN_WIDTH = 0;
    //设计面板高
    public static final int DESIGN_HEIGHT = 768;
    //设计面板密度
    public static final float DESIGN_DENSITY = 1.5f;
    //报警最大数目
    public static final int ALERT_MAX = 100;
    //报警指示灯显示持续时长
    public static final long ALERT_INDICATOR_SHOW_DURATION = 2000;
    //报警显示持续时长
    public static final long ALERT_SHOW_DURATION = 2000;
    //手动剔除电磁阀时长
    public static final long MANUAL_REJECT_SOLENOID_VALVE_DURATION = 1000;
    //微波通讯超时
    public static final long MICROWAVE_COM_TIMEOUT = 4000;
    //停机信号输出时间
    public static final long MAT_STOP_SIGNAL_DURATION = 2000;
    //MQTT重连间隔
    public static final int MQTT_RECONNECT_INTERVAL = 3000;
    //Http连接超时
    public static final int HTTP_CONNECT_TIMEOUT = 5000;
    //Http读取超时
    public static final int HTTP_READ_TIMEOUT = 5000;
    //校时URL
    public static final String PROOF_TIME_URL = "http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp";
    //设备数据上报POST URL
    public static final String DEVICE_DATA_POST_URL = "https://api.vendor-cloud.example:8081/device_data_post";
    //版本检测URL
    public static final String VERSION_CHECK_URL = "http://203.0.113.80/iot/glue_analyzer/version.json";
    //数据同步引脚
    public static final String PIN_DATA_SYNC = "BCM26";
    //物体检测引脚
    public static final String PIN_OBJ_DETECT = "BCM12";
    //报警指示灯引脚
    public static final String PIN_ALERT_INDICATOR = "BCM4";
    //设备停机引脚
    public static final String PIN_MAT_STOP = "BCM18";
    //异常剔除通知引脚
    public static final String PIN_REJECT_ALERT_NOTIFY = "BCM6";
    //正常剔除通知引脚
    public static final String PIN_REJECT_NORMAL_NOTIFY = "BCM19";
    //剔除阀门驱动信号引脚
    public static final String PIN_REJECT_SOLENOID_VALVE_ENABLE = "BCM23";
}
