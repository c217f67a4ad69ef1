/*
 * Compiles interceptor rules into handler classes at runtime and sends trace, server and client
 * calls to them. updateEagleEyeInterceptors sorts the app and global rules by rpc type and turns
 * each rule into Java source through EagleEyeInterceptorConvertor. It compiles that source with
 * RuntimeJavaCompiler against a classpath from getRegularImport. It then publishes one newly built
 * map per kind by assigning a volatile field. The handle methods read those maps only while
 * ScenarioConfig.ruleEnable is set. Custom and log-chain rules are not compiled here; they are
 * stored and sent as JSON to the agent's ScenePlugin through reflection.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;
import com.alibaba.apm.scenario.handler.ClientEagleEyeInterceptorHandler;
import com.alibaba.apm.scenario.handler.ServerEagleEyeInterceptorHandler;
import com.alibaba.apm.scenario.handler.TraceEagleEyeInterceptorHandler;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.EagleEyeInterceptorConvertor;
import com.alibaba.apm.scenario.rule.RuleConfig;
import com.alibaba.apm.scenario.utils.ScenarioUtils;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes interceptor rules to runtime-compiled trace, server and client handlers, and hands custom
 * and log-chain rules to the agent. Each dispatch runs the exact-key handler first and then the
 * wildcard handler: "*" for traces, "*@*" for server and client calls.
 */
public class EagleEyeInterceptorHandler {

    /**
     * 通配的服务名
     */
    private final static String COMMON_SERVICE = "*";

    /**
     * Server and client keys have the form service@method, so this is their wildcard key.
     */
    private final static String COMMON_SERVICE_OF_HSF = "*@*";

    /**
     * Trace handlers keyed by trace name. This class never changes a map after assigning it to one
     * of these three fields: each update builds a new map and assigns it, so readers see either
     * the whole old set or the whole new one.
     */
    private static volatile Map<String, TraceEagleEyeInterceptorHandler> traceEagleEyeInterceptorHandlers = new HashMap<String, TraceEagleEyeInterceptorHandler>();
    /**
     * Server handlers keyed by "service@method".
     */
    private static volatile Map<String, ServerEagleEyeInterceptorHandler> serverEagleEyeInterceptorHandlers = new HashMap<String, ServerEagleEyeInterceptorHandler>();
    /**
     * Client handlers, keyed the same way as server handlers.
     */
    private static volatile Map<String, ClientEagleEyeInterceptorHandler> clientEagleEyeInterceptorHandlers = new HashMap<String, ClientEagleEyeInterceptorHandler>();
    /**
     * Rules of rpc type 40, held as the list object that was passed in, not a copy.
     */
    private static volatile List<EagleEyeInterceptor> customEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
    /**
     * Log-chain rules as last given to setLogchainInterceptors; clear leaves this list as it is.
     */
    private static volatile List<EagleEyeInterceptor> logchainInterceptors = new ArrayList<EagleEyeInterceptor>();

    /**
     * Package the generated handler classes are declared in; the full class name is this package,
     * a dot, and the generated name.
     */
    public static final String PACKAGE_NAME = "com.alibaba.apm.scenario.handler";

    /**
     * Any parse failure is logged and gives null, so callers must check the result for null.
     */
    public static RuleConfig parseRuleConfig(String rulesStr) {
        try {
            RuleConfig ruleConfig = JSON.parseObject(rulesStr, new TypeReference<RuleConfig>() {
            });
            return ruleConfig;
        } catch (Exception e) {
            Logger.error("parse rule config error!"
                    , e);
            return null;
        }
    }

    /**
     * Stores the list first so getLogChainEagleEyeInterceptorsStr reflects it, then sends the same
     * list to the agent with isLogChain true; a null list is stored but not sent.
     */
    public static void updateLogChainInterceptors(List<EagleEyeInterceptor> eagleEyeInterceptors){
        setLogchainInterceptors(eagleEyeInterceptors);
        updateCustomInterceptors(eagleEyeInterceptors,ScenarioConfig.dynamicallyEnhance, true);
    }

    public static void updateEagleEyeInterceptors() {
        // Four buckets filled from the app rules and then from the global rules. Because global
        // rules come later, a global rule with the same key as an app rule replaces that app
        // rule's handler in the maps built below.
        final List<EagleEyeInterceptor> traceEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        final List<EagleEyeInterceptor> serverEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        final List<EagleEyeInterceptor> clientEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        final List<EagleEyeInterceptor> newCustomEagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        for (EagleEyeInterceptor eagleEyeEnterceptor : ScenarioConfig.appInterceptors) {
            // rpcType 0 goes to trace, 2 and 92 go to server, 40 goes to custom, and every other
            // value is handled as a client rule.
            switch (eagleEyeEnterceptor.getRpcType()) {
                case 0:
                    traceEagleEyeInterceptors.add(eagleEyeEnterceptor);
                    break;
                case 2:
                case 92:
                    serverEagleEyeInterceptors.add(eagleEyeEnterceptor);
                    break;
                case 40:
                    newCustomEagleEyeInterceptors.add(eagleEyeEnterceptor);
                    break;
                default:
                    clientEagleEyeInterceptors.add(eagleEyeEnterceptor);
                    break;
            }
        }
        // Same routing as above, so in each bucket the global rules follow the app rules.
        for (EagleEyeInterceptor eagleEyeInterceptor : ScenarioConfig.globaleInterceptors) {
            switch (eagleEyeInterceptor.getRpcType()) {
                case 0:
                    traceEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                case 2:
                case 92:
                    serverEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                case 40:
                    newCustomEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
                default:
                    clientEagleEyeInterceptors.add(eagleEyeInterceptor);
                    break;
            }
        }
        // Each kind has its own try. If compiling or instantiating any one rule fails, the
        // assignment at the end is skipped, so that kind keeps its previous map while the other
        // kinds still update.
        try {
            final Map<String, TraceEagleEyeInterceptorHandler> tmpTraceEagleEyeInterceptorHandlers = new HashMap<String, TraceEagleEyeInterceptorHandler>();
            for (EagleEyeInterceptor eagleEyeInterceptor : traceEagleEyeInterceptors) {
                // The name is the prefix followed by the absolute value of the rule's hashCode; a
                // rule with hashCode -12345 gets the prefix plus "12345".
                String className = generateClassName(EagleEyeInterceptorConvertor.TRACE_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME
                        , eagleEyeInterceptor);
                String fullClassName = PACKAGE_NAME + "." + className;
                final String sourceCode = EagleEyeInterceptorConvertor.toTraceJavaCode(eagleEyeInterceptor, className);
                // The classpath is the URL list of the loader that loaded the servlet API, and it
                // is worked out again for every rule.
                String classPaths=getRegularImport();
                // compileWithClasspath returns the class loader that the new class is then loaded
                // from by its full name.
                ClassLoader classLoader=RuntimeJavaCompiler.compileWithClasspath(fullClassName
                        , sourceCode, ScenarioConfig.class.getClassLoader(),classPaths);

                Class<?> clazz = classLoader.loadClass(fullClassName);

                // The no-argument constructor is made accessible so the generated class need not
                // declare it public. If the generated class is not a
                // TraceEagleEyeInterceptorHandler, the cast throws and the whole trace batch is
                // dropped.
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                TraceEagleEyeInterceptorHandler traceInterceptorHandler = (TraceEagleEyeInterceptorHandler) ctor.newInstance();
                // The generated class name becomes the handler name that getAllInterceptorsMapping
                // prints.
                traceInterceptorHandler.setName(className);
                tmpTraceEagleEyeInterceptorHandlers.put(eagleEyeInterceptor.getService().getTraceName()
                        , traceInterceptorHandler);
            }
            // Assigned only after every trace rule has compiled, so the field never holds a
            // half-built map.
            traceEagleEyeInterceptorHandlers = tmpTraceEagleEyeInterceptorHandlers;
        } catch (Exception e) {
            Logger.error("Generate trace interceptor handler error."
                    , e);
        }
        try {
            final Map<String, ServerEagleEyeInterceptorHandler> tmpServerEagleEyeInterceptorHandlers = new HashMap<String, ServerEagleEyeInterceptorHandler>();
            for (EagleEyeInterceptor eagleEyeInterceptor : serverEagleEyeInterceptors) {
                String className = generateClassName(EagleEyeInterceptorConvertor.SERVER_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME
                        , eagleEyeInterceptor);
                String fullClassName = PACKAGE_NAME + "." + className;
                final String sourceCode = EagleEyeInterceptorConvertor.toServerJavaCode(eagleEyeInterceptor, className);
                String classPaths=getRegularImport();
                ClassLoader classLoader=RuntimeJavaCompiler.compileWithClasspath(fullClassName,
                        sourceCode, ScenarioConfig.class.getClassLoader(),classPaths);
                Class<?> clazz = classLoader.loadClass(fullClassName);
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                ServerEagleEyeInterceptorHandler serverInterceptorHandler = (ServerEagleEyeInterceptorHandler) ctor.newInstance();
                serverInterceptorHandler.setName(className);
                // Server keys have the form "service@method", for example "OrderService@create". A
                // rule whose key is "*@*" is the one that runs for every server call.
                tmpServerEagleEyeInterceptorHandlers
                        .put(eagleEyeInterceptor.getService().getServiceName()
                                + '@' + eagleEyeInterceptor.getService().getMethodName()
                                , serverInterceptorHandler);
            }
            // Same rule as for traces: one failing server rule leaves the previous server map in
            // place.
            serverEagleEyeInterceptorHandlers = tmpServerEagleEyeInterceptorHandlers;
        } catch (Exception e) {
            Logger.error("Generate server interceptor handler error."
                    ,  e);
        }
        try {
            final Map<String, ClientEagleEyeInterceptorHandler> tmpClientEagleEyeInterceptorHandlers = new HashMap<String, ClientEagleEyeInterceptorHandler>();
            for (EagleEyeInterceptor interceptor : clientEagleEyeInterceptors) {
                String className = generateClassName(EagleEyeInterceptorConvertor.CLIENT_EAGLEEYE_INTERCEPTOR_HANDLER_CLASS_NAME
                        , interceptor);
                String fullClassName = PACKAGE_NAME + "." + className;
                final String sourceCode = EagleEyeInterceptorConvertor.toClientJavaCode(interceptor, className);
                String classPaths=getRegularImport();
                ClassLoader classLoader=RuntimeJavaCompiler.compileWithClasspath(fullClassName,
                        sourceCode, ScenarioConfig.class.getClassLoader(),classPaths);
                Class<?> clazz = classLoader.loadClass(fullClassName);
                Constructor<?> ctor = clazz.getDeclaredConstructor();
                ctor.setAccessible(true);
                ClientEagleEyeInterceptorHandler clientInterceptorHandler = (ClientEagleEyeInterceptorHandler) ctor.newInstance();
                clientInterceptorHandler.setName(className);
                // Keyed like server rules, so a client rule with service "*" and method "*"
                // becomes the "*@*" wildcard handler.
                tmpClientEagleEyeInterceptorHandlers
                        .put(interceptor.getService().getServiceName()
                                + '@' + interceptor.getService().getMethodName()
                                , clientInterceptorHandler);
            }
            // Assigned only when every client rule has compiled.
            clientEagleEyeInterceptorHandlers = tmpClientEagleEyeInterceptorHandlers;
        } catch (Exception e) {
            Logger.error("Generate client interceptor handler error."
                    , e);
        }
        // Custom rules are stored before they are sent, so the stored list changes even if the
        // agent call below fails.
        setCustomInterceptors(newCustomEagleEyeInterceptors);
        updateCustomInterceptors(newCustomEagleEyeInterceptors,ScenarioConfig.dynamicallyEnhance,false);
    }


    /**
     * Sends the rules as one JSON string to the agent's ScenePlugin.dynamicUpdateRules and logs
     * the count it returns. Any Throwable, including a missing agent class, is logged and not
     * rethrown, so callers never see a failure.
     */
    private static void updateCustomInterceptors(List<EagleEyeInterceptor> customEagleEyeInterceptors,
                                                   boolean dynamical,
                                                   boolean isLogChain){
        // An empty list is sent too, so the agent drops the rules it was given before.
        if (customEagleEyeInterceptors != null){
            try {
                // This default is used only for the instanceof check below; nothing is sent unless
                // the agent supplies its own loader.
                ClassLoader classLoader=ScenarioConfig.class.getClassLoader();
                // Loaded through the system class loader and initialized, then asked by the static
                // getAgentClassLoader for the loader that holds ScenePlugin.
                Class<?> eagleEyeCommonConfigClass = Class.forName("com.taobao.eagleeye.EagleEyeCommonConfigForAgent20190220",true, ClassLoader.getSystemClassLoader());
                Method method = eagleEyeCommonConfigClass.getDeclaredMethod("getAgentClassLoader");
                Object agentClassLoader = method.invoke(null);
                if (agentClassLoader instanceof ClassLoader) {
                    classLoader = (ClassLoader) agentClassLoader;
                    Class<?> scenePluginClass = Class.forName("com.taobao.eagleeye.scene.ScenePlugin", true, classLoader);
                    // The lookup is for dynamicUpdateRules(String, boolean, boolean); the rules
                    // JSON, the dynamical flag and the log-chain flag are passed in that order.
                    Class[] parameterTypes=new Class[3];
                    parameterTypes[0]=String.class;
                    parameterTypes[1]=boolean.class;
                    parameterTypes[2]=boolean.class;
                    method = scenePluginClass.getDeclaredMethod("dynamicUpdateRules",parameterTypes);
                    // Invoking with a null target calls the static method. The result is cast to
                    // Integer for the log line, so a return of any other type ends in the catch
                    // below.
                    Object count = method.invoke(null, JSON.toJSONString(customEagleEyeInterceptors),dynamical,isLogChain);
                    Logger.info("invoke dynamicUpdateRules, update " + (Integer) count + " interceptors.");
                }else {
                    Logger.error("agentClassLoader type is error.");
                }
            } catch (Throwable e){
                Logger.error("invoke dynamicUpdateRules failed.", e);
            }
        }
    }

    /**
     * Two rules whose hashCodes have the same absolute value get the same class name.
     */
    private static String generateClassName(String prefix, EagleEyeInterceptor interceptor) {
        return (prefix + String.valueOf(Math.abs(interceptor.hashCode())));
    }

    /**
     * Returns null when ScenarioConfig.ruleEnable is off or no handler has this name, so turning
     * rules off stops all trace dispatch without clearing the maps.
     */
    private static TraceEagleEyeInterceptorHandler getTraceEagleEyeInterceptorHandler(String traceName) {
        if (ScenarioConfig.ruleEnable && traceEagleEyeInterceptorHandlers.containsKey(traceName)) {
            return traceEagleEyeInterceptorHandlers.get(traceName);
        }
        return null;
    }

    /**
     * Runs the handler for this trace name, then the "*" handler; either may be absent, and both
     * get the same ctx and request.
     */
    public static void handleTraceEagleEyeInterceptorBeforeExec(String traceName, Object ctx, EagleEyeHttpRequest httpRequest) {
        TraceEagleEyeInterceptorHandler traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(traceName);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.beforeExec(ctx, httpRequest);
        }
        traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(COMMON_SERVICE);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.beforeExec(ctx, httpRequest);
        }
    }

    /**
     * Same order as the before path, specific handler then "*", passing the result code.
     */
    public static void handleTraceEagleEyeInterceptorAfterExec(String traceName, Object ctx,  String resultCode) {
        TraceEagleEyeInterceptorHandler traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(traceName);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.afterExec(ctx, resultCode);
        }
        traceEagleEyeInterceptorHandler = getTraceEagleEyeInterceptorHandler(COMMON_SERVICE);
        if (traceEagleEyeInterceptorHandler != null) {
            traceEagleEyeInterceptorHandler.afterExec(ctx, resultCode);
        }
    }

    /**
     * service must already be in the "service@method" form. Returns null when rules are off or the
     * key is unknown.
     */
    private static ServerEagleEyeInterceptorHandler getServerEagleEyeInterceptorHandler(String service) {
        if (ScenarioConfig.ruleEnable && serverEagleEyeInterceptorHandlers.containsKey(service)) {
            return serverEagleEyeInterceptorHandlers.get(service);
        }
        return null;
    }

    /**
     * params is passed on as one array to both handlers, so the specific handler and the "*@*"
     * handler see the same argument objects.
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
     * Runs the specific handler, then the "*@*" handler, with the call's return value.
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

    /**
     * Same lookup as for server handlers, but against the client map.
     */
    private static ClientEagleEyeInterceptorHandler getClientEagleEyeInterceptorHandler(String service) {
        if (ScenarioConfig.ruleEnable && clientEagleEyeInterceptorHandlers.containsKey(service)) {
            return clientEagleEyeInterceptorHandlers.get(service);
        }
        return null;
    }

    /**
     * Specific client handler first, then the "*@*" handler, both with the same params array.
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
     * Runs the specific handler, then the "*@*" handler, with the call's return value.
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

    /**
     * Returns the stored list itself. setCustomInterceptors and clear replace the field, so a list
     * returned earlier is left unchanged by them.
     */
    public static List<EagleEyeInterceptor> getCustomEagleEyeInterceptors() {
        return customEagleEyeInterceptors;
    }

    /**
     * Serializes with fastjson whichever list the field holds at call time.
     */
    public static String getCustomEagleEyeInterceptorsStr() {
        return JSON.toJSONString(customEagleEyeInterceptors);
    }

    /**
     * Serializes the current log-chain list the same way.
     */
    public static String getLogChainEagleEyeInterceptorsStr(){
        return JSON.toJSONString(logchainInterceptors);
    }

    /**
     * Loads the log-chain config before setting up its switcher, in that order.
     */
    public static void initLogChain(){
        ScenarioConfig.initLogChainConfig();
        ScenarioConfig.initLogChainSwitcher();
    }



    /**
     * Stores the list without copying it and without telling the agent; updateEagleEyeInterceptors
     * calls updateCustomInterceptors right after this to send it.
     */
    public static void setCustomInterceptors(List<EagleEyeInterceptor> customEagleEyeInterceptors) {
        EagleEyeInterceptorHandler.customEagleEyeInterceptors = customEagleEyeInterceptors;
    }

    /**
     * Turns import lines into a path-separated classpath string. For example, "import a.b.C;"
     * becomes "a.b.C" after "import", spaces and semicolons are stripped, and adds the jar or
     * directory that a.b.C is loaded from.
     */
    public static String getClasspathFromImport(String headSourceCode) {
        // packages stays null for a blank header, which gives an empty classpath.
        String[] packages = null;
        final Set<String> packageNameSet = new HashSet<String>();
        if (ScenarioUtils.isNotBlank(headSourceCode)) {
            packages = headSourceCode.split("\n");
        }
        if (packages != null && packages.length > 0) {
            for (String packageName : packages) {
                // Only lines that begin with "import" at the first column count. The set drops
                // repeated import lines, though two classes from one jar still add that jar twice.
                if (ScenarioUtils.isNotBlank(packageName) && packageName.startsWith("import")) {
                    packageNameSet.add(packageName.replaceFirst("import", " ").replaceAll(" ", "").replaceAll(";", ""));
                }
            }
        }
        StringBuilder classpath = new StringBuilder();
        for (String packageName : packageNameSet) {
            try {
                // java. classes are skipped because they come from the bootstrap loader, whose
                // classes have no code source to read a location from.
                if (packageName.startsWith("java.")) {
                    continue;
                }
                // Class.forName uses this class's loader. Any failure, such as a class it cannot
                // find, is logged and that import is skipped, so the result lists only classes
                // that load.
                Class importedClass=Class.forName(packageName);
                if(importedClass!=null) {
                    // Each entry, including the last, is followed by the path separator.
                    classpath.append(importedClass.getProtectionDomain().getCodeSource().getLocation().getFile())
                            .append(File.pathSeparator);
                }
            } catch (Throwable e){
                Logger.error("error when compiling!"
                        , e);
            }
        }
        return classpath.toString();
    }

    /**
     * Looks for HttpServletRequest and returns its loader's URLs as a classpath. If the class is
     * missing, this logs the error and returns an empty string. A loader that is not a
     * URLClassLoader makes the cast throw to the caller.
     */
    public static String getRegularImport(){
        StringBuilder sb=new StringBuilder();
        Class clazz=null;
        try {
            clazz=Class.forName("javax.servlet.http.HttpServletRequest");
        } catch (ClassNotFoundException e) {
            Logger.error("getRegularImport"
                    ,e);
        }
        if(clazz!=null) {
            for (URL url : ((URLClassLoader) clazz.getClassLoader()).getURLs()) {
                String path = url.getFile();
                // For example, the URL file part "file:/lib/a.jar!/" loses "file:" to become
                // "/lib/a.jar!/", then "!/" is replaced by "/", giving "/lib/a.jar/".
                if (path.startsWith("file:"))
                    path = path.substring(5, path.length());
                if (path.endsWith("!/"))
                    path = path.substring(0, path.length() - 2) + "/";
                sb.append(path).append(File.pathSeparator);
            }
        }
        return sb.toString();
    }


    /**
     * Joins the file part of each URL with the path separator; on Unix, URLs for /a.jar and /b/
     * give "/a.jar:/b/:". A null loader gives an empty string, and a loader that is not a
     * URLClassLoader makes the cast throw.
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
     * Returns the map published now. A later update assigns a new map to the field, so a reference
     * held by the caller keeps the old one.
     */
    public static Map<String, TraceEagleEyeInterceptorHandler> getTraceEagleEyeInterceptorHandlers() {
        return traceEagleEyeInterceptorHandlers;
    }

    public static Map<String, ServerEagleEyeInterceptorHandler> getServerEagleEyeInterceptorHandlers() {
        return serverEagleEyeInterceptorHandlers;
    }

    public static Map<String, ClientEagleEyeInterceptorHandler> getClientEagleEyeInterceptorHandlers() {
        return clientEagleEyeInterceptorHandlers;
    }

    /**
     * Returns the stored log-chain list itself, not a copy.
     */
    public static List<EagleEyeInterceptor> getLogchainInterceptors() {
        return logchainInterceptors;
    }

    /**
     * Stores the reference as given; the agent is told only through updateLogChainInterceptors.
     */
    public static void setLogchainInterceptors(List<EagleEyeInterceptor> eagleEyeInterceptors) {
        EagleEyeInterceptorHandler.logchainInterceptors = eagleEyeInterceptors;
    }
    /**
     * Assigns empty maps and an empty custom list. The log-chain list is kept, and nothing is sent
     * to the agent.
     */
    public static void clear(){
        traceEagleEyeInterceptorHandlers=new HashMap<String, TraceEagleEyeInterceptorHandler>();
        serverEagleEyeInterceptorHandlers=new HashMap<String, ServerEagleEyeInterceptorHandler>();
        clientEagleEyeInterceptorHandlers=new HashMap<String, ClientEagleEyeInterceptorHandler>();
        customEagleEyeInterceptors=new ArrayList<EagleEyeInterceptor>();
        Logger.info("clear all rules.");
    }

    /**
     * Writes each map as "key=handler name" lines under a heading, then the custom rule names. The
     * maps are HashMaps, so the line order within a section is not fixed.
     */
    public static String getAllInterceptorsMapping(){
        StringBuffer sb=new StringBuffer();
        sb.append("TraceEagleEyeInterceptors:").append("\n");
        for(Map.Entry<String,TraceEagleEyeInterceptorHandler> one:traceEagleEyeInterceptorHandlers.entrySet()){
            sb.append(one.getKey()).append("=")
                    .append(one.getValue().getName()).append("\n");
        }
        sb.append("ServerEagleEyeInterceptors:").append("\n");
        for(Map.Entry<String,ServerEagleEyeInterceptorHandler> one:serverEagleEyeInterceptorHandlers.entrySet()){
            sb.append(one.getKey()).append("=")
                    .append(one.getValue().getName()).append("\n");
        }
        sb.append("ClientEagleEyeInterceptors:").append("\n");
        for(Map.Entry<String,ClientEagleEyeInterceptorHandler> one:clientEagleEyeInterceptorHandlers.entrySet()){
            sb.append(one.getKey()).append("=")
                    .append(one.getValue().getName()).append("\n");
        }
        sb.append("CustomEagleEyeInterceptors:").append("\n");
        for(EagleEyeInterceptor one:customEagleEyeInterceptors){
            sb.append(one.getName()).append("\n");
        }
        return sb.toString();
    }


}
