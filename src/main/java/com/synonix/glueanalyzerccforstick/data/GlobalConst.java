/*
 * Shared constants: network and device timeouts in milliseconds, list size limits, service
 * endpoints, pin names and screen design metrics.
 */
package com.synonix.glueanalyzerccforstick.data;

public class GlobalConst {
    public static final int HTTP_CONNECT_TIMEOUT = 5000; // ms
    public static final int HTTP_READ_TIMEOUT = 5000;

    public static final long MICROWAVE_COM_TIMEOUT = 4000; // ms
    public static final int MQTT_RECONNECT_INTERVAL = 3000; // ms

    public static final long MANUAL_REJECT_SOLENOID_VALVE_DURATION = 1000; // ms
    public static final long MAT_STOP_SIGNAL_DURATION = 2000; // ms
    public static final long ALERT_INDICATOR_SHOW_DURATION = 2000; // ms
    public static final long ALERT_SHOW_DURATION = 2000; // ms

    public static final int HISTORY_OUTPUT_DATA_MAX = 100;
    /**
     * Alert.addAlert trims the list when its size reaches this value, so at most 99 alerts are
     * kept.
     */
    public static final int ALERT_MAX = 100;
    public static final int PRESET_MAX = 20;

    public static final String PACKAGE_NAME = "com.synonix.glueanalyzerccforstick";
    /**
     * MqttCmdHandler posts compressed analysis results to this endpoint.
     */
    public static final String DEVICE_DATA_POST_URL = "https://api.device-cloud.example:8081/device_data_post";
    public static final String VERSION_CHECK_URL = "http://203.0.113.10/iot/glue_analyzer_for_stick/version.json";
    public static final String PROOF_TIME_URL = "http://api.m.taobao.com/rest/api3.do?api=mtop.common.getTimestamp";

    public static final String PIN_OBJ_DETECT = "BCM12";
    public static final String PIN_REJECT_SOLENOID_VALVE = "BCM17";
    public static final String PIN_MAT_STOP = "BCM18";
    public static final String PIN_ALERT_INDICATOR = "BCM4";
    public static final String PIN_REJECT_SOLENOID_VALVE_ENABLE = "BCM23";
    public static final String PIN_DATA_SYNC = "BCM26";

    public static final int DESIGN_WIDTH = 0;
    public static final int DESIGN_HEIGHT = 768;
    public static final float DESIGN_DENSITY = 1.5f;
}
