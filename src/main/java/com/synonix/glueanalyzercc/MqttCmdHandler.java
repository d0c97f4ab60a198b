/*
 * Dispatches commands received through the EsyOneNet MQTT client by matching their path segments.
 * The query commands answer with device data in one of two ways. Analysis results go out as
 * MqttData, serialized to JSON, compressed and POSTed to the URL from the esy.device.data.post.url
 * system property or GlobalConst.DEVICE_DATA_POST_URL. Alerts and current output go through the
 * client's report1 or report2 instead. The wifi command adds a WPA network. Timestamp parameters
 * use the pattern "yyyy-MM-dd HH:mm:ss.SSS" in GlobalData.timeZone, alert and output data are read
 * under GlobalData.lock, and any exception, including a parse failure, is caught and printed.
 */
package com.synonix.glueanalyzercc;

import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.AnalysisResult;
import com.synonix.glueanalyzercc.data.GlobalConst;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.EsyWifiUtils;

import java.net.InetAddress;
import java.util.Date;

public class MqttCmdHandler {

    /**
     * Envelope for a POSTed data point, combining the device identity with the stream id,
     * timestamp and payload.
     */
    public static class MqttData {
        /**
         * Field initializers read the GlobalData identity each time an envelope is constructed.
         */
        public String deviceId = GlobalData.esyDeviceId;
        public String deviceAuth = GlobalData.esyDeviceAuth;
        public String dataStreamId;
        public long timeStamp;
        public Object data;

        public MqttData(String dataStreamId, long timeStamp, Object data) {
            this.dataStreamId = dataStreamId;
            this.timeStamp = timeStamp;
            this.data = data;
        }
    }

    public static void process(EsyOneNetMqttClient.EsyMqttCmd cmd) {
        try {
            // Sends the current result only if it is newer than the given time. With no parameter
            // the cutoff is 0, so any result with a positive timeStamp is sent.
            if (cmd.isSame("capAnalyzer", "query", "analysisResult", "last")) {
                long lastTimeStamp = 0;
                if (cmd.params.length > 0) { // 接收到的是时间戳字符串
                    lastTimeStamp = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).parse(cmd.params[0]).getTime();
                }
                AnalysisResult ar = GlobalData.currentAnalysisResult;
                InetAddress inetAddress = EsyUtils.getLocalHostLANAddress();
                if (inetAddress != null && ar != null)
                    ar.ip = inetAddress.getHostAddress();
                if (ar != null && ar.timeStamp > lastTimeStamp) {
                    MqttData mqttData = new MqttData("analysisResult", ar.timeStamp, ar);
                    // The payload is the JSON from EsyUtils.om, encoded as UTF-8 bytes and then
                    // compressed; the false flag is passed to doPost as given.
                    EsyUtils.doPost(System.getProperty("esy.device.data.post.url", GlobalConst.DEVICE_DATA_POST_URL), EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                }
            } else if (cmd.isSame("capAnalyzer", "query", "analysisResult", "specified")) {
                // Looks for an alert whose time equals the parsed value exactly; with no parameter
                // the value looked for is 0.
                long timeStamp = 0;
                if (cmd.params.length > 0) { // 接收到的是时间戳字符串
                    timeStamp = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).parse(cmd.params[0]).getTime();
                }
                synchronized (GlobalData.lock) {
                    // alertList is searched first and the first match returns, so lockedAlertList
                    // is consulted only when nothing matches here.
                    for (Alert a : GlobalData.alertList) {
                        if (a.time == timeStamp && a.getResult() != null) {
                            InetAddress inetAddress = EsyUtils.getLocalHostLANAddress();
                            if (inetAddress != null)
                                a.getResult().ip = inetAddress.getHostAddress();
                            MqttData mqttData = new MqttData("analysisResult", a.getResult().timeStamp, a.getResult());
                            EsyUtils.doPost(System.getProperty("esy.device.data.post.url", GlobalConst.DEVICE_DATA_POST_URL), EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                            return;
                        }
                    }
                    // Results from locked alerts are sent without the LAN address being set.
                    for (Alert a : GlobalData.lockedAlertList) {
                        if (a.time == timeStamp && a.getResult() != null) {
                            MqttData mqttData = new MqttData("analysisResult", a.getResult().timeStamp, a.getResult());
                            EsyUtils.doPost(System.getProperty("esy.device.data.post.url", GlobalConst.DEVICE_DATA_POST_URL), EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                            return;
                        }
                    }
                }
            } else if (cmd.isSame("capAnalyzer", "query", "alert")) {
                // Collects every alert newer than the cutoff as a datapoint of one stream with id
                // "alert".
                long lastTimeStamp = 0;
                if (cmd.params.length > 0) { // 接收到的是时间戳字符串
                    lastTimeStamp = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).parse(cmd.params[0]).getTime();
                }
                synchronized (GlobalData.lock) {
                    EsyOneNetMqttClient.DataStreamType1 dataStreamType1 = new EsyOneNetMqttClient.DataStreamType1();
                    EsyOneNetMqttClient.DataStreamType1.DataStream dataStream = new EsyOneNetMqttClient.DataStreamType1.DataStream();
                    dataStreamType1.datastreams.add(dataStream);
                    dataStream.id = "alert";
                    // Walks from the last index to the first, so datapoints appear in reverse list
                    // order.
                    for (int i = GlobalData.alertList.size() - 1; i >= 0; i--) {
                        Alert a = GlobalData.alertList.get(i);
                        if (a.time > lastTimeStamp) {
                            EsyOneNetMqttClient.DataStreamType1.DataPoint dataPoint = new EsyOneNetMqttClient.DataStreamType1.DataPoint();
                            // Each datapoint's time is formatted with the same pattern and zone
                            // used to parse incoming parameters.
                            dataPoint.at = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).format(new Date(a.time));
                            dataPoint.value = a;
                            dataStream.datapoints.add(dataPoint);
                        }
                    }
                    // Nothing is reported when no alert is newer than the cutoff.
                    if (!dataStream.datapoints.isEmpty())
                        GlobalData.mqttClient.report1(dataStreamType1, 0, null);
                }
            } else if (cmd.isSame("capAnalyzer", "query", "output", "current")) {
                // Stamps the shared current output with "now", then folds in any history entry
                // dated later than that.
                long timeStamp = System.currentTimeMillis();
                synchronized (GlobalData.lock) {
                    OutputData outputData = GlobalData.currentOutputData;
                    outputData.timeStamp = timeStamp;
                    for (OutputData o : GlobalData.historyOutputDataList) {
                        // Only entries with timeStamp strictly greater than now are merged, and
                        // each merge result replaces the running value.
                        if (o.timeStamp > timeStamp) {
                            outputData = o.merge(outputData);
                        }
                    }
                    GlobalData.mqttClient.report2("output.current", outputData, 0, timeStamp, GlobalData.timeZone, null);
                }
            } else if (cmd.isSame("wifi", "connect")) {
                // Fewer than two parameters ignores the command; otherwise the first two are
                // passed to addNetWork with the WPA type.
                if (cmd.params.length < 2)
                    return;
                EsyWifiUtils.addNetWork(cmd.params[0], cmd.params[1], EsyWifiUtils.TYPE_WPA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
