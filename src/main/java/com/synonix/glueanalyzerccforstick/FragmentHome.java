/*
 * Main live-production screen. It shows the current preset, output, qualified rate, waste counts
 * and the current glue amount against the standard. It also offers switches for a timed manual
 * reject pulse, for turning reject on or off behind a confirm box, and for starting calibration.
 * refresh reads GlobalData and reposts itself on a Handler every GlobalData.refreshInterval, and
 * it also runs whenever the ADC device reports a new analysis result. Calibration-end and
 * sample-active callbacks update the calibration switch and the title. Each switch has a wider
 * "space" view whose tap toggles the switch only while it is enabled.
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
import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.data.HistoryCheckPoint;
import com.synonix.glueanalyzerccforstick.data.OutputData;
import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.hardware.EsyGpioOut;

public class FragmentHome extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, MainActivity.OnSampleActiveCheckListener, EsyAdcDevice.OnCalibrationEndListener {

    private TextView textViewPresetName;
    private TextView textViewOutput;
    private TextView textViewQualifiedRate;
    private TextView textViewWaste;
    private TextView textViewTooMuchGlue;
    private TextView textViewTooLittleGlue;
    private TextView textViewCurGlueAmount;
    private Switch switchManualReject;
    private Switch switchRejectEnable;
    private TextView textViewRejectEnableText;

    /**
     * True means the next change to the reject switch came from the user and must be confirmed
     * first; false means the change comes from the confirm box's OK and should be applied.
     */
    private boolean showRejectEnableChangePrompt = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        onSampleActiveCheck();

        view.findViewById(R.id.buttonClearWaste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBox.show(getResources().getString(R.string.clear_waste_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int result) {
                        if (result == MessageBox.RESULT_OK) {
                            // Current waste is cleared only after the user confirms with OK.
                            OutputData.clearCurrentWaste();
                        }
                    }
                });
            }
        });
        view.findViewById(R.id.buttonClearOutput).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing output needs at least one shift-end check point; without one a message
                // is shown and nothing changes.
                if (GlobalData.historyCheckPointList.isEmpty()) {
                    MessageBox.show(getResources().getString(R.string.set_shift_end_first), MessageBox.MODE_OK, null);
                    return;
                }

                // The clear uses the check point timestamp worked out from the previous
                // lastTickTime. The success message is posted to the UI thread and dropped if the
                // fragment has been detached by then.
                OutputData.clearCurrentOutputList(HistoryCheckPoint.getCurrentCheckPointTimeStamp(GlobalData.lastTickTime), new EsyLocalFile.OnSaveCallback() {
                    @Override
                    public void onSuccess() {
                        EsyUtils.app.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                MessageBox.show(getResources().getString(R.string.save_success), MessageBox.MODE_OK, null);
                            }
                        });
                    }

                    @Override
                    public void onError() {

                    }
                });

                // Updated after the clear call, so the call above still used the previous tick
                // time.
                GlobalData.lastTickTime = System.currentTimeMillis();
            }
        });

        textViewPresetName = view.findViewById(R.id.textViewPresetName);
        textViewOutput = view.findViewById(R.id.textViewOutput);
        textViewQualifiedRate = view.findViewById(R.id.textViewQualifiedRate);
        textViewWaste = view.findViewById(R.id.textViewWaste);
        textViewTooMuchGlue = view.findViewById(R.id.textViewTooMuchGlue);
        textViewTooLittleGlue = view.findViewById(R.id.textViewTooLittleGlue);
        textViewCurGlueAmount = view.findViewById(R.id.textViewCurGlueAmount);
        switchManualReject = view.findViewById(R.id.switchManualReject);
        // The layout may not contain the manual reject switch; its whole setup, including
        // spaceManualReject, is skipped when it does not.
        if (switchManualReject != null) {
            // The pulse expiry lives in GlobalData, so a re-created view shows the switch checked
            // and disabled while a pulse is still running, and enabled and unchecked after it
            // ends.
            switchManualReject.setEnabled(System.currentTimeMillis() >= GlobalData.manualRejectExpiredTime);
            switchManualReject.setChecked(System.currentTimeMillis() < GlobalData.manualRejectExpiredTime);
            switchManualReject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Only checking acts: it pushes a PWM event of the fixed duration, locks
                        // the switch, and records the expiry that refresh() later uses to
                        // re-enable and uncheck it.
                        GlobalData.gpioOutRejectSolenoidValve.pushEvent(new EsyGpioOut.GpioOutEventPwm(GlobalConst.MANUAL_REJECT_SOLENOID_VALVE_DURATION, GlobalConst.MANUAL_REJECT_SOLENOID_VALVE_DURATION, false), true);
                        switchManualReject.setEnabled(false);
                        GlobalData.manualRejectExpiredTime = System.currentTimeMillis() + GlobalConst.MANUAL_REJECT_SOLENOID_VALVE_DURATION;
                    }
                }
            });

            spaceManualReject = view.findViewById(R.id.spaceManualReject);
            spaceManualReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the switch is disabled, because calling setChecked
                    // would change it even then.
                    if (!switchManualReject.isEnabled()) {
                        return;
                    }
                    switchManualReject.setChecked(!switchManualReject.isChecked());
                }
            });
        }
        switchRejectEnable = view.findViewById(R.id.switchRejectEnable);
        // The initial state is set before the listener is attached, so restoring it does not raise
        // the confirm prompt.
        switchRejectEnable.setChecked(GlobalData.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);
        textViewRejectEnableText = view.findViewById(R.id.textViewRejectEnableText);
        refreshRejectEnable();

        spaceRejectEnable = view.findViewById(R.id.spaceRejectEnable);
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchRejectEnable.isEnabled()) {
                    return;
                }
                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        switchCalibration = view.findViewById(R.id.switchCalibration);
        // While calibrationRemain is above 0 the switch stays checked and disabled;
        // onCalibrationEnd resets it.
        switchCalibration.setEnabled(GlobalData.calibrationRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationRemain > 0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Disabled as soon as calibration starts, so it cannot be unchecked midway.
                    switchCalibration.setEnabled(false);
                    GlobalData.calibrationStart();
                }
            }
        });
        spaceCalibration = view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchCalibration.isEnabled()) {
                    return;
                }
                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        // Starts the periodic refresh loop. Listeners are registered only after all views are
        // looked up, because their callbacks call refresh, which uses textViewCurGlueAmount
        // without a null check.
        refresh();
        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);

        return view;
    }

    /**
     * Two-pass confirm. For example, a user turning reject on first reverts the switch to off,
     * with the listener detached so the revert does not fire again, and the prompt appears. OK
     * clears the flag and sets the switch on, which re-enters here and applies the change: it
     * stores rejectEnabled, updates the valve display and label, and resets the flag. Turning
     * reject off also adds a TYPE_REJECT_DISABLED alert. Cancel leaves the switch reverted and
     * nothing applied.
     */
    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if (!showRejectEnableChangePrompt) {
                GlobalData.rejectEnabled = isChecked;
                GlobalData.displayRejectSolenoidValveEnable();
                refreshRejectEnable();
                showRejectEnableChangePrompt = true;
                if (!isChecked) {
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
                }
            } else {
                final boolean promptIsChecked = isChecked;
                switchRejectEnable.setOnCheckedChangeListener(null);
                switchRejectEnable.setChecked(!isChecked);
                switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

                MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View view, int result) {
                        if (result == MessageBox.RESULT_OK) {
                            showRejectEnableChangePrompt = false;
                            switchRejectEnable.setChecked(promptIsChecked);
                        }
                    }
                });
            }
        }
    };

    public void refreshRejectEnable() {
        // The label reads the "reject" text followed by on or off, taken from
        // GlobalData.rejectEnabled.
        textViewRejectEnableText.setText(getText(R.string.reject).toString() + " " + getResources().getString(GlobalData.rejectEnabled ? R.string.on : R.string.off));
    }

    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public void refresh() {
        // Removing any pending run first keeps exactly one refresh queued, even when result
        // callbacks call refresh between timer ticks.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

        // These text views may be absent from the layout, so each is updated only when found.
        if (textViewPresetName != null) {
            textViewPresetName.setText(GlobalData.currentAnalysisSettings.name);
        }

        if (textViewOutput != null) {
            textViewOutput.setText(String.valueOf(GlobalData.currentOutputData.output));
        }

        if (textViewQualifiedRate != null) {
            textViewQualifiedRate.setText(String.format("%.2f%%", GlobalData.currentOutputData.getQualifiedRate()));
        }

        if (textViewWaste != null) {
            textViewWaste.setText(String.valueOf(GlobalData.currentOutputData.getWaste()));
        }

        if (textViewTooMuchGlue != null) {
            textViewTooMuchGlue.setText(String.valueOf(GlobalData.currentOutputData.wasteTooMuchGlue));
        }

        if (textViewTooLittleGlue != null) {
            textViewTooLittleGlue.setText(String.valueOf(GlobalData.currentOutputData.wasteTooLittleGlue));
        }

        int curGlueAmount = analysisResult.getCurGlueAmount();
        // Offset is the current glue amount minus the standard. The status colour marks it out of
        // range when it is above the upper tolerance or below minus the lower tolerance. E.g.
        // standard 100, current 108 and upper tolerance 5 give offset 8 > 5, shown as "108(+8)". A
        // zero offset shows "+0" and a negative one keeps its own minus sign.
        int offset = curGlueAmount - GlobalData.currentAnalysisSettings.stdGlueAmount;

        textViewCurGlueAmount.setTextColor(GlobalData.getStatusTextColor(offset > GlobalData.currentAnalysisSettings.glueUpperTolerance || offset < -GlobalData.currentAnalysisSettings.glueLowerTolerance));
        textViewCurGlueAmount.setText(String.format("%d(%s)", curGlueAmount, offset >= 0 ? "+" + offset : String.valueOf(offset)));

        // Ends a manual reject once its expiry has passed by re-enabling and unchecking the
        // switch; the uncheck does nothing in its listener, which acts only on checking.
        if (switchManualReject != null && System.currentTimeMillis() >= GlobalData.manualRejectExpiredTime && switchManualReject.isChecked()) {
            switchManualReject.setEnabled(true);
            switchManualReject.setChecked(false);
        }

        refreshTitle();

        // Reschedules itself, so refresh repeats until onDestroy removes the pending run.
        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.home) + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onAnalysisResultAvailable() {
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

    @Override
    public void onSampleActiveCheck() {
        if (!isAdded()) {
            return;
        }

        refreshTitle();
    }

    /**
     * Assigned in onCreateView; the space views are the wider tap areas that toggle their
     * switches.
     */
    private Switch switchCalibration;
    private TextView spaceManualReject;
    private TextView spaceRejectEnable;
    private TextView spaceCalibration;

    @Override
    public void onCalibrationEnd() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the device and MainActivity, and cancels the queued refresh so the
        // handler does not call refresh after destruction.
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);
        handler.removeCallbacks(refreshRunnable);
    }
}
