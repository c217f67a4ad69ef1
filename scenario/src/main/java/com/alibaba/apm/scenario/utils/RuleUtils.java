/*
 * Translates a small rule language into Java source text: conditions such as p(a)==3 && hasSn(x),
 * and actions such as sn(...) or addHeader(...). parseConditionsToJavaCode splits a condition at
 * && and || outside double quotes and hands each piece to parseSingleConditionToJavaCode, which
 * acts on the first operator outside quotes and builds the comparison from both operands through
 * param2String. param2String replaces each p(name) with the expression that parseParam and
 * parseParamInner derive from the rule's biz metric of that name, choosing by interceptor type and
 * rpc type. Expressions emitted for metrics are also put into the caller's paramToBeRecorded map,
 * and untranslatable parts come back as the INVALID marker.
 */
package com.alibaba.apm.scenario.utils;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.rule.BizMetric;
import com.alibaba.apm.scenario.rule.BizMetricType;
import com.alibaba.apm.scenario.rule.DataType;
import com.alibaba.apm.scenario.rule.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.EagleEyeInterceptorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * All members are static and keep no state between calls; the only shared data are the rule passed
 * in and the caller's paramToBeRecorded map, which the calls add to.
 */
public class RuleUtils {
    public final static String EMPTY_STRING="";
    /**
     * Returned instead of code for a piece that cannot be translated; callers concatenate it into
     * their output rather than stopping, so a bad operand inside a longer condition still leaves
     * the text INVALID in the result.
     */
    public final static String INVALID_STRING="INVALID";
    /**
     * An action equal to exactly this text produces no code at all in parseActionToJavaCode.
     */
    public final static String EMPTY_ACTION="{}";
    public final static String EMPTY_AFTER_NAME="EMPTY-AFTER";
    public final static String EMPTY_AFTER_EXCEPTION_NAME="EMPTY-AFTER-EXCEPTION";
    /**
     * Takes everything between the six characters of "hasSn(" and the final character, which is
     * expected to be the closing bracket; for example "hasSn(order)" gives "order". Any other
     * condition gives null.
     */
    public static String getSnFromHasSnCondition(String condition){
        if(condition!=null && condition.startsWith("hasSn")){
            return condition.substring(6,condition.length()-1);
        }
        return null;
    }
    /**
     * Scans left to right and acts on the first operator found outside double quotes; the operand
     * text goes to the matching builder unchanged apart from the trim. If no operator is found the
     * result is INVALID, which also covers an empty piece.
     */
    private static String parseSingleConditionToJavaCode(EagleEyeInterceptor rule, String condition, Map<String, Object> paramToBeRecorded) {
        // spaces around && and || are not part of the operand
        condition = condition.trim();
        // A lone 1 means always true; parseConditionsToJavaCode later drops such a piece when it
        // sits before or at the end after &&.
        if(condition.length() == 1 && condition.charAt(0) == '1') {
            return "true";
        }

        //As arms server side need ignore the below cases.
        if(condition.length() > 3 && condition.charAt(0) == '*' && condition.charAt(1) == '*' && condition.charAt(2)=='~') {
            if(ScenarioConfig.env == Env.ARMS){
                return INVALID_STRING;
            }
            // Outside ARMS the text after the **~ marker is pasted as Java code verbatim, with no
            // p(...) substitution; for example "**~a>b" gives "a>b".
            return condition.substring(3);
        }

        // Checked before the operator scan, so a scenario name holding characters such as = or <
        // is not taken for a comparison.
        String sn= getSnFromHasSnCondition(condition);
        if(sn!=null){
            return "ctx.hasScenario(\""+sn+"\")";
        }
        // True while inside a double-quoted literal; a quote preceded by a backslash does not
        // toggle it, and operators seen while it is true are skipped.
        boolean ignore = false;
        for(int i = 0; i < condition.length(); i ++) {
            if(condition.charAt(i) == '"') {
                if(i == 0 || condition.charAt(i - 1) != '\\') {
                    ignore = !ignore;
                }
            }
            if(condition.charAt(i) == '=') {
                // For a two-character operator ending in '=' the first character sits at i - 1, so
                // left stops before it. For "p(a)==3" the '=' at index 4 follows ')' and matches
                // nothing; the one at index 5 follows '=' and gives left "p(a)" and right "3".
                String left = condition.substring(0, i - 1);
                String right = i + 1 < condition.length() ? condition.substring(i + 1) : "";
                if(i != 0 && (condition.charAt(i - 1) == '~') && !ignore) {
                    return parseSingleConditionStringEqualToJavaCode(rule, left, right, paramToBeRecorded);
                }
                if(i != 0 && (condition.charAt(i - 1) == '=') && !ignore) {
                    return parseSingleConditionNumEqualToJavaCode(rule, left, right, paramToBeRecorded);
                }
                if(i != 0 && (condition.charAt(i - 1) == '>') && !ignore) {
                    return parseSingleConditionGreaterThanOrEqualToJavaCode(rule, left, right, paramToBeRecorded);
                }
                if(i != 0 && (condition.charAt(i - 1) == '<') && !ignore) {
                    return parseSingleConditionLessThanOrEqualToJavaCode(rule, left, right, paramToBeRecorded);
                }
            }
            if(condition.charAt(i) == '>') {
                String left = condition.substring(0, i);
                String right = i + 1 < condition.length() ? condition.substring(i + 1) : "";
                // A '>' directly followed by '=' is left for the '=' branch at the next index,
                // which emits >=; a '>' as the last character is no operator.
                if(i != condition.length() - 1 && condition.charAt(i + 1) != '=' && !ignore) {
                    return parseSingleConditionGreaterThanToJavaCode(rule, left, right, paramToBeRecorded);
                }
            }
            if(condition.charAt(i) == '<') {
                String left = condition.substring(0, i);
                String right = i + 1 < condition.length() ? condition.substring(i + 1) : "";
                // Mirrors the '>' branch: "<=" is handled once the '=' is reached.
                if(i != condition.length() - 1 && condition.charAt(i + 1) != '=' && !ignore) {
                    return parseSingleConditionLessThanToJavaCode(rule, left, right, paramToBeRecorded);
                }
            }
            if(condition.charAt(i) == '!') {
                String left = condition.substring(0, i);
                // Both characters of != or !~ are skipped, so right starts two places after the
                // '!'. A '!' followed by anything else is not an operator and the scan goes on.
                String right = i + 2 < condition.length() ? condition.substring(i + 2) : "";
                if(i != condition.length() - 1 && condition.charAt(i + 1) == '=' && !ignore) {
                    return parseSingleConditionNumNotEqualToJavaCode(rule, left, right, paramToBeRecorded);
                }
                if(i != condition.length() - 1 && (condition.charAt(i + 1) == '~') && !ignore) {
                    return parseSingleConditionStringNotEqualToJavaCode(rule, left, right, paramToBeRecorded);
                }
            }
            if(condition.charAt(i) == '[') {
                // [] means contains: left is the text before the brackets and right the text after
                // them, possibly empty.
                if(i != condition.length() - 1 && (condition.charAt(i + 1) == ']') && !ignore) {
                    String left = condition.substring(0, i);
                    String right = i + 2 <= condition.length() ? condition.substring(i + 2) : "";
                    return parseSingleConditionContainsToJavaCode(rule, left, right, paramToBeRecorded);
                }
            }
        }
        return INVALID_STRING;
    }

    /**
     * The right operand becomes the receiver of equals, so with a string literal on the right a
     * null parameter yields false rather than an exception; for example p(m)~="GET" becomes
     * (("GET").equals(<expr for m>)).
     */
    private static String parseSingleConditionStringEqualToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return "((" + param2String(rule, value, paramToBeRecorded) + ").equals(" + param2String(rule, param, paramToBeRecorded) + "))";
    }

    /**
     * The Java operator is placed between the two translated operands as they are, so a numeric
     * comparison depends on parseParamInner having wrapped the operand in a parse call through the
     * metric's destination type.
     */
    private static String parseSingleConditionNumEqualToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return param2String(rule, param, paramToBeRecorded) + "==" + param2String(rule, value, paramToBeRecorded);
    }

    private static String parseSingleConditionGreaterThanOrEqualToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return param2String(rule, param, paramToBeRecorded) + ">=" + param2String(rule, value, paramToBeRecorded);
    }

    private static String parseSingleConditionLessThanOrEqualToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return param2String(rule, param, paramToBeRecorded) + "<=" + param2String(rule, value, paramToBeRecorded);
    }


    private static String parseSingleConditionGreaterThanToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return param2String(rule, param, paramToBeRecorded) + ">" + param2String(rule, value, paramToBeRecorded);
    }

    private static String parseSingleConditionLessThanToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return param2String(rule, param, paramToBeRecorded) + "<" + param2String(rule, value, paramToBeRecorded);
    }

    private static String parseSingleConditionStringNotEqualToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        // Negates the string-equality expression, keeping the same receiver order as ~=.
        return "(!(" + parseSingleConditionStringEqualToJavaCode(rule, param, value, paramToBeRecorded) + "))";
    }

    private static String parseSingleConditionNumNotEqualToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        return param2String(rule, param, paramToBeRecorded) + "!=" + param2String(rule, value, paramToBeRecorded);
    }

    private static String parseSingleConditionContainsToJavaCode(EagleEyeInterceptor rule, String param, String value, Map<String, Object> paramToBeRecorded) {
        // The parameter expression is emitted twice, once for the null test and once as the
        // receiver of contains, so param2String runs twice on it and puts the same entry into
        // paramToBeRecorded twice.
        return "((" + param2String(rule, param, paramToBeRecorded) + ")!=null&&" + param2String(rule, param, paramToBeRecorded) + ".contains(" + param2String(rule, value, paramToBeRecorded) + "))";
    }

    /**
     * Drops the first two and the last character, so "p(order)" gives "order"; null or text
     * shorter than three characters gives an empty string.
     */
    public static String getParamName(String param) {
        if(param == null || param.length() < 3) {
            return EMPTY_STRING;
        }
        return param.substring(2, param.length() - 1);
    }

    /**
     * Copies the text character by character, dropping spaces outside double quotes and replacing
     * each p(name) with what parseParam returns for name. Any 'p' immediately followed by '('
     * starts a reference; the characters up to the next ')' form the name, and neither the 'p' nor
     * the brackets are copied. For example "p(a) + 1" becomes <expr for a>+1.
     */
    public static String param2String(EagleEyeInterceptor rule, String param, Map<String, Object> paramToBeRecorded) {
        String res = EMPTY_STRING;
        boolean ignore = false;
        boolean isParam = false;
        String paramName = "";
        for(int i = 0; i < param.length(); i ++) {
            if(param.charAt(i) == '\"') {
                if(i == 0 || param.charAt(i - 1) != '\\') {
                    ignore = !ignore;
                }
            }
            if(i != param.length() - 1 && param.charAt(i) == 'p' && param.charAt(i + 1) == '(') {
                isParam = true;
            }else if(i != 0 && param.charAt(i - 1) == 'p' && param.charAt(i) == '(') {
                // the '(' opening a p(...) reference is not copied
            }else if(isParam) {
                if(param.charAt(i) == ')') {
                    // A reference is resolved at its closing bracket; if the text ends before one
                    // is found, the collected name is dropped from the output.
                    res += parseParam(rule, paramName, paramToBeRecorded);
                    isParam = false;
                    paramName = "";
                }else{
                    paramName += param.charAt(i);
                }
            }else {
                // spaces are dropped, except inside a quoted literal
                if(param.charAt(i)!=' ' || ignore) {
                    res += param.charAt(i);
                }

            }
        }
        return res;
    }

    /**
     * Finds the first begin character and its matching end by counting nesting depth, returning
     * both indexes; for "a(b(c))" with '(' and ')' it returns [1, 6]. The escape character toggles
     * a state in which begin and end are not counted, so with '"' brackets inside a string literal
     * are skipped. Without any begin the result is [0, 0]; if the brackets never close, both
     * entries stay at the begin index; null input gives null.
     */
    public static int[] findIndexOfEncompassment(String str, char begin,char end,char escape) {
        if(str == null) {
            return null;
        }
        int[] res = new int[2];
        if(str.isEmpty()) {
            res[0] = 0;
            res[1] = 0;
            return res;
        }
        boolean ignore = false;
        int level = 0;
        for(int i = 0; i < str.length(); i ++) {
            char c = str.charAt(i);
            if(c == escape) {
                if(ignore) {
                    ignore = false;
                }else {
                    ignore = true;
                }
                continue;
            }
            if(c == begin && !ignore) {
                level ++;
                if(level == 1) {
                    res[0] = i;
                    res[1] = i;
                }
                continue;
            }
            if(c == end && !ignore) {
                level --;
                if(level == 0) {
                    res[1] = i;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Resolves p(name) through the rule's biz metric of that name: its value is the source
     * expression, and its metric type and destination type steer the translation. A missing
     * metric, an empty value or a value containing ;, && or || gives INVALID.
     */
    private static String parseParam(EagleEyeInterceptor rule, String param, Map<String, Object> paramToBeRecorded) {
        if(rule.getBizMetrics() == null ||!rule.getBizMetrics().containsKey(param)) {
            return INVALID_STRING;
        }
        String paramValue = rule.getBizMetrics().get(param).getValue();
        DataType sourceType = rule.getBizMetrics().get(param).getSourceType();
        DataType destinationType = rule.getBizMetrics().get(param).getDestinationType();
        BizMetricType bizMetricType = rule.getBizMetrics().get(param).getBizMetricType();
        if(paramValue == null || paramValue.isEmpty()) {
            return INVALID_STRING;
        }

        //; and && || are not supported.
        if(paramValue.contains(";") || paramValue.contains("&&") || paramValue.contains("||")){
            return INVALID_STRING;
        }
        // Only the text between the outer brackets of the parseObject call is translated; the
        // wrapper and everything from the closing bracket on are kept. With rpc type 0 and a
        // destination type other than INT, LONG or DOUBLE, "JSONObject.parseObject(headers.x)"
        // becomes "JSONObject.parseObject(httpRequest.getHeader("x"))".
        if(paramValue.startsWith("JSONObject.parseObject(")) {
            int[] indexes = findIndexOfEncompassment(rule.getBizMetrics().get(param).getValue(), '(', ')', '"');
            return paramValue.substring(0, indexes[0] + 1) + parseParamInner(rule, paramValue.substring(indexes[0] + 1, indexes[1]), bizMetricType, sourceType, destinationType, paramToBeRecorded) + paramValue.substring(indexes[1]);
        }
        return parseParamInner(rule, paramValue, bizMetricType, sourceType, destinationType, paramToBeRecorded);
    }

    /**
     * Maps a source name to a Java expression over objects the generated code is expected to have
     * in scope, such as k8SMetadata, hostMetadata, httpRequest, httpResponse, queryParams and ctx.
     * K8S and HOST interceptors are checked first and know only their own names, anything else
     * there giving INVALID; otherwise the rpc type picks the table, and unknown names are passed
     * through as raw code. Most branches record the expression under the source name, and rt,
     * resultCode and statusCode under those fixed keys.
     */
    private static String parseParamInner(EagleEyeInterceptor rule, String argName, BizMetricType bizMetricType, DataType sourceType, DataType destinationType, Map<String, Object> paramToBeRecorded) {
        if(EagleEyeInterceptorType.K8S.equals(rule.getInterceptorType())){
            // Prefix tests are case-sensitive while the exact names below ignore case;
            // "podLabel.app" becomes k8SMetadata.getPodLabels().get("app"), wrapped in
            // Integer.parseInt(...) when the destination type is INT.
            if (argName.startsWith("podLabel.")){
                String resString = "k8SMetadata.getPodLabels().get(\"" + argName.substring(9,argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if (argName.startsWith("podAnnotation.")){
                String resString = "k8SMetadata.getPodAnnotations().get(\"" + argName.substring(14,argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("podName".equalsIgnoreCase(argName)){
                String resString = "k8SMetadata.getPodName()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("podNamespace".equalsIgnoreCase(argName)){
                String resString = "k8SMetadata.getPodNamespace()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if ("podUID".equalsIgnoreCase(argName)){
                String resString ="k8SMetadata.getPodUID()" ;
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if ("podIp".equalsIgnoreCase(argName)){
                String resString ="k8SMetadata.getPodIp()" ;
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if ("nodeName".equalsIgnoreCase(argName)){
                String resString ="k8SMetadata.getNodeName()" ;
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if ("hostIp".equalsIgnoreCase(argName)){
                String resString ="k8SMetadata.getHostIp()" ;
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if ("podServiceAccount".equalsIgnoreCase(argName)){
                String resString ="k8SMetadata.getPodServiceAccount()" ;
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }
            return INVALID_STRING;
        }else if(EagleEyeInterceptorType.HOST.equals(rule.getInterceptorType())){
            // HOST names are matched ignoring case, so "HOSTNAME" also gives
            // hostMetadata.getHostName().
            if ("hostName".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getHostName()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("instanceId".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getInstanceId()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("instanceType".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getInstanceType()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("mac".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getMac()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("serialNumber".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getSerialNumber()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("account".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getAccount()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("imageId".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getImageId()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("regionId".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getRegionId()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("zoneId".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getZoneId()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }else if("privateIp".equalsIgnoreCase(argName)){
                String resString = "hostMetadata.getPrivateIp()";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString,destinationType);
            }
            return INVALID_STRING;
        }
        // rpc type 0: http
        if(rule.getRpcType() == 0) {
            // Each substring offset equals its prefix length: 7 for "params.", 18 for
            // "queryStringParams.", 8 for "headers." and "cookies.", 14 for "pathvariables."; so
            // "headers.x-id" reads header "x-id".
            if(argName.startsWith("params.")) {
                String resString = "httpRequest.getParameter(\"" + argName.substring(7, argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString, destinationType);
            }else if(argName.startsWith("queryStringParams.")) {
                String resString = "queryParams.get(\"" + argName.substring(18, argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString, destinationType);
            }else if(argName.startsWith("headers.")){
                String resString = "httpRequest.getHeader(\"" + argName.substring(8, argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString, destinationType);
            }else if(argName.startsWith("cookies.")) {
                String resString = "httpRequest.getCookie(\"" + argName.substring(8, argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString, destinationType);
            }else if(argName.startsWith("pathvariables.")) {
                // The emitted call also needs a variable named pattern in scope of the generated
                // code.
                String resString = "httpRequest.extractUriTemplateVariable(pattern,\"" + argName.substring(14, argName.length()) + "\")";
                paramToBeRecorded.put(argName,resString);
                return formatType(resString, destinationType);
            }else if(argName.equals("method")) {
                // method and queryString are returned without formatType, so the destination type
                // is not applied to them.
                String resString = "httpRequest.getMethod()";
                paramToBeRecorded.put(argName,resString);
                return resString;
            }else if(argName.equals("queryString")) {
                String resString = "httpRequest.getQueryString()";
                paramToBeRecorded.put(argName,resString);
                return resString;
            }else if(bizMetricType == BizMetricType.RT) {
                String resString = "ctx.getTimeSpan1()";
                paramToBeRecorded.put("rt",resString);
                return resString;
            }else if(bizMetricType == BizMetricType.RETURN && argName.equals("resultCode")) {
                String resString = "ctx.getResultCode()";
                paramToBeRecorded.put("resultCode",resString);
                return resString;
            }else if(bizMetricType == BizMetricType.RETURN && argName.equals("statusCode")) {
                String resString = "httpResponse.getStatusCode()";
                paramToBeRecorded.put("statusCode",resString);
                return resString;
            }else if(bizMetricType == BizMetricType.RETURN && argName.equals("content")) {
                String resString = "httpResponse.getContent()";
                paramToBeRecorded.put(argName,resString);
                return resString;
            }else if(argName.startsWith("userData.")) {
                // userData reads are converted inline by the same rules as formatType.
                String resString = "EagleEye.getUserData(\"" + argName.substring(9, argName.length()) + "\")";
                if(destinationType == DataType.INT) {
                    resString = str2int(resString);
                }else if(destinationType == DataType.LONG) {
                    resString = str2long(resString);
                }else if(destinationType == DataType.DOUBLE) {
                    resString = str2double(resString);
                }
                paramToBeRecorded.put(argName,resString);
                return resString;
            }
            // An unrecognised name is used as Java code exactly as written and recorded under
            // itself.
            paramToBeRecorded.put(argName,argName);
            return argName;
        }else if(rule.getRpcType() == 40){
            if(bizMetricType == BizMetricType.RT){
                return "(EagleEye.getRpcContext()!= null ? (System.currentTimeMillis() - EagleEye.getRpcContext().getLocalCtxStartTime()):0)";
            }
            return argName;
        }
        // Every other rpc type uses this table: RT, userData, ctx.service and ctx.method are
        // known, and anything else is passed through.
        if(bizMetricType == BizMetricType.RT) {
            String resString = "ctx.getTimeSpan1()";
            paramToBeRecorded.put("rt",resString);
            return resString;
        }else if(argName.startsWith("userData.")) {
            String resString = "EagleEye.getUserData(\"" + argName.substring(9, argName.length()) + "\")";
            if(destinationType == DataType.INT) {
                resString = str2int(resString);
            }else if(destinationType == DataType.LONG) {
                resString = str2long(resString);
            }else if(destinationType == DataType.DOUBLE) {
                resString = str2double(resString);
            }
            paramToBeRecorded.put(argName,resString);
            return resString;
        }else if("ctx.service".equals(argName)) {
            String resString ="ctx.getServiceName()" ;
            paramToBeRecorded.put(argName,resString);
            return resString;
        }else if("ctx.method".equals(argName)) {
            String resString ="ctx.getMethodName()" ;
            paramToBeRecorded.put(argName,resString);
            return resString;
        }
        paramToBeRecorded.put(argName,argName);
        return argName;
    }

    /**
     * Wraps the expression in the parse call for INT, LONG or DOUBLE and leaves it unchanged for
     * any other destination type; for example LONG turns httpRequest.getParameter("n") into
     * Long.parseLong(httpRequest.getParameter("n")).
     */
    private static String formatType(String resString, DataType destinationType) {
        if(destinationType == DataType.INT) {
            return str2int(resString);
        }else if(destinationType == DataType.LONG) {
            return str2long(resString);
        }else if(destinationType == DataType.DOUBLE) {
            return str2double(resString);
        }
        return resString;
    }
    private static String str2int(String str) {
        return "Integer.parseInt(" + str + ")";
    }

    private static String str2double(String str) {
        return "Double.parseDouble(" + str + ")";
    }

    private static String str2long(String str) {
        return "Long.parseLong(" + str + ")";
    }

    /**
     * Splits at && and || found outside double quotes, translating each piece separately and
     * keeping the operators in place. No brackets are added, so the result follows Java's own
     * precedence between && and ||, and a single & or | does not split. For "1 && p(a)==3" the
     * list is [true, &&, <expr>==3] and the result <expr>==3. Null gives null.
     */
    public static String parseConditionsToJavaCode(EagleEyeInterceptor rule, String condition, Map<String, Object> paramToBeRecorded) {
        if(condition == null) {
            return null;
        }
        String res = EMPTY_STRING;
        List<String> resArray = new ArrayList<>();
        String str = condition.trim();
        boolean ignore = false;
        int lastIndex = 0;
        for(int i = 0; i < str.length(); i ++) {
            if(str.charAt(i) == '"') {
                if(i == 0 || str.charAt(i - 1) != '\\') {
                    ignore = !ignore;
                }
            }
            if(str.charAt(i) == '&') {
                if(i != 0 && str.charAt(i - 1) == '&' && !ignore) {
                    // The piece ends before the first character of the operator and the next one
                    // starts after its second: "a&&b" gives the pieces "a" and "b".
                    String c = parseSingleConditionToJavaCode(rule, str.substring(lastIndex, i - 1), paramToBeRecorded);
                    resArray.add(c);
                    resArray.add("&&");
                    lastIndex = i + 1;
                }
            }
            if(str.charAt(i) == '|') {
                if(i != 0 && str.charAt(i - 1) == '|' && !ignore) {
                    String c = parseSingleConditionToJavaCode(rule, str.substring(lastIndex, i - 1), paramToBeRecorded);
                    resArray.add(c);
                    resArray.add("||");
                    lastIndex = i + 1;
                }
            }
        }
        // lastIndex never exceeds the length, so the last piece is always parsed; a condition
        // ending in && leaves an empty piece that becomes INVALID, and an empty condition gives
        // just INVALID.
        if(lastIndex <= str.length()) {
            String c = parseSingleConditionToJavaCode(rule, str.substring(lastIndex), paramToBeRecorded);
            resArray.add(c);
        }
        if(resArray.size() > 1) {
            for(int i = 0; i < resArray.size(); i ++) {
                String c = resArray.get(i);
                if("true".equals(c) && i + 1 < resArray.size() && "&&".equals(resArray.get(i + 1))) {
                    // an always-true condition is dropped together with the && after it; next to || it stays
                    i ++;
                }else if(i == resArray.size() - 2 && "&&".equals(c) && "true".equals(resArray.get(i + 1))) {
                    // Removes a final && true pair, as in "p(a)==3 && 1"; only the last pair is
                    // checked by this branch.
                    i ++;
                }else {
                    res += c;
                }
            }
        }else {
            // A single piece is returned as translated, so a lone 1 gives "true".
            res = resArray.get(0);
        }
        return res;
    }
    /**
     * Recognises sn(...), addHeader(...) and {}; any other action is translated by param2String
     * and used as code, except under ARMS where it is INVALID. Null, or text with ;, && or ||,
     * gives INVALID.
     */
    public static String parseActionToJavaCode(EagleEyeInterceptor rule, String action, Map<String, Object> paramToBeRecorded) {
        //; and && || are not supported.
        if(action == null || action.contains(";") || action.contains("&&") || action.contains("||")){
            return INVALID_STRING;
        }
        if(action != null && action.startsWith("sn(")) {
            // Strips "sn(" and the last character, which is taken to be the closing bracket.
            String scenarioName = action.substring(3, action.length() - 1);
            // sn(p(order)) emits EagleEye.scenario("order",<expr for order>), using the reference
            // name as the scenario name and its translated expression as the value; any other name
            // is emitted as a fixed scenario.
            if(scenarioName != null && scenarioName.startsWith("p(")) {
                return ScenarioUtils.toJavaCodeStringWithParamAsName(getParamName(scenarioName), param2String(rule, scenarioName, paramToBeRecorded));
            }else {
                return ScenarioUtils.toJavaCodeStringByName(scenarioName);
            }
        }else if(action != null && action.startsWith("addHeader(")) {
            // The text between "addHeader(" and the final bracket is passed on; ActionUtils emits
            // code only for rpc type 25 and at least two comma-separated pieces.
            return ActionUtils.addHeader(rule, action.substring(10, action.length() - 1));
        }else if(action != null && action.equals(EMPTY_ACTION)) {
            return EMPTY_STRING;
        }
        // The ARMS check comes after the named forms, so sn, addHeader and {} still work there.
        if(ScenarioConfig.env==Env.ARMS){
            return INVALID_STRING;
        }
        return param2String(rule, action, paramToBeRecorded);
    }
}
