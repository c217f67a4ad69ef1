/*
 * Builds Java source text for interceptor handler classes from an EagleEyeInterceptor and its
 * rules. Each public to…JavaCode method resolves a class name and takes package and imports from
 * generateHeadCode; the custom and log-chain handlers write their own. It then sorts each rule
 * into the before, after and exception method bodies by matching the rule's flags against the
 * interceptor's, and fills those bodies with code from generateOneRuleCode. In handler methods
 * that receive a context, generateContextCode declares ctx first so that rule code can use it. The
 * static ScenarioConfig.env, read on every call, picks the imports, the type of ctx, the dump
 * attachments and error logging, so it must be set before generating; each finished source is
 * logged and returned as a string.
 */
package com.alibaba.apm.scenario.rule.v2;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.utils.v2.RuleUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class EagleEyeInterceptorConvertor {

    /**
     * Snippet that fills a local queryParams map from the request query string. It reads
     * httpRequest, so it is only valid inside the trace beforeExec. It needs URLDecoder,
     * LinkedHashMap, Map and UnsupportedEncodingException, which only the non-K8S, non-HOST head
     * imports. Decoding uses EagleEyeConfig.filterRequestCharset, or "UTF-8" when that is null. If
     * the charset is unsupported or an escape is malformed, the raw key and value are stored
     * instead. A parameter without '=' gets an empty value.
     */
    private static String getParamsCode = "Map<String,String>queryParams=new LinkedHashMap<String,String>();\n" +
            "try{\n" +
            "if(httpRequest.getQueryString()!=null){\n" +
            "String[] params=httpRequest.getQueryString().split(\"&\");\n" +
            "for(String param:params){\n" +
            "int idx=param.indexOf(\"=\");\n" +
            "if(idx<0){param=param+\"=\";idx=param.length()-1;}\n" +
            "try{\n" +
            "queryParams.put(URLDecoder.decode(param.substring(0,idx),EagleEyeConfig.filterRequestCharset!=null?EagleEyeConfig.filterRequestCharset:\"UTF-8\"),URLDecoder.decode(param.substring(idx+1),EagleEyeConfig.filterRequestCharset!=null?EagleEyeConfig.filterRequestCharset:\"UTF-8\"));\n" +
            "}catch(Exception e){\n" +
            "queryParams.put(param.substring(0, idx), param.substring(idx + 1));\n" +
            "}\n" +
            "}\n" +
            "}\n" +
            "}catch(Exception e){}\n";

    /**
     * Class-name prefixes for the generated handlers. When no name is given, each generator
     * appends the absolute value of the interceptor's hashCode, so an interceptor whose hashCode
     * is -42 yields a client handler named ClientEagleEyeInterceptorHandlerImpl42.
     */
    public static String TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "TraceEagleEyeInterceptorHandlerImpl";
    public static String CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "ClientEagleEyeInterceptorHandlerImpl";
    public static String SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "ServerEagleEyeInterceptorHandlerImpl";
    public static String CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "SceneFunctionalInterceptorImpl";
    public static String LOG_CHAIN_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "LogChainSceneFunctionalInterceptorImpl";

    /**
     * Prefixes for handlers built from K8S and HOST interceptors; they take the same hashCode
     * suffix as the other prefixes.
     */
    public static String K8S_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "K8sEagleEyeInterceptorHandlerImpl";
    public static String HOST_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME = "HostEagleEyeInterceptorHandlerImpl";

    /**
     * Passes a null name so the two-argument form derives one from the hashCode;
     * toServerJavaCode(EagleEyeInterceptor) and the other one-argument forms that pass null work
     * the same way.
     */
    public static String toClientJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toClientJavaCode(eagleEyeInterceptor, null);
    }

    public static String toServerJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toServerJavaCode(eagleEyeInterceptor, null);
    }

    /**
     * Derives the name here instead of passing null, so the interceptor is dereferenced before the
     * two-argument form runs its null check; the name built is the same one that form would build
     * itself.
     */
    public static String toCustomJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toCustomJavaCode(eagleEyeInterceptor,
                CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode())));
    }

    public static String toLogChainJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toLogChainJavaCode(eagleEyeInterceptor,
                LOG_CHAIN_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode())));
    }

    /**
     * Returns null without a service, since the startLocal call needs its class and method names.
     * Unlike the generators that call generateHeadCode, this one passes tryCatch false, so rule
     * code is not wrapped per rule and an exception from a before-rule leaves before() directly.
     */
    public static String toCustomJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null || eagleEyeInterceptor.getService() == null) {
            return null;
        }
        if (className == null || className.isEmpty()) {
            className = CUSTOM_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }
        // Custom handlers go in their own package and import EagleEye whatever the env, unlike
        // handlers whose head comes from generateHeadCode.
        String head = "package com.taobao.eagleeye.scene.interceptor.impl;\n";
        head += "import com.taobao.eagleeye.scene.interceptor.*;\n";
        head += "import com.taobao.eagleeye.EagleEye;\n";

        // The name, class and method are spliced between quotes as given: name order, class a.B
        // and method pay give EagleEye.startLocal("order","a.B","pay",args); and before-rule code
        // is appended after it, so it runs once the local span has started.
        String start = "EagleEye.startLocal(\"" + eagleEyeInterceptor.getName() + "\"," + "\"" + eagleEyeInterceptor.getService().getClassName() + "\",\"" + eagleEyeInterceptor.getService().getMethodName() + "\",args);\n";
        String stop = "";

        // Rules are visited in the iteration order of the map's values, which fixes the order of
        // their code. A rule enabled for both before and after, on an interceptor enabled for
        // both, is emitted twice, once per method; after-exception rules are never used here.
        if (eagleEyeInterceptor.getRules() != null && !eagleEyeInterceptor.getRules().isEmpty()) {
            for (Rule oneCondition : eagleEyeInterceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                    start += generateOneRuleCode(eagleEyeInterceptor, oneCondition, false);
                }
                if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                    stop += generateOneRuleCode(eagleEyeInterceptor, oneCondition, false);
                }
            }
        }

        // endLocal comes after the after-rules, so they still run inside the span, and sits in a
        // finally block, so it runs even when a rule throws. It closes with "00" when throwable is
        // null and "01" otherwise.
        stop = "try{\n" + stop + "}\nfinally{\n" +
                "if(throwable == null) {\n" +
                "EagleEye.endLocal(\"00\",null,null,result);\n" +
                "}\n" +
                "else {\n" +
                "EagleEye.endLocal(\"01\",null,null,result);\n" +
                "}\n" +
                "}\n";
        // before() holds startLocal followed by the before-rules; no ctx is declared because this
        // handler does not use generateContextCode.
        String startStr = "@Override\n" +
                "public void before(Object target, Object[] args) {\n" +
                start +
                "}\n";
        String stopStr = "@Override\n" +
                "public void after(Object target, Object[] args, Object result, Throwable throwable) {\n" +
                stop +
                "}\n";

        // The class is the head, then the class line, then before() and after();
        // SceneFunctionalInterceptor is reached through the wildcard import in head.
        String classCode = "public class " + className + " implements SceneFunctionalInterceptor {\n" + startStr + stopStr + "}\n";
        String sourceCode = head + classCode;
        // The full source is logged at info level on every call, so large rule sets give long log
        // entries.
        Logger.info("Generate custom EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    /**
     * Emits a handler that forwards before and after to LogChainInterceptor. The interceptor's
     * rules are never read; only the service null check and the default name depend on it.
     */
    public static String toLogChainJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null || eagleEyeInterceptor.getService() == null) {
            return null;
        }
        if (className == null || className.isEmpty()) {
            className = LOG_CHAIN_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }
        String head = "package com.taobao.eagleeye.scene.interceptor.impl;\n";
        head += "import com.taobao.eagleeye.scene.interceptor.*;\n";
        head += "import com.taobao.eagleeye.EagleEye;\n";
        head += "import com.taobao.eagleeye.scene.logchain.LogChainInterceptor;\n";
        // Map and HashMap back the per-instance logChainContext field declared below.
        head += "import java.util.Map;\n";
        head += "import java.util.HashMap;\n";

        // The setters store the class, method and argument types that both calls forward, so they
        // must be called before before(); otherwise nulls are forwarded. The constructor gives
        // each handler instance one logChainContext map, and the same map reaches before and
        // after, so state put in during before is visible in after. The constructor line uses
        // className, so this block must be built after the name is resolved.
        String local = "private String className;\n" +
                "@Override\n" +
                "public void setClassName(String className){this.className=className;}\n" +
                "private String methodName;\n" +
                "@Override\n" +
                "public void setMethodName(String methodName){this.methodName=methodName;}\n" +
                "private String[] argTypes;\n" +
                "@Override\n" +
                "public void setArgTypes(String[] argTypes){this.argTypes=argTypes;}\n" +
                "private Map<String,Object> logChainContext;\n" +
                "public " + className + "(){this.logChainContext=new HashMap<String,Object>();}\n";

        String before = "LogChainInterceptor.before(className,methodName,args,argTypes,logChainContext);\n";
        String after = "LogChainInterceptor.after(className,methodName,args,argTypes,result,throwable,logChainContext);\n";

        String startStr = "@Override\n" +
                "public void before(Object target, Object[] args) {\n" +
                before +
                "}\n";
        String stopStr = "@Override\n" +
                "public void after(Object target, Object[] args, Object result, Throwable throwable) {\n" +
                after +
                "}\n";

        // The field block comes ahead of the two methods; LogChainFunctionalInterceptor is reached
        // through the same wildcard import as the custom handler's interface.
        String classCode = "public class " + className + " implements LogChainFunctionalInterceptor {\n" + local + startStr + stopStr + "}\n";
        String sourceCode = head + classCode;
        Logger.info("Generate LogChain EagleEye interceptor handler source code " + className + "\n" + sourceCode);

        return sourceCode;
    }

    /**
     * Only a null interceptor yields null; no service is required. Rule code is built with
     * tryCatch true, so each rule sits in its own try block and one failing rule does not stop the
     * ones after it.
     */
    public static String toClientJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }

        // The head depends on the interceptor type; any type other than K8S or HOST, null
        // included, gets the HTTP-oriented imports.
        String head = generateHeadCode(eagleEyeInterceptor.getInterceptorType());

        String start = "";
        String stop = "";
        String exception = "";

        // A rule is added to a body only where both the rule and the interceptor enable that
        // stage; for example, an after-rule on an interceptor with afterExec off is dropped, and a
        // rule enabled for all three stages appears three times.
        if (eagleEyeInterceptor.getRules() != null && !eagleEyeInterceptor.getRules().isEmpty()) {
            for (Rule oneCondition : eagleEyeInterceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                    start += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                    stop += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && eagleEyeInterceptor.isAfterException()) {
                    exception += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
            }
        }

        // ctx is declared before the rule code so conditions and actions can refer to it; rule
        // code also sees params here and returnObj in afterExec.
        String startStr = "@Override\n" +
                "public void beforeExec(Object context, Object[] params) {\n" +
                generateContextCode() +
                start +
                "}\n";
        String stopStr = "@Override\n" +
                "public void afterExec(Object context, Object returnObj) {\n" +
                generateContextCode() +
                stop +
                "}\n";

        // The exception body gets no ctx declaration, so its rules can use only the parameter e.
        String exString = "@Override\n" +
                "public void afteException(Exception e) {" +
                exception +
                "}\n";

        // The name field and its accessors let the generated handler carry a name that is set
        // after construction.
        String classCode = "public class " + className + " implements ClientEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                startStr +
                stopStr +
                exString +
                "}\n";

        String sourceCode = head + classCode;
        Logger.info("Generate client EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    /**
     * Same shape as toClientJavaCode, differing only in the class-name prefix, the log text and
     * the ServerEagleEyeInterceptorHandler interface.
     */
    public static String toServerJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }

        String head = generateHeadCode(eagleEyeInterceptor.getInterceptorType());

        String start = "";
        String stop = "";
        String exception = "";

        if (eagleEyeInterceptor.getRules() != null && !eagleEyeInterceptor.getRules().isEmpty()) {
            for (Rule oneCondition : eagleEyeInterceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                    start += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                    stop += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && eagleEyeInterceptor.isAfterException()) {
                    exception += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
            }
        }

        String startStr = "@Override\n" +
                "public void beforeExec(Object context, Object[] params) {\n" +
                generateContextCode() +
                start +
                "}\n";
        String stopStr = "@Override\n" +
                "public void afterExec(Object context, Object returnObj) {\n" +
                generateContextCode() +
                stop +
                "}\n";

        String exString = "@Override\n" +
                "public void afteException(Exception e) {" +
                exception +
                "}\n";

        String classCode = "public class " + className + " implements ServerEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                startStr +
                stopStr +
                exString +
                "}\n";


        String sourceCode = head + classCode;
        Logger.info("Generate server EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toTraceJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toTraceJavaCode(eagleEyeInterceptor, null);
    }

    /**
     * Trace handlers differ from client ones in three ways. Rules with isToBeCompiled false are
     * skipped. beforeExec receives an HttpRequestWrapper named httpRequest and afterExec a String
     * resultCode. The class carries a pattern field beside name.
     */
    public static String toTraceJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }

        String head = generateHeadCode(eagleEyeInterceptor.getInterceptorType());

        // Computed once and placed only in beforeExec, because the query snippet reads
        // httpRequest, which afterExec does not have.
        String preStart = generatePreWorkCode(eagleEyeInterceptor);

        String start = "";
        String stop = "";
        String exception = "";

        if (eagleEyeInterceptor.getRules() != null && !eagleEyeInterceptor.getRules().isEmpty()) {
            for (Rule oneCondition : eagleEyeInterceptor.getRules().values()) {
                // Only the trace generator checks isToBeCompiled; a rule with it false adds no
                // code to any of the three methods.
                if (!oneCondition.isToBeCompiled()) {
                    continue;
                }
                if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                    start += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                    stop += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && eagleEyeInterceptor.isAfterException()) {
                    exception += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
            }
        }

        // Order matters here: ctx comes first, then the query snippet that declares queryParams,
        // then the rules that may read either.
        String startStr = "@Override\n" +
                "public void beforeExec(Object context, HttpRequestWrapper httpRequest) {\n" +
                generateContextCode() +
                preStart +
                start +
                "}\n";
        // resultCode is the parameter that the dump attachment in generateOneRuleCode refers to
        // for after-rules.
        String stopStr = "@Override\n" +
                "public void afterExec(Object context, String resultCode) {\n" +
                generateContextCode() +
                stop +
                "}\n";

        String exString = "@Override\n" +
                "public void afteException(Exception e) {" +
                exception +
                "}\n";

        // pattern has only a setter and a getter; none of the generated methods reads it.
        String classCode = "public class " + className + " implements TraceEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                "private String pattern;\n" +
                "@Override\n" +
                "public void setPattern(String pattern){\n" +
                "this.pattern=pattern;\n" +
                "}\n" +
                "@Override\n" +
                "public String getPattern(){\n" +
                "return pattern;\n" +
                "}\n" +
                startStr +
                stopStr +
                exString +
                "}\n";

        String sourceCode = head + classCode;
        Logger.info("Generate trace EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toK8sJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toK8sJavaCode(eagleEyeInterceptor, null);
    }

    /**
     * Like the client generator, but beforeExec and afterExec both take a K8SMetadata named
     * k8SMetadata. The K8S dump attachment refers to that name, so the parameter and the
     * attachment code must change together.
     */
    public static String toK8sJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = K8S_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }

        String head = generateHeadCode(eagleEyeInterceptor.getInterceptorType());

        String start = "";
        String stop = "";
        String exception = "";

        if (eagleEyeInterceptor.getRules() != null && !eagleEyeInterceptor.getRules().isEmpty()) {
            for (Rule oneCondition : eagleEyeInterceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                    start += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                    stop += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && eagleEyeInterceptor.isAfterException()) {
                    exception += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
            }
        }

        String startStr = "@Override\n" +
                "public void beforeExec(Object context, K8SMetadata k8SMetadata) {\n" +
                generateContextCode() +
                start +
                "}\n";
        String stopStr = "@Override\n" +
                "public void afterExec(Object context, K8SMetadata k8SMetadata) {\n" +
                generateContextCode() +
                stop +
                "}\n";

        String exString = "@Override\n" +
                "public void afteException(Exception e) {\n" +
                exception +
                "}\n";

        String classCode = "public class " + className + " implements K8sEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                startStr +
                stopStr +
                exString +
                "}\n";


        String sourceCode = head + classCode;
        Logger.info("Generate K8s EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    public static String toHostJavaCode(EagleEyeInterceptor eagleEyeInterceptor) {
        return toHostJavaCode(eagleEyeInterceptor, null);
    }

    /**
     * Host counterpart of toK8sJavaCode, passing HostMetadata as hostMetadata, the name the HOST
     * dump attachment code refers to.
     */
    public static String toHostJavaCode(EagleEyeInterceptor eagleEyeInterceptor, String className) {
        if (eagleEyeInterceptor == null) {
            return null;
        }

        if (className == null || className.isEmpty()) {
            className = HOST_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + String.valueOf(Math.abs(eagleEyeInterceptor.hashCode()));
        }

        String head = generateHeadCode(eagleEyeInterceptor.getInterceptorType());

        String start = "";
        String stop = "";
        String exception = "";

        if (eagleEyeInterceptor.getRules() != null && !eagleEyeInterceptor.getRules().isEmpty()) {
            for (Rule oneCondition : eagleEyeInterceptor.getRules().values()) {
                if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                    start += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                    stop += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
                if (oneCondition.isAfterException() && eagleEyeInterceptor.isAfterException()) {
                    exception += generateOneRuleCode(eagleEyeInterceptor, oneCondition, true);
                }
            }
        }

        String startStr = "@Override\n" +
                "public void beforeExec(Object context, HostMetadata hostMetadata) {\n" +
                generateContextCode() +
                start +
                "}\n";
        String stopStr = "@Override\n" +
                "public void afterExec(Object context, HostMetadata hostMetadata) {\n" +
                generateContextCode() +
                stop +
                "}\n";

        String exString = "@Override\n" +
                "public void afteException(Exception e) {\n" +
                exception +
                "}\n";

        String classCode = "public class " + className + " implements HostEagleEyeInterceptorHandler {\n" +
                "private String name;\n" +
                "@Override\n" +
                "public void setName(String name){\n" +
                "this.name=name;\n" +
                "}\n" +
                "@Override\n" +
                "public String getName(){\n" +
                "return name;\n" +
                "}\n" +
                startStr +
                stopStr +
                exString +
                "}\n";


        String sourceCode = head + classCode;
        Logger.info("Generate Host EagleEye interceptor handler source code " + className + "\n" + sourceCode);
        return sourceCode;
    }

    /**
     * Returns setup code for the trace beforeExec, or an empty string. Only interceptors with
     * rpcType 0 can get the query-string snippet, and only when some biz metric value starts with
     * queryStringParams. prefix; a metric valued queryStringParams.userId adds it, while one
     * valued header.userId does not.
     */
    private static String generatePreWorkCode(EagleEyeInterceptor eagleEyeInterceptor) {
        String res = "";

        //process http request parameters
        if (eagleEyeInterceptor.getRpcType() == 0) {
            boolean addGetParams = false;
            boolean addGetCookies = false;

            // Only the EagleEye head imports EagleEyeConfig; elsewhere the query is decoded as UTF-8.
            String getParams = ScenarioConfig.env == Env.EagleEye ? getParamsCode
                    : getParamsCode.replace("EagleEyeConfig.filterRequestCharset!=null?EagleEyeConfig.filterRequestCharset:\"UTF-8\"", "\"UTF-8\"");
            String getCookies = "";

            // A null metric map skips the scan and leaves the result empty. Because the scan only
            // sets a flag, the snippet appears once however many metrics match.
            if (eagleEyeInterceptor.getBizMetrics() != null) {
                for (BizMetric bizMetric : eagleEyeInterceptor.getBizMetrics().values()) {
                    if (bizMetric.getValue().startsWith("queryStringParams.")) {
                        addGetParams = true;
                    }
                }
            }

            if (addGetParams) {
                res += getParams;
            }

            if (addGetCookies) {
                res += getCookies;
            }
        }

        return res;
    }

    /**
     * Emits one rule as if(condition){actions}, optionally inside try/catch. A fresh
     * paramToBeRecorded map goes to the condition parse and then to each action parse, so the
     * parts of one rule share it while separate rules never do. Actions are appended in list
     * order.
     */
    private static String generateOneRuleCode(EagleEyeInterceptor eagleEyeInterceptor, Rule oneCondition, boolean tryCatch) {
        Map<String, Object> paramToBeRecorded = new LinkedHashMap<String, Object>();
        String res = "";
        // With tryCatch true the try opens before the if, so an exception thrown by the condition
        // is caught as well as one thrown by an action.
        if (tryCatch) {
            res += "try{\n";
        }
        res += "if(";
        res += RuleUtils.parseConditionsToJavaCode(eagleEyeInterceptor, oneCondition.getCondition(), paramToBeRecorded);
        res += ")\n{\n";
        for (String action : oneCondition.getActions()) {
            res += RuleUtils.parseActionToJavaCode(eagleEyeInterceptor, action, paramToBeRecorded, oneCondition);
        }
        //record dump attachments
        if (ScenarioConfig.env == Env.ARMS) {
            // The scenario is looked up by the rule name, except for the EMPTY-AFTER and
            // EMPTY-AFTER-EXCEPTION rules, whose name is taken from their condition through
            // RuleUtils.getSnFromHasSnCondition. If no scenario is found, or its dump is off,
            // nothing is added.
            String sn = oneCondition.getName();
            if ("EMPTY-AFTER".equals(oneCondition.getName()) || "EMPTY-AFTER-EXCEPTION".equals(oneCondition.getName())) {
                String condition = oneCondition.getCondition();
                sn = RuleUtils.getSnFromHasSnCondition(condition);
            }
            Scenario scenarioCfg = ScenarioConfig.getCustomScenaio(sn);
            if (scenarioCfg != null) {
                if (scenarioCfg.isDump()) {
                    // The attachment lines use ctx from generateContextCode and httpRequest or
                    // resultCode, the parameters of the trace handler's beforeExec and afterExec.
                    if (EagleEyeInterceptorType.SERVICE.equals(eagleEyeInterceptor.getInterceptorType())&&eagleEyeInterceptor.getRpcType()==0) {
                        if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                            // before inject
                            res += "ctx.recordAttachment(\"http.request\", httpRequest);\n";
                        }
                        if (oneCondition.isAfterExec() && eagleEyeInterceptor.isAfterExec()) {
                            // after inject
                            res += "ctx.recordAttachment(\"http.status_code\", resultCode);\n";
                        }
                        if(oneCondition.isAfterException() && eagleEyeInterceptor.isAfterException()){
                            // TODO: Exception inject
                        }
                    }
                    // K8S and HOST rules add an attachment only in the before stage, taken from
                    // the k8SMetadata or hostMetadata parameter.
                    if (EagleEyeInterceptorType.K8S.equals(eagleEyeInterceptor.getInterceptorType())) {
                        if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                            // before inject
                            res += "ctx.recordAttachment(\"k8s.pod.metadata\", k8SMetadata);\n";
                        }
                    }
                    if (EagleEyeInterceptorType.HOST.equals(eagleEyeInterceptor.getInterceptorType())) {
                        if (oneCondition.isBeforeExec() && eagleEyeInterceptor.isBeforeExec()) {
                            // before inject
                            res += "ctx.recordAttachment(\"host.metadata\", hostMetadata);\n";
                        }
                    }
                }
            }
        }
        res += "}\n"; //if end
        // The try closes after the if's brace, so the catch covers the whole rule, including any
        // attachment lines.
        if (tryCatch) {
            res += "}\n";  //try end

            // In ARMS the exception is swallowed without logging. Elsewhere it goes to Logger,
            // which the head imports only when env is EagleEye.
            // The name ex keeps clear of the parameter e of afteException.
            res += "catch (Exception ex) {\n";
            if (ScenarioConfig.env != Env.ARMS) {
                res += "Logger.error(\"Fail to parse EagleEyeInterceptor.\", ex);\n";
            }
            res += "}\n";
        }
        return res;
    }

    /**
     * Generates the package and import lines of the handler source.
     */
    private static String generateHeadCode(EagleEyeInterceptorType eagleEyeInterceptorType) {
        // Every handler whose head is built here goes in this package.
        String packageCodeString = "package com.alibaba.apm.common.scenario.handler;\n";

        // K8S and HOST heads import their metadata type and add SpanRecorder for any env other
        // than EagleEye. The last branch, taken for every other type including null, adds
        // SpanRecorder only for ARMS.
        if (EagleEyeInterceptorType.K8S.equals(eagleEyeInterceptorType)) {
            String importCodeString = "import com.alibaba.apm.common.scenario.handler.*;\n" +
                    "import com.alibaba.apm.common.k8s.K8SMetadata;\n";
            // The EagleEye imports supply RpcContext_inner for ctx, EagleEyeConfig for the query
            // charset and Logger for the rule catch blocks.
            if (ScenarioConfig.env == Env.EagleEye) {
                importCodeString += "import com.taobao.eagleeye.EagleEye;\n" +
                        "import com.taobao.eagleeye.EagleEyeConfig;\n" +
                        "import com.taobao.eagleeye.RpcContext_inner;\n" +
                        "import com.alibaba.apm.scenario.logger.Logger;\n" +
                        "import com.alibaba.fastjson.*;\n";
            } else {
                importCodeString += "import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;\n";
            }

            return packageCodeString + importCodeString;
        } else if (EagleEyeInterceptorType.HOST.equals(eagleEyeInterceptorType)) {
            String importCodeString = "import com.alibaba.apm.common.scenario.handler.*;\n" +
                    "import com.alibaba.apm.common.k8s.HostMetadata;\n";
            if (ScenarioConfig.env == Env.EagleEye) {
                importCodeString += "import com.taobao.eagleeye.EagleEye;\n" +
                        "import com.taobao.eagleeye.EagleEyeConfig;\n" +
                        "import com.taobao.eagleeye.RpcContext_inner;\n" +
                        "import com.alibaba.apm.scenario.logger.Logger;\n" +
                        "import com.alibaba.fastjson.*;\n";
            } else {
                importCodeString += "import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;\n";
            }

            return packageCodeString + importCodeString;
        } else {
            // These are the imports that the getParamsCode snippet needs, plus HttpRequestWrapper
            // for the trace beforeExec parameter.
            String importCodeString = "import com.alibaba.apm.common.scenario.handler.*;\n" +
                    "import com.alibaba.apm.common.wrapper.HttpRequestWrapper;\n" +
                    "import java.net.URLDecoder;\n" +
                    "import java.util.LinkedHashMap;\n" +
                    "import java.util.Map;\n" +
                    "import java.io.UnsupportedEncodingException;\n";

            if (ScenarioConfig.env == Env.EagleEye) {
                importCodeString += "import com.taobao.eagleeye.EagleEye;\n" +
                        "import com.taobao.eagleeye.EagleEyeConfig;\n" +
                        "import com.taobao.eagleeye.RpcContext_inner;\n" +
                        "import com.alibaba.apm.scenario.logger.Logger;\n" +
                        "import com.alibaba.fastjson.*;\n";
            }
            // Unlike the K8S and HOST branches, an env that is neither EagleEye nor ARMS gets
            // neither set of imports here.
            if (ScenarioConfig.env == Env.ARMS) {
                importCodeString += "import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;\n";
            }


            return packageCodeString + importCodeString;
        }
    }


    /**
     * Returns the declaration of ctx for the env, casting context to RpcContext_inner under
     * EagleEye or to SpanRecorder under ARMS; any other env gets an empty string and no ctx. The
     * type must match an import that generateHeadCode adds for the same env.
     */
    private static String generateContextCode() {
        String contextCode = "";
        if (ScenarioConfig.env == Env.EagleEye) {
            contextCode = "RpcContext_inner ctx=(RpcContext_inner)context;\n";
        } else if (ScenarioConfig.env == Env.ARMS) {
            contextCode = "SpanRecorder ctx=(SpanRecorder)context;\n";
        }

        return contextCode;
    }


}
