/*
 * Tests the cloud features against a Moquette MQTT broker and a JDK HTTP server started once for
 * the class on loopback ports. The app is pointed at them through esy.* system properties. The
 * HTTP server answers the version check and the APK download, and it records device data posts in
 * posts. An MQTT client subscribed to $dp collects reports in reports. Commands are delivered
 * straight to the app's MQTT callback, and tests wait on popups, posts and reports. stopServers
 * points the properties at port 1 before stopping the servers, so later tests in the same run no
 * longer reach them.
 */
package com.synonix.glueanalyzercc;

import static com.synonix.glueanalyzercc.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.synonix.glueanalyzercc.data.Alert;
import com.synonix.glueanalyzercc.data.GlobalData;
import com.synonix.glueanalyzercc.data.HistoryCheckPoint;
import com.synonix.glueanalyzercc.data.OutputData;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * The cloud: check update, remote commands and the history report,
 * against a local HTTP server and an MQTT broker reached through the app's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static Server broker;
    private static HttpServer web;
    private static int mqttPort;
    private static volatile String versionJson;
    /**
     * 300000 zero bytes, sent in 30 chunks of 10000 so that the download shows progress.
     */
    private static final byte[] APK = new byte[300000];
    /**
     * Static because the HTTP handlers are static lambdas; setUp clears it before each test.
     */
    private static final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    /**
     * A new test instance is made for each test, so each test starts with an empty queue.
     */
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
    private MqttClient cloud;
    private MainActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        // Binds port 0 to get a free port from the OS, then closes the socket so that the broker
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            mqttPort = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(mqttPort));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));

        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/version.json", exchange -> {
            byte[] body = versionJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream out = exchange.getResponseBody();
            // Chunks of 10000 divide 300000 exactly; the short sleep spreads the download over
            // time so the progress bar can be seen moving.
            for (int i = 0; i < APK.length; i += 10000) {
                out.write(APK, i, 10000);
                out.flush();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.close();
        });
        web.createContext("/device_data_post", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The body is decoded as gzip, and the Content-Encoding header is kept beside the JSON
            // so a test can check how the request was sent.
            String json = new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
            posts.add(new String[]{exchange.getRequestHeaders().getFirst("Content-Encoding"), json});
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // These properties give the app the URLs of the local servers; changing them in a test
        // redirects the app's next request.
        System.setProperty("esy.version.check.url", base + "/version.json");
        System.setProperty("esy.device.data.post.url", base + "/device_data_post");
        System.setProperty("esy.mqtt.host", "tcp://127.0.0.1:" + mqttPort);
    }

    @AfterClass
    public static void stopServers() {
        // Port 1 on loopback has no server here, so requests made after this class fail instead of
        // reaching stale servers.
        System.setProperty("esy.mqtt.host", "tcp://127.0.0.1:1");
        System.setProperty("esy.version.check.url", "http://127.0.0.1:1/version.json");
        System.setProperty("esy.device.data.post.url", "http://127.0.0.1:1/device_data_post");
        web.stop(0);
        broker.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        posts.clear();
        cloud = new MqttClient("tcp://127.0.0.1:" + mqttPort, "cloud", new MemoryPersistence());
        cloud.connect();
        // Every report published to $dp is queued as raw bytes for nextReport to decode.
        cloud.subscribe("$dp", (topic, message) -> reports.add(message.getPayload()));
        activity = start();
        // Commands and reports need the app's own MQTT session, so tests start only once it is
        // connected.
        waitFor(() -> GlobalData.mqttClient.client.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        DialogWaiting.hide();
        stop();
        // The board's process ends at a restart; here its MQTT session is ended by hand.
        GlobalData.mqttClient.client.disconnectForcibly(100, 100);
        cloud.disconnect();
        cloud.close();
    }

    private static void command(String json) throws Exception {
        // Calls the app's callback directly, as if the message had come on $creq/1, without going
        // through the broker.
        GlobalData.mqttClient.mqttCallback.messageArrived("$creq/1", new MqttMessage(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String time(long millis) {
        // Formats in the app's time zone with milliseconds, the form the tests pass as query
        // parameters.
        return EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", GlobalData.timeZone).format(new Date(millis));
    }

    /** The JSON text of a type 1 report, or of the content of a type 2 report. */
    private String nextReport(int type) throws Exception {
        byte[] payload = reports.poll(10, TimeUnit.SECONDS);
        assertNotNull(payload);
        assertEquals(type, payload[0]);
        // Bytes 1 and 2 are a big-endian header length, masked because Java bytes are signed, e.g.
        // 0x01 and 0x2C give 300.
        int headerLength = ((payload[1] & 0xff) << 8) | (payload[2] & 0xff);
        String header = new String(payload, 3, headerLength, StandardCharsets.UTF_8);
        if (type == 1) {
            return header;
        }
        // A type 2 payload has 4 bytes after the header, then gzip-compressed content up to the
        // end.
        int at = 3 + headerLength + 4;
        return header + new String(new GZIPInputStream(new ByteArrayInputStream(payload, at, payload.length - at)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private void checkUpdate() {
        click(R.id.radioButtonSystem);
        // The window count before the tap lets the wait detect the new popup whatever the app
        // already shows.
        int shown = windows().size();
        click(R.id.buttonCheckUpdate);
        try {
            waitFor(() -> windows().size() > shown);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void checkUpdateDownloadsANewerVersionAndOffersAReboot() throws Exception {
        click(R.id.radioButtonSystem);
        assertEquals(activity.getString(R.string.connected), text(R.id.textViewNetworkState));
        // Only the second entry lists this device's id 500001, and the prompt expects its version
        // 10103 as 1.1.3: 10103 / 10000 = 1, 10103 / 100 % 100 = 1, 10103 % 100 = 3.
        versionJson = "[{\"versionCode\":10101,\"url\":\"x\",\"deviceIdArray\":[\"1\"]},"
                + "{\"versionCode\":10103,\"url\":\"http://127.0.0.1:" + web.getAddress().getPort() + "/app.apk\",\"deviceIdArray\":[\"500001\"]}]";
        checkUpdate();
        assertEquals(String.format(activity.getString(R.string.version_update_prompt), "1.1.3"), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);
        ProgressBar progress = popup().findViewById(R.id.progressBar);
        waitFor(() -> progress.getProgress() > 0);
        // The progress popup is replaced by a message box when the download ends.
        waitFor(() -> popup().findViewById(R.id.messageBoxContent) != null);
        assertEquals(activity.getString(R.string.download_complete_prompt), text(popup(), R.id.messageBoxContent));
        File apk = new File(Environment.getExternalStorageDirectory(), "com.synonix.glueanalyzercc.apk");
        assertEquals(APK.length, Files.size(apk.toPath()));
        click(popup(), R.id.buttonOk);
        // Confirming the download-complete box reboots the device once, as the shadow counts it.
        assertEquals(1, shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).getTimesRebooted());

        // A newest entry of 10102 for this device is expected to be reported as already up to
        // date.
        versionJson = "[{\"versionCode\":10102,\"url\":\"x\",\"deviceIdArray\":[\"500001\"]}]";
        checkUpdate();
        assertEquals(activity.getString(R.string.already_up_to_date), text(popup(), R.id.messageBoxContent));
        click(popup(), R.id.buttonOk);

        // Nothing listens on port 1, so the check fails and a network error is shown; finally
        // restores the URL for the tests that follow.
        System.setProperty("esy.version.check.url", "http://127.0.0.1:1/version.json");
        try {
            checkUpdate();
            assertEquals(activity.getString(R.string.network_error), text(popup(), R.id.messageBoxContent));
        } finally {
            System.setProperty("esy.version.check.url", "http://127.0.0.1:" + web.getAddress().getPort() + "/version.json");
        }
    }

    @Test
    public void remoteCommandsAnswerOnlyTheDevicesAuth() throws Exception {
        GlobalData.currentAnalysisResult.timeStamp = System.currentTimeMillis();
        command("{\"types\":[\"capAnalyzer\",\"query\",\"analysisResult\",\"last\"],\"params\":[],\"auth\":\"wrong\"}");
        // A wrong auth gets no answer, so nothing is posted within the half second waited.
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));

        // The auth that is answered is ga- followed by this device's id.
        command("{\"types\":[\"capAnalyzer\",\"query\",\"analysisResult\",\"last\"],\"params\":[],\"auth\":\"ga-500001\"}");
        String[] post = posts.poll(10, TimeUnit.SECONDS);
        assertEquals("gzip", post[0]);
        assertTrue(post[1], post[1].contains("\"deviceId\":\"500001\"") && post[1].contains("\"dataStreamId\":\"analysisResult\"")
                && post[1].contains("\"timeStamp\":" + GlobalData.currentAnalysisResult.timeStamp));

        Alert alert = new Alert(Alert.TYPE_WRONG_LENGTH, System.currentTimeMillis() - 5000);
        alert.setResult(GlobalData.currentAnalysisResult);
        GlobalData.alertList.clear();
        // Two alerts a minute apart; the newer one carries the current result and is the one
        // looked up by its time.
        Alert.addAlert(new Alert(Alert.TYPE_TOO_MUCH_GLUE, alert.time - 60000));
        Alert.addAlert(alert);
        command("{\"types\":[\"capAnalyzer\",\"query\",\"analysisResult\",\"specified\"],\"params\":[\"" + time(alert.time) + "\"],\"auth\":\"ga-500001\"}");
        assertTrue(posts.poll(10, TimeUnit.SECONDS)[1].contains("\"dataStreamId\":\"analysisResult\""));

        // The query asks for alerts from one second before the newer alert, so the alert a minute
        // earlier is expected to be left out of the report.
        command("{\"types\":[\"capAnalyzer\",\"query\",\"alert\"],\"params\":[\"" + time(alert.time - 1000) + "\"],\"auth\":\"ga-500001\"}");
        String alerts = nextReport(1);
        assertTrue(alerts, alerts.contains("\"id\":\"alert\"") && alerts.contains("\"category\":102") && !alerts.contains("\"category\":100"));

        GlobalData.currentOutputData.output = 9;
        command("{\"types\":[\"capAnalyzer\",\"query\",\"output\",\"current\"],\"params\":[],\"auth\":\"ga-500001\"}");
        // The current output comes back as a type 2 report, so its content arrives
        // gzip-compressed.
        String output = nextReport(2);
        assertTrue(output, output.contains("\"ds_id\":\"output.current\"") && output.contains("\"output\":9"));

        command("{\"types\":[\"wifi\",\"connect\"],\"params\":[\"plant\",\"secret\"],\"auth\":\"ga-500001\"}");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        // The quoted SSID and pre-shared key match the form addNetWork builds for a WPA network.
        assertEquals("\"plant\"", network.SSID);
        assertEquals("\"secret\"", network.preSharedKey);
    }

    @Test
    public void historyIsReportedOneRecordPerSecondAndTheTimeStampKept() throws Exception {
        long now = System.currentTimeMillis();
        synchronized (GlobalData.lock) {
            HistoryCheckPoint checkPoint = new HistoryCheckPoint();
            // The check point's time is six hours from now, so it falls outside the few seconds
            // this test runs.
            checkPoint.hhmmText = EsyUtils.getDateFormat("HH:mm", GlobalData.timeZone).format(new Date(now + 6 * 3600000L));
            GlobalData.historyCheckPointList.clear();
            GlobalData.historyCheckPointList.add(checkPoint);
            GlobalData.historyOutputDataList.clear();
            for (int i = 1; i <= 2; i++) {
                OutputData record = new OutputData();
                // Record 1 is stamped now - 240000 and record 2 now - 120000; each is inserted at
                // index 0, so the list is newest first and index 1 holds record 1.
                record.timeStamp = now - 120000 * (3 - i);
                record.output = i;
                GlobalData.historyOutputDataList.add(0, record);
            }
            // Reset to 0 so that reporting starts from the oldest record.
            GlobalData.reportedHistoryTimeStamp = 0;
        }
        // A record whose publish failed after it was sent is sent again at a later tick.
        GlobalData.isReportingHistory = true;
        // The failed token carries record 1 as its user context, standing for a publish that was
        // lost with the connection.
        MqttToken failed = new MqttToken("cloud");
        failed.setUserContext(GlobalData.historyOutputDataList.get(1));
        GlobalData.mqttClient.publishListener.onFailure(failed, new MqttException(MqttException.REASON_CODE_CONNECTION_LOST));
        long first = now - 240000;
        pass(1100);
        String report = nextReport(1);
        assertTrue(report, report.contains("\"at\":\"" + first + "\"") && report.contains("\"output\":1"));
        // Once record 1 is sent, the reported time stamp moves to its time, now - 240000.
        waitFor(() -> GlobalData.reportedHistoryTimeStamp == first);
        pass(1100);
        assertTrue(nextReport(1).contains("\"output\":2"));
        // After record 2, the stamp is also stored in local storage, so it outlasts the process.
        waitFor(() -> String.valueOf(now - 120000).equals(EsyLocalStorage.getItem("reportedHistoryTimeStamp")));
        pass(1100);
        // Both records are sent, so a further tick publishes nothing.
        assertNull(reports.poll(500, TimeUnit.MILLISECONDS));
    }
}
