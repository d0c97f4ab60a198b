/*
 * Wraps a Paho MqttAsyncClient so callers can connect with a client id, user name and password,
 * then publish, subscribe and upload data points to the "$dp" topic. Three Paho callback objects
 * pass connection, publish-result and message-arrival events on to the registered EsyMqttListener
 * objects, each pass iterating under a lock on listenerList. A lost connection or a failed connect
 * waits reconnectInterval milliseconds and calls reconnect, which reuses the client and options
 * built by connect. connect must therefore run before reconnect, subscribe, unsubscribe or
 * publish. report1, report2 and report3 frame a type byte and a length-prefixed body into one
 * payload and hand it to report.
 */
package com.synonix.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class EsyOneNetMqttClient {
    
    /**
     * The client's event handlers call these on each registered listener; the publish methods
     * receive the Paho token of that publish, while the connection methods carry no details.
     */
    public interface EsyMqttListener {
        /** Mqtt 连接意外断开 */
        void onMqttConnectionLost();
        /** Mqtt 连接失败 */
        void onMqttConnectFailed();
        /** Mqtt 连接成功 */
        void onMqttConnectSuccess();
        /** Mqtt 发布消息失败 */
        void onMqttPublishFailed(IMqttToken token);
        /** Mqtt 发布消息成功 */
        void onMqttPublishSuccess(IMqttToken token);
        /** Mqtt 收到订阅消息 */
        void onMqttMessageArrived(String topic, MqttMessage message);
    }

    // 默认的连接超时时间，单位为秒
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10;

    // 默认的心跳间隔，单位为秒
    public static final int DEFAULT_KEEP_ALIVE_INTERVAL = 20;

    // OneNet 的连接地址，系统属性 esy.mqtt.host 可改指它处
    public static final String HOST = "tcp://mqtt.heclouds.com:6002";

    /**
     * addListener keeps equal duplicates out of this list. Every add, remove and notification pass
     * locks on it, so notification passes from different threads never overlap.
     */
    public ArrayList<EsyMqttListener> listenerList = new ArrayList<EsyMqttListener>();

    /**
     * Each connect call creates a new client with in-memory persistence, and reconnect, subscribe,
     * unsubscribe and publish reuse it; it is null until connect runs.
     */
    public MqttAsyncClient client;

    /**
     * Options from the last connect call, including the retained will, which reconnect reuses
     * unchanged.
     */
    public MqttConnectOptions options;
    public String clientId;
    /**
     * Pause before an automatic reconnect, in milliseconds because it is passed to Thread.sleep.
     */
    public int reconnectInterval;

    /*
     * 消息回调，断线回调
     */
    public MqttCallback mqttCallback = new MqttCallback() {
        // Listeners hear of the loss before the pause. The sleep blocks the calling thread. An
        // exception thrown by reconnect is only printed, so this path schedules no further retry.
        @Override
        public void connectionLost(Throwable cause) {
            try {
                synchronized (listenerList) {
                    for (EsyMqttListener listener : listenerList) {
                        listener.onMqttConnectionLost();
                    }
                }
                Thread.sleep(reconnectInterval);
                reconnect(connectionListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Prints the payload, then hands each arrival to every listener in registration order.
        @Override
        public void messageArrived(String topic, MqttMessage message)
                throws Exception {
            System.out.println(message.toString());
            synchronized (listenerList) {
                for (EsyMqttListener listener : listenerList) {
                    listener.onMqttMessageArrived(topic, message);
                }
            }
        }

        // Delivery completion is not forwarded here; publish outcomes reach listeners through
        // publishListener instead.
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    };

    /*
     * MQTT 连接回调
     */
    public IMqttActionListener connectionListener = new IMqttActionListener() {
        // The first connect and every reconnect both use this listener, so listeners get
        // onMqttConnectSuccess after each successful attempt.
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            synchronized (listenerList) {
                for (EsyMqttListener listener : listenerList) {
                    listener.onMqttConnectSuccess();
                }
            }
        }

        // A failed attempt notifies listeners, sleeps, and passes this same listener to reconnect,
        // so attempts repeat until one succeeds or reconnect itself throws.
        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            exception.printStackTrace();
            try {
                synchronized (listenerList) {
                    for (EsyMqttListener listener : listenerList) {
                        listener.onMqttConnectFailed();
                    }
                }
                Thread.sleep(reconnectInterval);
                reconnect(connectionListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /*
     * MQTT 发布回调
     */
    public IMqttActionListener publishListener = new IMqttActionListener() {
        // publish attaches this listener to every outgoing message, so each token's outcome lands
        // here.
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            synchronized (listenerList) {
                for (EsyMqttListener listener : listenerList) {
                    listener.onMqttPublishSuccess(asyncActionToken);
                }
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            exception.printStackTrace();
            synchronized (listenerList) {
                for (EsyMqttListener listener : listenerList) {
                    listener.onMqttPublishFailed(asyncActionToken);
                }
            }
        }
    };

    /**
     * Membership is tested with indexOf, which uses equals, so registering the same listener twice
     * still gives one notification per event.
     */
    public void addListener(EsyMqttListener listener) {
        synchronized (listenerList) {
            if (listenerList.indexOf(listener) == -1)
                listenerList.add(listener);
        }
    }

    /**
     * Removes the first equal entry; removing a listener that is not registered changes nothing.
     */
    public void removeListener(EsyMqttListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    /** 连接 OneNet 的 Mqtt 服务器 */
    public void connect(String clientId, String username, String password, int reconnectInterval)
            throws MqttException {
        // clientId must be stored first because getDefaultTopic reads it when the will is built
        // below.
        this.clientId = clientId;
        this.reconnectInterval = reconnectInterval;
        // Each call builds a new client and replaces the reference to any earlier one.
        client = new MqttAsyncClient(System.getProperty("esy.mqtt.host", HOST), clientId, new MemoryPersistence());
        options = new MqttConnectOptions();
        // A clean session makes the broker drop subscriptions and queued messages from earlier
        // sessions, so subscriptions are not restored by a reconnect.
        options.setCleanSession(true);
        options.setUserName(username);
        options.setPassword(password.toCharArray());
        options.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
        options.setKeepAliveInterval(DEFAULT_KEEP_ALIVE_INTERVAL);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // The callback is installed before connecting so that a loss or an arrival right after the
        // connect still reaches the listeners.
        client.setCallback(mqttCallback);
        // If the connection drops without a disconnect, the broker publishes "close" on the topic
        // "s" + clientId, at QoS 2 and retained.
        options.setWill(getDefaultTopic(), "close".getBytes(), 2, true);
        // Returns at once; the outcome arrives through connectionListener, with this client as the
        // user context.
        client.connect(options, this, connectionListener);
    }

    /**
     * For client id "dev1" this gives "sdev1"; before connect sets clientId, the result is
     * "snull".
     */
    public String getDefaultTopic() {
        return "s" + clientId;
    }

    public static class EsyMqttCmd {
        public long duration;
        public String[] types;
        public String[] params;
        public String auth;

        /** 判断 types 是否与给定的类型逐一相同 */
        public boolean isSame(String... types) {
            // The length test comes first, so isSame() with no arguments matches only an empty
            // types array; this.types must be non-null.
            if(types.length != this.types.length)
                return false;
            // Elements are compared pairwise with compareTo, so the match depends on case and
            // order: types {"a","b"} does not match isSame("b","a").
            for(int i = 0; i < types.length; i++) {
                if(types[i].compareTo(this.types[i])!=0)
                    return false;
            }
            return true;
        }
    }

    /**
     * Needs connect to have run. The parameter shadows the field of the same name, and the
     * callbacks pass that field in.
     */
    public void reconnect(IMqttActionListener connectionListener)
            throws MqttException {
        client.connect(options, this, connectionListener);
    }

    /** 订阅发布主题 */
    public void subscribe(String topicName, int qos) throws MqttException {
        // No completion listener is passed, so subscribe results never reach EsyMqttListener.
        client.subscribe(topicName, qos);
    }

    /** 取消订阅主题 */
    public void unsubscribe(String topicName) throws MqttException {
        client.unsubscribe(topicName);
    }

    /** 发布消息 */
    public void publish(String topicName, MqttMessage message, Object userContext)
            throws MqttException {
        // userContext is attached to the token that publishListener later receives.
        client.publish(topicName, message, userContext, publishListener);
    }

    /** 按照类型1的格式上报 */
    public void report1(DataStreamType1 dsType1, int qos, Object userContext) throws Exception {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bOutputStream);
        // Serialized with the shared EsyUtils.om mapper and encoded in the platform default
        // charset.
        byte[] temp = EsyUtils.om.writeValueAsString(dsType1).getBytes();
        // Layout is byte 1, a big-endian 16-bit length, then the JSON; a 40-byte JSON body gives a
        // 1 + 2 + 40 = 43 byte payload.
        dataOutputStream.writeByte(1);
        dataOutputStream.writeShort(temp.length);
        dataOutputStream.write(temp);
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(bOutputStream.toByteArray());
        // toByteArray has already copied the payload, so closing the streams after the publish
        // does not affect the message.
        report(message, userContext);
        dataOutputStream.close();
        bOutputStream.close();
    }

    /**
     * 按照类型2的格式上报
     * TimeStamp : new Date().getTime() 得到的时间戳
     */
    public void report2(String dataStreamId, Object content, int qos, long timeStamp, String timeZone,
            Object userContext) throws Exception {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(
                bOutputStream);
        DataStreamType2 dsType2 = new DataStreamType2();
        dsType2.ds_id = dataStreamId;
        // The millisecond timestamp is rendered with the pattern yyyy-MM-dd HH:mm:ss.SSS for the
        // given timeZone.
        dsType2.at = EsyUtils.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS", timeZone).format(new Date(timeStamp));
        byte[] temp = EsyUtils.om.writeValueAsString(dsType2).getBytes();
        // Layout is byte 2, a 16-bit length and the JSON header, then a 32-bit length and the
        // compressed UTF-8 JSON of content. A 50-byte header with a 200-byte body gives 1 + 2 + 50
        // + 4 + 200 = 257 bytes.
        dataOutputStream.writeByte(2);
        dataOutputStream.writeShort(temp.length);
        dataOutputStream.write(temp);
        temp = EsyUtils.compress(EsyUtils.om.writeValueAsString(content).getBytes("utf-8"));
        dataOutputStream.writeInt(temp.length);
        dataOutputStream.write(temp);
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(bOutputStream.toByteArray());
        report(message, userContext);
        dataOutputStream.close();
        bOutputStream.close();
    }

    /** 按照类型3的格式上报 */
    public void report3(String content, int qos, Object userContext) throws Exception {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(
                bOutputStream);
        // Content is sent as-is in the platform default charset; "abc" becomes the six bytes 3, 0,
        // 3, 'a', 'b', 'c'.
        byte[] temp = content.getBytes();
        dataOutputStream.writeByte(3);
        dataOutputStream.writeShort(temp.length);
        dataOutputStream.write(temp);
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(bOutputStream.toByteArray());
        report(message, userContext);
        dataOutputStream.close();
        bOutputStream.close();
    }

    /** 按照 message 的格式上报 */
    public void report(MqttMessage message, Object userContext) throws MqttException {
        // Every report variant ends here, so all data points go to the fixed topic "$dp" at the
        // QoS set on the message.
        publish("$dp", message, userContext);
    }

    /**
     * Body of report1: a list of streams, each with an id and its timestamped values.
     */
    public static class DataStreamType1 {
        public ArrayList<DataStream> datastreams = new ArrayList<>();

        public static class DataStream {
            public String id;
            public ArrayList<DataPoint> datapoints = new ArrayList<>();

        }

        public static class DataPoint {
            public String at;
            public Object value;
        }

    }

    /**
     * JSON header of report2; the value itself travels separately as the compressed body.
     */
    public static class DataStreamType2 {
        public String ds_id;
        public String at;
    }

}
