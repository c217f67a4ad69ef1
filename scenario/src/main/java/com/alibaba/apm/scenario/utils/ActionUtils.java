package com.alibaba.apm.scenario.utils;

import com.alibaba.apm.scenario.rule.EagleEyeInterceptor;

/**
 * 关于自定义场景 action 的 Util 类
 */
public class ActionUtils {

    public static String EMPTY_STRING = "";

    /**
     * 生成给请求添加请求头的代码
     */
    public static String addHeader(EagleEyeInterceptor interceptor, String actionString) {
        // apache httpclient添加请求头
        if (interceptor.getRpcType() == 25
            && actionString.split(",").length > 1) {
            // Only the first two comma-separated pieces are used, pasted in as Java arguments. Any
            // further pieces are dropped; without a second piece nothing is emitted.
            return "((org.apache.http.HttpRequest)params[0]).addHeader("
                   + actionString.split(",")[0] + "," + actionString.split(",")[1] + ");\n";
        }
        return EMPTY_STRING;
    }
}
