package com.alibaba.apm.scenario.logger;

/**
 * Log entry of this module. It writes through logger, which ScenarioConfig.init may replace.
 */
public class Logger {

    public static LoggerInterface logger = new DefaultLoggerImpl();

    public static void info(String message) {
        logger.info(message);
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void error(String message, Throwable e) {
        logger.error(message, e);
    }
}
