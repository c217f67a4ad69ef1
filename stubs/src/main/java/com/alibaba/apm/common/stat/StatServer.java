package com.alibaba.apm.common.stat;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host agent's StatServer: adds count and sum per stat key and key values.
 */
public class StatServer {

    private static final StatTotals TOTALS = new StatTotals();

    public static void countAndSum(String key, String[] keys, long count, long sum) {
        TOTALS.countAndSum(key, keys, count, sum);
    }

    /**
     * What the host reads back: for each key values, {count, sum}.
     */
    public static Map<List<String>, long[]> getTotals(String key) {
        return TOTALS.getTotals(key);
    }
}
