/*
 * Holds one analysis pass: the raw sample buffer, timing figures, the settings used and the first
 * alert raised, serialized as JSON for uploads.
 */
package com.synonix.glueanalyzerccforstick.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AnalysisResult {
    public int versionCode = GlobalData.versionCode;
    public int alert = Alert.TYPE_NONE;

    public long timeStamp;
    public int timeElapsedFromObjDetect;
    public String ip;

    public int processTime;
    public int sampleInterval;
    public int curSampleRate = 0;
    public int adcSampleActive;
    public int[] adcSampleDataList;
    public AnalysisSettings settings = null;

    /**
     * Only the first alert is kept; once it is set, later calls leave it unchanged.
     */
    public void setAlert(int alert) {
        if (this.alert == Alert.TYPE_NONE)
            this.alert = alert;
    }

    @JsonIgnore
    public int getCurGlueAmount() {
        // Average of the samples, summed in a long so large buffers cannot overflow an int, then
        // truncated, e.g. 100 and 101 give 100; a null or empty buffer gives 0.
        if (adcSampleDataList == null || adcSampleDataList.length == 0) return 0;
        long ret = 0;
        for (int i = 0; i < adcSampleDataList.length; i++) {
            ret += adcSampleDataList[i];
        }
        return (int)(ret / adcSampleDataList.length);
    }
}
