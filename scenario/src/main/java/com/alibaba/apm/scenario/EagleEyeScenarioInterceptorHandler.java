/*
 * Turns interceptor rule configs into handler classes that are compiled at run time, and passes
 * trace, server and client calls to those handlers. updateEagleEyeInterceptors sorts
 * ScenarioConfig.appInterceptors and ScenarioConfig.globaleInterceptors into trace, server,
 * client, k8s, host and custom groups. For each group it generates Java source through
 * EagleEyeInterceptorConvertor, compiles it with RuntimeJavaCompiler and instantiates the new
 * class. Each group is published as whole new maps into EagleEyeInterceptorHandlers, and static
 * hash maps here remember a hash of each handler's source, so an unchanged rule reuses its handler
 * on the next update. Custom and log-chain rules are not compiled here; they are passed as JSON to
 * an agent-side plugin found by reflection. The handle*BeforeExec and handle*AfterExec methods
 * read the published maps on every call, so they see a group's new rules only once that group's
 * loop has finished.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.scenario.EagleEyeInterceptorHandlers;
import com.alibaba.apm.common.scenario.NameMatchType;
import com.alibaba.apm.common.scenario.handler.ClientEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.HostEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.K8sEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.ServerEagleEyeInterceptorHandler;
import com.alibaba.apm.common.scenario.handler.TraceEagleEyeInterceptorHandler;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptorConvertor;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptorType;
import com.alibaba.apm.scenario.rule.v2.Rule;
import com.alibaba.apm.scenario.rule.v2.RuleConfig;
import com.alibaba.apm.scenario.utils.v2.ScenarioUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All state is static and shared by every caller: the custom and log-chain lists last pushed, and
 * one source-hash map per compiled handler group. updateEagleEyeInterceptors is the only method
 * that fills the hash maps, and clear resets three of them.
 */
public class EagleEyeScenarioInterceptorHandler {


    /**
     * Key of the trace handler that runs for every trace. The trace dispatchers look it up after
     * the handler for the exact trace name, so a rule with trace name "*" and match type EQUALS
     * fires on all traces.
     */
    public static final String COMMON_SERVICE_OF_TRACE = "*";

    /**
     * Catch-all key that the server and client dispatchers try after the exact key. Both groups
     * build their keys as service name, '@', method name, so a rule whose service and method are
     * both "*" runs for every call.
     */
    public static final String COMMON_SERVICE_OF_HSF = "*@*";


    /**
     * Custom interceptors (rpcType 40) from the last full update. setCustomInterceptors replaces
     * this list, and the getters and getAllInterceptorsMapping read it back.
     */
    private static List<EagleEyeInterceptor> customEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
    /**
     * Log-chain interceptors last passed to updateLogChainInterceptors. They are kept here only to
     * be read back; nothing in this class compiles them.
     */
    private static List<EagleEyeInterceptor> logchainInterceptors = new ArrayList<EagleEyeInterceptor>();

    /**
     * Per-group record of the last published source. It maps each handler key to the hashCode of
     * that handler's generated source with the class name cut out. updateEagleEyeInterceptors
     * compares against it to reuse an unchanged handler, then swaps in a new map that holds only
     * the keys it built or reused. The trace map is keyed by trace name alone, whatever the name
     * match type.
     */
    private static Map<String, Integer> traceEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
    /**
     * Same role for server and client handlers, keyed as service@method.
     */
    private static Map<String, Integer> serverEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
    private static Map<String, Integer> clientEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
    /**
     * Same role for k8s and host handlers, keyed by interceptor name. clear leaves these two maps
     * as they are, but it empties the handler maps, so the reuse test fails for these groups
     * anyway.
     */
    private static Map<String, Integer> k8sEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
    private static Map<String, Integer> hostEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();

    /**
     * 外部创建的handler的包名
     */
    public static final String PACKAGE_NAME = "com.alibaba.apm.common.scenario.handler";

    /**
     * Parses a RuleConfig from JSON with fastjson; the anonymous TypeReference subclass carries
     * the full target type. Any parse failure is logged and becomes null, so callers must check
     * for null rather than catch an exception.
     */
    public static RuleConfig parseRuleConfig(String ruleString) {
        try {
            return JSON.parseObject(ruleString, new TypeReference<RuleConfig>() {
            });
        } catch (Exception e) {
            Logger.error("parse rule config error!", e);
        }
        return null;
    }


    /**
     * The list is stored first, so getLogchainInterceptors and getLogChainEagleEyeInterceptorsStr
     * reflect it even when the push to the agent fails; updateCustomInterceptors only logs such a
     * failure. The push is sent with isLogChain set to true.
     */
    public static void updateLogChainInterceptors(List<EagleEyeInterceptor> list) {
        setLogchainInterceptors(list);
        updateCustomInterceptors(list, ScenarioConfig.dynamicallyEnhance, true);
    }

    /**
     * Rebuilds every handler group from ScenarioConfig in one pass and can block for a long time.
     * In Env.ARMS, each of the two lookups retries up to 60 times, and every handler that is
     * compiled is followed by a one-second sleep, so ten new handlers add at least ten seconds.
     * Groups run in a fixed order (trace, server, client, k8s, host, custom), each in its own try
     * block, so an error that escapes one group keeps that group's old maps and the later groups
     * still run.
     */
    public static void updateEagleEyeInterceptors() {
        //从 eagleeye 获取的 classloader
        ClassLoader parentClassLoader = null;
        ClassLoader childClassLoader = null;
        // In Env.ARMS the parent and child class loaders come from static no-argument methods of
        // WebAppClassloaderContainer, which is loaded through ScenarioConfig's own class loader.
        if (ScenarioConfig.env == Env.ARMS) {
            // Polls up to 60 times. While either loader is null it sleeps one second and tries
            // again, so the wait is about a minute at most. A thrown error is logged and the next
            // try starts at once, without the sleep.
            for (int i = 0; i < 60; i++) {
                try {
                    Class<?> clazz = Class.forName("com.navercorp.pinpoint.bootstrap.arms.WebAppClassloaderContainer", true,
                            ScenarioConfig.class.getClassLoader());
                    //从 WebAppClassloaderContainer 获取的父classloader
                    Method method = clazz.getDeclaredMethod("getLoader");  // get no-parameter method
                    parentClassLoader = (ClassLoader) method.invoke(null);

                    //从 WebAppClassloaderContainer 获取的子classloader
                    method = clazz.getDeclaredMethod("getChildLoader");  // get no-parameter method
                    childClassLoader = (ClassLoader) method.invoke(null);

                    if (parentClassLoader != null && childClassLoader != null) {
                        break;
                    } else {
                        Thread.sleep(1 * 1000L);
                    }
                } catch (Throwable e) {
                    Logger.error("Fail to get classloader.", e);
                }
            }
            // Without both loaders nothing is rebuilt: the method returns before any group is
            // touched, and all published handlers and the custom list stay as they were.
            if (parentClassLoader == null || childClassLoader == null) {
                Logger.error("Can't get classloader from WebAppClassloaderContainer.");
                return;
            }
        } else {
            // Outside Env.ARMS the parent and child loaders are one and the same: the loader that
            // defined ScenarioConfig.
            parentClassLoader = ScenarioConfig.class.getClassLoader();
            childClassLoader = parentClassLoader;
        }

        //从 eagleeye 获取的 bootjars
        List<String> armsClassPath = null;

        // Boot jar paths are fetched the same way, up to 60 tries with a one-second wait on null.
        // armsClassPath stays null in any other environment. That null later decides whether a
        // compile gets an explicit classpath when isWithClassPath is false.
        if (ScenarioConfig.env == Env.ARMS) {
            for (int i = 0; i < 60; i++) {
                try {
                    Class<?> clazz = Class.forName("com.navercorp.pinpoint.bootstrap.arms.WebAppClassloaderContainer", true,
                            ScenarioConfig.class.getClassLoader());
                    //从 WebAppClassloaderContainer 获取的 bootjars
                    Method method = clazz.getDeclaredMethod("getBootJars");  // get no-parameter method
                    armsClassPath = (List<String>) method.invoke(null);

                    if (armsClassPath != null) {
                        break;
                    } else {
                        Thread.sleep(1 * 1000L);
                    }
                } catch (Throwable e) {
                    Logger.error("Fail to get classloader.", e);
                }
            }
            if (armsClassPath == null) {
                Logger.error("Can't get armsClassPath from WebAppClassloaderContainer.");
                return;
            }
        }

        // These lists are local, so each update starts only from the current config. A rule that
        // has been removed from the config has no entry in any newly published map.
        List<EagleEyeInterceptor> traceEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> serverEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> clientEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> newCustomEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> k8sEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        List<EagleEyeInterceptor> hostEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();

        // 根据rpcType的不同存放不同的interceptor。
        for (EagleEyeInterceptor eagleEyeInterceptor : ScenarioConfig.appInterceptors) {
            if (EagleEyeInterceptorType.K8S.equals(eagleEyeInterceptor.getInterceptorType())) {
                k8sEagleEyeInterceptors.add(eagleEyeInterceptor);
            } else if (EagleEyeInterceptorType.HOST.equals(eagleEyeInterceptor.getInterceptorType())) {
                hostEagleEyeInterceptors.add(eagleEyeInterceptor);
            } else {
                switch (eagleEyeInterceptor.getRpcType()) {
                    case 0:
                        traceEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    case 2:
                        serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    case 92:
                        serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    case 40:
                        newCustomEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    default:
                        clientEagleEyeInterceptors.add(eagleEyeInterceptor);
                }
            }
        }
        //过滤区分 系统级别和应用级别入口
        for (EagleEyeInterceptor eagleEyeInterceptor : ScenarioConfig.globaleInterceptors) {
            if (EagleEyeInterceptorType.K8S.equals(eagleEyeInterceptor.getInterceptorType())) {
                k8sEagleEyeInterceptors.add(eagleEyeInterceptor);
            } else if (EagleEyeInterceptorType.HOST.equals(eagleEyeInterceptor.getInterceptorType())) {
                hostEagleEyeInterceptors.add(eagleEyeInterceptor);
            } else {
                switch (eagleEyeInterceptor.getRpcType()) {
                    case 0:
                        traceEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    case 2:
                        serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    case 92:
                        serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    case 40:
                        newCustomEagleEyeInterceptors.add(eagleEyeInterceptor);
                        break;
                    default:
                        clientEagleEyeInterceptors.add(eagleEyeInterceptor);
                }
            }
        }


        // Trace group. Handlers are split into five maps by the service's name match type, and
        // each map is keyed by trace name. Everything is built in temporary maps and swapped in at
        // the end, so the dispatchers keep using the previous maps until the whole group is done.
        try {
            // TraceEagleEyeInterceptorHandlers
            Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlers = new HashMap<String, TraceEagleEyeInterceptorHandler>();
            // TraceEagleEyeInterceptorHandlers OfStartsWith
            Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlersOfStartsWith = new HashMap<String, TraceEagleEyeInterceptorHandler>();
            // TraceEagleEyeInterceptorHandlers OfContains
            Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlersOfContains = new HashMap<String, TraceEagleEyeInterceptorHandler>();
            // TraceEagleEyeInterceptorHandlers OfEndsWith
            Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlersOfEndsWith = new HashMap<String, TraceEagleEyeInterceptorHandler>();
            // TraceEagleEyeInterceptorHandlers OfPatterns
            Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlersOfPatterns = new HashMap<String, TraceEagleEyeInterceptorHandler>();

            Map<String, Integer> tmpTraceEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
            Map<String, List<String>> tmpTraceToAddScenario = new HashMap<String, List<String>>();

            for (EagleEyeInterceptor eagleEyeInterceptor : traceEagleEyeInterceptors) {
                try {
                    // The trace name is the key in every map of this group and in the scenario
                    // list. A trace whose rules all take the branch below gets a scenario list
                    // entry but no handler.
                    String mapKey = eagleEyeInterceptor.getService().getTraceName();
                    // The scenario-list step runs only in Env.EagleEye. In other environments
                    // every rule is left for the compiler, and the scenario map published for this
                    // group is empty.
                    if (ScenarioConfig.env == Env.EagleEye) {
                        boolean needToCompile = false;
                        Iterator<Map.Entry<String, Rule>> iterator = eagleEyeInterceptor.getRules().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Rule> entry = iterator.next();
                            // A rule with condition "1" whose first action is exactly "sn(" + its
                            // own name + ")" is not compiled. For example, rule "pay" with action
                            // "sn(pay)" has "pay" added to the trace's list and is flagged with
                            // setToBeCompiled(false) rather than removed. A rule with an empty
                            // action list throws here; the per-interceptor catch logs it and skips
                            // this interceptor.
                            if ("1".equals(entry.getValue().getCondition()) && ("sn(" + entry.getValue().getName() + ")").equals(entry.getValue().getActions().get(0))) {
                                if (!tmpTraceToAddScenario.containsKey(mapKey)) {
                                    tmpTraceToAddScenario.put(mapKey, new ArrayList<String>());
                                }
                                tmpTraceToAddScenario.get(mapKey).add(entry.getValue().getName());
                                entry.getValue().setToBeCompiled(false);
                            } else {
                                needToCompile = true;
                            }
                        }
                        // With no rules at all, needToCompile also stays false, so an interceptor
                        // with an empty rule map yields no handler either.
                        if (!needToCompile) {
                            // no rules to be compiled. continue
                            continue;
                        }
                    }
                    // The class name is the handler prefix followed by the absolute hashCode of
                    // the interceptor, for example the prefix plus "12345". The same name is later
                    // stored as the handler's name and shown by getAllInterceptorsMapping.
                    String className = EagleEyeInterceptorConvertor.TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + generateClassNameOffset(eagleEyeInterceptor);
                    String fullClassName = PACKAGE_NAME + "." + className;
                    String sourceCode = EagleEyeInterceptorConvertor.toTraceJavaCode(eagleEyeInterceptor, className);
                    // Every occurrence of the class name is cut out of the source before hashing.
                    // Two builds that differ only in the interceptor's hashCode, and so in class
                    // name, therefore hash the same and count as unchanged.
                    String sourceCodeWithoutClassName = sourceCode.replace(className, "");

                    TraceEagleEyeInterceptorHandler traceInterceptorHandler = null;

                    // Reuse needs four things: a handler already published under this key and
                    // match type, a stored hash for the key, an equal hash now, and isForce false.
                    // isForce true always recompiles. A reused handler keeps its old class and
                    // name, and no sleep follows it.
                    if (EagleEyeInterceptorHandlers.containsTraceEagleEyeInterceptorHandler(mapKey, eagleEyeInterceptor.getService().getNameMatchType())
                            && traceEagleEyeInterceptorJavaCode.containsKey(mapKey)
                            && traceEagleEyeInterceptorJavaCode.get(mapKey).intValue() == sourceCodeWithoutClassName.hashCode() &&
                            !eagleEyeInterceptor.isForce()) {
                        traceInterceptorHandler = EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandler(mapKey, eagleEyeInterceptor.getService().getNameMatchType());
                        Logger.info("Ignore generating Trace Interceptor(" + mapKey + ").");

                        if (traceInterceptorHandler != null) {
                            String strNameMatchType = eagleEyeInterceptor.getService().getNameMatchType();
                            // NameMatchType.valueOf throws on a null or unknown string. The catch
                            // below then logs it, and this trace gets no handler in the new maps.
                            NameMatchType nameMatchType = NameMatchType.valueOf(strNameMatchType);
                            switch (nameMatchType) {
                                case EQUALS:
                                    tmpTraceEagleEyeInterceptorHandlers.put(mapKey, traceInterceptorHandler);
                                    break;
                                case STARTSWITH:
                                    tmpTraceEagleEyeInterceptorHandlersOfStartsWith.put(mapKey, traceInterceptorHandler);
                                    break;
                                case CONTAINS:
                                    tmpTraceEagleEyeInterceptorHandlersOfContains.put(mapKey, traceInterceptorHandler);
                                    break;
                                case ENDSWITH:
                                    tmpTraceEagleEyeInterceptorHandlersOfEndsWith.put(mapKey, traceInterceptorHandler);
                                    break;
                                case PATTERNS:
                                    tmpTraceEagleEyeInterceptorHandlersOfPatterns.put(mapKey, traceInterceptorHandler);
                                    break;
                            }

                            // The hash is recorded only when a handler was actually found. A key
                            // whose old handler lookup returned null therefore has no hash next
                            // time and is compiled afresh.
                            tmpTraceEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                        continue;
                    } else {
                        String classPaths = null;
                        List<ClassLoader> classLoaderList = null;
                        // An explicit classpath and loader list are built only when the
                        // interceptor asks for one or boot jars were fetched, which happens only
                        // in Env.ARMS. Otherwise both stay null and compileWithClasspath gets just
                        // the parent and child loaders.
                        if (eagleEyeInterceptor.isWithClassPath() || armsClassPath != null) {
                            classPaths = getRegularImport(eagleEyeInterceptor.getClassFullNames(), armsClassPath);
                            // In Env.ARMS the trace compile gets only the child loader, not the
                            // loaders of the listed classes.
                            if (ScenarioConfig.env == Env.ARMS) {
                                classLoaderList = new ArrayList<ClassLoader>();
                                classLoaderList.add(childClassLoader);
                            } else {
                                classLoaderList = getClassLoaderList(eagleEyeInterceptor.getClassFullNames());
                            }
                        }

                        // compileWithClasspath returns the loader that defines the new class. The
                        // class needs a no-argument constructor, which is made accessible in case
                        // it is not public. It must also extend TraceEagleEyeInterceptorHandler;
                        // if it does not, the cast throws and the per-interceptor catch drops it.
                        ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, parentClassLoader, childClassLoader, classPaths, classLoaderList);
                        Class<?> clazz = classLoader.loadClass(fullClassName);
                        Constructor<?> ctor = clazz.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        traceInterceptorHandler = (TraceEagleEyeInterceptorHandler) ctor.newInstance();
                        traceInterceptorHandler.setName(className);

                        if (traceInterceptorHandler != null) {
                            String strNameMatchType = eagleEyeInterceptor.getService().getNameMatchType();
                            NameMatchType nameMatchType = NameMatchType.valueOf(strNameMatchType);
                            switch (nameMatchType) {
                                case EQUALS:
                                    tmpTraceEagleEyeInterceptorHandlers.put(mapKey, traceInterceptorHandler);
                                    break;
                                case STARTSWITH:
                                    tmpTraceEagleEyeInterceptorHandlersOfStartsWith.put(mapKey, traceInterceptorHandler);
                                    break;
                                case CONTAINS:
                                    tmpTraceEagleEyeInterceptorHandlersOfContains.put(mapKey, traceInterceptorHandler);
                                    break;
                                case ENDSWITH:
                                    tmpTraceEagleEyeInterceptorHandlersOfEndsWith.put(mapKey, traceInterceptorHandler);
                                    break;
                                case PATTERNS:
                                    // Only pattern handlers are given their key, through
                                    // setPattern, and only when freshly compiled. The reuse branch
                                    // above does not call setPattern.
                                    traceInterceptorHandler.setPattern(mapKey);
                                    tmpTraceEagleEyeInterceptorHandlersOfPatterns.put(mapKey, traceInterceptorHandler);
                                    break;
                            }
                            tmpTraceEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                    }

                    // Sleeps one second after each compiled handler; reused handlers skip this
                    // through continue. If the sleep is interrupted, the catch logs it as a
                    // failure of this interceptor, but the handler already put in the maps stays.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Logger.error("Generate one trace interceptor handler error.", e);
                }
            }
            // Publishing replaces each map wholesale. Keys missing from this build, because the
            // rule was dropped or its build failed, stop being dispatched.
            EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlers(tmpTraceEagleEyeInterceptorHandlers);
            EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfStartsWith(tmpTraceEagleEyeInterceptorHandlersOfStartsWith);
            EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfContains(tmpTraceEagleEyeInterceptorHandlersOfContains);
            EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfEndsWith(tmpTraceEagleEyeInterceptorHandlersOfEndsWith);
            EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfPatterns(tmpTraceEagleEyeInterceptorHandlersOfPatterns);
            // The hash map is swapped along with the handlers, so the next update compares against
            // exactly the handlers just published.
            traceEagleEyeInterceptorJavaCode = tmpTraceEagleEyeInterceptorJavaCode;
            EagleEyeInterceptorHandlers.setTraceToAddScenario(tmpTraceToAddScenario);
        } catch (Exception e) {
            Logger.error("Generate trace interceptor handler error.", e);
        }

        try {
            Map<String, ServerEagleEyeInterceptorHandler> tmpServerEagleEyeInterceptorHandlers = new HashMap<String, ServerEagleEyeInterceptorHandler>();
            Map<String, Integer> tmpServerEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
            Map<String, List<String>> tmpServiceToAddScenario = new HashMap<String, List<String>>();


            for (EagleEyeInterceptor eagleEyeInterceptor : serverEagleEyeInterceptors) {
                try {
                    // Server handlers are keyed as service@method: service "com.demo.OrderService"
                    // with method "create" gives "com.demo.OrderService@create".
                    String mapKey = eagleEyeInterceptor.getService().getServiceName() + '@' + eagleEyeInterceptor.getService().getMethodName();

                    // Same scenario-only rule test as in the trace group, except that matching
                    // rules are removed from the interceptor's own rule map through the iterator,
                    // which changes the config object itself. The handler is skipped when no rule
                    // is left.
                    if (ScenarioConfig.env == Env.EagleEye) {
                        Iterator<Map.Entry<String, Rule>> iterator = eagleEyeInterceptor.getRules().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Rule> entry = iterator.next();
                            if ("1".equals(entry.getValue().getCondition()) && ("sn(" + entry.getValue().getName() + ")").equals(entry.getValue().getActions().get(0))) {
                                if (!tmpServiceToAddScenario.containsKey(mapKey)) {
                                    tmpServiceToAddScenario.put(mapKey, new ArrayList<String>());
                                }
                                tmpServiceToAddScenario.get(mapKey).add(entry.getValue().getName());
                                iterator.remove();
                            }
                        }
                        if (eagleEyeInterceptor.getRules().isEmpty()) {
                            // no rules to be compiled. continue
                            continue;
                        }
                    }

                    String className = EagleEyeInterceptorConvertor.SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + generateClassNameOffset(eagleEyeInterceptor);
                    String fullClassName = PACKAGE_NAME + "." + className;
                    String sourceCode = EagleEyeInterceptorConvertor.toServerJavaCode(eagleEyeInterceptor, className);

                    String sourceCodeWithoutClassName = sourceCode.replace(className, "");

                    ServerEagleEyeInterceptorHandler serverInterceptorHandler = null;
                    // Same reuse test as for traces, except that the existing handler is looked up
                    // in the single server map by service@method.
                    if (EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().containsKey(mapKey)
                            && serverEagleEyeInterceptorJavaCode.containsKey(mapKey)
                            && serverEagleEyeInterceptorJavaCode.get(mapKey).intValue() == sourceCodeWithoutClassName.hashCode() &&
                            !eagleEyeInterceptor.isForce()) {
                        serverInterceptorHandler = EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().get(mapKey);
                        Logger.info("Ignore generating Server Interceptor(" + mapKey + ").");
                        if (serverInterceptorHandler != null) {
                            tmpServerEagleEyeInterceptorHandlers.put(mapKey, serverInterceptorHandler);
                            tmpServerEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                        continue;
                    } else {
                        String classPaths = null;
                        List<ClassLoader> classLoaderList = null;
                        // Unlike the trace group, server compiles in Env.ARMS still build the
                        // loader list from the listed class names.
                        if (eagleEyeInterceptor.isWithClassPath() || armsClassPath != null) {
                            classPaths = getRegularImport(eagleEyeInterceptor.getClassFullNames(), armsClassPath);
                            classLoaderList = getClassLoaderList(eagleEyeInterceptor.getClassFullNames());
                        }

                        ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, parentClassLoader, childClassLoader, classPaths, classLoaderList);
                        Class<?> clazz = classLoader.loadClass(fullClassName);
                        Constructor<?> ctor = clazz.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        serverInterceptorHandler = (ServerEagleEyeInterceptorHandler) ctor.newInstance();
                        serverInterceptorHandler.setName(className);


                        if (serverInterceptorHandler != null) {
                            tmpServerEagleEyeInterceptorHandlers.put(mapKey, serverInterceptorHandler);
                            tmpServerEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                    }
                    // One-second pause after each compiled server handler, as in the trace loop.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Logger.error("Generate one server interceptor handler error.", e);
                }
            }
            // Swapped in together with the source hashes and with the service-to-scenario lists
            // gathered above.
            EagleEyeInterceptorHandlers.setServerEagleEyeInterceptorHandlers(tmpServerEagleEyeInterceptorHandlers);
            serverEagleEyeInterceptorJavaCode = tmpServerEagleEyeInterceptorJavaCode;
            EagleEyeInterceptorHandlers.setServerToAddScenario(tmpServiceToAddScenario);

        } catch (Exception e) {
            Logger.error("Generate server interceptor handler error.", e);
        }

        try {
            Map<String, ClientEagleEyeInterceptorHandler> tmpClientEagleEyeInterceptorHandlers = new HashMap<String, ClientEagleEyeInterceptorHandler>();
            Map<String, Integer> tmpClientEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
            Map<String, List<String>> tmpServiceToAddScenario = new HashMap<String, List<String>>();

            for (EagleEyeInterceptor interceptor : clientEagleEyeInterceptors) {
                try {
                    // Client handlers use the same service@method key, scenario extraction, reuse
                    // test and compile steps as the server group; only the convertor method and
                    // the handler type differ.
                    String mapKey = interceptor.getService().getServiceName() + '@' + interceptor.getService().getMethodName();

                    if (ScenarioConfig.env == Env.EagleEye) {
                        Iterator<Map.Entry<String, Rule>> iterator = interceptor.getRules().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Rule> entry = iterator.next();
                            if ("1".equals(entry.getValue().getCondition()) && ("sn(" + entry.getValue().getName() + ")").equals(entry.getValue().getActions().get(0))) {
                                if (!tmpServiceToAddScenario.containsKey(mapKey)) {
                                    tmpServiceToAddScenario.put(mapKey, new ArrayList<String>());
                                }
                                tmpServiceToAddScenario.get(mapKey).add(entry.getValue().getName());
                                iterator.remove();
                            }
                        }
                        if (interceptor.getRules().isEmpty()) {
                            // no rules to be compiled. continue
                            continue;
                        }
                    }

                    String className = EagleEyeInterceptorConvertor.CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + generateClassNameOffset(interceptor);
                    String fullClassName = PACKAGE_NAME + "." + className;
                    String sourceCode = EagleEyeInterceptorConvertor.toClientJavaCode(interceptor, className);
                    String sourceCodeWithoutClassName = sourceCode.replace(className, "");

                    ClientEagleEyeInterceptorHandler clientInterceptorHandler = null;
                    if (EagleEyeInterceptorHandlers.getClientEagleEyeInterceptorHandlers().containsKey(mapKey)
                            && clientEagleEyeInterceptorJavaCode.containsKey(mapKey)
                            && clientEagleEyeInterceptorJavaCode.get(mapKey).intValue() == sourceCodeWithoutClassName.hashCode() &&
                            !interceptor.isForce()) {
                        clientInterceptorHandler = EagleEyeInterceptorHandlers.getClientEagleEyeInterceptorHandlers().get(mapKey);
                        Logger.info("Ignore generating Client Interceptor(" + mapKey + ").");
                        if (clientInterceptorHandler != null) {
                            tmpClientEagleEyeInterceptorHandlers.put(mapKey, clientInterceptorHandler);
                            tmpClientEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                        continue;
                    } else {
                        String classPaths = null;
                        List<ClassLoader> classLoaderList = null;
                        if (interceptor.isWithClassPath() || armsClassPath != null) {
                            classPaths = getRegularImport(interceptor.getClassFullNames(), armsClassPath);
                            classLoaderList = getClassLoaderList(interceptor.getClassFullNames());
                        }
                        ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, parentClassLoader, childClassLoader, classPaths, classLoaderList);

                        Class<?> clazz = classLoader.loadClass(fullClassName);
                        Constructor<?> ctor = clazz.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        clientInterceptorHandler = (ClientEagleEyeInterceptorHandler) ctor.newInstance();
                        clientInterceptorHandler.setName(className);

                        if (clientInterceptorHandler != null) {
                            tmpClientEagleEyeInterceptorHandlers.put(mapKey, clientInterceptorHandler);
                            tmpClientEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                    }


                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Logger.error("Generate one client interceptor handler error.", e);
                }
            }
            // As with servers, client keys that failed to build drop out of dispatch here.
            EagleEyeInterceptorHandlers.setClientEagleEyeInterceptorHandlers(tmpClientEagleEyeInterceptorHandlers);
            clientEagleEyeInterceptorJavaCode = tmpClientEagleEyeInterceptorJavaCode;
            EagleEyeInterceptorHandlers.setClientToAddScenario(tmpServiceToAddScenario);
        } catch (Exception e) {
            Logger.error("Generate client interceptor handler error.", e);
        }

        try {
            // K8sEagleEyeInterceptorHandlers
            Map<String, K8sEagleEyeInterceptorHandler> tmpK8sEagleEyeInterceptorHandlers = new HashMap<String, K8sEagleEyeInterceptorHandler>();

            Map<String, Integer> tmpK8sEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();

            for (EagleEyeInterceptor eagleEyeInterceptor : k8sEagleEyeInterceptors) {
                try {
                    // K8s handlers are keyed by the interceptor's name, not by service. There is
                    // no scenario extraction step, so the rules reach toK8sJavaCode as configured.
                    String mapKey = eagleEyeInterceptor.getName();
                    String className = EagleEyeInterceptorConvertor.K8S_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + generateClassNameOffset(eagleEyeInterceptor);
                    String fullClassName = PACKAGE_NAME + "." + className;
                    String sourceCode = EagleEyeInterceptorConvertor.toK8sJavaCode(eagleEyeInterceptor, className);
                    String sourceCodeWithoutClassName = sourceCode.replace(className, "");


                    K8sEagleEyeInterceptorHandler k8sEagleEyeInterceptorHandler = null;

                    // Same reuse test as in the other groups, checked against the k8s map and its
                    // hash map.
                    if (EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers().containsKey(mapKey)
                            && k8sEagleEyeInterceptorJavaCode.containsKey(mapKey)
                            && k8sEagleEyeInterceptorJavaCode.get(mapKey).intValue() == sourceCodeWithoutClassName.hashCode() &&
                            !eagleEyeInterceptor.isForce()) {
                        k8sEagleEyeInterceptorHandler = EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers().get(mapKey);
                        Logger.info("Ignore generating k8s Interceptor(" + mapKey + ").");

                        if (k8sEagleEyeInterceptorHandler != null) {
                            tmpK8sEagleEyeInterceptorHandlers.put(mapKey, k8sEagleEyeInterceptorHandler);
                            tmpK8sEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                        continue;
                    } else {

                        String classPaths = null;
                        List<ClassLoader> classLoaderList = null;
                        if (eagleEyeInterceptor.isWithClassPath() || armsClassPath != null) {
                            classPaths = getRegularImport(eagleEyeInterceptor.getClassFullNames(), armsClassPath);
                            classLoaderList = getClassLoaderList(eagleEyeInterceptor.getClassFullNames());
                        }
                        ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, parentClassLoader, childClassLoader, classPaths, classLoaderList);

                        Class<?> clazz = classLoader.loadClass(fullClassName);
                        Constructor<?> ctor = clazz.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        k8sEagleEyeInterceptorHandler = (K8sEagleEyeInterceptorHandler) ctor.newInstance();
                        k8sEagleEyeInterceptorHandler.setName(className);

                        if (k8sEagleEyeInterceptorHandler != null) {
                            tmpK8sEagleEyeInterceptorHandlers.put(mapKey, k8sEagleEyeInterceptorHandler);
                            tmpK8sEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                    }
                    // One-second pause after each compiled k8s handler.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Logger.error("Generate one k8s interceptor handler error.", e);
                }
            }
            // Only the handler map and the hash map are published for k8s. No dispatch method in
            // this class reads the k8s or host maps.
            EagleEyeInterceptorHandlers.setK8sEagleEyeInterceptorHandlers(tmpK8sEagleEyeInterceptorHandlers);
            k8sEagleEyeInterceptorJavaCode = tmpK8sEagleEyeInterceptorJavaCode;
        } catch (Exception e) {
            Logger.error("Generate trace interceptor handler error.", e);
        }

        try {
            // HostEagleEyeInterceptorHandlers
            Map<String, HostEagleEyeInterceptorHandler> tmpHostEagleEyeInterceptorHandlers = new HashMap<String, HostEagleEyeInterceptorHandler>();

            Map<String, Integer> tmpHostEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();

            for (EagleEyeInterceptor eagleEyeInterceptor : hostEagleEyeInterceptors) {
                try {
                    // Host handlers follow the k8s steps exactly: keyed by interceptor name and
                    // built through toHostJavaCode.
                    String mapKey = eagleEyeInterceptor.getName();
                    String className = EagleEyeInterceptorConvertor.HOST_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME + generateClassNameOffset(eagleEyeInterceptor);
                    String fullClassName = PACKAGE_NAME + "." + className;
                    String sourceCode = EagleEyeInterceptorConvertor.toHostJavaCode(eagleEyeInterceptor, className);
                    String sourceCodeWithoutClassName = sourceCode.replace(className, "");


                    HostEagleEyeInterceptorHandler hostEagleEyeInterceptorHandler = null;

                    if (EagleEyeInterceptorHandlers.getHostEagleEyeInterceptorHandlers().containsKey(mapKey)
                            && hostEagleEyeInterceptorJavaCode.containsKey(mapKey)
                            && hostEagleEyeInterceptorJavaCode.get(mapKey).intValue() == sourceCodeWithoutClassName.hashCode() &&
                            !eagleEyeInterceptor.isForce()) {
                        hostEagleEyeInterceptorHandler = EagleEyeInterceptorHandlers.getHostEagleEyeInterceptorHandlers().get(mapKey);
                        Logger.info("Ignore generating host Interceptor(" + mapKey + ").");

                        if (hostEagleEyeInterceptorHandler != null) {
                            tmpHostEagleEyeInterceptorHandlers.put(mapKey, hostEagleEyeInterceptorHandler);
                            tmpHostEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                        continue;
                    } else {

                        String classPaths = null;
                        List<ClassLoader> classLoaderList = null;
                        if (eagleEyeInterceptor.isWithClassPath() || armsClassPath != null) {
                            classPaths = getRegularImport(eagleEyeInterceptor.getClassFullNames(), armsClassPath);
                            classLoaderList = getClassLoaderList(eagleEyeInterceptor.getClassFullNames());
                        }
                        ClassLoader classLoader = RuntimeJavaCompiler.compileWithClasspath(fullClassName, sourceCode, parentClassLoader, childClassLoader, classPaths, classLoaderList);

                        Class<?> clazz = classLoader.loadClass(fullClassName);
                        Constructor<?> ctor = clazz.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        hostEagleEyeInterceptorHandler = (HostEagleEyeInterceptorHandler) ctor.newInstance();
                        hostEagleEyeInterceptorHandler.setName(className);

                        if (hostEagleEyeInterceptorHandler != null) {
                            tmpHostEagleEyeInterceptorHandlers.put(mapKey, hostEagleEyeInterceptorHandler);
                            tmpHostEagleEyeInterceptorJavaCode.put(mapKey, sourceCodeWithoutClassName.hashCode());
                        }
                    }
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    Logger.error("Generate one k8s interceptor handler error.", e);
                }
            }
            // Published the same way as the k8s group, with no scenario map.
            EagleEyeInterceptorHandlers.setHostEagleEyeInterceptorHandlers(tmpHostEagleEyeInterceptorHandlers);
            hostEagleEyeInterceptorJavaCode = tmpHostEagleEyeInterceptorJavaCode;
        } catch (Exception e) {
            Logger.error("Generate trace interceptor handler error.", e);
        }

        /************ Custom Interceptors Start ***********/
        setCustomInterceptors(newCustomEagleEyeInterceptors);

        // 区别 logchain 动态编译和全量编译
        updateCustomInterceptors(newCustomEagleEyeInterceptors, ScenarioConfig.dynamicallyEnhance, false);
    }

    /**
     * Hands the rules to the agent's ScenePlugin.dynamicUpdateRules as one JSON string, with the
     * dynamic and log-chain flags. An empty list is handed on too, so the agent drops the rules it
     * was given before.
     */
    private static void updateCustomInterceptors(List<EagleEyeInterceptor> list, boolean dynamical, boolean isLogChain) {

        // A null list skips the push entirely, leaving whatever the agent already holds.
        if (list != null) {
            try {
                // The agent's class loader is reached in two reflective steps. A class on the
                // system class loader returns it from a static no-argument method, and ScenePlugin
                // is then loaded through that loader.
                Class<?> clazz = Class.forName("com.taobao.eagleeye.EagleEyeCommonConfigForAgent20190220", true,
                        ClassLoader.getSystemClassLoader());
                Method method = clazz.getDeclaredMethod("getAgentClassLoader");  // get no-parameter method
                final Object agentClassLoader = method.invoke(null);
                // If the returned object is null or not a ClassLoader, the push is skipped and
                // only an error is logged.
                if (agentClassLoader instanceof ClassLoader) {
                    Class<?> scenePluginClass = Class.forName("com.taobao.eagleeye.scene.ScenePlugin", true, (ClassLoader) agentClassLoader);
                    // 调用ScenePlugin的方法
                    method = scenePluginClass.getDeclaredMethod("dynamicUpdateRules", String.class, boolean.class, boolean.class);
                    // The list is serialised with fastjson, and the call is static, with null as
                    // the target. The return value is logged as an Integer count. Any failure,
                    // including a missing class, a missing method or a non-Integer return, lands
                    // in the Throwable catch and is only logged.
                    Object num = method.invoke(null, JSON.toJSONString(list), dynamical, isLogChain);
                    Logger.info("invoke dynamicUpdateRules, update " + (Integer) num + " interceptors.");
                } else {
                    Logger.error("agentClassLoader type is error.");
                }
            } catch (Throwable e) {
                Logger.error("invoke dynamicUpdateRules failed.", e);
            }
        }

    }

    /**
     * 类名偏移量为 interceptor 的 hashcode 的绝对值。
     *
     * @param interceptor
     * @return hashcode的绝对值
     */
    private static String generateClassNameOffset(EagleEyeInterceptor interceptor) {
        // Math.abs of the interceptor's hashCode, written as decimal text: a hashCode of -12345
        // gives "12345".
        return String.valueOf(Math.abs(interceptor.hashCode()));
    }

    /************ Trace Interceptors Start ***********/
    private static TraceEagleEyeInterceptorHandler getTraceEagleEyeInterceptorHandler(String traceName) {
        // Looks only in the EQUALS map; the starts-with, contains, ends-with and pattern maps are
        // not read by these dispatchers. Returns null when ScenarioConfig.ruleEnable is false,
        // which turns every trace dispatch into a no-op.
        if (ScenarioConfig.ruleEnable && EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlers().containsKey(traceName)) {
            return EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlers().get(traceName);
        }
        return null;
    }

    /**
     * Runs up to two handlers, in order: the one for this exact trace name, then the "*" one. For
     * trace "/order" with handlers under both "/order" and "*", beforeExec runs twice with the
     * same ctx and request. An exception from the first handler stops the second, since nothing is
     * caught here.
     */
    public static void handleTraceEagleEyeInterceptorBeforeExec(String traceName, Object ctx, HttpRequestWrapper httpRequest) {
        TraceEagleEyeInterceptorHandler traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(traceName);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.beforeExec(ctx, httpRequest);
        }

        traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(COMMON_SERVICE_OF_TRACE);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.beforeExec(ctx, httpRequest);
        }
    }

    /**
     * Same lookup order as the before hook, exact name then "*", with the result code passed to
     * each afterExec.
     */
    public static void handleTraceEagleEyeInterceptorAfterExec(String traceName, Object ctx, String resultCode) {
        TraceEagleEyeInterceptorHandler traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(traceName);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.afterExec(ctx, resultCode);
        }

        traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(COMMON_SERVICE_OF_TRACE);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.afterExec(ctx, resultCode);
        }
    }

    /************ Trace Interceptors End ***********/

    /************ Server Interceptors Start ***********/
    private static ServerEagleEyeInterceptorHandler getServerEagleEyeInterceptorHandler(String service) {
        // Exact match on the service@method key only, and null whenever ScenarioConfig.ruleEnable
        // is false.
        if (ScenarioConfig.ruleEnable && EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().containsKey(service)) {
            return EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().get(service);
        }
        return null;
    }

    /**
     * The specific handler runs before the "*@*" one. When a call's own key is "*@*", the same
     * handler is found by both lookups and runs twice.
     */
    public static void handleServerEagleEyeInterceptorBeforeExec(String service, Object ctx, Object... params) {
        ServerEagleEyeInterceptorHandler serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(service);
        if (serverEagleEyeInterceptorHandler != null) {
            serverEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }

        serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(COMMON_SERVICE_OF_HSF);

        if (serverEagleEyeInterceptorHandler != null) {
            serverEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }
    }

    /**
     * The return value is passed unchanged to each afterExec, exact key first; exceptions from
     * either handler reach the caller.
     */
    public static void handleServerEagleEyeInterceptorAfterExec(String service, Object ctx, Object returnObj) {
        ServerEagleEyeInterceptorHandler serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(service);
        if (serverEagleEyeInterceptorHandler != null) {
            serverEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }

        serverEagleEyeInterceptorHandler = getServerEagleEyeInterceptorHandler(COMMON_SERVICE_OF_HSF);

        if (serverEagleEyeInterceptorHandler != null) {
            serverEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }
    }
    /************ Server Interceptors End ***********/


    /************ Client Interceptors Start ***********/
    private static ClientEagleEyeInterceptorHandler getClientEagleEyeInterceptorHandler(String service) {
        // Same lookup as on the server side, against the client map.
        if (ScenarioConfig.ruleEnable && EagleEyeInterceptorHandlers.getClientEagleEyeInterceptorHandlers().containsKey(service)) {
            return EagleEyeInterceptorHandlers.getClientEagleEyeInterceptorHandlers().get(service);
        }
        return null;
    }

    /**
     * Client hooks use the same two-step order as the server ones: exact service@method first,
     * then "*@*".
     */
    public static void handleClientEagleEyeInterceptorBeforeExec(String service, Object ctx, Object... params) {
        ClientEagleEyeInterceptorHandler clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(service);
        if (clientEagleEyeInterceptorHandler != null) {
            clientEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }

        clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(COMMON_SERVICE_OF_HSF);

        if (clientEagleEyeInterceptorHandler != null) {
            clientEagleEyeInterceptorHandler.beforeExec(ctx, params);
        }
    }

    /**
     * As in the before hook, a handler registered under "*@*" also sees every client return value
     * after the specific handler.
     */
    public static void handleClientEagleEyeInterceptorAfterExec(String service, Object ctx, Object returnObj) {
        ClientEagleEyeInterceptorHandler clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(service);
        if (clientEagleEyeInterceptorHandler != null) {
            clientEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }

        clientEagleEyeInterceptorHandler = getClientEagleEyeInterceptorHandler(COMMON_SERVICE_OF_HSF);

        if (clientEagleEyeInterceptorHandler != null) {
            clientEagleEyeInterceptorHandler.afterExec(ctx, returnObj);
        }
    }
    /************ Client Interceptors End ***********/

    /************ Custom Interceptors Start ***********/
    public static List<EagleEyeInterceptor> getCustomEagleEyeInterceptors() {
        // Returns the stored list itself, so a caller's changes show up in later reads and in
        // getAllInterceptorsMapping.
        return customEagleEyeInterceptors;
    }

    public static String getCustomEagleEyeInterceptorsStr() {
        // Serialises the list as it currently stands with fastjson; the initial empty list gives
        // "[]".
        return JSON.toJSONString(customEagleEyeInterceptors);
    }


    public static String getLogChainEagleEyeInterceptorsStr() {
        // Same for the log-chain list. After updateLogChainInterceptors(null), fastjson renders
        // the null field as "null".
        return JSON.toJSONString(logchainInterceptors);
    }

    public static void initLogChain() {
        // Loads the log-chain config first, then its switcher, in that order.
        ScenarioConfig.initLogChainConfig();
        ScenarioConfig.initLogChainSwitcher();
    }

    /************ Custom Interceptors End ***********/

    public static void setCustomInterceptors(List<EagleEyeInterceptor> customEagleEyeInterceptors) {
        // Replaces the list reference outright. updateEagleEyeInterceptors calls this before
        // pushing the same list to the agent, so the stored list reflects the last build even when
        // the push fails.
        EagleEyeScenarioInterceptorHandler.customEagleEyeInterceptors = customEagleEyeInterceptors;
    }

    /**
     * Builds a classpath from "import" lines, for example "import com.x.Y;" gives the jar or
     * directory that com.x.Y is loaded from. Duplicates collapse in a set, so entry order is not
     * fixed. java.* imports are skipped. A line that fails is logged and left out. Blank input
     * returns "".
     */
    public static String getClasspathFromImport(String headSourceCode) {
        // imports stays null for blank input, which skips the parsing loop and leaves the set
        // empty.
        String[] imports = null;
        Set<String> imports_set = new HashSet<String>();
        if (ScenarioUtils.isNotBlank(headSourceCode)) {
            imports = headSourceCode.split("\n");
        }
        if (imports != null && imports.length > 0) {
            for (String importClass : imports) {
                if (ScenarioUtils.isNotBlank(importClass) && importClass.startsWith("import")) {
                    // For example, "import com.demo.Foo;" becomes " com.demo.Foo;" after
                    // replaceFirst, then "com.demo.Foo" once the spaces and the semicolon are
                    // removed.
                    imports_set.add(importClass.replaceFirst("import", " ").replaceAll(" ", "").replaceAll(";", ""));
                }
            }
        }

        StringBuilder classpath = new StringBuilder();
        // Each name is resolved through the one-argument Class.forName, which uses this class's
        // own loader, so a class that loader cannot see is logged and left out.
        for (String importClass : imports_set) {
            try {
                if (!importClass.startsWith("java.")) {
                    Class importedClass = Class.forName(importClass);
                    if (importedClass != null) {
                        // Each entry is the file part of the class's code-source URL followed by
                        // File.pathSeparator, so a non-empty result always ends with a separator,
                        // for example "/libs/demo.jar:" on Unix.
                        classpath.append(importedClass.getProtectionDomain().getCodeSource().getLocation().getFile()).append(File.pathSeparator);
                    }
                }
            } catch (Throwable e) {
                Logger.error("error when compiling!", e);
            }
        }
        return classpath.toString();
    }

    /**
     * Collects the defining loader of each named class, resolving the names through this class's
     * own loader. Unknown names are logged and skipped, a null list gives an empty result,
     * duplicate loaders are kept, and a class from the bootstrap loader adds a null entry.
     */
    private static List<ClassLoader> getClassLoaderList(List<String> classFullNames) {
        List<ClassLoader> res = new ArrayList<ClassLoader>();
        if (classFullNames != null) {
            for (String classFullName : classFullNames) {
                Class clazz = null;
                try {
                    clazz = Class.forName(classFullName);
                } catch (ClassNotFoundException e) {
                    Logger.error("getRegularImport", e);
                    continue;
                }
                if (clazz != null) {
                    res.add(clazz.getClassLoader());
                }
            }
        }
        return res;
    }

    /**
     * Joins two sources of classpath entries, each followed by File.pathSeparator: first every URL
     * of the loader that defined each named class, then the given path strings. Both sources are
     * normalised the same way, duplicates are kept, and with both inputs null the result is "".
     * Each named class's loader is cast to URLClassLoader.
     */
    public static String getRegularImport(List<String> classFullNames, List<String> urls) {
        StringBuilder sb = new StringBuilder();
        if (classFullNames != null) {
            for (String classFullName : classFullNames) {
                Class clazz = null;
                try {
                    clazz = Class.forName(classFullName);
                } catch (ClassNotFoundException e) {
                    Logger.error("getRegularImport", e);
                    continue;
                }
                if (clazz != null) {

                    // For a jar URL such as jar:file:/app/lib/a.jar!/, getFile gives
                    // "file:/app/lib/a.jar!/". Dropping "file:" leaves "/app/lib/a.jar!/", and the
                    // "!/" ending becomes "/", giving "/app/lib/a.jar/". A plain
                    // file:/app/classes/ URL has getFile "/app/classes/" and passes through
                    // unchanged.
                    for (URL one : ((URLClassLoader) clazz.getClassLoader()).getURLs()) {
                        String path = one.getFile();

                        if (path.startsWith("file:")) {
                            path = path.substring(5, path.length());
                        }

                        if (path.endsWith("!/")) {
                            path = path.substring(0, path.length() - 2) + "/";
                        }
                        sb.append(path).append(File.pathSeparator);
                    }
                }
            }
        }
        if (urls != null) {
            for (String one : urls) {
                String path = one;
                // Boot jar strings are normalised the same way but taken as given rather than
                // through URL.getFile, so "file:/boot/x.jar" becomes "/boot/x.jar".
                if (path.startsWith("file:")) {
                    path = path.substring(5, path.length());
                }
                if (path.endsWith("!/")) {
                    path = path.substring(0, path.length() - 2) + "/";
                }
                sb.append(path).append(File.pathSeparator);
            }
        }
        return sb.toString();

    }

    /**
     * Lists the file part of each URL of the loader, each followed by File.pathSeparator; a null
     * loader gives "". Unlike getRegularImport, it does no "file:" or "!/" trimming. The loader is
     * cast to URLClassLoader.
     */
    public static String getClasspathFormClassLoader(ClassLoader classLoader) {
        StringBuffer sb = new StringBuffer();
        if (classLoader != null) {
            URL[] urls = ((URLClassLoader) classLoader).getURLs();
            if (urls != null && urls.length > 0) {
                for (URL url : urls) {
                    sb.append(url.getFile()).append(File.pathSeparator);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the published EQUALS trace map from EagleEyeInterceptorHandlers; handlers under
     * other name match types are not in it.
     */
    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlers() {
        return EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlers();
    }


    /**
     * Published server handlers, keyed by service@method.
     */
    public static Map<String, ServerEagleEyeInterceptorHandler> getServerEagleEyeInterceptorHandlers() {
        return EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers();
    }

    public static Map<String, ClientEagleEyeInterceptorHandler> getClientEagleEyeInterceptorHandlers() {
        return EagleEyeInterceptorHandlers.getClientEagleEyeInterceptorHandlers();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public static List<EagleEyeInterceptor> getLogchainInterceptors() {
        return logchainInterceptors;
    }

    public static void setLogchainInterceptors(List<EagleEyeInterceptor> logchainInterceptors) {
        // Replaces the reference only. Unlike updateLogChainInterceptors, it pushes nothing to the
        // agent.
        EagleEyeScenarioInterceptorHandler.logchainInterceptors = logchainInterceptors;
    }

    public static Map<String, List<String>> getTraceToAddScenario() {
        // Maps each trace name to the scenario names gathered from scenario-only rules in
        // Env.EagleEye; after an update in any other environment it is empty.
        return EagleEyeInterceptorHandlers.getTraceToAddScenario();
    }

    public static Map<String, List<String>> getServerToAddScenario() {
        return EagleEyeInterceptorHandlers.getServerToAddScenario();
    }

    public static Map<String, List<String>> getClientToAddScenario() {
        return EagleEyeInterceptorHandlers.getClientToAddScenario();
    }


    /**
     * Drops every published handler map, every scenario list and the custom list, and forgets the
     * trace, server and client source hashes, so the next update recompiles those groups. The k8s
     * and host hashes stay, but their handler maps are emptied, so the reuse test fails for them
     * too. The log-chain list is not touched, and nothing is sent to the agent.
     */
    public static void clear() {
        EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlers(new HashMap<String, TraceEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfStartsWith(new HashMap<String, TraceEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfContains(new HashMap<String, TraceEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfEndsWith(new HashMap<String, TraceEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setTraceEagleEyeInterceptorHandlersOfPatterns(new HashMap<String, TraceEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setServerEagleEyeInterceptorHandlers(new HashMap<String, ServerEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setClientEagleEyeInterceptorHandlers(new HashMap<String, ClientEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setK8sEagleEyeInterceptorHandlers(new HashMap<String, K8sEagleEyeInterceptorHandler>());
        EagleEyeInterceptorHandlers.setHostEagleEyeInterceptorHandlers(new HashMap<String, HostEagleEyeInterceptorHandler>());
        customEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();

        EagleEyeInterceptorHandlers.setTraceToAddScenario(new HashMap<String, List<String>>());
        EagleEyeInterceptorHandlers.setServerToAddScenario(new HashMap<String, List<String>>());
        EagleEyeInterceptorHandlers.setClientToAddScenario(new HashMap<String, List<String>>());

        traceEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
        serverEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
        clientEagleEyeInterceptorJavaCode = new HashMap<String, Integer>();
        Logger.info("clear all rules.");
    }

    /**
     * Builds a plain-text dump with one section per map, in this fixed order. Scenario lines read
     * "key = a,b," with a trailing comma, for example "/order = pay,refund,". Handler lines read
     * "key = generated class name". K8s and host handlers are not listed. Entry order within a
     * section follows each map's iteration order.
     */
    public static String getAllInterceptorsMapping() {
        StringBuffer sb = new StringBuffer();

        sb.append("TraceToAddScenario:").append("\n");
        for (Map.Entry<String, List<String>> one : EagleEyeInterceptorHandlers.getTraceToAddScenario().entrySet()) {
            sb.append(one.getKey()).append(" = ");
            for (String oneScenario : one.getValue()) {
                sb.append(oneScenario).append(",");
            }
            sb.append("\n");
        }
        sb.append("ServerToAddScenario:").append("\n");
        for (Map.Entry<String, List<String>> one : EagleEyeInterceptorHandlers.getServerToAddScenario().entrySet()) {
            sb.append(one.getKey()).append(" = ");
            for (String oneScenario : one.getValue()) {
                sb.append(oneScenario).append(",");
            }
            sb.append("\n");
        }
        sb.append("ClientToAddScenario:").append("\n");
        for (Map.Entry<String, List<String>> one : EagleEyeInterceptorHandlers.getClientToAddScenario().entrySet()) {
            sb.append(one.getKey()).append(" = ");
            for (String oneScenario : one.getValue()) {
                sb.append(oneScenario).append(",");
            }
            sb.append("\n");
        }

        sb.append("TraceEagleEyeInterceptors:").append("\n");
        for (Map.Entry<String, TraceEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlers().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }

        sb.append("TraceEagleEyeInterceptorsOfStartsWith:").append("\n");
        for (Map.Entry<String, TraceEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlersOfStartsWith().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }

        sb.append("TraceEagleEyeInterceptorsOfContains:").append("\n");
        for (Map.Entry<String, TraceEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlersOfContains().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }

        sb.append("TraceEagleEyeInterceptorsOfEndsWith:").append("\n");
        for (Map.Entry<String, TraceEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlersOfEndsWith().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }

        sb.append("TraceEagleEyeInterceptorsOfPatterns:").append("\n");
        for (Map.Entry<String, TraceEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getTraceEagleEyeInterceptorHandlersOfPatterns().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }

        sb.append("ServerEagleEyeInterceptors:").append("\n");
        for (Map.Entry<String, ServerEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }
        sb.append("ClientEagleEyeInterceptors:").append("\n");
        for (Map.Entry<String, ClientEagleEyeInterceptorHandler> one : EagleEyeInterceptorHandlers.getClientEagleEyeInterceptorHandlers().entrySet()) {
            sb.append(one.getKey()).append(" = ").append(one.getValue().getName()).append("\n");
        }
        sb.append("CustomEagleEyeInterceptors:").append("\n");
        // Custom interceptors have no compiled handler in this class, so only their names are
        // listed.
        for (EagleEyeInterceptor one : customEagleEyeInterceptors) {
            sb.append(one.getName()).append("\n");
        }
        return sb.toString();
    }
}
