/*
 * Holds process-wide settings as static fields, which loadConfig fills from app.cfg in the config
 * dir. A scalar key that is absent keeps the field's current value, while listAgent and the two
 * level maps are rebuilt on every call. Until loadConfig runs, both level maps are null, so every
 * time level is "". The level maps turn an elapsed time into a label through a floor lookup, and
 * logException formats a failure with its elapsed time and stack trace.
 */
package com.jalrolix.smsfw.manager;

import com.jalrolix.utility.PropertiesUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import utils.Config;

/**
 * Application settings, read once from app.cfg in the config dir (key=value lines) before the
 * processes are built.
 */
public class AppManager {

    public static String appId = "smsfw";
    public static List<String> listAgent = new ArrayList<String>();
    public static int maxRow = 100;
    public static long breakQuery = 60000; // unit: ms
    public static long processTimeSleep = 1000; // unit: ms
    /**
     * Slow-call levels, threshold ms to label, e.g. "500:SLOW_DB,2000:VERY_SLOW_DB". Null when the
     * setting is absent, so every call is logged at info.
     */
    public static TreeMap<Long, String> loggerDbMap;
    /**
     * The smallest logger_db threshold, or 0 when the setting is absent; a time below it gets ""
     * from getTimeLevelDb.
     */
    public static long minTimeDb;
    public static TreeMap<Long, String> loggerSmswsMap;
    public static long minTimeSmsws;

    public static void loadConfig() throws Exception {
        PropertiesUtils prop = new PropertiesUtils();
        prop.loadProperties(Config.getConfigDir() + File.separator + "app.cfg", false);
        appId = prop.getProperty("app_id", appId);
        // A fresh list on every call, so a second load does not append to the agents of the first;
        // with no list_agent it stays empty.
        listAgent = new ArrayList<String>();
        for (String agent : prop.getProperty("list_agent", "").split(",")) {
            // Blank entries from doubled or trailing commas are dropped: "a,,b " gives [a, b].
            if (agent.trim().length() > 0) {
                listAgent.add(agent.trim());
            }
        }
        // A value that is not a number throws NumberFormatException out of loadConfig; the fields
        // set before it keep their new values and those after it keep their old ones.
        maxRow = Integer.parseInt(prop.getProperty("max_row", String.valueOf(maxRow)));
        breakQuery = Long.parseLong(prop.getProperty("break_query", String.valueOf(breakQuery)));
        processTimeSleep = Long.parseLong(prop.getProperty("process_time_sleep", String.valueOf(processTimeSleep)));
        loggerDbMap = parseLevels(prop.getProperty("logger_db", ""));
        // parseLevels returns null rather than an empty map, so firstKey, which throws on an empty
        // TreeMap, is never reached with one.
        minTimeDb = loggerDbMap == null ? 0 : loggerDbMap.firstKey();
        loggerSmswsMap = parseLevels(prop.getProperty("logger_smsws", ""));
        minTimeSmsws = loggerSmswsMap == null ? 0 : loggerSmswsMap.firstKey();
    }

    private static TreeMap<Long, String> parseLevels(String value) {
        TreeMap<Long, String> levels = new TreeMap<Long, String>();
        // A pair without exactly one colon is skipped, a non-numeric threshold throws, and a
        // repeated threshold keeps its last label; "500:SLOW_DB,2000:VERY_SLOW_DB" gives
        // {500=SLOW_DB, 2000=VERY_SLOW_DB}, and "" gives null.
        for (String level : value.split(",")) {
            String[] info = level.split(":");
            if (info.length == 2) {
                levels.put(Long.parseLong(info[0].trim()), info[1].trim());
            }
        }
        return levels.isEmpty() ? null : levels;
    }

    /**
     * The label of the highest threshold that timeEx reaches, or "" under the lowest one.
     */
    private static String getTimeLevel(TreeMap<Long, String> levels, long timeEx) {
        // floorEntry takes the largest threshold not above timeEx: with {500=SLOW_DB,
        // 2000=VERY_SLOW_DB}, 1999 gives SLOW_DB, 2000 gives VERY_SLOW_DB and 499 finds no entry,
        // so "".
        Map.Entry<Long, String> level = levels == null ? null : levels.floorEntry(timeEx);
        return level == null ? "" : level.getValue();
    }

    public static String getTimeLevelDb(long timeEx) {
        return getTimeLevel(loggerDbMap, timeEx);
    }

    public static String getTimeLevelSmsws(long timeEx) {
        return getTimeLevel(loggerSmswsMap, timeEx);
    }

    public static String logException(long timeStart, Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        // timeStart is a currentTimeMillis value; the elapsed milliseconds come first, followed by
        // the full stack trace text.
        return "after " + (System.currentTimeMillis() - timeStart) + " ms: " + sw;
    }
}
