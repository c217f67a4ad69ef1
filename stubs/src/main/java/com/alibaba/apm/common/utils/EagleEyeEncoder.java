package com.alibaba.apm.common.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host agent's EagleEyeEncoder.
 */
public class EagleEyeEncoder {

    /**
     * Joins the fields by the delimiter in the order given, the attachment as its non-null
     * entries "key=value" joined by ',', all on one line.
     */
    public static String encodeELogStr(String delimiter, String level, String ip, String threadName,
                                       String traceId, String rpcId, String service,
                                       Map<String, Object> attachment, String kvJson,
                                       String title, String content) {
        StringBuilder attachmentText = new StringBuilder();
        if (attachment != null) {
            for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(attachment).entrySet()) {
                if (entry.getValue() != null) {
                    if (attachmentText.length() > 0) {
                        attachmentText.append(',');
                    }
                    attachmentText.append(entry.getKey()).append('=').append(entry.getValue());
                }
            }
        }
        Object[] fields = {level, ip, threadName, traceId, rpcId, service, attachmentText, kvJson, title, content};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(fields[i] == null ? "" : fields[i]);
        }
        return sb.toString().replace('\n', ' ').replace('\r', ' ');
    }
}
