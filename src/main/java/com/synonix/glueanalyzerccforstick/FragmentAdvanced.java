/*
 * Shows the standard sample rate and glue amount from the current settings next to the live values
 * from the latest analysis result. It also lets the user load or name a preset, switch rejection
 * on or off, and start a calibration. Live values refresh on a self-reposting timer and on each
 * analysis result from the ADC device, while standard values refresh at creation and when
 * calibration ends. Changing rejection goes through a confirmation dialog before
 * GlobalData.rejectEnabled changes, and listeners added in onCreateView are removed in onDestroy.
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
import com.synonix.glueanalyzerccforstick.data.AnalysisSettings;
import com.synonix.glueanalyzerccforstick.data.GlobalConst;
import com.synonix.glueanalyzerccforstick.data.GlobalData;
import com.synonix.glueanalyzerccforstick.device.EsyAdcDevice;
import com.synonix.lib.EsyUtils;
import com.synonix.lib.ui.EsyEditText;

public class FragmentAdvanced extends Fragment implements EsyAdcDevice.OnAnalysisResultAvailableListener, MainActivity.OnSampleActiveCheckListener, EsyAdcDevice.OnCalibrationEndListener {
    private TextView textViewStdSampleRate, textViewStdGlueAmount;
    private TextView textViewCurSampleRate, textViewCurGlueAmount;
    public EsyEditText editTextPresetName;
    private TextView textViewRejectEnableText;
    private TextView spaceRejectEnable, spaceCalibration;
    private Switch switchRejectEnable;
    private Switch switchCalibration;

    private Handler handler = new Handler();
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * While true, a switch change is reverted and a confirmation dialog is shown; it is cleared
     * only for the change re-applied after OK and set back once that change is stored.
     */
    private boolean showRejectEnableChangePrompt = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced, container, false);

        textViewStdGlueAmount = view.findViewById(R.id.textViewStdGlueAmount);
        textViewCurGlueAmount = view.findViewById(R.id.textViewCurGlueAmount);

        textViewStdSampleRate = view.findViewById(R.id.textViewStdSampleRate);
        textViewCurSampleRate = view.findViewById(R.id.textViewCurSampleRate);

        view.findViewById(R.id.buttonPresetLoad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)EsyUtils.app).showFragmentPreset();
            }
        });

        editTextPresetName = view.findViewById(R.id.editTextPresetName);
        // Finishing the name edit saves the current settings through GlobalData and then checks
        // the result by name.
        editTextPresetName.setOnEditTextDoneListener(new EsyEditText.OnEditTextDoneListener() {
            @Override
            public void onEditTextDone(EsyEditText v, String text) {
                GlobalData.saveCurrentSettings();

                // A name lookup that finds nothing after saving means the preset was not stored;
                // this is reported as too many presets, with the limit in the message.
                if (AnalysisSettings.getByName(GlobalData.currentAnalysisSettings.name, false) == null) {
                    MessageBox.show(String.format(EsyUtils.app.getString(R.string.too_much_preset), GlobalConst.PRESET_MAX));
                }
            }
        });

        switchRejectEnable = view.findViewById(R.id.switchRejectEnable);
        // Set before the listener is attached, so restoring the stored state does not raise the
        // confirmation prompt.
        switchRejectEnable.setChecked(GlobalData.rejectEnabled);
        switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

        textViewRejectEnableText = view.findViewById(R.id.textViewRejectEnableText);

        spaceRejectEnable = view.findViewById(R.id.spaceRejectEnable);
        // A tap on spaceRejectEnable flips the switch, going through the same prompt, but only
        // while the switch is enabled.
        spaceRejectEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchRejectEnable.isEnabled())
                    return;

                switchRejectEnable.setChecked(!switchRejectEnable.isChecked());
            }
        });

        switchCalibration = view.findViewById(R.id.switchCalibration);
        // The switch can be turned on only while no calibration is running (calibrationRemain is
        // 0) and shows as on while one is. Both are set before the listener is attached, so no
        // calibration starts here.
        switchCalibration.setEnabled(GlobalData.calibrationRemain == 0);
        switchCalibration.setChecked(GlobalData.calibrationRemain > 0);
        switchCalibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning on acts: it locks the switch and starts calibration. Turning off,
                // including the reset in onCalibrationEnd, does nothing here.
                if (isChecked) {
                    switchCalibration.setEnabled(false);

                    GlobalData.calibrationStart();
                }
            }
        });

        spaceCalibration = view.findViewById(R.id.spaceCalibration);
        spaceCalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!switchCalibration.isEnabled())
                    return;

                switchCalibration.setChecked(!switchCalibration.isChecked());
            }
        });

        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextSampleFactor);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextGlueLength);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextGlueUpperTolerance);
        GlobalData.prepareEditBoxDoneSave(view, R.id.editTextGlueLowerTolerance);

        refreshRejectEnable();
        refreshStd();
        refresh();

        GlobalData.adcDevice.addAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.addCalibrationEndListener(this);
        ((MainActivity)EsyUtils.app).addOnSampleActiveCheckListener(this);
        // Called once directly so the title is set without waiting for the first sample-active
        // check.
        onSampleActiveCheck();

        return view;
    }

    private CompoundButton.OnCheckedChangeListener rejectEnableChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            if (showRejectEnableChangePrompt) {
                // revert the switch until the user confirms the change
                switchRejectEnable.setOnCheckedChangeListener(null);
                switchRejectEnable.setChecked(!isChecked);
                switchRejectEnable.setOnCheckedChangeListener(rejectEnableChangeListener);

                MessageBox.show(getResources().getString(R.string.reject_enable_change_prompt), MessageBox.MODE_OKCANCEL, new MessageBox.OnResultListener() {
                    @Override
                    public void onResult(View dialogV, int result) {
                        // OK confirms. Setting the switch again with the flag cleared runs
                        // the else branch, which applies the change and re-arms the prompt. On
                        // cancel the switch stays reverted.
                        if (result == MessageBox.RESULT_OK) {
                            showRejectEnableChangePrompt = false;
                            switchRejectEnable.setChecked(isChecked);
                        }
                    }
                });
            } else {
                // Stores the confirmed state first, because the display call and the label both
                // read it.
                GlobalData.rejectEnabled = isChecked;
                GlobalData.displayRejectSolenoidValveEnable();
                refreshRejectEnable();

                showRejectEnableChangePrompt = true;

                // Only disabling rejection records an alert; enabling adds none.
                if (!isChecked)
                    Alert.addAlert(Alert.TYPE_REJECT_DISABLED);
            }
        }
    };

    public void refreshStd()
    {
        if (textViewStdSampleRate != null)
            textViewStdSampleRate.setText(String.valueOf(GlobalData.currentAnalysisSettings.stdSampleRate));

        if (textViewStdGlueAmount != null) {
            textViewStdGlueAmount.setText(String.valueOf(GlobalData.currentAnalysisSettings.stdGlueAmount));
        }
    }

    public void refresh()
    {
        // Cancelling the pending run first keeps one refresh loop alive, even when result events
        // trigger extra refreshes.
        handler.removeCallbacks(refreshRunnable);

        AnalysisResult analysisResult = GlobalData.getCurrentAnalysisResult();

        if (textViewCurSampleRate != null)
            textViewCurSampleRate.setText(String.valueOf(analysisResult.curSampleRate));

        if (textViewCurGlueAmount != null) {
            textViewCurGlueAmount.setText(String.valueOf(analysisResult.getCurGlueAmount()));
        }

        int curGlueAmount = analysisResult.getCurGlueAmount();
        // The difference decides the colour and the suffix. Standard 100, current 108 and upper
        // tolerance 5 give diff 8 > 5, so the out-of-tolerance flag is passed and the text becomes
        // "108(+8)". Current 97 with lower tolerance 5 gives -3, which is not below -5, so it is
        // within tolerance and shown as "97(-3)".
        int curGlueDiff = curGlueAmount - GlobalData.currentAnalysisSettings.stdGlueAmount;

        textViewCurGlueAmount.setTextColor(GlobalData.getStatusTextColor(curGlueDiff > GlobalData.currentAnalysisSettings.glueUpperTolerance || curGlueDiff < -GlobalData.currentAnalysisSettings.glueLowerTolerance));
        textViewCurGlueAmount.setText(String.format("%d(%s)", curGlueAmount, (curGlueDiff >= 0 ? "+" + String.valueOf(curGlueDiff) : String.valueOf(curGlueDiff))));

        handler.postDelayed(refreshRunnable, GlobalData.refreshInterval);
    }

    public void refreshRejectEnable() {
        textViewRejectEnableText.setText(getText(R.string.reject).toString() + " " + getResources().getString(GlobalData.rejectEnabled ? R.string.on : R.string.off));
    }

    /**
     * Like the adjustment title but without the locked-result part: it reads stop once the current
     * time reaches sampleActiveExpiredTime.
     */
    public void refreshTitle() {
        ((MainActivity)EsyUtils.app).setTitle(getResources().getString(R.string.advanced) + " - " + getResources().getString(System.currentTimeMillis() >= GlobalData.sampleActiveExpiredTime ? R.string.machine_stop : R.string.machine_start));
    }

    @Override
    public void onAnalysisResultAvailable() {
        // Moves to the UI thread and skips the refresh if the fragment has been removed in the
        // meantime.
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
    public void onCalibrationEnd() {
        EsyUtils.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                // Re-enables the switch before unchecking it. Unchecking fires the listener with
                // false, which does nothing, and refreshStd then shows the standard values as they
                // now stand in the current settings.
                switchCalibration.setEnabled(true);
                switchCalibration.setChecked(false);

                refreshStd();
            }
        });
    }


    @Override
    public void onSampleActiveCheck() {
        // getResources needs an attached fragment, so late checks are ignored.
        if (!isAdded()) {
            return;
        }

        refreshTitle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the device and MainActivity and drops the pending refresh, so the timer
        // loop ends with the fragment.
        GlobalData.adcDevice.removeAnalysisResultAvailableListener(this);
        GlobalData.adcDevice.removeCalibrationEndListener(this);

        ((MainActivity)EsyUtils.app).removeOnSampleActiveCheckListener(this);

        handler.removeCallbacks(refreshRunnable);
    }
}
