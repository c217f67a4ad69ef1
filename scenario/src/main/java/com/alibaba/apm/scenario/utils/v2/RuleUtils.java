/*
 * Translates rule text into strings of Java source code: conditions such as p(a)>3&&hasSn(x), and
 * actions such as sn(...) or addHeader(...). parseConditionsToJavaCode splits a condition at &&
 * and || that sit outside double quotes. It hands each piece to parseSingleConditionToJavaCode,
 * which finds the operator and builds one comparison. Each operand goes through param2String,
 * which replaces p(name) and k(name) tokens by looking up the interceptor's BizMetric map in
 * parseParam and parseParamInner; the result depends on the interceptor type and RPC type. Most
 * lookups also write the raw metric value and its generated code into the caller's
 * paramToBeRecorded map, and ScenarioConfig.env switches several branches for ARMS. Failures
 * mostly don't throw; they yield the text "INVALID", either as the whole result or inside a longer
 * expression.
 */
package com.alibaba.apm.scenario.utils.v2;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.rule.v2.BizMetric;
import com.alibaba.apm.scenario.rule.v2.BizMetricType;
import com.alibaba.apm.scenario.rule.v2.DataType;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptorType;
import com.alibaba.apm.scenario.rule.v2.Rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RuleUtils {
    public static final String EMPTY_STRING = "";
    /**
     * Marker returned in place of code when a condition, operand or action can't be translated.
     * Pieces are concatenated, so the marker can sit inside a larger expression instead of being
     * the whole result.
     */
    public static final String INVALID_STRING = "INVALID";
    /**
     * Matched exactly by parseActionToJavaCode, which turns this action into an empty string of
     * code.
     */
    public static final String EMPTY_ACTION = "{}";
    public static final String EMPTY_AFTER_NAME = "EMPTY-AFTER";
    public static final String EMPTY_AFTER_EXCEPTION_NAME = "EMPTY-AFTER-EXCEPTION";

    /**
     * Strips the six characters of "hasSn(" and the final character, so "hasSn(order)" (length 12)
     * gives substring(6, 11), which is "order". Null, or text that doesn't start with "hasSn",
     * gives null.
     */
    public static String getSnFromHasSnCondition(String condition) {
        if (condition != null && condition.startsWith("hasSn")) {
            return condition.substring(6, condition.length() - 1);
        }

        return null;
    }

    //出错时answer返回"INVALID"
    private static String parseSingleConditionToJavaCode(EagleEyeInterceptor interceptor, String condition, Map<String, Object> paramToBeRecorded) {
        // Spaces around && and || are not part of the operand.
        condition = condition.trim();
        //条件判断
        if (condition.length() == 1 && condition.charAt(0) == '1') {
            // A lone "1" is the always-true condition; parseConditionsToJavaCode later drops such
            // pieces when they sit beside &&.
            return "true";
        } else if (condition.length() > 3 && condition.charAt(0) == '*' && condition.charAt(1) == '*' && condition.charAt(2) == '~') {
            if (ScenarioConfig.env == Env.ARMS) {
                return RuleUtils.INVALID_STRING;
            } else {
                return condition.substring(3);
            }
        }

        String sn = RuleUtils.getSnFromHasSnCondition(condition);
        if (sn != null) {
            // The scenario name is put between quotes exactly as written.
            return "ctx.hasScenario(\"" + sn + "\")";
        }

        //flag 为true则当前处于双引号包括的String中
        boolean ignore = false;

        // The quote flag toggles on every '"' not preceded by a backslash, so operators inside
        // string literals are skipped. The first match returns: in "p(a)>=3" the '>' is passed
        // over because '=' follows it, and the '=' then sees '>' before it and builds >=.
        for (int i = 0; i < condition.length(); i++) {
            if (condition.charAt(i) == '"' && (i == 0 || condition.charAt(i - 1) != '\\')) {
                ignore = !ignore;
            }

            // A '=' whose predecessor is none of ~ = > < matches nothing here. For "a==b" the
            // first '=' is skipped this way, and the second '=' builds the numeric ==.
            if (condition.charAt(i) == '=') {
                // For two-character operators the character before '=' is the first half of the
                // operator, so left stops one character earlier. In p(a)~="x", at the '=' left is
                // "p(a)" and right is "x" with its quotes.
                String left = condition.substring(0, i - 1);
                String right = i + 1 < condition.length() ? condition.substring(i + 1) : "";

                if (i != 0 && condition.charAt(i - 1) == '~' && !ignore) {
                    return parseSingleConditionStringEqualToJavaCode(interceptor, left, right, paramToBeRecorded);
                } else if (i != 0 && condition.charAt(i - 1) == '=' && !ignore) {
                    return parseSingleConditionNumEqualToJavaCode(interceptor, left, right, paramToBeRecorded);
                } else if (i != 0 && condition.charAt(i - 1) == '>' && !ignore) {
                    return parseSingleConditionGreaterThanOrEqualToJavaCode(interceptor, left, right, paramToBeRecorded);
                } else if (i != 0 && condition.charAt(i - 1) == '<' && !ignore) {
                    return parseSingleConditionLessThanOrEqualToJavaCode(interceptor, left, right, paramToBeRecorded);
                }
            }

            if (condition.charAt(i) == '>') {
                String left = condition.substring(0, i);
                String right = i + 1 < condition.length() ? condition.substring(i + 1) : "";

                // A '>' followed by '=' is left for the '=' branch above, and a '>' as the last
                // character matches nothing.
                if (i != condition.length() - 1 && condition.charAt(i + 1) != '=' && !ignore) {
                    return parseSingleConditionGreaterThanToJavaCode(interceptor, left, right, paramToBeRecorded);
                }
            }
            if (condition.charAt(i) == '<') {
                String left = condition.substring(0, i);
                String right = i + 1 < condition.length() ? condition.substring(i + 1) : "";

                // Same rule as for '>', giving a strict <; "<=" is built when its '=' is reached.
                if (i != condition.length() - 1 && condition.charAt(i + 1) != '=' && !ignore) {
                    return parseSingleConditionLessThanToJavaCode(interceptor, left, right, paramToBeRecorded);
                }
            }


            if (condition.charAt(i) == '!') {
                String left = condition.substring(0, i);
                // right skips two characters, the '!' and its partner: "p(a)!=0" gives left "p(a)"
                // and right "0". The pair "!~" negates the string equality.
                String right = i + 2 < condition.length() ? condition.substring(i + 2) : "";

                if (i != condition.length() - 1 && condition.charAt(i + 1) == '=' && !ignore) {
                    return parseSingleConditionNumNotEqualToJavaCode(interceptor, left, right, paramToBeRecorded);
                } else if (i != condition.length() - 1 && condition.charAt(i + 1) == '~' && !ignore) {
                    return parseSingleConditionStringNotEqualToJavaCode(interceptor, left, right, paramToBeRecorded);
                }
            }

            if (condition.charAt(i) == '[') {
                if (i != condition.length() - 1 && condition.charAt(i + 1) == ']' && !ignore) {
                    String left = condition.substring(0, i);
                    // [] is the containment operator: p(tags)[]"vip" gives left "p(tags)" and
                    // right "vip" with its quotes.
                    String right = i + 2 <= condition.length() ? condition.substring(i + 2) : "";

                    return parseSingleConditionContainsToJavaCode(interceptor, left, right, paramToBeRecorded);
                }
            }
        }

        // Reached when no operator is found outside quotes, which includes an empty piece such as
        // the one after a trailing &&.
        return RuleUtils.INVALID_STRING;
    }

    ///////////////////**出错时answer返回"INVALID"**//////////////////////
    private static String parseSingleConditionStringEqualToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        // The operands are swapped: right becomes the receiver of equals. With a quoted literal on
        // the right, as in p(name)~="bob", the code is (("bob").equals(<name code>)), and a null
        // metric value compares false instead of being dereferenced.
        return "((" + param2String(interceptor, right, paramToBeRecorded, true) + ").equals(" + param2String(interceptor, left, paramToBeRecorded, true) + "))";
    }

    private static String parseSingleConditionNumEqualToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        // The numeric and ordering builders join the two translated operands with a bare Java
        // operator and add no parentheses.
        return param2String(interceptor, left, paramToBeRecorded, true) + "==" + param2String(interceptor, right, paramToBeRecorded, true);
    }

    private static String parseSingleConditionGreaterThanOrEqualToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        return param2String(interceptor, left, paramToBeRecorded, true) + ">=" + param2String(interceptor, right, paramToBeRecorded, true);
    }

    private static String parseSingleConditionLessThanOrEqualToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        return param2String(interceptor, left, paramToBeRecorded, true) + "<=" + param2String(interceptor, right, paramToBeRecorded, true);
    }

    private static String parseSingleConditionGreaterThanToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        return param2String(interceptor, left, paramToBeRecorded, true) + ">" + param2String(interceptor, right, paramToBeRecorded, true);
    }

    private static String parseSingleConditionLessThanToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        return param2String(interceptor, left, paramToBeRecorded, true) + "<" + param2String(interceptor, right, paramToBeRecorded, true);
    }

    private static String parseSingleConditionStringNotEqualToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        // Wraps the equality form, so p(a)!~"x" becomes (!((("x").equals(<a code>)))).
        return "(!(" + parseSingleConditionStringEqualToJavaCode(interceptor, left, right, paramToBeRecorded) + "))";
    }

    private static String parseSingleConditionNumNotEqualToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        return param2String(interceptor, left, paramToBeRecorded, true) + "!=" + param2String(interceptor, right, paramToBeRecorded, true);
    }

    private static String parseSingleConditionContainsToJavaCode(EagleEyeInterceptor interceptor, String left, String right, Map<String, Object> paramToBeRecorded) {
        // The left operand is translated twice, once for the null check and once as the receiver
        // of contains. Any metric call in it therefore runs twice in the generated code, and its
        // paramToBeRecorded entry is written twice.
        return "((" + param2String(interceptor, left, paramToBeRecorded, true) + ")!=null&&" + param2String(interceptor, left, paramToBeRecorded, true)
                + ".contains(" + param2String(interceptor, right, paramToBeRecorded, true) + "))";
    }

    ///////////////////**param操作**//////////////////////
    public static String getParamName(String param) {
        // Strings shorter than three characters give the empty string. Otherwise the two-character
        // prefix and the last character are dropped, so "p(city)" gives "city"; the shape of the
        // text is not checked.
        if (param == null || param.length() < 3) {
            return RuleUtils.EMPTY_STRING;
        }
        return param.substring(2, param.length() - 1);
    }

    /**
     * Builds the rule name, a '~' and the store key of the metric named inside the token. For
     * example, rule "r1" with "k(uid)", whose metric has store key "u", gives "r1~u". The name
     * must be a key of the interceptor's metric map.
     */
    public static String getParamKeyName(String param, EagleEyeInterceptor interceptor, Rule rule) {
        if (param == null || param.length() < 3) {
            return RuleUtils.EMPTY_STRING;
        }
        String name = param.substring(2, param.length() - 1);
        String storeKey = interceptor.getBizMetrics().get(name).getStoreKey();
        return rule.getName() + "~" + storeKey;
    }


    //param(...)转换为JavaCode形式
    //参数解析为报错，则返回“INVALID”
    public static String param2String(EagleEyeInterceptor interceptor, String input, Map<String, Object> paramToBeRecorded, boolean isFilterOpt) {
        String res = RuleUtils.EMPTY_STRING;

        boolean ignore = false;
        boolean isParam = false;
        String param = RuleUtils.EMPTY_STRING;
        // A token with no closing ')' before the end of input is collected but never emitted.
        // Nested parentheses aren't matched: the first ')' ends the name.
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) == '"' && (i == 0 || input.charAt(i - 1) != '\\')) {
                ignore = !ignore;
            }

            // A 'p(' or 'k(' starts a parameter token. The letter and the '(' are not copied.
            // Characters up to the first ')' form the name, and that ')' is replaced by
            // parseParam's result, so "p(amount)*100" becomes the code for metric amount followed
            // by "*100". Spaces are dropped, except inside a quoted literal.
            if ((i != input.length() - 1 && input.charAt(i) == 'p' && input.charAt(i + 1) == '(')
                    || (i != input.length() - 1 && input.charAt(i) == 'k' && input.charAt(i + 1) == '(')) {
                // 'p' and 'k' tokens are handled alike here; they differ only in how
                // parseActionToJavaCode names a scenario.
                isParam = true;
            } else if ((i == 0 || input.charAt(i - 1) != 'p' || input.charAt(i) != '(')
                    && (i == 0 || input.charAt(i - 1) != 'k' || input.charAt(i) != '(')) {
                if (isParam) {
                    if (input.charAt(i) == ')') {
                        res += parseParam(interceptor, param, paramToBeRecorded, isFilterOpt);
                        isParam = false;
                        param = RuleUtils.EMPTY_STRING;
                    } else {
                        param += input.charAt(i);
                    }
                } else if (input.charAt(i) != ' ' || ignore) {
                    res += input.charAt(i);
                }
            }
        }

        return res;
    }

    //寻找嵌入的'('和')'下标,'['和']'
    //return array {beginIndex, endIndex}
    public static int[] findIndexOfEncompassment(String input, char begin, char end, char ignoredInChar) {
        if (input == null) {
            return null;
        }

        int[] res = new int[2];

        // Empty input gives {0, 0} without scanning.
        if (input.isEmpty()) {
            res[0] = 0;
            res[1] = 0;
            return res;
        }

        //flag 为true则当前处于双引号包括的String中
        boolean ignore = false;
        int level = 0;
        char c;
        for (int i = 0; i < input.length(); i++) {
            c = input.charAt(i);

            if (c == ignoredInChar) {
                if (ignore) {
                    ignore = false;
                } else {
                    ignore = true;
                }
            } else if (c == begin && !ignore) {
                level++;
                // Only the opening at depth one sets the start, and both slots take it. An
                // unclosed pair therefore returns {start, start}, and input with no begin
                // character returns the zero-filled {0, 0}.
                if (level == 1) {
                    res[0] = i;
                    res[1] = i;
                }
            } else if (c == end && !ignore) {
                level--;
                if (level == 0) {
                    res[1] = i;
                    return res;
                }
            }
        }

        return res;
    }


    //出错时answer返回"INVALID"
    private static String parseParam(EagleEyeInterceptor interceptor, String param, Map<String, Object> paramToBeRecorded, boolean isFilterOpt) {
        // Looks up the metric named by param and translates its value, which is the metric's
        // source expression.
        if (interceptor.getBizMetrics() == null || !interceptor.getBizMetrics().containsKey(param)) {
            return RuleUtils.INVALID_STRING;
        } else {
            String paramValue = interceptor.getBizMetrics().get(param).getValue();

            //value需要转换的类型
            DataType sourceType = interceptor.getBizMetrics().get(param).getSourceType();
            //需要转换为的中间类型
            DataType destinationType = interceptor.getBizMetrics().get(param).getDestinationType();
            BizMetricType bizMetricType = interceptor.getBizMetrics().get(param).getBizMetricType();

            if (paramValue == null || paramValue.isEmpty()) {
                return RuleUtils.INVALID_STRING;
            } else if (paramValue.contains(";") || paramValue.contains("&&") || paramValue.contains("||")) {
                return RuleUtils.INVALID_STRING;
            } else {
                // For a value wrapped in JSONObject.parseObject(...), only the text between the
                // outer parentheses is translated, and the wrapper plus everything from the
                // closing ')' onward is kept. In JSONObject.parseObject(headers.x).getString("id")
                // the '(' is at 22 and the ')' at 32, so with RPC type 0 headers.x becomes the
                // header lookup and .getString("id") stays.
                if (paramValue.startsWith("JSONObject.parseObject(")) {
                    int[] indexes = findIndexOfEncompassment(interceptor.getBizMetrics().get(param).getValue(), '(', ')', '"');
                    return paramValue.substring(0, indexes[0] + 1) +
                            parseParamInner(interceptor, paramValue.substring(indexes[0] + 1, indexes[1]), bizMetricType, sourceType, destinationType, paramToBeRecorded, isFilterOpt) +
                            paramValue.substring(indexes[1]);
                } else {
                    return parseParamInner(interceptor, paramValue, bizMetricType, sourceType, destinationType, paramToBeRecorded, isFilterOpt);
                }
            }
        }
    }

    /**
     * Reports whether some rule of the interceptor has an always-true "1" part. Filter operands
     * (isFilterOpt true) always get false, so condition code never receives the '@' suffix added
     * in parseParamInner.
     */
    private static boolean rulesHasGroup(EagleEyeInterceptor interceptor, boolean isFilterOpt) {
        if (isFilterOpt) {
            return false;
        }

        if (interceptor == null) {
            return false;
        }

        if (interceptor.getRules() == null || interceptor.getRules().isEmpty()) {
            return false;
        }

        Collection<Rule> rules = interceptor.getRules().values();
        if (rules == null || rules.isEmpty()) {
            return false;
        } else {
            // Rules are checked in the map's iteration order. A rule with a null condition ends
            // the whole search with false, even if a later rule would match.
            for (Rule rule : rules) {
                String condition = rule.getCondition();
                if (condition == null) {
                    return false;
                }

                if ("1".equals(condition)) {
                    return true;
                }

                // Parts are compared without trimming, so "p(a)>3&&1" matches through its second
                // part but "p(a)>3&& 1" does not. A "1" between && and || is isolated by neither
                // split: "a&&1||b" yields the parts "1||b" and "a&&1" and doesn't match.
                String[] conAndArray = condition.split("&&", -1);
                if (conAndArray.length == 0) {
                    return false;
                }

                for (String con : conAndArray) {
                    if ("1".equals(con)) {
                        return true;
                    }
                }

                String[] conOrArray = condition.split("\\|\\|", -1);
                if (conOrArray.length == 0) {
                    return false;
                }

                for (String con : conOrArray) {
                    if ("1".equals(con)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }


    /**
     * Maps a metric's source expression to code by interceptor type: K8S, HOST, or otherwise by
     * RPC type. It records the raw value with its code in paramToBeRecorded and applies formatType
     * in most branches. Unknown names give INVALID for K8S and HOST but pass through verbatim for
     * the other types.
     */
    private static String parseParamInner(EagleEyeInterceptor interceptor, String paramValue, BizMetricType bizMetricType,
            DataType sourceType, DataType destinationType, Map<String, Object> paramToBeRecorded, boolean isFilterOpt) {
        // Computed once per operand. Under ARMS it appends an '@' and a containsKey check to
        // label, annotation, parameter, header, cookie and path-variable lookups.
        boolean hasGroup = rulesHasGroup(interceptor, isFilterOpt);

        if (EagleEyeInterceptorType.K8S.equals(interceptor.getInterceptorType())) {
            if (paramValue.startsWith("podLabel.")) {
                // Prefix lengths are fixed: "podLabel." is nine characters, so "podLabel.app"
                // gives key "app". Prefixes match case-sensitively, while the fixed names below
                // use equalsIgnoreCase.
                String key = paramValue.substring(9, paramValue.length());
                String resString = "k8SMetadata.getPodLabels().get(\"" + key + "\")";
                if (ScenarioConfig.env == Env.ARMS && hasGroup) {
                    resString = resString + "@k8SMetadata.getPodLabels().containsKey(\"" + key + "\")";
                }
                // The map keeps the unconverted expression, while the returned text carries the
                // parse wrapper.
                paramToBeRecorded.put(paramValue, resString);

                // The '@' suffix is appended before formatType runs, so a numeric wrapper encloses
                // both parts, as in Integer.parseInt(...get("k")@...containsKey("k")).
                return formatType(resString, destinationType);
            } else if (paramValue.startsWith("podAnnotation.")) {
                String key = paramValue.substring(14, paramValue.length());
                String resString = "k8SMetadata.getPodAnnotations().get(\"" + key + "\")";
                if (ScenarioConfig.env == Env.ARMS && hasGroup) {
                    resString = resString + "@k8SMetadata.getPodAnnotations().containsKey(\"" + key + "\")";
                }
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("podName".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getPodName()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("podNamespace".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getPodNamespace()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("podUID".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getPodUID()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("podIp".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getPodIp()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("nodeName".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getNodeName()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("hostIp".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getHostIp()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("podServiceAccount".equalsIgnoreCase(paramValue)) {
                String resString = "k8SMetadata.getPodServiceAccount()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else {
                return RuleUtils.INVALID_STRING;
            }
        } else if (EagleEyeInterceptorType.HOST.equals(interceptor.getInterceptorType())) {
            // Each host name is matched case-insensitively and maps to one hostMetadata getter.
            if ("hostName".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getHostName()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("instanceId".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getInstanceId()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("instanceType".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getInstanceType()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("mac".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getMac()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);

            } else if ("serialNumber".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getSerialNumber()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);

            } else if ("account".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getAccount()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("imageId".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getImageId()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("regionId".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getRegionId()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("zoneId".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getZoneId()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else if ("privateIp".equalsIgnoreCase(paramValue)) {
                String resString = "hostMetadata.getPrivateIp()";
                paramToBeRecorded.put(paramValue, resString);

                return formatType(resString, destinationType);
            } else {
                return RuleUtils.INVALID_STRING;
            }
        } else {
            //http相关
            if (interceptor.getRpcType() == 0) {
                if (paramValue.startsWith("params.")) {
                    // "params." is seven characters, so "params.user" gives key "user".
                    String key = paramValue.substring(7, paramValue.length());
                    String resString = "httpRequest.getParameter(\"" + key + "\")";
                    if (ScenarioConfig.env == Env.ARMS && hasGroup) {
                        resString = resString + "@httpRequest.getParameterMap().containsKey(\"" + key + "\")";
                    }
                    paramToBeRecorded.put(paramValue, resString);

                    return formatType(resString, destinationType);
                } else if (paramValue.startsWith("queryStringParams.")) {
                    // The eighteen-character prefix is cut off to give the key. This form never
                    // gets the '@' suffix.
                    String resString = "queryParams.get(\"" + paramValue.substring(18, paramValue.length()) + "\")";
                    paramToBeRecorded.put(paramValue, resString);

                    return formatType(resString, destinationType);
                } else if (paramValue.startsWith("headers.")) {
                    String key = paramValue.substring(8, paramValue.length());
                    String resString = "httpRequest.getHeader(\"" + key + "\")";
                    if (ScenarioConfig.env == Env.ARMS && hasGroup) {
                        resString = resString + "@httpRequest.getHeaders().containsKey(\"" + key + "\")";
                    }
                    paramToBeRecorded.put(paramValue, resString);

                    return formatType(resString, destinationType);
                } else if (paramValue.startsWith("cookies.")) {
                    String key = paramValue.substring(8, paramValue.length());
                    String resString = "httpRequest.getCookie(\"" + key + "\")";
                    if (ScenarioConfig.env == Env.ARMS && hasGroup) {
                        resString = resString + "@httpRequest.getCookies().containsKey(\"" + key + "\")";
                    }
                    paramToBeRecorded.put(paramValue, resString);

                    return formatType(resString, destinationType);
                } else if (paramValue.startsWith("pathvariables.")) {
                    // "pathvariables." is fourteen characters. The generated call passes a
                    // variable named pattern, which must exist wherever this code runs.
                    String key = paramValue.substring(14, paramValue.length());
                    String resString = "httpRequest.extractUriTemplateVariable(pattern,\"" + key + "\")";
                    if (ScenarioConfig.env == Env.ARMS && hasGroup) {
                        resString = resString + "@httpRequest.extractUriTemplateVariables(pattern).containsKey(\"" + key + "\")";
                    }
                    paramToBeRecorded.put(paramValue, resString);

                    return formatType(resString, destinationType);
                } else if (paramValue.equals("method")) {
                    String resString = "httpRequest.getMethod()";
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else if (paramValue.equals("queryString")) {
                    String resString = "httpRequest.getQueryString()";
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else if (bizMetricType == BizMetricType.RT) {
                    String resString = "ctx.getTimeSpan1()";
                    paramToBeRecorded.put("rt", resString);

                    return resString;
                } else if (bizMetricType == BizMetricType.RETURN && paramValue.equals("resultCode")) {
                    String resString = "ctx.getResultCode()";
                    paramToBeRecorded.put("resultCode", resString);

                    return resString;
                } else if (bizMetricType == BizMetricType.RETURN && paramValue.equals("statusCode")) {
                    String resString = "httpResponse.getStatusCode()";
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else if (bizMetricType == BizMetricType.RETURN && paramValue.equals("content")) {
                    String resString = "httpResponse.getContent()";
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else if (paramValue.startsWith("userData.")) {
                    String resString = "EagleEye.getUserData(\"" + paramValue.substring(9, paramValue.length()) + "\")";
                    // userData values are converted inline instead of through formatType, and the
                    // converted text is what gets recorded.
                    if (destinationType == DataType.INT) {
                        resString = str2int(resString);
                    } else if (destinationType == DataType.LONG) {
                        resString = str2long(resString);
                    } else if (destinationType == DataType.DOUBLE) {
                        resString = str2double(resString);
                    }
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else {
                    // paramToBeRecorded maps each raw value to the code that replaced it. A
                    // repeated value overwrites the earlier entry.
                    paramToBeRecorded.put(paramValue, paramValue);

                    return paramValue;
                }
            }
            //其他RPC
            else if (interceptor.getRpcType() == 40) {
                if (bizMetricType == BizMetricType.RT) {
                    // Here RT is computed inline as milliseconds elapsed since the RPC context's
                    // local start, or 0 when there is no context. Neither branch records anything
                    // in paramToBeRecorded.
                    return "(EagleEye.getRpcContext()!= null ? (System.currentTimeMillis() - EagleEye.getRpcContext().getLocalCtxStartTime()):0)";
                } else {
                    return paramValue;
                }
            } else {
                // For other RPC types RT is tested first, so an RT metric yields
                // ctx.getTimeSpan1() whatever its value text.
                if (bizMetricType == BizMetricType.RT) {
                    String resString = "ctx.getTimeSpan1()";
                    paramToBeRecorded.put("rt", resString);

                    return resString;
                }

                if (paramValue.startsWith("userData.")) {
                    String resString = "EagleEye.getUserData(\"" + paramValue.substring(9, paramValue.length()) + "\")";
                    if (destinationType == DataType.INT) {
                        resString = str2int(resString);
                    } else if (destinationType == DataType.LONG) {
                        resString = str2long(resString);
                    } else if (destinationType == DataType.DOUBLE) {
                        resString = str2double(resString);
                    }
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else if ("ctx.service".equals(paramValue)) {
                    String resString = "ctx.getServiceName()";
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else if ("ctx.method".equals(paramValue)) {
                    String resString = "ctx.getMethodName()";
                    paramToBeRecorded.put(paramValue, resString);

                    return resString;
                } else {
                    paramToBeRecorded.put(paramValue, paramValue);

                    return paramValue;
                }
            }
        }
    }

    //按目标类型包装对应的解析调用
    private static String formatType(String resString, DataType destinationType) {
        // INT turns httpRequest.getHeader("n") into Integer.parseInt(httpRequest.getHeader("n")).
        // Any other type, including null, leaves the text unchanged.
        if (destinationType == DataType.INT) {
            return str2int(resString);
        } else if (destinationType == DataType.LONG) {
            return str2long(resString);
        } else if (destinationType == DataType.DOUBLE) {
            return str2double(resString);
        } else {
            return resString;
        }
    }

    private static String str2int(String input) {
        // The text is wrapped without any check, so it must be an expression that yields a String.
        return "Integer.parseInt(" + input + ")";
    }

    private static String str2double(String input) {
        return "Double.parseDouble(" + input + ")";
    }

    private static String str2long(String input) {
        return "Long.parseLong(" + input + ")";
    }

    //出错时answer返回"INVALID"
    public static String parseConditionsToJavaCode(EagleEyeInterceptor interceptor, String condition, Map<String, Object> paramToBeRecorded) {
        // Splits the trimmed condition at && and || outside quotes, translates each piece with
        // parseSingleConditionToJavaCode, and joins pieces and operators with no added
        // parentheses. Java precedence (&& before ||) therefore governs mixed conditions.
        if (condition == null) {
            return null;
        }

        String res = RuleUtils.EMPTY_STRING;
        List<String> resArray = new ArrayList<>();
        String trimmedCondition = condition.trim();

        //flag 为true则当前处于双引号包括的String中
        boolean ignore = false;
        int lastIndex = 0;

        String c;
        for (int i = 0; i < trimmedCondition.length(); i++) {
            if (trimmedCondition.charAt(i) == '"' && (i == 0 || trimmedCondition.charAt(i - 1) != '\\')) {
                ignore = !ignore;
            }
            // The split fires on the second character of the pair. For "p(a)>3&&hasSn(s)" the
            // second '&' is at 7, so the piece is substring(0, 6), "p(a)>3", and the next piece
            // starts at 8.
            if (trimmedCondition.charAt(i) == '&' && i != 0 && trimmedCondition.charAt(i - 1) == '&' && !ignore) {
                c = parseSingleConditionToJavaCode(interceptor, trimmedCondition.substring(lastIndex, i - 1), paramToBeRecorded);
                resArray.add(c);
                resArray.add("&&");
                lastIndex = i + 1;
            }


            if (trimmedCondition.charAt(i) == '|' && i != 0 && trimmedCondition.charAt(i - 1) == '|' && !ignore) {
                c = parseSingleConditionToJavaCode(interceptor, trimmedCondition.substring(lastIndex, i - 1), paramToBeRecorded);
                resArray.add(c);
                resArray.add("||");
                lastIndex = i + 1;
            }
        }
        // This is always true, since lastIndex never exceeds the length, so the final piece is
        // always parsed. When a trailing operator leaves that piece empty, it gives INVALID.
        if (lastIndex <= trimmedCondition.length()) {
            c = parseSingleConditionToJavaCode(interceptor, trimmedCondition.substring(lastIndex), paramToBeRecorded);
            resArray.add(c);

        }

        // Items alternate segment, operator, segment. A "true" segment followed by && is dropped
        // together with that operator, and a final "true" is dropped with the && before it. So
        // "1&&p(a)>3" and "p(a)>3&&1" both yield only the code for p(a)>3. A "true" next to ||
        // stays, and so does a last one that is left alone, as in "1&&1".
        if (resArray.size() > 1) {
            for (int i = 0; i < resArray.size(); i++) {
                c = resArray.get(i);
                if ("true".equals(c) && i + 1 < resArray.size() && "&&".equals(resArray.get(i + 1))) {
                    i++;
                } else if (i == resArray.size() - 2 && "&&".equals(c) && "true".equals(resArray.get(i + 1))) {
                    i++;
                } else {
                    // An INVALID piece is concatenated like any other, so the result can hold the
                    // marker inside a longer expression, such as "<code for p(a)>3>&&INVALID".
                    res += c;
                }
            }
        } else {
            // With a single piece its text is returned as it is, so "1" alone gives "true".
            res = resArray.get(0);
        }

        return res;
    }

    /**
     * Translates a rule's action into code and hands sn(...) and addHeader(...) to ScenarioUtils
     * and ActionUtils. Operands are translated with isFilterOpt false, so under ARMS the '@'
     * suffix can appear in sn(p(...)) and sn(k(...)).
     */
    public static String parseActionToJavaCode(EagleEyeInterceptor interceptor, String action, Map<String, Object> paramToBeRecorded, Rule rule) {
        // A null action, and actions holding ';', '&&' or '||', are rejected before any other
        // check, so every accepted action is a single expression.
        if (action == null || action.contains(";") || action.contains("&&") || action.contains("||")) {
            return RuleUtils.INVALID_STRING;
        } else if (action != null && action.startsWith("sn(")) {
            // The text between "sn(" and the last character is the scenario name. "sn(p(city))"
            // gives "p(city)", which is passed on with the name "city" from getParamName and the
            // code that param2String makes for p(city).
            String scenarioName = action.substring(3, action.length() - 1);
            if (scenarioName != null && scenarioName.startsWith("p(")) {
                return ScenarioUtils.toJavaCodeStringWithParamAsName(getParamName(scenarioName), param2String(interceptor, scenarioName, paramToBeRecorded, false));
            } else if (scenarioName != null && scenarioName.startsWith("k(")) {
                // A k(...) token is named by getParamKeyName, so the name joins the rule name and
                // the metric's store key.
                return ScenarioUtils.toJavaCodeStringWithParamAsName(getParamKeyName(scenarioName, interceptor, rule), param2String(interceptor, scenarioName, paramToBeRecorded, false));
            } else {
                return ScenarioUtils.toJavaCodeStringByName(scenarioName);
            }
        } else if (action != null && action.startsWith("addHeader(")) {
            // "addHeader(" is ten characters, and the text inside the parentheses goes to
            // ActionUtils unchanged.
            return ActionUtils.addHeader(interceptor, action.substring(10, action.length() - 1));
        } else if (action != null && action.equals(RuleUtils.EMPTY_ACTION)) {
            return RuleUtils.EMPTY_STRING;
        } else {
            // Any other action is free-form code. It is refused under ARMS; otherwise param2String
            // replaces its p(...) and k(...) tokens and copies the rest, dropping spaces outside
            // quotes.
            if (ScenarioConfig.env == Env.ARMS) {
                return RuleUtils.INVALID_STRING;
            }
            return param2String(interceptor, action, paramToBeRecorded, false);
        }
    }
}
