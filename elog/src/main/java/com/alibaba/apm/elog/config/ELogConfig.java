package com.alibaba.apm.elog.config;

import com.alibaba.apm.common.log.TraceLogger;

/**
 * the ELog config
 */
public class ELogConfig {

    /**
     * whether user's application is under EagleEye environment
     */
    private static volatile boolean underEagleEyeEnvironment = true;

    /**
     * whether enable the ELog feature
     */
    private static volatile boolean enableELog = true;

    /**
     * whether enable the ELog detail feature
     */
    private static volatile boolean enableELogDetail = true;

    /**
     * whether enable the stack trace
     */
    private static volatile boolean enableELogStackTrace = false;

    /**
     * whether enable the record params
     */
    private static volatile boolean enableRecordParams = false;

    /**
     * the ELog content max length
     */
    private static volatile int eLogContentMaxLen = 4096;

    // eagleEye ELog stat key
    public static final String EAGLEEYE_ELOG_STAT_KEY = "stat-elog-stat";

    // eagleEye ELog detail key
    public static final String EAGLEEYE_ELOG_DETAIL_KEY = "elog-detail";

    // arms ELog stat key
    public static final String ARMS_ELOG_STAT_KEY = "4";

    // arms ELog detail key
    public static final String ARMS_ELOG_DETAIL_KEY = "4";

    /**
     * the ELog stat log key
     */
    private static volatile String eLogStatKey = EAGLEEYE_ELOG_STAT_KEY;

    /**
     * the ELog detail log key
     */
    private static volatile String eLogDetailKey = EAGLEEYE_ELOG_DETAIL_KEY;

    /**
     * set the underEagleEyeEnvironment flag
     *
     * @param flag the single flag
     */
    public static void setUnderEagleEyeEnvironment(boolean flag) {
        // Unlike the other setters, this always logs, even when the value does not change.
        underEagleEyeEnvironment = flag;
        TraceLogger.warn("[INFO] ELog underEagleEyeEnvironment is " + flag);
    }

    /**
     * set the enableELog flag
     *
     * @param flag the single flag
     */
    public static void setEnableELog(boolean flag) {
        // The log line is written only on an actual change, so repeated config pushes with the
        // same value stay quiet.
        if (enableELog != flag) {
            enableELog = flag;
            TraceLogger.info("ELog enableELog is " + (flag ? "enable" : "disable"));
        }
    }

    /**
     * set the enableELogDetail flag
     *
     * @param flag the single flag
     */
    public static void setEnableELogDetail(boolean flag) {
        if (enableELogDetail != flag) {
            enableELogDetail = flag;
            TraceLogger.info("ELog enableELogDetail is " + (flag ? "enable" : "disable"));
        }
    }

    /**
     * set the enableELogStackTrace flag
     *
     * @param flag the single flag
     */
    public static void setEnableELogStackTrace(boolean flag) {
        if (enableELogStackTrace != flag) {
            enableELogStackTrace = flag;
            TraceLogger.info("ELog enableELogStackTrace is " + (flag ? "enable" : "disable"));
        }
    }

    /**
     * set the enableRecordParams flag
     *
     * @param flag the single flag
     */
    public static void setEnableRecordParams(boolean flag) {
        if (enableRecordParams != flag) {
            enableRecordParams = flag;
            TraceLogger.info("ELog enableRecordParams is " + (flag ? "enable" : "disable"));
        }
    }

    /**
     * set the eLogContentMaxLen threshold
     *
     * @param newLen the eLog content max length threshold
     */
    public static void setELogContentMaxLen(int newLen) {
        // Zero and negative values are ignored, so the previous limit stays. A config value that
        // fails to parse arrives here as 0.
        if (newLen > 0 && newLen != eLogContentMaxLen) {
            eLogContentMaxLen = newLen;
            TraceLogger.info("ELog eLogContentMaxLen threshold is set to " + newLen);
        }
    }

    /**
     * This is set and logged on every call, with no change check. ELogInitializer calls it on each
     * init call.
     */
    public static void setELogStatKey(String newKey) {
        eLogStatKey = newKey;
        TraceLogger.info("ELog eLogStatKey is set to " + newKey);
    }

    public static void setELogDetailKey(String newKey) {
        eLogDetailKey = newKey;
        TraceLogger.info("ELog eLogDetailKey is set to " + newKey);
    }

    /**
     * get the underEagleEyeEnvironment flag
     *
     * @return the underEagleEyeEnvironment flag
     */
    public static boolean isUnderEagleEyeEnvironment() {
        // This is read by ELogConfigHandler on every config push to pick plain or
        // "profiler."-prefixed property names.
        return underEagleEyeEnvironment;
    }

    /**
     * get the enableELogDetail flag
     *
     * @return the enableELogDetail flag
     */
    public static boolean isEnableELogDetail() {
        return enableELogDetail;
    }

    /**
     * get the enableELog flag
     *
     * @return the enableELog flag
     */
    public static boolean isEnableELog() {
        return enableELog;
    }

    /**
     * get the enableELogStackTrace flag
     *
     * @return the enableELogStackTrace flag
     */
    public static boolean isEnableELogStackTrace() {
        return enableELogStackTrace;
    }

    /**
     * get the enableRecordParams flag
     *
     * @return the enableRecordParams flag
     */
    public static boolean isEnableRecordParams() {
        return enableRecordParams;
    }

    /**
     * This is read on each detail call, so a new limit applies to the next record.
     */
    public static int getELogContentMaxLen() {
        return eLogContentMaxLen;
    }

    public static String getELogStatKey() {
        return eLogStatKey;
    }

    public static String getELogDetailKey() {
        return eLogDetailKey;
    }
}
