package com.alibaba.apm.common.log;

/**
 * Stand-in for the host agent's TraceLogger: prints the level and the text.
 */
public class TraceLogger {

    public static void info(String message) {
        System.out.println("[INFO] " + message);
    }

    public static void warn(String message) {
        System.out.println("[WARN] " + message);
    }

    public static void warn(String message, Throwable t) {
        System.out.println("[WARN] " + message + " " + t);
    }
}
