package com.alibaba.apm.common.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host agent's StoreServer: keeps the records per key.
 */
public class StoreServer {

    private static final Map<String, List<String>> RECORDS = new LinkedHashMap<String, List<String>>();

    public static synchronized void store(String key, String record) {
        List<String> records = RECORDS.get(key);
        if (records == null) {
            records = new ArrayList<String>();
            RECORDS.put(key, records);
        }
        records.add(record);
    }

    public static synchronized List<String> getRecords(String key) {
        List<String> records = RECORDS.get(key);
        return records == null ? new ArrayList<String>() : new ArrayList<String>(records);
    }
}
