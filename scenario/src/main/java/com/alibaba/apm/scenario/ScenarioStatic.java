/*
 * Holds one class-level string, read statically without an instance, that gives the log chain type
 * name.
 */
package com.alibaba.apm.scenario;

public class ScenarioStatic {
    public static String LOG_CHAIN_TYPE = "LogChain";
}
