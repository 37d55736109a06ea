/*
 * Stores a list of daily check-point times, written as time-of-day text, in local storage under
 * "dailyShiftEndList". load fills GlobalData.historyCheckPointList and sorts it by time.
 * getCurrentCheckPointTimeStamp turns the sorted list into the next check-point instant after a
 * given time. That method relies on load's ascending order and on the list holding at least one
 * entry.
 */
package com.synonix.glueanalyzerccforstick.data;

import com.synonix.lib.EsyLocalStorage;
import com.synonix.lib.EsyUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Extra properties in stored JSON are skipped on read instead of failing the whole load.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryCheckPoint {

    public String hhmmText;

    public static void load() {
        String tempStr = EsyLocalStorage.getItem("dailyShiftEndList");
        if (tempStr != null) {
            try {
                GlobalData.historyCheckPointList = EsyUtils.om.readValue(tempStr, new TypeReference<ArrayList<HistoryCheckPoint>>(){});
                // One entry without hhmmText empties the whole list rather than dropping just that
                // entry. This also keeps the sort from calling LocalTime.parse on null.
                boolean clear = false;
                for (HistoryCheckPoint cp : GlobalData.historyCheckPointList) {
                    if (cp.hhmmText == null) {
                        clear = true;
                        break;
                    }
                }
                if (clear) {
                    GlobalData.historyCheckPointList.clear();
                }
                Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                    @Override
                    public int compare(HistoryCheckPoint o1, HistoryCheckPoint o2) {
                        return o1.getLocalTime().isBefore(o2.getLocalTime()) ? -1 : 1;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
                GlobalData.historyCheckPointList = new ArrayList<>();
            }
        } else {
            GlobalData.historyCheckPointList = new ArrayList<>();
        }
    }

    public static void save() {
        try {
            EsyLocalStorage.setItem("dailyShiftEndList", EsyUtils.om.writeValueAsString(GlobalData.historyCheckPointList));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places each sorted check point on today's date in the default time zone, with seconds and
     * milliseconds zeroed, and returns the first one strictly later than lastTickTime. Example
     * with points 06:00 and 18:00: at 12:30 it returns today 18:00. At 19:00, or at exactly
     * 18:00:00.000, no point qualifies, so it returns tomorrow 06:00.
     */
    public static long getCurrentCheckPointTimeStamp(long lastTickTime) {
        for (int iCheckPoint = 0; iCheckPoint < GlobalData.historyCheckPointList.size(); iCheckPoint++) {
            LocalTime cp = LocalTime.parse(GlobalData.historyCheckPointList.get(iCheckPoint).hhmmText);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, cp.getHour());
            calendar.set(Calendar.MINUTE, cp.getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() > lastTickTime) {
                return calendar.getTimeInMillis();
            }
        }
        // Fallback to the earliest point on the next day. Calling get(0) on an empty list throws
        // IndexOutOfBoundsException.
        LocalTime cp = LocalTime.parse(GlobalData.historyCheckPointList.get(0).hhmmText);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, cp.getHour());
        calendar.set(Calendar.MINUTE, cp.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Kept out of JSON, so only hhmmText is stored.
     */
    @JsonIgnore
    public LocalTime getLocalTime() {
        return LocalTime.parse(hhmmText);
    }
}
