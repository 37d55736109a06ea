/*
 * Shows the oscilloscope trace of the current analysis result, together with the standard and
 * current glue amounts, a reject on/off switch and a calibration switch. refresh() redraws
 * everything and re-posts itself on a Handler every GlobalData.refreshInterval ms. The ADC
 * device's result callback also calls refresh(), hopping to the UI thread first. onCreateView
 * registers the fragment with the ADC device and MainActivity, and onDestroy unregisters it and
 * cancels the pending refresh. Changes to the reject switch are written to
 * GlobalData.rejectEnabled only after the user confirms an OK/Cancel prompt.
 */
package com.synonix.glueanalyzerccforstick;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.synonix.glueanalyzerccforstick.data.Alert;
import com.synonix.glueanalyzerccforstick.data.AnalysisResult;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;

public class FragmentOscilloscope extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, MainActivity.OnSampleActiveCheckListener, EsyAdcDevice.OnCalibrationEndListener {
    private ViewOscilloscope viewOscilloscope;
    public TextView textViewCheckDataX;
    public TextView textViewCheckDataY;
    private TextView textViewAxisXMax;
    public TextView textViewStdGlueAmount;
    public TextView textViewCurGlueAmount;
    /**
     * When true, the next reject-switch change is a user request that must be confirmed. When
     * false, the change comes from a confirmed prompt and is applied directly.
     */
    private boolean showRejectEnableChangePrompt = true;
    private Switch switchRejectEnable;
    private Switch switchCalibration;
    private TextView textViewRejectEnableText;
    private TextView spaceRejectEnable;
    private TextView spaceCalibration;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * refreshRunnable runs on that thread.
     */
    private Handler handler=new Handler();
    private Runnable refreshRunnable=new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Two-pass flow. The first change reverts the switch and shows the prompt. OK sets the flag to
     * false and re-checks the switch, so this listener runs again and takes the apply branch.
     * Cancel leaves the switch reverted.
     */
    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!showRejectEnableChangePrompt){
                GlobalData.rejectEnabled=isChecked;
                GlobalData.displayRejectSolenoidValveEnable();
                refreshRejectEnable();
                // The flag is restored here so that the next user change prompts again.
                showRejectEnableChangePrompt=true;
                if(!isChecked){
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
                }
            }else{
                final boolean promptIsChecked=isChecked;
                // The listener is detached while the switch is reverted. Otherwise the revert
                // would re-enter this listener and open a second prompt.
                switchRejectEnable.setOnCheckedChangeListener(null);
                switchRejectEnable.setChecked(!isChecked);
                switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

                MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View v, int result) {
                        // On OK the flag is cleared first, so this setChecked comes back
                        // through the listener on the apply branch.
                        if(result==MessageBox.RESULT_OK){
                            showRejectEnableChangePrompt=false;
                            switchRejectEnable.setChecked(promptIsChecked);
                        }
                    }
                });
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oscilloscope, container, false);


        // This only updates the activity title, so it can run before any view field is assigned.
        onSampleActiveCheck();

        textViewAxisXMax=view.findViewById(R.id.textViewAxisXMax);

        textViewCheckDataX=view.findViewById(R.id.textViewCheckDataX);
        // The check labels stay hidden until the oscilloscope reports a checked point.
        textViewCheckDataX.setVisibility(View.INVISIBLE);
        textViewCheckDataY=view.findViewById(R.id.textViewCheckDataY);
        textViewCheckDataY.setVisibility(View.INVISIBLE);

        textViewStdGlueAmount=view.findViewById(R.id.textViewStdGlueAmount);
        textViewCurGlueAmount=view.findViewById(R.id.textViewCurGlueAmount);

        viewOscilloscope=view.findViewById(R.id.viewOscilloscope);
        // The X label's position is scaled by settings.glueLength, so it only makes sense for a
        // result that carries settings.
        viewOscilloscope.onCheckDataChangedListener=new ViewOscilloscope.OnCheckDataChangedListener() {
            @Override
            public void onCheckDataChanged(float dataX, float dataY) {
                AnalysisResult analysisResult= GlobalData.getCurrentAnalysisResult();
                // A negative dataX means no point is checked; hideCheckedData uses -1 for this.
                if(dataX>=0) {
                    textViewCheckDataX.setVisibility(View.VISIBLE);
                    textViewCheckDataX.setText(String.format("%.2f", dataX)+EsyUtils.app.getResources().getString(R.string.millimeter));
                    // Millimetres are scaled across the view width by glueLength; e.g. width 800
                    // px, glueLength 200, dataX 50 puts the label 200 px right of the view's left
                    // edge.
                    textViewCheckDataX.setX(viewOscilloscope.getX() + viewOscilloscope.getWidth() * dataX / analysisResult.settings.glueLength);
                    textViewCheckDataY.setVisibility(View.VISIBLE);
                    textViewCheckDataY.setText(String.valueOf((int)dataY));
                    // Samples run 0..4095 from the bottom to the top edge; e.g. height 400, dataY
                    // 1024 gives (4095-1024)*400/4095, about 300 px below the top.
                    textViewCheckDataY.setY(viewOscilloscope.getY() + (4095.0F - dataY) * viewOscilloscope.getHeight() / 4095.0F);
                }else{
                    textViewCheckDataX.setVisibility(View.INVISIBLE);
                    textViewCheckDataY.setVisibility(View.INVISIBLE);
                }
            }
        };

        // The initial state is set before the listener is attached, so it triggers no prompt.
        switchRejectEnable=view.findViewById(R.id.switchRejectEnable);
        switchRejectEnable.setChecked(GlobalData.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
        textViewRejectEnableText=view.findViewById(R.id.textViewRejectEnableText);

        spaceRejectEnable=view.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap area goes through setChecked, so the reject prompt still appears. A
                // disabled switch ignores the tap.
                if(!switchRejectEnable.isEnabled())return;
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });
        refreshRejectEnable();

        switchCalibration=view.findViewById(R.id.switchCalibration);
        // The switch is enabled only when no calibration remains, and it shows checked while one
        // is still running.
        switchCalibration.setEnabled(GlobalData.calibrationRemain==0);
        switchCalibration.setChecked(GlobalData.calibrationRemain>0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking starts a calibration. The switch is disabled until
                // onCalibrationEnd enables and unchecks it. The unchecked branch does nothing, so
                // that reset starts nothing.
                if(isChecked){
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });

        spaceCalibration=view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!switchCalibration.isEnabled())return;
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        // These three registrations are undone in onDestroy.
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        // The first refresh starts the self-rescheduling refresh loop.
        refresh();

        return view;
    }

    /**
     * -1 is the "no point checked" marker, matching the negative-dataX test in the check listener.
     */
    public void hideCheckedData(){
        textViewCheckDataX.setVisibility(View.INVISIBLE);
        textViewCheckDataY.setVisibility(View.INVISIBLE);
        viewOscilloscope.checkDataX=-1;
        viewOscilloscope.invalidate();
    }

    public void refresh(){
        // Cancelling the pending tick first keeps exactly one refresh queued, even when the device
        // callback calls refresh between timer ticks.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult=GlobalData.getCurrentAnalysisResult();
        // With sampling inactive, the X axis spans one refresh interval in ms. Otherwise it spans
        // the glue length in mm.
        if(analysisResult.adcSampleActive==0){
            textViewCheckDataX.setVisibility(View.INVISIBLE);
            textViewCheckDataY.setVisibility(View.INVISIBLE);
            textViewAxisXMax.setText(GlobalData.refreshInterval+EsyUtils.app.getResources().getString(R.string.millisecond));
        }else{
            textViewAxisXMax.setText(analysisResult.settings.glueLength+EsyUtils.app.getResources().getString(R.string.millimeter));
        }
        textViewStdGlueAmount.setText(String.valueOf(GlobalData.currentAnalysisSettings.stdGlueAmount));

        int curGlueAmount=analysisResult.getCurGlueAmount();
        // The flag is true when the amount falls outside the tolerance band. For example, with std
        // 100, upper 10 and lower 5: 112 gives diff 12 > 10 (out), 96 gives diff -4, not below -5
        // (in).
        int curGlueDiff=curGlueAmount-GlobalData.currentAnalysisSettings.stdGlueAmount;
        textViewCurGlueAmount.setTextColor(GlobalData.getStatusTextColor(curGlueDiff>GlobalData.currentAnalysisSettings.glueUpperTolerance || curGlueDiff<-GlobalData.currentAnalysisSettings.glueLowerTolerance));
        textViewCurGlueAmount.setText(String.valueOf(curGlueAmount));

        viewOscilloscope.invalidate();

        refreshTitle();

        // Re-posting here makes refresh periodic. onDestroy removes the pending callback.
        handler.postDelayed(refreshRunnable,GlobalData.refreshInterval);
    }

    @Override
    public void onAnalysisResultAvailable() {
        // The device may call back off the UI thread. isAdded skips the refresh once the fragment
        // is detached, since refresh uses getResources.
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()){
                    return;
                }
                refresh();
            }
        });
    }

    /**
     * The title shows "machine stop" once the current time reaches
     * GlobalData.sampleActiveExpiredTime, and "machine start" before that.
     */
    public void refreshTitle(){
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.oscilloscope)+
                GlobalData.getLockedResultTitle()+
                " - "+
                getResources().getString(System.currentTimeMillis()>=GlobalData.sampleActiveExpiredTime?R.string.machine_stop:R.string.machine_start));
    }

    public void refreshRejectEnable(){
        textViewRejectEnableText.setText(getText(R.string.reject).toString()+" "+getResources().getString(GlobalData.rejectEnabled?R.string.on:R.string.off));
    }

    @Override
    public void onSampleActiveCheck() {
        // refreshTitle calls getResources, which throws when the fragment is not attached.
        if(!isAdded()){
            return;
        }
        refreshTitle();
    }

    @Override
    public void onCalibrationEnd() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isAdded()){
                    return;
                }
                // Unchecking here reaches the listener with isChecked false, so no new calibration
                // starts.
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
                refresh();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dropping every listener and the queued refresh stops callbacks from reaching this
        // destroyed fragment's views.
        viewOscilloscope.onCheckDataChangedListener=null;

        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);
        handler.removeCallbacks(refreshRunnable);
    }
}
