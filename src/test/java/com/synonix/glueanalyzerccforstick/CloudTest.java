/*
 * Plays the cloud against the app over a local MQTT broker and a device data server that records
 * posts. Each test starts MainActivity through App and waits in online() until the app answers
 * commands. It then sends commands on $creq/cmd and reads what the app publishes on $dp from a
 * queue, or reads the posts the server wrote to posts.txt. The @Before/@After pair gives each test
 * a new web server in a temporary folder and a new cloud client, and closes both after the
 * activity is torn down.
 */
package com.synonix.glueanalyzerccforstick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.EsyUtils;
import com.synonix.web.WebReplacement;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The cloud's side: commands go to the app through the broker (mosquitto on 127.0.0.1:18830, as
 * the manifest says) and what the app publishes on $dp is read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The device auth the app answers to; a command carrying another auth is dropped, and posts to
     * the data server carry this value as deviceAuth.
     */
    static final String AUTH = "ga0001auth";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    WebReplacement web;
    ActivityController<MainActivity> app;
    MqttClient cloud;
    /**
     * Filled on the broker client's callback thread and drained by the test thread, hence a
     * blocking queue; each entry is one $dp payload parsed as JSON.
     */
    final LinkedBlockingQueue<JsonNode> published = new LinkedBlockingQueue<>();

    @Before
    public void cloudConnects() throws Exception {
        // The port comes from the web.port system property, and the server writes what it receives
        // into the temporary folder, which posts() reads back.
        web = WebReplacement.start(Integer.getInteger("web.port"), folder.getRoot());
        cloud = new MqttClient("tcp://127.0.0.1:18830", "cloud-test", new MemoryPersistence());
        cloud.connect();
        // Subscribed before any test starts the app, so anything the app publishes on $dp reaches
        // the queue.
        cloud.subscribe("$dp", (topic, message) -> published.add(EsyUtils.om.readTree(message.getPayload())));
    }

    @After
    public void cloudDisconnects() throws Exception {
        // the activities of one class share the client: a finished one must not answer too
        if (app != null) app.pause().stop().destroy();
        cloud.disconnect();
        cloud.close();
        web.stop();
    }

    void send(String auth, String words, String... params) throws Exception {
        // Spaces in words split it into the cmd array and each param is quoted; send(AUTH, "wifi
        // connect", "line-ap", "secret2") gives
        // {"auth":"ga0001auth","cmd":["wifi","connect"],"params":["line-ap","secret2"]}, and no
        // params give "params":[].
        String json = "{\"auth\":\"" + auth + "\",\"cmd\":[\"" + words.replace(" ", "\",\"") + "\"],\"params\":["
                + (params.length == 0 ? "" : "\"" + String.join("\",\"", params) + "\"") + "]}";
        // QoS 0 and not retained: a command published before the app has subscribed is not kept
        // for it.
        cloud.publish("$creq/cmd", json.getBytes("UTF-8"), 0, false);
    }

    /** Waits until the app takes commands: its subscription follows the connection. */
    void online() throws Exception {
        App.waitFor(() -> GlobalData.mqttClient.client.isConnected(), 10000);
        // A query sent before the app's subscription is in place gets no answer, so it is resent
        // every 2 s until one reply arrives.
        do send(AUTH, "capAnalyzer query output current"); while (published.poll(2, TimeUnit.SECONDS) == null);
        // Emptied so that next() in the test sees only what the test's own commands cause.
        published.clear();
    }

    JsonNode next() throws Exception {
        // Ten seconds for each publication; a null means nothing arrived in that time, and the
        // test fails.
        JsonNode node = published.poll(10, TimeUnit.SECONDS);
        if (node == null) throw new AssertionError("nothing published");
        return node;
    }

    static String time(long ms) {
        // The text form in which query times are sent and alert times come back, in the JVM's
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ms);
    }

    @Test
    public void systemTabShowsTheConnectionAndItComesBackAfterLoss() throws Exception {
        MainActivity activity = (app = App.start()).get();
        // the tab reads the state when it opens, then follows the client's events
        App.waitFor(() -> GlobalData.mqttClient.client.isConnected(), 10000);
        App.tap(activity.findViewById(R.id.radioButtonSystem));
        TextView state = activity.findViewById(R.id.textViewNetworkState);
        // The client was already connected before the tab opened, so the label shows the state
        // read at opening.
        assertEquals("connected", state.getText().toString());

        // another client with the device's id pushes the app off the broker
        MqttClient twin = new MqttClient("tcp://127.0.0.1:18830", GlobalData.esyDeviceId, new MemoryPersistence());
        twin.connect();
        App.waitFor(() -> state.getText().toString().equals("disconnected"), 10000);
        // Dropping the twin without a disconnect handshake frees the id, and the label returning
        // to "connected" shows the app got back on the broker.
        twin.disconnectForcibly(0, 0, false);
        twin.close();
        App.waitFor(() -> state.getText().toString().equals("connected"), 10000);
    }

    @Test
    public void historyEntryIsReportedOnceAndNotAgainAfterRestart() throws Exception {
        app = App.start();
        online();
        OutputData entry = new OutputData();
        entry.output = 42;
        // Rounded down to the minute and moved one minute back: at 12:34:56.789 this gives
        // 12:33:00.000, an entry for a finished minute.
        entry.timeStamp = System.currentTimeMillis() / 60000 * 60000 - 60000;
        // Check point and history change together under the shared lock, and both are saved so the
        // stored files match memory.
        synchronized (GlobalData.lock) {
            HistoryCheckPoint checkPoint = new HistoryCheckPoint();
            checkPoint.hhmmText = "23:59";
            GlobalData.historyCheckPointList.add(checkPoint);
            HistoryCheckPoint.save();
            GlobalData.historyOutputDataList.add(0, entry);
            OutputData.save(null);
        }
        // a report whose publish failed is tried again on the next tick
        GlobalData.isReportingHistory = true;
        // A token whose user context is the entry stands for the failed publish of that entry's
        // report.
        MqttToken failed = new MqttToken("cloud-test");
        failed.setUserContext(entry);
        app.get().onMqttPublishFailed(failed);
        // One second on the main clock is one tick, which sends the report again.
        App.idle(1000);
        JsonNode report = next();
        assertEquals("output", report.at("/datastreams/0/id").asText());
        assertEquals(String.valueOf(entry.timeStamp), report.at("/datastreams/0/datapoints/0/at").asText());
        assertEquals(42, report.at("/datastreams/0/datapoints/0/value/output").asInt());
        File storage = new File(Environment.getExternalStorageDirectory(), "com.synonix.glueanalyzerccforstick.json");
        // The reported stamp is stored in this JSON file on external storage; the wait ends once
        // the written file shows it.
        App.waitFor(() -> {
            try {
                return new String(Files.readAllBytes(storage.toPath())).contains("\"reportedHistoryTimeStamp\":\"" + entry.timeStamp);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        App.idle(1000);
        App.idle(1000);

        // a new process: the statics start afresh and the stored stamp is read back
        app.pause().stop().destroy();
        // Zeroed so that the value checked below can only come from the stored file.
        GlobalData.reportedHistoryTimeStamp = 0;
        app = App.start();
        online();
        App.idle(1000);
        App.idle(1000);
        // The stamp read back at start marks the entry as reported, so the ticks above published
        // nothing more.
        assertEquals(entry.timeStamp, GlobalData.reportedHistoryTimeStamp);
        assertNull(published.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void alertQueryPublishesTheAlertsNewerThanTheTime() throws Exception {
        app = App.start();
        online();
        long now = System.currentTimeMillis();
        // Two past alerts, one second apart.
        Alert.addAlert(new Alert(Alert.TYPE_TOO_MUCH_GLUE, now - 2000));
        Alert.addAlert(new Alert(Alert.TYPE_TOO_LITTLE_GLUE, now - 1000));

        // Asks for alerts after now - 2000: the alert at exactly that time is left out, so one
        // datapoint remains, the one at now - 1000.
        send(AUTH, "capAnalyzer query alert", time(now - 2000));
        JsonNode alerts = next().at("/datastreams/0");
        assertEquals("alert", alerts.get("id").asText());
        assertEquals(1, alerts.get("datapoints").size());
        assertEquals(time(now - 1000), alerts.at("/datapoints/0/at").asText());
        assertEquals(Alert.TYPE_TOO_LITTLE_GLUE, alerts.at("/datapoints/0/value/category").asInt());
    }

    @Test
    public void outputQueryPublishesTheCurrentOutput() throws Exception {
        app = App.start();
        online();
        // Two outputs of the current count, one of them a too-much-glue waste.
        OutputData.addOutput(0);
        OutputData.addOutput(Alert.TYPE_TOO_MUCH_GLUE);
        // today's history entries count too, yesterday's not
        OutputData today = new OutputData();
        today.output = 5;
        today.wasteTooMuchGlue = 1;
        today.timeStamp = System.currentTimeMillis() / 60000 * 60000;
        OutputData yesterday = new OutputData();
        yesterday.output = 7;
        yesterday.timeStamp = today.timeStamp - 24 * 3600000L;
        synchronized (GlobalData.lock) {
            GlobalData.historyOutputDataList.add(today);
            GlobalData.historyOutputDataList.add(yesterday);
        }

        send(AUTH, "capAnalyzer query output current");
        JsonNode output = next().get("output.current").elements().next();
        // 7 is the two outputs added above plus today's 5; yesterday's 7 is not counted.
        assertEquals(7, output.get("output").asInt());
        // 2 is the waste from addOutput(TOO_MUCH_GLUE) plus today's wasteTooMuchGlue of 1.
        assertEquals(2, output.get("wasteTooMuchGlue").asInt());
    }

    @Test
    public void wifiConnectAddsTheNetworkAndAWrongAuthIsDropped() throws Exception {
        app = App.start();
        online();
        // The wrong-auth command goes first; the single network checked below shows it was not
        // taken.
        send("wrong", "wifi connect", "other-ap", "secret1");
        send(AUTH, "wifi connect", "line-ap", "secret2");

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        App.waitFor(() -> !wifi.getConfiguredNetworks().isEmpty(), 10000);
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        // WifiConfiguration keeps the SSID and the pre-shared key of a WPA network inside double
        // quotes.
        assertEquals("\"line-ap\"", networks.get(0).SSID);
        assertEquals("\"secret2\"", networks.get(0).preSharedKey);
    }

    @Test
    public void lastAnalysisResultIsPostedToTheDeviceDataServerWhenNewerThanTheTime() throws Exception {
        app = App.start();
        online();
        AnalysisResult result = new AnalysisResult();
        result.timeStamp = System.currentTimeMillis();
        GlobalData.currentAnalysisResult = result;

        send(AUTH, "capAnalyzer query analysisResult last");
        // The same query with the result's own time: the result is not newer than that, so only
        // the first query posts.
        send(AUTH, "capAnalyzer query analysisResult last", time(result.timeStamp));
        send(AUTH, "capAnalyzer query output current");
        next(); // the commands are taken in turn: the two before are done
        String[] posts = posts();
        assertEquals(1, posts.length);
        JsonNode post = EsyUtils.om.readTree(posts[0]);
        // The post names the device, its auth and the stream, and carries the result's time both
        // as the post's timeStamp and inside data.
        assertEquals("GA-0001", post.get("deviceId").asText());
        assertEquals(AUTH, post.get("deviceAuth").asText());
        assertEquals("analysisResult", post.get("dataStreamId").asText());
        assertEquals(result.timeStamp, post.get("timeStamp").asLong());
        assertEquals(result.timeStamp, post.at("/data/timeStamp").asLong());
    }

    @Test
    public void specifiedAnalysisResultPostsTheAlertsResult() throws Exception {
        app = App.start();
        online();
        AnalysisResult result = new AnalysisResult();
        result.timeStamp = System.currentTimeMillis() - 5000;
        // The alert is 10 ms after the result it carries, and the query names the alert by its own
        // time, not the result's.
        Alert alert = new Alert(Alert.TYPE_TOO_MUCH_GLUE, result.timeStamp + 10);
        alert.setResult(result);
        Alert.addAlert(alert);

        send(AUTH, "capAnalyzer query analysisResult specified", time(alert.time));
        // This command answers with a post to the data server, not on $dp, so the server's record
        // is polled.
        App.waitFor(() -> posts().length > 0, 20000);
        assertEquals(result.timeStamp, EsyUtils.om.readTree(posts()[0]).at("/data/timeStamp").asLong());
    }

    /** What the device data server got, one post a line. */
    String[] posts() {
        String text = "";
        try {
            // A missing file means no post yet; the text stays empty and gives no lines.
            text = new String(Files.readAllBytes(new File(folder.getRoot(), "posts.txt").toPath()), "UTF-8");
        } catch (Exception ignore) {
            // none yet
        }
        // Only text that ends in a newline counts, so a line still being written is not read as a
        // post; such text gives no posts at all.
        return text.endsWith("\n") ? text.split("\n") : new String[0];
    }
}
