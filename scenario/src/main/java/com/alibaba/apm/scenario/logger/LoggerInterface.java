/*
 * Minimal logging contract: info messages, plus errors with or without a Throwable.
 */
package com.alibaba.apm.scenario.logger;

public interface LoggerInterface {
    public void info(String message);
    public void error(String message);
    public void error(String message, Throwable e);
}
