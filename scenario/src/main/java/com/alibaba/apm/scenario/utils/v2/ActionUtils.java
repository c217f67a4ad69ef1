package com.alibaba.apm.scenario.utils.v2;

import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;

public class ActionUtils {
    public static String EMPTY_STRING = "";

    /**
     * Only rpc type 25 emits code. It adds one header from the first two comma-separated tokens of
     * str, inserted verbatim; text after a second comma is dropped, and without a second token
     * nothing is emitted.
     */
    public static String addHeader(EagleEyeInterceptor interceptor, String str) {
        switch (interceptor.getRpcType()) {
            case 25:
                if (str.split(",").length > 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("((org.apache.http.HttpRequest)params[0]).addHeader(")
                            .append(str.split(",")[0])
                            .append(",")
                            .append(str.split(",")[1])
                            .append(");\n");
                    return sb.toString();
                } else {
                    return EMPTY_STRING;
                }
            default:
                return EMPTY_STRING;
        }
    }
}
