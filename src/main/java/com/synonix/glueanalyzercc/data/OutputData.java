/*
 * Counts the items produced and rejected by the running job, then rolls those counts into
 * per-minute history entries stored as JSON. The static methods work on shared state in
 * GlobalData. addOutput updates the current record. clearCurrentOutputList folds that record into
 * the history entry for its minute, trims the list and saves it. load rebuilds the list from
 * storage. The methods that change state hold GlobalData.lock, while load, save and getOutputData
 * take no lock themselves. Instance helpers derive the waste total, the qualified rate and a
 * formatted time for one record.
 */
package com.synonix.glueanalyzercc.data;

import com.synonix.lib.EsyLocalFile;
import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Date;

/**
 * Ignoring unknown properties lets stored JSON that has extra fields still load into this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OutputData {
    public String name;
    /**
     * Epoch milliseconds; for history entries it is set to the start of a minute.
     */
    public long timeStamp = 0;
    public int output = 0, wasteTooMuchGlue = 0,
            wasteTooLittleGlue = 0, wasteWrongLength = 0;
    public AnalysisSettings settings = null;

    public static void addOutput(int reason) {
        synchronized (GlobalData.lock) {
            GlobalData.currentOutputData.output++;
            // Every counted item moves the timestamp to the moment of the latest item.
            GlobalData.currentOutputData.timeStamp = System.currentTimeMillis();
            // The too much glue, too little glue and wrong length alerts add to a waste counter as
            // well as output; any other reason counts only toward output.
            switch (reason) {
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

    public static void clearCurrentWaste() {
        synchronized (GlobalData.lock) {
            // Waste items were also counted in output, so their sum is subtracted first: output 10
            // with waste 1+0+2 leaves 7. Zeroing the waste counters before this line would
            // subtract nothing.
            GlobalData.currentOutputData.output -= GlobalData.currentOutputData.getWaste();
            GlobalData.currentOutputData.wasteWrongLength = 0;
            GlobalData.currentOutputData.wasteTooLittleGlue = 0;
            GlobalData.currentOutputData.wasteTooMuchGlue = 0;
        }
    }

    /**
     * Scans the list for an exact timestamp match and returns the first one found, or null.
     * Callers must hold GlobalData.lock.
     */
    public static OutputData getOutputData(long timeStamp) {
        for (OutputData outputData : GlobalData.historyOutputDataList) {
            if (outputData.timeStamp == timeStamp) {
                return outputData;
            }
        }
        return null;
    }

    /**
     * 当前的数据保存到历史记录，1分钟保存为一条
     */
    public static void clearCurrentOutputList(long timeStamp, EsyLocalFile.OnSaveCallback cb) {
        synchronized (GlobalData.lock) {
            // With nothing to record, the callback still reports success so the caller can carry
            // on.
            if (GlobalData.currentOutputData.output <= 0) {
                if (cb != null)
                    cb.onSuccess();
                return;
            }
            OutputData historyOutputData, currentOutputData;
            // Rounds down to the minute, for example 125000 ms becomes 120000 ms, so every fold
            // within one minute lands in the same entry.
            long t = timeStamp - timeStamp % (1 * 60 * 1000);
            currentOutputData = GlobalData.currentOutputData;
            historyOutputData = getOutputData(t);
            if (historyOutputData == null) {
                historyOutputData = new OutputData();
                // New entries are inserted at index 0, so the trim below removes entries from the
                // tail.
                GlobalData.historyOutputDataList.add(0, historyOutputData);
            }
            // An existing minute entry takes the current name and settings, while its counts are
            // summed with the current counts.
            historyOutputData.name = GlobalData.currentAnalysisSettings.name;
            historyOutputData.output += currentOutputData.output;
            historyOutputData.wasteWrongLength += currentOutputData.wasteWrongLength;
            historyOutputData.wasteTooLittleGlue += currentOutputData.wasteTooLittleGlue;
            historyOutputData.wasteTooMuchGlue += currentOutputData.wasteTooMuchGlue;
            historyOutputData.timeStamp = t;
            historyOutputData.settings = (AnalysisSettings) GlobalData.currentAnalysisSettings.clone();
            // clear resets the name and the counters but leaves timeStamp and settings untouched.
            GlobalData.currentOutputData.clear();
            // Keeps at most HISTORY_OUTPUT_DATA_MAX minute entries in history.
            while (GlobalData.historyOutputDataList.size() > GlobalConst.HISTORY_OUTPUT_DATA_MAX) {
                GlobalData.historyOutputDataList.remove(GlobalData.historyOutputDataList.size() - 1);
            }
            save(cb);
            // Blanks the temp-file copy of the current record, matching the in-memory reset above.
            GlobalData.tempDataFile.setItem("currentOutputData", "");
        }
    }

    public static void clearHistoryOutputList(EsyLocalFile.OnSaveCallback cb) {
        synchronized (GlobalData.lock) {
            GlobalData.historyOutputDataList.clear();
            save(cb);
        }
    }

    public static void load() {
        String tempStr;
        tempStr = EsyLocalStorage.getItem("historyOutputDataList");
        // A missing key and unparsable JSON both leave an empty list rather than an exception.
        if (tempStr != null) {
            try {
                GlobalData.historyOutputDataList = EsyUtils.om.readValue(tempStr, new TypeReference<ArrayList<OutputData>>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
                GlobalData.historyOutputDataList = new ArrayList<>();
            }
        } else {
            GlobalData.historyOutputDataList = new ArrayList<>();
        }
    }

    public static void save(EsyLocalFile.OnSaveCallback cb) {
        try {
            // If serialization throws, the stack trace is printed and cb is never called.
            EsyLocalStorage.setItem("historyOutputDataList", EsyUtils.om.writeValueAsString(GlobalData.historyOutputDataList), cb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //region 方法

    public void clear() {
        name = null;
        output = 0;
        wasteTooMuchGlue = 0;
        wasteTooLittleGlue = 0;
        wasteWrongLength = 0;
    }

    /**
     * Builds a new record and changes neither operand; the name comes from the argument, and
     * timeStamp and settings keep their defaults.
     */
    public OutputData merge(OutputData m) {
        OutputData result = new OutputData();
        result.name = m.name;
        result.output = this.output + m.output;
        result.wasteTooMuchGlue = this.wasteTooMuchGlue + m.wasteTooMuchGlue;
        result.wasteTooLittleGlue = this.wasteTooLittleGlue + m.wasteTooLittleGlue;
        result.wasteWrongLength = this.wasteWrongLength + m.wasteWrongLength;
        return result;
    }

    @JsonIgnore
    public String getDateTime() {
        // Formats in GlobalData.timeZone rather than the JVM default zone.
        return EsyUtils.getDateFormat("yyyy-MM-dd HH:mm", GlobalData.timeZone).format(new Date(timeStamp));
    }

    @JsonIgnore
    public float getQualifiedRate() {
        if (output > 0) {
            // Output 200 with waste 5 gives 195 * 100 / 200 = 97.5; zero output reports 100.
            return ((output - getWaste()) * 100.0f) / output;
        } else {
            return 100;
        }
    }

    @JsonIgnore
    public int getWaste() {
        return wasteTooMuchGlue + wasteTooLittleGlue + wasteWrongLength;
    }
    //endregion 方法
}
