package com.alibaba.apm.common.utils;

/**
 * Stand-in for the host agent's CommonUtil.
 */
public class CommonUtil {

    /**
     * The thread's name without its trailing number: "pool-1-thread-3" gives "pool-1-thread-".
     */
    public static String convert2ThreadNameGroup(String threadName) {
        if (threadName == null) {
            return null;
        }
        int end = threadName.length();
        while (end > 0 && Character.isDigit(threadName.charAt(end - 1))) {
            end--;
        }
        return threadName.substring(0, end);
    }

    public static int parseIntQuietly(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
