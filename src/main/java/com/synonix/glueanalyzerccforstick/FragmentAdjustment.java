/*
 * Shows the latest process time and sample interval from GlobalData and keeps the title saying
 * whether the machine is running. refresh updates the views and re-posts itself after
 * GlobalData.refreshInterval. It also runs early whenever the ADC device reports a new analysis
 * result, while sample-active checks from MainActivity update only the title. Listeners are added
 * in onCreateView and removed, together with any pending refresh, in onDestroy.
 */
package com.synonix.glueanalyzerccforstick;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;

public class FragmentAdjustment extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, MainActivity.OnSampleActiveCheckListener {
    private TextView textViewProcessTime;
    private TextView textViewSampleInterval;

    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adjustment, container, false);

        textViewProcessTime = view.findViewById(R.id.textViewProcessTime);
        textViewSampleInterval = view.findViewById(R.id.textViewSampleInterval);

        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextStdEncoder);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextRejectAmount);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextRejectDelaySkip);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextMatStopThreshold);

        refresh();

        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);

        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        return view;
    }

    public void refresh()
    {
        // Removing the pending run before posting keeps a single refresh loop, even when a result
        // event triggers an extra refresh.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

        if (textViewProcessTime != null)
            textViewProcessTime.setText(String.valueOf(analysisResult.processTime));

        if (textViewSampleInterval != null)
            textViewSampleInterval.setText(String.valueOf(analysisResult.sampleInterval));

        refreshTitle();

        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    @Override
    public void onAnalysisResultAvailable() {
        // Moves to the UI thread before touching views and skips the refresh once the fragment is
        // no longer added.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                refresh();
            }
        });
    }

    /**
     * The title reads stop once the current time has reached GlobalData.sampleActiveExpiredTime,
     * and start before that.
     */
    public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.adjustment) + GlobalData.getLockedResultTitle() + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onSampleActiveCheck() {
        // getResources fails on a fragment that is not attached, so a late callback returns early.
        if (!isAdded()) {
            return;
        }

        refreshTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);

        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);

        handler.removeCallbacks(refreshRunnable);
    }
}
