/*
 * Points ELog at either the EagleEye or the ARMS stat and detail keys, then registers the ELog
 * config handler with the config server. Both public init methods set the environment flag and
 * keys before the shared init, so keys change on every call while registration happens once.
 * shutdown removes the handler, and failures are only logged.
 */
package com.alibaba.apm.elog;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.common.log.TraceLogger;
import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.elog.config.ELogConfigHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class ELogInitializer {

    /**
     * single instance
     */
    private static final ELogInitializer INSTANCE = new ELogInitializer();

    private ELogInitializer() {
    }

    /**
     * get the single instance
     *
     * @return ELogInitializer
     */
    public static ELogInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * init flag
     */
    private static final AtomicBoolean initFlag = new AtomicBoolean(false);

    /**
     * init for EagleEye environment
     */
    public void initEagleEye() {
        // Set the environment flag first, because ELogConfigHandler picks property names from it,
        // such as "enableELog" here versus "profiler.elog.enableELog".
        ELogConfig.setUnderEagleEyeEnvironment(true);
        ELogConfig.setELogStatKey(ELogConfig.EAGLEEYE_ELOG_STAT_KEY);
        ELogConfig.setELogDetailKey(ELogConfig.EAGLEEYE_ELOG_DETAIL_KEY);
        init();
    }

    /**
     * init for ARMS environment
     */
    public void initARMS() {
        ELogConfig.setUnderEagleEyeEnvironment(false);
        ELogConfig.setELogStatKey(ELogConfig.ARMS_ELOG_STAT_KEY);
        ELogConfig.setELogDetailKey(ELogConfig.ARMS_ELOG_DETAIL_KEY);
        init();
    }

    /**
     * init the ELogConfigHandler
     */
    private void init() {
        // compareAndSet lets exactly one caller register, even under concurrent calls. shutdown
        // never clears the flag, so a later init does not register again.
        if (!initFlag.compareAndSet(false, true)) {
            return;
        }

        // register ELogConfigHandler
        try {
            ConfigServer.addConfigHandler(ELogConfigHandler.getInstance());
            TraceLogger.info("ELog ConfigHandler registered");
        } catch (Throwable t) {
            // Catching Throwable keeps a registration failure from reaching the caller.
            TraceLogger.warn("fail to register ELog ConfigHandler", t);
        }
    }

    /**
     * unregister the ELogConfigHandler
     */
    public void shutdown() {
        // unregister ELogConfigHandler
        try {
            ConfigServer.removeConfigHandler(ELogConfigHandler.getInstance());
            TraceLogger.info("ELog ConfigHandler logout");
        } catch (Throwable t) {
            TraceLogger.warn("fail to remove ELog ConfigHandler", t);
        }
    }
}
