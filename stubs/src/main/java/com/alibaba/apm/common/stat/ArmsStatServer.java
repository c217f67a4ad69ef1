package com.alibaba.apm.common.stat;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host agent's ArmsStatServer: adds count and sum per stat key and key values.
 */
public class ArmsStatServer {

    private static final ArmsStatServer INSTANCE = new ArmsStatServer();

    private final StatTotals totals = new StatTotals();

    public static ArmsStatServer getInstance() {
        return INSTANCE;
    }

    public void countAndSum(String key, String[] keys, long count, long sum) {
        totals.countAndSum(key, keys, count, sum);
    }

    /**
     * What the host reads back: for each key values, {count, sum}.
     */
    public Map<List<String>, long[]> getTotals(String key) {
        return totals.getTotals(key);
    }
}
