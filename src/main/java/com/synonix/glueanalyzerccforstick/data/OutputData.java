/*
 * Counts produced items and rejects by reason in GlobalData.currentOutputData.
 * clearCurrentOutputList folds those counts into a minute-stamped history entry, and the history
 * list is persisted under "historyOutputDataList". Counter updates, flushes and history clears run
 * under GlobalData.lock. The history list keeps the newest entry first and is trimmed to
 * HISTORY_OUTPUT_DATA_MAX. The instance getters derive waste, qualified rate and a display date
 * from the counters.
 */
package com.synonix.glueanalyzerccforstick.data;

import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputData {
    public String name;
    public int output = 0;
    public long timeStamp = 0;
    public int wasteTooMuchGlue = 0;
    public int wasteTooLittleGlue = 0;
    public int wasteWrongLength = 0;
    public AnalysisSettings settings = null;

    /**
     * Every call counts one item in output. An alarmId matching one of the three Alert types also
     * counts one waste of that kind, and any other id counts output only. Waste is therefore
     * included in output.
     */
    public static void addOutput(int alarmId) {
        synchronized (GlobalData.lock) {
            GlobalData.currentOutputData.output++;
            GlobalData.currentOutputData.timeStamp = System.currentTimeMillis();
            switch (alarmId) {
                case Alert.TYPE_TOO_MUCH_GLUE:
                    GlobalData.currentOutputData.wasteTooMuchGlue++;
                    break;
                case Alert.TYPE_TOO_LITTLE_GLUE:
                    GlobalData.currentOutputData.wasteTooLittleGlue++;
                    break;
                case Alert.TYPE_WRONG_LENGTH:
                    GlobalData.currentOutputData.wasteWrongLength++;
                    break;
            }
        }
    }

    /**
     * Takes the current waste out of output and zeroes each reason. For example, output 50 with
     * waste 3+1+1 becomes output 45 with no waste.
     */
    public static void clearCurrentWaste() {
        synchronized (GlobalData.lock) {
            GlobalData.currentOutputData.output -= GlobalData.currentOutputData.getWaste();
            GlobalData.currentOutputData.wasteWrongLength = 0;
            GlobalData.currentOutputData.wasteTooLittleGlue = 0;
            GlobalData.currentOutputData.wasteTooMuchGlue = 0;
        }
    }

    /**
     * Linear search for an exact timeStamp match, returning null if none matches. Stored entries
     * are minute-aligned, so only a minute-aligned dateStamp can match.
     */
    public static OutputData getOutputData(long dateStamp) {
        for(OutputData outputData : GlobalData.historyOutputDataList) {
            if (outputData.timeStamp == dateStamp) {
                return outputData;
            }
        }
        return null;
    }

    public static void clearCurrentOutputList(long currentTimeStamp, EsyLocalFile.OnSaveCallback onSaveCallback) {
        synchronized (GlobalData.lock) {
            // With nothing counted, the callback still gets onSuccess, and neither the history nor
            // storage is touched.
            if (GlobalData.currentOutputData.output <= 0) {
                if (onSaveCallback != null) {
                    onSaveCallback.onSuccess();
                }
                return;
            }
            // Rounds down to the whole minute, so 125000 becomes 120000. Flushes within the same
            // minute therefore add into one history entry.
            currentTimeStamp -= currentTimeStamp % 60000;
            OutputData currentOutputData = GlobalData.currentOutputData;
            OutputData historyOutputData = OutputData.getOutputData(currentTimeStamp);

            if (historyOutputData == null) {
                historyOutputData = new OutputData();
                // Newest entries sit at index 0, so trimming from the end drops the oldest beyond
                // HISTORY_OUTPUT_DATA_MAX.
                GlobalData.historyOutputDataList.add(0, historyOutputData);
            }

            // The name and settings come from the current settings at flush time and overwrite
            // earlier values on a reused entry, while the counters accumulate.
            historyOutputData.name = GlobalData.currentAnalysisSettings.name;
            historyOutputData.output += currentOutputData.output;
            historyOutputData.wasteWrongLength += currentOutputData.wasteWrongLength;
            historyOutputData.wasteTooLittleGlue += currentOutputData.wasteTooLittleGlue;
            historyOutputData.wasteTooMuchGlue += currentOutputData.wasteTooMuchGlue;
            historyOutputData.timeStamp = currentTimeStamp;
            historyOutputData.settings = (AnalysisSettings)GlobalData.currentAnalysisSettings.clone();

            // clear resets the name and counters but keeps timeStamp.
            GlobalData.currentOutputData.clear();
            // Emptied in the temp file too, so a restart does not flush it a second time.
            GlobalData.tempDataFile.setItem("currentOutputData", "");
            // Trims from the end, which holds the oldest entries.
            while (GlobalData.historyOutputDataList.size() > GlobalConst.HISTORY_OUTPUT_DATA_MAX) {
                GlobalData.historyOutputDataList.remove(GlobalData.historyOutputDataList.size() - 1);
            }
            OutputData.save(onSaveCallback);
        }
    }

    /**
     * Empties the history under the lock and persists the empty list, passing the callback
     * through.
     */
    public static void clearHistoryOutputList(EsyLocalFile.OnSaveCallback onSaveCallback) {
        synchronized (GlobalData.lock) {
            GlobalData.historyOutputDataList.clear();
            OutputData.save(onSaveCallback);
        }
    }

    /**
     * A missing key or unreadable JSON both leave an empty history list.
     */
    public static void load() {
        String tempStr = EsyLocalStorage.getItem("historyOutputDataList");
        if (tempStr != null) {
            try {
                GlobalData.historyOutputDataList = EsyUtils.om.readValue(tempStr, new TypeReference<ArrayList<OutputData>>(){});
            } catch(Exception ex) {
                ex.printStackTrace();
                GlobalData.historyOutputDataList = new ArrayList<OutputData>();
            }
        } else {
            GlobalData.historyOutputDataList = new ArrayList<OutputData>();
        }
    }

    public static void save(EsyLocalFile.OnSaveCallback onSaveCallback) {
        try {
            // If serialization throws, setItem is not reached and onSaveCallback is not called.
            EsyLocalStorage.setItem("historyOutputDataList", EsyUtils.om.writeValueAsString(GlobalData.historyOutputDataList), onSaveCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * timeStamp and settings are left unchanged.
     */
    public void clear() {
        this.name = null;
        this.output = 0;
        this.wasteTooMuchGlue = 0;
        this.wasteTooLittleGlue = 0;
        this.wasteWrongLength = 0;
    }

    /**
     * Returns a new object and leaves neither input changed. The name comes from the argument, and
     * timeStamp and settings stay at 0 and null.
     */
    public OutputData merge(OutputData outputData) {
        OutputData merged = new OutputData();
        merged.name = outputData.name;
        merged.output = this.output + outputData.output;
        merged.wasteTooMuchGlue = this.wasteTooMuchGlue + outputData.wasteTooMuchGlue;
        merged.wasteTooLittleGlue = this.wasteTooLittleGlue + outputData.wasteTooLittleGlue;
        merged.wasteWrongLength = this.wasteWrongLength + outputData.wasteWrongLength;
        return merged;
    }

    @JsonIgnore
    public String getDateTime() {
        // Formats in the default time zone and locale.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm")).format(new Date(this.timeStamp));
    }

    @JsonIgnore
    public float getQualifiedRate() {
        // With output 200 and waste 10 this gives 95.0. With zero output it gives 100.0, which
        // avoids dividing by zero.
        return this.output > 0 ? 100.0f * (this.output - this.getWaste()) / this.output : 100.0f;
    }

    @JsonIgnore
    public int getWaste() {
        return this.wasteTooMuchGlue + this.wasteTooLittleGlue + this.wasteWrongLength;
    }
}
