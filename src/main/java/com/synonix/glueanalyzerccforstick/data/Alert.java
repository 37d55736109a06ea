/*
 * Records a detected fault with its time, category code and numeric parameters. It keeps a
 * bounded, newest-first list in GlobalData.alertList and shows each new alert's text on the main
 * activity. The attached analysis result is excluded from JSON, so only the alert's own fields are
 * serialized.
 */
package com.synonix.glueanalyzerccforstick.data;

import com.synonix.glueanalyzerccforstick.MainActivity;
import com.synonix.glueanalyzerccforstick.R;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;

public class Alert {
    public static final int TYPE_NONE = -1;
    public static final int TYPE_TOO_MUCH_GLUE = 100;
    public static final int TYPE_TOO_LITTLE_GLUE = 101;
    public static final int TYPE_WRONG_LENGTH = 102;
    public static final int TYPE_DATA_OVERFLOW = 10;
    public static final int TYPE_REJECT_DISABLED = 31;

    public long time;
    public int category = TYPE_NONE;
    public ArrayList<Long> params = new ArrayList<>();
    private AnalysisResult result;

    public Alert(int category, long time) {
        this.category = category;
        this.time = time;
    }

    public static void addAlert(int category) {
        addAlert(new Alert(category, System.currentTimeMillis()));
    }

    /**
     * Inserts at the front under GlobalData.lock and drops the oldest entry once the size reaches
     * ALERT_MAX, so with 100 the list never stays above 99. The on-screen text is posted to the UI
     * thread after the lock is released, and this needs EsyUtils.app to be a MainActivity.
     */
    public static void addAlert(final Alert alert) {
        synchronized (GlobalData.lock) {
            GlobalData.alertList.add(0, alert);
            if (GlobalData.alertList.size() >= GlobalConst.ALERT_MAX) {
                GlobalData.alertList.remove(GlobalData.alertList.size() - 1);
            }
        }
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)EsyUtils.app).setAlert(alert.toString());
            }
        });
    }

    public static void clearAlert() {
        synchronized (GlobalData.lock) {
            GlobalData.alertList.clear();
        }
    }

    /**
     * For data overflow alerts the result's sample rate is appended to params, where toString
     * reads it as the first parameter; that category therefore needs this call before its text is
     * built.
     */
    public void setResult(AnalysisResult result) {
        this.result = result;
        if (this.category == TYPE_DATA_OVERFLOW) {
            this.params.add((long) result.curSampleRate);
        }
    }

    @JsonIgnore
    public AnalysisResult getResult() {
        return result;
    }

    @Override
    @JsonIgnore
    public String toString() {
        // Unknown categories give an empty string, as TYPE_NONE does.
        switch (category) {
            case TYPE_NONE:
                return "";
            case TYPE_TOO_MUCH_GLUE:
                return EsyUtils.app.getString(R.string.too_much_glue);
            case TYPE_TOO_LITTLE_GLUE:
                return EsyUtils.app.getString(R.string.too_little_glue);
            case TYPE_WRONG_LENGTH:
                return EsyUtils.app.getString(R.string.wrong_length);
            case TYPE_DATA_OVERFLOW:
                return String.format(EsyUtils.app.getString(R.string.alert_data_overflow), params.get(0));
            case TYPE_REJECT_DISABLED:
                return EsyUtils.app.getString(R.string.alert_reject_disabled);
        }
        return "";
    }
}
