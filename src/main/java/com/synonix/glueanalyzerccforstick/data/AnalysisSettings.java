/*
 * Describes a named analysis preset and manages the preset list in GlobalData.settingsList. load
 * fills that list from local storage, and save writes it back as a JSON array under the key
 * settingsList. getByName looks a preset up and can hand back a copy for editing. Unknown JSON
 * properties are skipped when reading, so stored data with extra fields still loads.
 */
package com.synonix.glueanalyzerccforstick.data;

import com.synonix.glueanalyzerccforstick.R;
import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalysisSettings implements Cloneable {
    public String name;
    public long modifiedTime;
    public int sampleFactor;
    public int glueLength;
    public int glueUpperTolerance;
    public int glueLowerTolerance;
    public int stdGlueAmount;
    public int stdSampleRate;
    public int rejectAmount;
    public int rejectDelaySkip;
    public int stdEncoder;
    public int matStopThreshold;
    public int microwaveParam;

    /**
     * Returns the first preset whose name equals the argument exactly (case-sensitive), or null.
     * With copy set a clone is returned; all fields are primitives or a String, so editing the
     * copy leaves the stored entry unchanged.
     */
    public static AnalysisSettings getByName(String name, boolean copy) {
        AnalysisSettings ret = null;
        for (AnalysisSettings s : GlobalData.settingsList) {
            if (s.name.compareTo(name) == 0) {
                ret = s;
                break;
            }
        }
        if (copy && ret != null) return (AnalysisSettings)ret.clone();
        else return ret;
    }

    /**
     * A missing or unreadable stored value leaves an empty list rather than null; parse errors are
     * only printed.
     */
    public static void load() {
        String temp = EsyLocalStorage.getItem("settingsList");
        if (temp != null) {
            try {
                GlobalData.settingsList = EsyUtils.om.readValue(temp, new TypeReference<ArrayList<AnalysisSettings>>(){});
            } catch (Exception e) {
                e.printStackTrace();
                GlobalData.settingsList = new ArrayList<AnalysisSettings>();
            }
        } else GlobalData.settingsList = new ArrayList<AnalysisSettings>();
    }

    /**
     * Serializes the whole list; if that throws, setItem is never called and the callback is not
     * handed over.
     */
    public static void save(EsyLocalFile.OnSaveCallback saveCallback) {
        try {
            EsyLocalStorage.setItem("settingsList", EsyUtils.om.writeValueAsString(GlobalData.settingsList), saveCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-argument constructor used when Jackson builds presets from JSON; fields stay at their
     * default values.
     */
    public AnalysisSettings() {
    }

    /**
     * With assign true, defaults are filled from string resources parsed as integers, so a
     * non-numeric resource throws NumberFormatException. stdGlueAmount and stdSampleRate start
     * from the zero resource, while modifiedTime and microwaveParam stay 0.
     */
    public AnalysisSettings(boolean assign) {
        if (assign) {
            name = EsyUtils.app.getResources().getString(R.string.default_name);
            sampleFactor = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_sample_factor));
            glueLength = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_glue_length));
            glueUpperTolerance = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_glue_upper_tolerance));
            glueLowerTolerance = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_glue_lower_tolerance));
            stdGlueAmount = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.zero));
            stdSampleRate = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.zero));
            rejectAmount = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_reject_amount));
            rejectDelaySkip = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_reject_skip));
            stdEncoder = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_std_encoder));
            matStopThreshold = Integer.parseInt(EsyUtils.app.getResources().getString(R.string.default_mat_stop_threshold));
        }
    }

    @Override
    @JsonIgnore
    public Object clone() {
        AnalysisSettings o = null;
        try {
            o = (AnalysisSettings)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
