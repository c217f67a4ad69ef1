package com.alibaba.apm.elog.config;

import com.alibaba.apm.common.config.ConfigHandler;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.common.utils.CommonUtil;

import java.util.Properties;

/**
 * the ELog config handler
 */
public class ELogConfigHandler implements ConfigHandler {

    /**
     * single instance
     */
    private static final ELogConfigHandler INSTANCE = new ELogConfigHandler();

    private ELogConfigHandler() {
    }

    /**
     * get the single instance
     *
     * @return ELogConfigHandler
     */
    public static ELogConfigHandler getInstance() {
        return INSTANCE;
    }

    /**
     * process the config items
     *
     * @param prop     properties
     * @param isGlobal whether global config
     */
    public synchronized void processConfig(Properties prop, boolean isGlobal) {
        // synchronized keeps concurrent config pushes from interleaving. Each item is independent,
        // so their order does not matter.
        processELogSwitcher(prop, isGlobal);
        processELogDetailSwitcher(prop, isGlobal);
        processELogStackTraceSwitcher(prop, isGlobal);
        processELogEnableRecordParams(prop, isGlobal);
        processELogContentMaxLen(prop, isGlobal);
    }

    /**
     * process enableELog config item
     *
     * @param enableFlag the switcher flag
     */
    public void processELogSwitcher(boolean enableFlag) {
        // This path sets the switch directly, without the property lookup or the global check.
        TraceLogger.info("ELog enableELog receive value: " + enableFlag);
        ELogConfig.setEnableELog(enableFlag);
    }

    /**
     * process enableELog config item
     *
     * @param prop     properties
     * @param isGlobal whether global config
     */
    private static void processELogSwitcher(Properties prop, boolean isGlobal) {
        // Under EagleEye the bare name is used; otherwise the "profiler.elog." prefixed name is
        // used.
        String key = ELogConfig.isUnderEagleEyeEnvironment() ? "enableELog" : "profiler.elog.enableELog";
        String newValStr = prop.getProperty(key);
        // Global configs are ignored, and an absent key leaves the current value unchanged.
        if (!isGlobal && newValStr != null) {
            // parseBoolean gives true only for "true" in any case. Any other text turns the switch
            // off.
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableELog receive value: " + newVal);
            ELogConfig.setEnableELog(newVal);
        }
    }

    /**
     * process enableELogDetail config item
     *
     * @param prop     properties
     * @param isGlobal whether global config
     */
    private static void processELogDetailSwitcher(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment() ? "enableELogDetail" : "profiler.elog.enableELogDetail";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableELogDetail receive value: " + newVal);
            ELogConfig.setEnableELogDetail(newVal);
        }
    }

    /**
     * process enableELogStackTrace config item
     *
     * @param prop     properties
     * @param isGlobal whether global config
     */
    private static void processELogStackTraceSwitcher(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment() ? "enableELogStackTrace" : "profiler.elog.enableELogStackTrace";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableELogStackTrace receive value: " + newVal);
            ELogConfig.setEnableELogStackTrace(newVal);
        }
    }

    /**
     * process enableRecordParams config item
     *
     * @param prop     properties
     * @param isGlobal whether global config
     */
    private static void processELogEnableRecordParams(Properties prop, boolean isGlobal) {
        String key = ELogConfig.isUnderEagleEyeEnvironment() ? "enableRecordParams" : "profiler.elog.enableRecordParams";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            boolean newVal = Boolean.parseBoolean(newValStr);
            TraceLogger.info("ELog enableRecordParams receive value: " + newVal);
            ELogConfig.setEnableRecordParams(newVal);
        }
    }

    /**
     * process eLogContentMaxLen config item
     *
     * @param prop     properties
     * @param isGlobal whether global config
     */
    private static void processELogContentMaxLen(Properties prop, boolean isGlobal) {
        // Outside EagleEye this key uses the "profiler.tprof." prefix, not "profiler.elog.".
        String key = ELogConfig.isUnderEagleEyeEnvironment() ? "eLogContentMaxLen" : "profiler.tprof.eLogContentMaxLen";
        String newValStr = prop.getProperty(key);
        if (!isGlobal && newValStr != null) {
            // Unparsable text becomes 0, which ELogConfig ignores, so the previous limit stays.
            int newVal = CommonUtil.parseIntQuietly(newValStr, 0);
            TraceLogger.info("ELog eLogContentMaxLen receive value: " + newVal);
            ELogConfig.setELogContentMaxLen(newVal);
        }
    }
}
