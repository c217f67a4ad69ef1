/*
 * Builds Java source text for interceptor handler classes from an EagleEyeInterceptor and its
 * rules, and returns it as a String. Each public generator first settles a class name, either the
 * one given or a prefix plus the absolute hash code. It then builds a package and import header
 * and turns each qualifying rule into code for the before, after or exception method body through
 * generateOneRuleCode. Finally it wraps those bodies in a class, logs the full source and returns
 * it. The client, server and trace generators share generateHeadCode and generateContextCode,
 * whose output depends on ScenarioConfig.env, and the trace generator also inserts query-parsing
 * code from generatePreWorkCode. The custom and log-chain generators use their own fixed headers
 * instead.
 */
package com.alibaba.apm.scenario.rule;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.utils.RuleUtils;

public class EagleEyeInterceptorConvertor {

    /**
     * Class-name prefixes for the generated handlers. A default name is the prefix followed by
     * Math.abs(interceptor.hashCode()); for a hash of -12345 the trace name is
     * TraceEagleEyeInterceptorHandlerImpl12345. These fields are public and not final, so code
     * elsewhere may reassign them before generation.
     */
    public static String TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "TraceEagleEyeInterceptorHandlerImpl";
    public static String CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "ClientEagleEyeInterceptorHandlerImpl";
    public static String SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "ServerEagleEyeInterceptorHandlerImpl";
    public static String CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "SceneFunctionalInterceptorImpl";
    public static String LOG_CHAIN_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "LogChainSceneFunctionalInterceptorImpl";

    /**
     * Source fragment for a trace handler's beforeExec. It relies on the method parameter being
     * named httpRequest and on the URLDecoder, LinkedHashMap, Map and UnsupportedEncodingException
     * imports from generateHeadCode. EagleEyeConfig is imported only in the EagleEye environment,
     * so generatePreWorkCode decodes as UTF-8 elsewhere. If decoding throws, the raw key and value
     * are stored instead. A parameter without '=' gets an empty value. Keys keep query-string
     * order.
     */
    private static String getParamsCode
        = "Map<String,String>queryParams=new LinkedHashMap<String,String>();\n"
        + "if(httpRequest.getQueryString()!=null){\n"
        + "String[] params=httpRequest.getQueryString().split(\"&\");\n"
        + "for(String param:params){\n"
        + "int idx=param.indexOf(\"=\");\n"
        + "if(idx<0){param=param+\"=\";idx=param.length()-1;}\n"
        + "try{\n"
        + "queryParams.put(URLDecoder.decode(param.substring(0,idx),EagleEyeConfig.filterRequestCharset!=null?"
        + "EagleEyeConfig.filterRequestCharset:\"UTF-8\"),URLDecoder.decode(param.substring(idx+1),"
        + "EagleEyeConfig.filterRequestCharset!=null?EagleEyeConfig.filterRequestCharset:\"UTF-8\"));\n"
        + "}catch(Exception e){\n"
        + "queryParams.put(param.substring(0, idx), param.substring(idx + 1));\n"
        + "}\n"
        + "}\n"
        + "}\n"
        + "";

    /**
     * Passes a null class name so the two-argument form falls back to the client prefix plus the
     * hash.
     */
    public static String toClientJavaCode(EagleEyeInterceptor interceptor) {
        return toClientJavaCode(interceptor, null);
    }

    public static String toServerJavaCode(EagleEyeInterceptor interceptor) {
        return toServerJavaCode(interceptor, null);
    }

    /**
     * Builds the default name here, and it matches the name the two-argument form would build from
     * a null or empty className. Reading interceptor.hashCode() first means a null interceptor
     * throws here instead of returning null.
     */
    public static String toCustomJavaCode(EagleEyeInterceptor interceptor) {
        return toCustomJavaCode(interceptor,
            CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(interceptor.hashCode())));
    }

    /**
     * Same default-name scheme as the custom overload, using the log-chain prefix.
     */
    public static String toLogChainJavaCode(EagleEyeInterceptor interceptor) {
        return toLogChainJavaCode(interceptor,
            LOG_CHAIN_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(interceptor.hashCode())));
    }

    public static String toCustomJavaCode(EagleEyeInterceptor interceptor, String className) {
        // Returns null without output when there is no interceptor or service, because the
        // startLocal line below reads the service's class and method names.
        if (interceptor == null || interceptor.getService() == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(interceptor.hashCode()));
        }

        // The header has no Logger import. That works because rules here are built with tryCatch
        // false, so no Logger.error call is emitted.
        String headerCode = "package com.taobao.eagleeye.scene.interceptor.impl;\n"
            + "import com.taobao.eagleeye.scene.interceptor.*;\n"
            + "import com.taobao.eagleeye.EagleEye;\n";

        // The interceptor name and the service class and method names are placed between quotes as
        // string literals; args refers to the parameter of the generated before method.
        String beforeExec = "EagleEye.startLocal(\"" + interceptor.getName() + "\",\"" + interceptor.getService()
            .getClassName() + "\",\"" + interceptor.getService().getMethodName() + "\",args);\n";
        String afterExec = "";

        // A rule lands in a phase only when both the rule's flag and the interceptor's flag for
        // that phase are set. The generated class has no exception hook, so afterException flags
        // are never read here.
        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule oneCondition : interceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec += generateOneRuleCode(interceptor, oneCondition, false);
                }
                if (oneCondition.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec += generateOneRuleCode(interceptor, oneCondition, false);
                }
            }
        }
        // This follows all rule code in a finally block, so rules run before the local call is
        // ended and it is ended even when a rule throws. The result code is "00" when throwable is
        // null and "01" otherwise.
        afterExec = "try{\n" + afterExec + "}\nfinally{\n"
            + "if(throwable == null) {\n"
            + "EagleEye.endLocal(\"00\",null,null,result);\n"
            + "}\n"
            + "else {\n"
            + "EagleEye.endLocal(\"01\",null,null,result);\n"
            + "}\n"
            + "}\n";

        // The generated method signatures fix the names args, result and throwable, which the
        // startLocal call and the finally block above refer to.
        String beforeExecCode = "@Override\n"
            + "public void before(Object target, Object[] args) {\n"
            + beforeExec
            + "}\n";
        String afterExecCode =
            "@Override\n"
                + "public void after(Object target, Object[] args, Object result, Throwable throwable) {\n"
                + afterExec
                + "}\n";
        String classCode =
            "public class " + className + " implements SceneFunctionalInterceptor {\n"
                + beforeExecCode
                + afterExecCode
                + "}\n";

        String sourceCode = headerCode + classCode;
        // Logs the whole generated source at info level on every call.
        Logger.info("Generate custom EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toLogChainJavaCode(EagleEyeInterceptor interceptor, String className) {
        // Same guard as the custom generator, although the service is not read below.
        if (interceptor == null || interceptor.getService() == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = LOG_CHAIN_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME
                + String.valueOf(Math.abs(interceptor.hashCode()));
        }

        // Map and HashMap are imported for the per-instance logChainContext field declared in
        // localCode.
        String headerCode = "package com.taobao.eagleeye.scene.interceptor.impl;\n"
            + "import com.taobao.eagleeye.scene.interceptor.*;\n"
            + "import com.taobao.eagleeye.EagleEye;\n"
            + "import com.taobao.eagleeye.scene.logchain.LogChainInterceptor;\n"
            + "import java.util.Map;\n"
            + "import java.util.HashMap;\n";

        // The setters fill the fields that before and after pass to LogChainInterceptor. The
        // constructor gives each instance its own context map, so one instance's before and after
        // calls share it. The constructor name is built from className, so it must equal the
        // generated class name.
        String localCode = "private String className;\n"
            + "@Override\n"
            + "public void setClassName(String className){this.className=className;}\n"
            + "private String methodName;\n"
            + "@Override\n"
            + "public void setMethodName(String methodName){this.methodName=methodName;}\n"
            + "private String[] argTypes;\n"
            + "@Override\n"
            + "public void setArgTypes(String[] argTypes){this.argTypes=argTypes;}\n"
            + "private Map<String,Object> logChainContext;\n"
            + "public " + className + "(){this.logChainContext=new HashMap<String,Object>();}\n";

        // Neither body uses the interceptor's rules. Both only delegate to LogChainInterceptor,
        // passing the same context map.
        String beforeExec = "LogChainInterceptor.before(className,methodName,args,argTypes,logChainContext);\n";
        String afterExec
            = "LogChainInterceptor.after(className,methodName,args,argTypes,result,throwable,logChainContext);\n";

        String beforeExecCode = "@Override\n"
            + "public void before(Object target, Object[] args) {\n"
            + beforeExec
            + "}\n";
        String afterExecCode =
            "@Override\n"
                + "public void after(Object target, Object[] args, Object result, Throwable throwable) {\n"
                + afterExec
                + "}\n";
        // Field declarations and the constructor come before the overridden hooks; the order
        // within the class body has no effect on behaviour.
        String classCode =
            "public class " + className + " implements LogChainFunctionalInterceptor {\n"
                + localCode
                + beforeExecCode
                + afterExecCode
                + "}\n";

        String sourceCode = headerCode + classCode;
        Logger
            .info("Generate LogChain EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toClientJavaCode(EagleEyeInterceptor interceptor, String className) {
        // Only a null interceptor is rejected; a missing service is allowed because the client
        // code never reads it.
        if (interceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math
                .abs(interceptor.hashCode()));
        }

        String headerCode = generateHeadCode();
        String beforeExec = "";
        String afterExec = "";
        // Collects the code for rules flagged for the exception phase, which goes into
        // afteException.
        String catchExp = "";

        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule oneCondition : interceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && interceptor.isBeforeExec()) {
                    // Uses tryCatch true, so a rule that throws is logged and the rules after it
                    // in the same body still run.
                    beforeExec += generateOneRuleCode(interceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec += generateOneRuleCode(interceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && interceptor.isAfterException()) {
                    catchExp += generateOneRuleCode(interceptor, oneCondition, true);
                }
            }
        }

        // The context line comes first in the body so that rule code after it can refer to ctx.
        // Incoming arguments are named params, and in afterExec the return value is named
        // returnObj.
        String beforeExecCode = "@Override\n"
            + "public void beforeExec(Object context, Object[] params) {\n"
            + generateContextCode()
            + beforeExec
            + "}\n";
        String afterExecCode = "@Override\n"
            + "public void afterExec(Object context, Object returnObj) {\n"
            + generateContextCode()
            + afterExec
            + "}\n";
        // This body gets no context line, so rule code here has no ctx; the caught exception is
        // the parameter e.
        String catchExpCode = "@Override\n"
            + "public void afteException(Exception e) {"
            + catchExp
            + "}\n";

        // The name field is only stored and returned through the setName and getName overrides.
        String classCode = "public class " + className + " implements ClientEagleEyeInterceptorHandler {\n"
            + "private String name;\n"
            + "@Override\n"
            + "public void setName(String name){\n"
            + "this.name=name;\n"
            + "}\n"
            + "@Override\n"
            + "public String getName(){\n"
            + "return name;\n"
            + "}\n"
            + beforeExecCode
            + afterExecCode
            + catchExpCode
            + "}\n";

        String sourceCode = headerCode + classCode;
        Logger.info("Generate client EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toServerJavaCode(EagleEyeInterceptor interceptor, String className) {
        // Same null handling and default naming as the client generator, with the server prefix.
        if (interceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math
                .abs(interceptor.hashCode()));
        }

        String headerCode = generateHeadCode();
        String beforeExec = "";
        String afterExec = "";
        String catchExp = "";

        // Each phase is gated on its own flags, as in the client and trace generators.
        if (interceptor.getRules() != null
            && !interceptor.getRules().isEmpty()) {
            for (Rule oneCondition : interceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec += generateOneRuleCode(interceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec += generateOneRuleCode(interceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && interceptor.isAfterException()) {
                    catchExp += generateOneRuleCode(interceptor, oneCondition, true);
                }
            }
        }

        String beforeExecCode = "@Override\n"
            + "public void beforeExec(Object context, Object[] params) {\n"
            + generateContextCode()
            + beforeExec
            + "}\n";
        String afterExecCode = "@Override\n"
            + "public void afterExec(Object context, Object returnObj) {\n"
            + generateContextCode()
            + afterExec
            + "}\n";
        String catchExpCode = "@Override\n"
            + "public void afteException(Exception e) {"
            + catchExp
            + "}\n";

        // Differs from the client class only in its name and in implementing
        // ServerEagleEyeInterceptorHandler.
        String classCode = "public class " + className + " implements ServerEagleEyeInterceptorHandler {\n"
            + "private String name;\n"
            + "@Override\n"
            + "public void setName(String name){\n"
            + "this.name=name;\n"
            + "}\n"
            + "@Override\n"
            + "public String getName(){\n"
            + "return name;\n"
            + "}\n"
            + beforeExecCode
            + afterExecCode
            + catchExpCode
            + "}\n";

        String sourceCode = headerCode + classCode;
        Logger.info("Generate server EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toTraceJavaCode(EagleEyeInterceptor interceptor) {
        return toTraceJavaCode(interceptor, null);
    }

    /**
     * Mirrors the client generator, but beforeExec receives an EagleEyeHttpRequest named
     * httpRequest and afterExec receives a resultCode string.
     */
    public static String toTraceJavaCode(EagleEyeInterceptor interceptor, String className) {
        if (interceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math
                .abs(interceptor.hashCode()));
        }

        String headerCode = generateHeadCode();
        // Computed once and placed only in beforeExec. It is empty unless the interceptor needs
        // query parameters.
        String preWorkInBefore = generatePreWorkCode(interceptor);
        String beforeExec = "";
        String afterExec = "";
        String catchExp = "";

        if (interceptor.getRules() != null && !interceptor.getRules().isEmpty()) {
            for (Rule rule : interceptor.getRules().values()) {
                if (rule.isBeforeExec() && interceptor.isBeforeExec()) {
                    beforeExec += generateOneRuleCode(interceptor, rule, true);
                }
                if (rule.isAfterExec() && interceptor.isAfterExec()) {
                    afterExec += generateOneRuleCode(interceptor, rule, true);
                }
                if (rule.isAfterException() && interceptor.isAfterException()) {
                    catchExp += generateOneRuleCode(interceptor, rule, true);
                }
            }
        }

        // Order matters: the context cast comes first, then the query-parameter parsing, then the
        // rules. Rule code can therefore use both ctx and queryParams.
        String beforeExecCode = "@Override\n"
            + "public void beforeExec(Object context, EagleEyeHttpRequest httpRequest) {\n"
            + generateContextCode()
            + preWorkInBefore
            + beforeExec
            + "}\n";

        // Rules for the after phase run with ctx and resultCode in scope, but without queryParams,
        // which exists only in beforeExec.
        String afterExecCode = "@Override\n"
            + "public void afterExec(Object context, String resultCode) {\n"
            + generateContextCode()
            + afterExec
            + "}\n";

        String catchExpCode = "@Override\n"
            + "public void afteException(Exception e) {"
            + catchExp
            + "}\n";

        String classCode = "public class " + className + " implements TraceEagleEyeInterceptorHandler {\n"
            + "private String name;\n"
            + "@Override\n"
            + "public void setName(String name){\n"
            + "this.name=name;\n"
            + "}\n"
            + "@Override\n"
            + "public String getName(){\n"
            + "return name;\n"
            + "}\n"
            + beforeExecCode
            + afterExecCode
            + catchExpCode
            + "}\n";

        String sourceCode = headerCode + classCode;
        Logger.info("Generate trace EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    private static String generatePreWorkCode(EagleEyeInterceptor interceptor) {
        String res = "";
        // Only an rpcType of 0 gets any pre-work; for any other value this returns an empty
        // string.
        if (interceptor.getRpcType() == 0) {
            boolean addGetParams = false;
            boolean addGetCookies = false;

            String getCookies = "";

            if (interceptor.getBizMetrics() != null) {
                for (BizMetric bizMetric : interceptor.getBizMetrics().values()) {
                    // A biz metric value must be non-null here. Any number of matching metrics
                    // sets the same flag, so the parsing snippet and its queryParams declaration
                    // are emitted at most once.
                    if (bizMetric.getValue().startsWith("queryStringParams.")) {
                        addGetParams = true;
                    }
                }
            }

            if (addGetParams) {
                // In the EagleEye environment the snippet keeps the configured-charset expression.
                // In any other environment that expression is replaced with the literal "UTF-8",
                // so the generated code never refers to EagleEyeConfig.
                res += ScenarioConfig.env == Env.EagleEye ? getParamsCode
                    : getParamsCode.replace("EagleEyeConfig.filterRequestCharset!=null?EagleEyeConfig.filterRequestCharset:\"UTF-8\"", "\"UTF-8\"");
            }

            if (addGetCookies) {
                res += getCookies;
            }
        }

        return res;
    }

    /**
     * Emits "if(<condition>)\n{\n<actions>}\n", with the actions in list order. For condition c
     * and actions a1, a2 with tryCatch true, the output is "try{\nif(c)\n{\na1a2}\n}\ncatch
     * (Exception ex) {...}". rule.getActions() must not be null.
     */
    private static String generateOneRuleCode(EagleEyeInterceptor interceptor, Rule rule, boolean tryCatch) {
        // The condition and action strings are turned into Java by RuleUtils, and the text it
        // returns is inserted here unchanged. Each action's code is appended in list order.
        String res = "";

        if (tryCatch) {
            res += "try{\n";
        }

        res += "if(";
        res += RuleUtils.parseConditionsToJavaCode(interceptor, rule.getCondition());
        res += ")\n{\n";

        // A rule with an empty action list still emits the if block with an empty body.
        for (String action : rule.getActions()) {
            res += RuleUtils.parseActionToJavaCode(interceptor, action);
        }
        res += "}\n";

        if (tryCatch) {
            res += "}\n";
            // The name ex keeps clear of the parameter e of afteException.
            res += "catch (Exception ex) {\n";
            // The log message names the interceptor, not the rule, so failures from several rules
            // of one interceptor share the same message.
            res += "Logger.error(\"Fail to parse EagleEyeInterceptor(" + interceptor.getName() + ").\", ex);\n";
            res += "}\n";
        }

        return res;
    }

    private static String generateHeadCode() {
        String packageCodeString = "";
        // These imports are emitted in every environment. URLDecoder, LinkedHashMap, Map and
        // UnsupportedEncodingException serve the query-parsing snippet, and Logger serves the
        // catch blocks from generateOneRuleCode.
        String importCodeString = "import com.alibaba.apm.scenario.*;\n"
            + "import com.alibaba.apm.scenario.handler.*;\n"
            + "import com.alibaba.apm.scenario.logger.Logger;\n"
            + "import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;\n"
            + "import com.alibaba.fastjson.*;\n"
            + "import java.net.URLDecoder;\n"
            + "import java.util.LinkedHashMap;\n"
            + "import java.util.Map;\n"
            + "import java.io.UnsupportedEncodingException;\n";
        // The EagleEye and ARMS branches set the same package but add different imports. In any
        // other environment the source has no package line and only the common imports.
        if (ScenarioConfig.env == Env.EagleEye) {
            packageCodeString = "package com.alibaba.apm.scenario.handler;\n";
            importCodeString += "import com.taobao.eagleeye.EagleEye;\n"
                + "import com.taobao.eagleeye.EagleEyeConfig;\n"
                + "import com.taobao.eagleeye.RpcContext_inner;\n";
        }

        if (ScenarioConfig.env == Env.ARMS) {
            packageCodeString = "package com.alibaba.apm.scenario.handler;\n";
            importCodeString += "import com.alibaba.metrics.Counter;\n"
                + "import com.alibaba.metrics.MetricManager;\n"
                + "import com.alibaba.metrics.MetricName;\n"
                + "import com.alibaba.apm.common.model.SpanContext;\n";
        }

        return packageCodeString + importCodeString;
    }

    /**
     * Declares ctx with the context type that matches the environment, RpcContext_inner for
     * EagleEye and SpanContext for ARMS. In any other environment it returns an empty string, so
     * no ctx variable exists in the generated method.
     */
    private static String generateContextCode() {
        String contextCode = "";

        if (ScenarioConfig.env == Env.EagleEye) {
            contextCode = "RpcContext_inner ctx=(RpcContext_inner)context;\n";
        }

        else if (ScenarioConfig.env == Env.ARMS) {
            contextCode = "SpanContext ctx=(SpanContext)context;\n";
        }

        return contextCode;
    }

}
