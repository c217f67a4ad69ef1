/*
 * Logger that sends info messages to TraceLogger.info and sends both error forms to
 * TraceLogger.warn, so errors are recorded at warn level.
 */
package com.alibaba.apm.scenario.logger;

import com.alibaba.apm.common.log.TraceLogger;

public class DefaultLoggerImpl implements LoggerInterface {

    @Override
    public void info(String message) {
        TraceLogger.info(message);
    }

    @Override
    public void error(String message) {
        TraceLogger.warn(message);
    }

    @Override
    public void error(String message, Throwable e) {
        TraceLogger.warn(message, e);
    }
}
