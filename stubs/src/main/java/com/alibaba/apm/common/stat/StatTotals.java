package com.alibaba.apm.common.stat;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stat server stand-ins: count and sum per stat key and key values.
 */
class StatTotals {

    private final Map<String, Map<List<String>, long[]>> totals = new LinkedHashMap<String, Map<List<String>, long[]>>();

    synchronized void countAndSum(String key, String[] keys, long count, long sum) {
        Map<List<String>, long[]> perKey = totals.get(key);
        if (perKey == null) {
            perKey = new LinkedHashMap<List<String>, long[]>();
            totals.put(key, perKey);
        }
        List<String> values = Arrays.asList(keys.clone());
        long[] total = perKey.get(values);
        if (total == null) {
            total = new long[2];
            perKey.put(values, total);
        }
        total[0] += count;
        total[1] += sum;
    }

    /**
     * For each key values: {count, sum}.
     */
    synchronized Map<List<String>, long[]> getTotals(String key) {
        Map<List<String>, long[]> copy = new LinkedHashMap<List<String>, long[]>();
        Map<List<String>, long[]> perKey = totals.get(key);
        if (perKey != null) {
            for (Map.Entry<List<String>, long[]> entry : perKey.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().clone());
            }
        }
        return copy;
    }
}
