/*
 * Keeps the daily check times as "HH:MM" strings in GlobalData.historyCheckPointList, stored as
 * JSON in local storage. load reads the list, clears it if any entry has no time, and sorts it by
 * time of day. getCurrentCheckPointTimeStamp depends on that sorted order. It builds today's
 * timestamp for each entry in the device's default time zone and returns the first one after the
 * given tick. If none remains today, it returns the first entry tomorrow.
 */
package com.synonix.glueanalyzercc.data;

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
 * 每日检测时刻类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryCheckPoint {
    /**
     * Parsed with LocalTime.parse; only the hour and minute are used.
     */
    public String hhmmText;//时刻格式HH:MM

    /**
     * 加载检测点列表
     */
    public static void load() {
        // A missing key gives an empty list. A JSON error or an unparseable time while sorting
        // throws into the catch block, which also leaves an empty list.
        String tempStr = EsyLocalStorage.getItem("dailyShiftEndList");
        if (tempStr == null) {
            GlobalData.historyCheckPointList = new ArrayList<>();
        } else {
            try {
                GlobalData.historyCheckPointList = EsyUtils.om.readValue(
                        tempStr, new TypeReference<ArrayList<HistoryCheckPoint>>() {
                        });
                // One entry with a null time clears the whole list, because sorting it would throw
                // when its time is parsed.
                boolean clear = false;
                for (HistoryCheckPoint checkPoint : GlobalData.historyCheckPointList)
                    if (checkPoint.hhmmText == null) {
                        clear = true;
                        break;
                    }
                if (clear)
                    GlobalData.historyCheckPointList.clear();
                Collections.sort(GlobalData.historyCheckPointList, new Comparator<HistoryCheckPoint>() {
                    @Override
                    public int compare(HistoryCheckPoint a, HistoryCheckPoint b) {
                        // Entries with equal times compare as 0 and keep their order.
                        return a.getLocalTime().compareTo(b.getLocalTime());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                GlobalData.historyCheckPointList = new ArrayList<>();
            }
        }
    }

    /**
     * 存储检测点列表
     */
    public static void save() {
        try {
            EsyLocalStorage.setItem("dailyShiftEndList",
                    EsyUtils.om.writeValueAsString(GlobalData.historyCheckPointList));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算上次Tick时间之后的下一个检测时间
     *
     * @param lastTickTime 上次Tick时间
     * @return 下一个检测时间戳
     */
    public static long getCurrentCheckPointTimeStamp(long lastTickTime) {
        // Relies on the ascending order that load sets. Example: with 08:00 and 20:00 and a last
        // tick today at 12:00, it returns today's 20:00. A point exactly equal to the tick is
        // skipped because the comparison is strict.
        for (int i = 0; i < GlobalData.historyCheckPointList.size(); i++) {
            LocalTime lt = LocalTime.parse(GlobalData.historyCheckPointList.get(i).hhmmText);
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, lt.getHour());
            calendar.set(Calendar.MINUTE, lt.getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() > lastTickTime) {
                return calendar.getTimeInMillis();
            }
        }
        //今日检测点均已过，取次日第一个检测点
        LocalTime lt = LocalTime.parse(GlobalData.historyCheckPointList.get(0).hhmmText);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, lt.getHour());
        calendar.set(Calendar.MINUTE, lt.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Excluded from JSON so only hhmmText is stored; it parses the string again on every call.
     */
    @JsonIgnore
    public LocalTime getLocalTime() {
        return LocalTime.parse(hhmmText);
    }
}
