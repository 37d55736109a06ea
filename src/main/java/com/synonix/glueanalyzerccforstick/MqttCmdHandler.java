/*
 * Handles remote commands received over MQTT. process matches each command by its path segments
 * and then does one of three things: uploads analysis results, reports alerts and output totals
 * through the shared client, or joins a wireless network. Analysis results are wrapped in
 * MqttData, serialized to JSON, UTF-8 encoded, compressed and posted over HTTP, while alerts and
 * output go through GlobalData.mqttClient. The handlers that read alertList, lockedAlertList or
 * output data hold GlobalData.lock, the same lock Alert.addAlert uses. Any exception, including a
 * badly formed timestamp parameter, is printed and the command is dropped.
 */
package com.synonix.glueanalyzerccforstick;

import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.lib.EsyOneNetMqttClient;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.EsyWifiUtils;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MqttCmdHandler {
    public static void process(EsyOneNetMqttClient.EsyMqttCmd cmd) {
        try {
            if (cmd.isSame("capAnalyzer", "query", "analysisResult", "last")) { // 从最新开始读取
                long timeStamp = 0;
                // The optional first parameter is a timestamp in the shown pattern, read in the
                // default time zone; without it the threshold is 0, so any result with a positive
                // time qualifies.
                if (cmd.params.length > 0) timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(cmd.params[0]).getTime();
                AnalysisResult result = GlobalData.currentAnalysisResult;
                InetAddress ip = EsyUtils.getLocalHostLANAddress();
                // The LAN address is written into the shared current result object itself, so it
                // stays set for anything else that reads it.
                if (ip != null && result != null) result.ip = ip.getHostAddress();
                // Only a result newer than the caller's timestamp is posted, so repeating the
                // query with the last received time sends nothing until a new result arrives.
                if (result != null && result.timeStamp > timeStamp) {
                    MqttData mqttData = new MqttData("analysisResult", result.timeStamp, result);
                    EsyUtils.doPost(GlobalConst.DEVICE_DATA_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                }
            } else if (cmd.isSame("capAnalyzer", "query", "analysisResult", "specified")) { // 读取指定时间的数据
                long timeStamp = 0;
                if (cmd.params.length > 0) timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(cmd.params[0]).getTime();
                synchronized (GlobalData.lock) {
                    for (Alert a : GlobalData.alertList) {
                        // Matching needs exact millisecond equality between the alert time and the
                        // parsed parameter; alertList is searched before lockedAlertList and the
                        // first hit ends the command.
                        if (a.time == timeStamp && a.getResult() != null) {
                            InetAddress ip = EsyUtils.getLocalHostLANAddress();
                            if (ip != null) a.getResult().ip = ip.getHostAddress();
                            MqttData mqttData = new MqttData("analysisResult", a.getResult().timeStamp, a.getResult());
                            EsyUtils.doPost(GlobalConst.DEVICE_DATA_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                            return;
                        }
                    }
                    for (Alert a : GlobalData.lockedAlertList) {
                        if (a.time == timeStamp && a.getResult() != null) {
                            MqttData mqttData = new MqttData("analysisResult", a.getResult().timeStamp, a.getResult());
                            EsyUtils.doPost(GlobalConst.DEVICE_DATA_POST_URL, EsyUtils.compress(EsyUtils.om.writeValueAsString(mqttData).getBytes("utf-8")), false);
                            return;
                        }
                    }
                }
            } else if (cmd.isSame("capAnalyzer", "query", "alert")) { // 传输指定时间以来的错误
                long timeStamp = 0;
                if (cmd.params.length > 0) timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(cmd.params[0]).getTime();
                synchronized (GlobalData.lock) {
                    EsyOneNetMqttClient.DataStreamType1 dsType1 = new EsyOneNetMqttClient.DataStreamType1();
                    EsyOneNetMqttClient.DataStreamType1.DataStream ds = new EsyOneNetMqttClient.DataStreamType1.DataStream();
                    dsType1.datastreams.add(ds);
                    ds.id = "alert";
                    // addAlert inserts at index 0, so walking from the end visits alerts oldest
                    // first and the data points come out in time order; only alerts strictly after
                    // the parameter are included.
                    for (int i = GlobalData.alertList.size() - 1; i >= 0; i--) {
                        Alert a = GlobalData.alertList.get(i);
                        if (a.time > timeStamp) {
                            EsyOneNetMqttClient.DataStreamType1.DataPoint dp = new EsyOneNetMqttClient.DataStreamType1.DataPoint();
                            dp.at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(a.time));
                            dp.value = a;
                            ds.datapoints.add(dp);
                        }
                    }
                    // Nothing is reported when no alert is newer than the threshold.
                    if (!ds.datapoints.isEmpty()) {
                        GlobalData.mqttClient.report1(dsType1, 0, null);
                    }
                }
            }  else if (cmd.isSame("capAnalyzer", "query", "output", "current")) { // 上报当前产出数据
                long timeStamp = System.currentTimeMillis();
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = dayFormat.format(new Date(timeStamp));
                synchronized (GlobalData.lock) {
                    OutputData outputData = GlobalData.currentOutputData;
                    // This stamps the shared current output object itself, not a copy.
                    outputData.timeStamp = timeStamp;
                    // Each history entry whose calendar day, in the default time zone, matches
                    // today is merged in, and merge's return value becomes the running total;
                    // entries from other days are skipped.
                    for (OutputData data : GlobalData.historyOutputDataList) {
                        // today's history entries are added to the current output
                        if (dayFormat.format(new Date(data.timeStamp)).equals(date)) outputData = data.merge(outputData);
                    }
                    GlobalData.mqttClient.report2("output.current", outputData, 0, timeStamp, null);
                }
            } else if (cmd.isSame("wifi", "connect")) {
                // With fewer than two parameters the command is ignored; the first two are passed
                // to addNetwork as a WPA network.
                if (cmd.params.length < 2) return;
                EsyWifiUtils.addNetwork(cmd.params[0], cmd.params[1], EsyWifiUtils.TYPE_WPA);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Envelope for HTTP uploads; device id and auth are copied from GlobalData when each instance
     * is built, so later changes to those globals do not alter an existing instance.
     */
    public static class MqttData {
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
}
