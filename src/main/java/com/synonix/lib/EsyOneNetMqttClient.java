/*
 * Keeps one Paho async client for the broker and replaces it on each connect, handing the new
 * client and a new timer down to every attempt. The async connect either subscribes to the command
 * topics and tells listeners, or tells them of the failure and retries on that timer; a lost
 * connection retries the same way. Because each retry is bound to the client and timer of its own
 * connect, cancelling the timer in a later connect ends the earlier chain. Reports become JSON
 * through EsyUtils.om and are published, with each outcome passed to the listeners.
 */
package com.synonix.lib;

import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The device's link to the cloud broker, whose address is the manifest meta-data mqtt_server_uri.
 * Commands arrive as JSON (EsyMqttCmd) on the topics under $creq; data goes out as JSON on $dp.
 * A lost or failed connection is tried again after the reconnect interval.
 */
public class EsyOneNetMqttClient implements MqttCallback {
    public static final String TAG = "EsyOneNetMqttClient";
    /**
     * The '#' wildcard takes every topic below $creq.
     */
    public static final String TOPIC_CMD = "$creq/#";
    public static final String TOPIC_DATA_POINT = "$dp";

    public interface EsyMqttListener {
        void onMqttConnectionLost();

        void onMqttMessageArrived(String topic, MqttMessage message);

        void onMqttConnectSuccess();

        void onMqttConnectFailed();

        void onMqttPublishSuccess(IMqttToken asyncActionToken);

        void onMqttPublishFailed(IMqttToken asyncActionToken);
    }

    /**
     * A command: the device auth it carries, its words (e.g. "capAnalyzer", "query", "alert") and
     * its parameters.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EsyMqttCmd {
        public String auth;
        /**
         * Empty defaults leave cmd and params non-null when the JSON omits them.
         */
        public String[] cmd = new String[0];
        public String[] params = new String[0];

        public boolean isSame(String... words) {
            // True only for the same words in the same order: isSame("capAnalyzer", "query") is
            // false for a cmd of just "capAnalyzer".
            return Arrays.equals(cmd, words);
        }
    }

    /**
     * Several datastreams, each with its points.
     */
    public static class DataStreamType1 {
        /**
         * Serialized with its public fields as keys:
         * {"datastreams":[{"id":…,"datapoints":[{"at":…,"value":…}]}]}.
         */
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
     * Replaced by every connect; publishing goes through whichever client is current.
     */
    public MqttAsyncClient client;
    private String serverUri;
    private MqttConnectOptions options;
    /**
     * Milliseconds, as Timer.schedule takes them; read by every retry.
     */
    private long reconnectInterval;
    /**
     * A daemon thread, so pending retries don't keep the process alive; each connect cancels and
     * replaces it.
     */
    private Timer timer = new Timer("EsyOneNetMqttClient", true);
    /**
     * Also serves as the lock for its own changes and copies.
     */
    private final ArrayList<EsyMqttListener> listenerList = new ArrayList<>();

    public EsyOneNetMqttClient() {
        try {
            Application app = EsyUtils.getApplication();
            // A missing meta-data entry or bad address is logged and leaves client null.
            serverUri = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("mqtt_server_uri");
            // Built with a generated id; connect builds the client that is actually used.
            client = new MqttAsyncClient(serverUri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        } catch (Exception e) {
            Log.e(TAG, "No broker address", e);
        }
    }

    public void addListener(EsyMqttListener listener) {
        synchronized (listenerList) {
            // A listener already present is not added twice.
            if (listenerList.indexOf(listener) == -1) listenerList.add(listener);
        }
    }

    public void removeListener(EsyMqttListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    private ArrayList<EsyMqttListener> listeners() {
        synchronized (listenerList) {
            // Callbacks run on the copy, outside the lock, so a listener may add or remove
            // listeners meanwhile.
            return new ArrayList<>(listenerList);
        }
    }

    /**
     * The device id is the client id, the product id the user name and the auth the password. A
     * connection made before is dropped first.
     */
    public synchronized void connect(String deviceId, String productId, String auth, long reconnectInterval) throws MqttException {
        // Stored first, since retries scheduled from doConnect read it.
        this.reconnectInterval = reconnectInterval;
        // Cancelling stops retries queued for the previous client, and any later schedule on that
        // timer throws IllegalStateException, which reconnectLater swallows.
        timer.cancel();
        timer = new Timer("EsyOneNetMqttClient", true);
        try {
            // The callback is dropped before the forced disconnect, so the old client's
            // connectionLost can't schedule a retry; the disconnect waits for nothing and sends no
            // packet, and close(true) forces the close.
            client.setCallback(null);
            if (client.isConnected()) client.disconnectForcibly(0, 0, false);
            client.close(true);
        } catch (MqttException e) {
            Log.e(TAG, "Unable to close the last connection", e);
        }
        // The device id becomes the MQTT client id; nothing is persisted beyond memory.
        client = new MqttAsyncClient(serverUri, deviceId, new MemoryPersistence());
        client.setCallback(this);
        options = new MqttConnectOptions();
        options.setUserName(productId);
        options.setPassword(auth.toCharArray());
        // With a clean session the broker keeps no subscriptions, which is why onSuccess
        // subscribes after every connect.
        options.setCleanSession(true);
        doConnect(client, timer);
    }

    /**
     * client and timer are those of the connect that started this chain, not the fields, which a
     * later connect may have replaced.
     */
    private void doConnect(final MqttAsyncClient client, final Timer timer) {
        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // QoS 0; a failed subscribe is only logged, and listeners still hear of
                        // success.
                        client.subscribe(TOPIC_CMD, 0);
                    } catch (MqttException e) {
                        Log.e(TAG, "Unable to subscribe", e);
                    }
                    for (EsyMqttListener listener : listeners()) listener.onMqttConnectSuccess();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    for (EsyMqttListener listener : listeners()) listener.onMqttConnectFailed();
                    // Retries with the same client and timer.
                    reconnectLater(client, timer);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "Unable to connect", e);
            // A refusal thrown at once is retried like a failed attempt.
            reconnectLater(client, timer);
        }
    }

    /**
     * One retry after reconnectInterval, run on the timer's thread.
     */
    private void reconnectLater(final MqttAsyncClient client, final Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    doConnect(client, timer);
                }
            }, reconnectInterval);
        } catch (IllegalStateException ignore) {
            // a newer connect has taken over
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        for (EsyMqttListener listener : listeners()) listener.onMqttConnectionLost();
        // Uses the current fields; only the newest client has this object as its callback, since
        // connect clears the old one's.
        reconnectLater(client, timer);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        for (EsyMqttListener listener : listeners()) listener.onMqttMessageArrived(topic, message);
    }

    /**
     * Publish outcomes reach the listeners through the action listener in publish instead.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * userContext comes back in the token given to the publish listeners.
     */
    public IMqttDeliveryToken report1(DataStreamType1 dataStreams, int qos, Object userContext) throws Exception {
        return publish(EsyUtils.om.writeValueAsBytes(dataStreams), qos, userContext);
    }

    /**
     * One value of one datastream at a time stamp: {"id":{"at":value}}.
     */
    public IMqttDeliveryToken report2(String dataStreamId, Object value, int qos, long at, Object userContext) throws Exception {
        // report2("temp", 25, 0, 1000, null) sends {"temp":{"1000":25}}: the time stamp becomes a
        // text key.
        LinkedHashMap<String, Object> point = new LinkedHashMap<>();
        point.put(String.valueOf(at), value);
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put(dataStreamId, point);
        return publish(EsyUtils.om.writeValueAsBytes(body), qos, userContext);
    }

    private IMqttDeliveryToken publish(byte[] payload, int qos, Object userContext) throws MqttException {
        // Not retained; listeners get the token, whose user context is the one passed in.
        return client.publish(TOPIC_DATA_POINT, payload, qos, false, userContext, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                for (EsyMqttListener listener : listeners()) listener.onMqttPublishSuccess(asyncActionToken);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                for (EsyMqttListener listener : listeners()) listener.onMqttPublishFailed(asyncActionToken);
            }
        });
    }
}
