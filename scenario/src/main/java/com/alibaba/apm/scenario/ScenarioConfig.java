/*
 * Holds the process-wide scenario state as static fields: custom scenario maps, the sub-name
 * mapping, global and app interceptor lists, scenario white lists and the rule switches. Plain
 * property updates arrive through the synchronized updateConfig and are applied on the caller's
 * thread. Rule and log-chain configs are handed to two single-thread pools, whose tasks build new
 * maps and lists and swap the static references. Readers such as getCustomScenaio and
 * getScenarioMappingSubName copy a reference to a local before using it, so a swap mid-lookup
 * can't mix old and new maps. init registers a config handler and a span listener.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.config.ArmsConfigServer;
import com.alibaba.apm.common.factory.NamedThreadFactory;
import com.alibaba.apm.common.trace.ArmsTraceObserver;
import com.alibaba.apm.scenario.config.ScenarioConfigHandler;
import com.alibaba.apm.scenario.listener.ScenarioSpanListener;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.logger.LoggerInterface;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.Scenario;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScenarioConfig {

    public final static String ARMS_SCENARIO_KEY = "cs";
    public static Env env = Env.ARMS;

    private static final String COMMA_SEPARATOR = ",";

    /**
     * Upper bound in ms for the random pause the config tasks take; they sleep 1 to this value.
     */
    public static Integer RANDOM_SLEEP = 30000;

    /**
     * Only the initial capacity of the two starting scenario maps; it caps nothing, and maps set
     * later through the setters keep whatever size they have.
     */
    private static Integer SCENARIO_MAX_SIZE = 256;

    /**
     * Written by LogChainConfigTask and passed by initLogChainConfig to the configurator;
     * logchainSwitcher is passed the same way by initLogChainSwitcher.
     */
    public static String logchainConfig = "";
    public static String logchainSwitcher = "";

    /**
     * 应用自定义场景
     */
    private static Map<String, Scenario> appCustomScenario = new HashMap<String, Scenario>(SCENARIO_MAX_SIZE);
    /**
     * 全局场景，查找时优先于应用自定义场景
     */
    private static Map<String, Scenario> globalCustomScenario = new HashMap<String, Scenario>(SCENARIO_MAX_SIZE);

    /**
     * 场景主子名映射
     */
    private static Map<String, String> scenarioSubNameMapping = new HashMap<String, String>();
    /**
     * 应用自定义规则
     */
    public static List<EagleEyeInterceptor> appInterceptors = new ArrayList<EagleEyeInterceptor>();
    /**
     * 全局规则
     */
    public static List<EagleEyeInterceptor> globaleInterceptors = new ArrayList<EagleEyeInterceptor>();

    public static final String KEY_RULE_ENABLE = "rule.enable";

    /**
     * Shared by global and app updates: whichever updateConfig call sets it last wins.
     */
    public static boolean ruleEnable = true;

    public static final String KEY_CLEAR_RULES = "clear.rules";

    /**
     * Also the trigger for clearRules(), which calls the handler's clear only while this is true.
     */
    public static boolean clearRules = false;

    /**
     * 动态增强开关
     */
    public static boolean dynamicallyEnhance = false;

    public static final String KEY_SCENARIO_WHITE_LIST = "scenario.white.list";

    /**
     * The white list is split into app and global sets, and updateConfig replaces each one whole
     * for its level; a name counts as white-listed if it is in either set.
     */
    public static Set<String> scenarioWhiteList = new HashSet<String>();

    public static Set<String> globalScenarioWhiteList = new HashSet<String>();

    private static boolean initialized = false;

    /**
     * One thread and a queue of one: while a task runs, a newer submission evicts the queued one
     * under DiscardOldestPolicy. So at most one update waits, and it is always the latest.
     */
    private static ThreadPoolExecutor ruleConfigThreadPool =
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(1),
                    new NamedThreadFactory("EagleEye-Scenario-RuleConfig-Thread", true),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Same scheme of one running and one queued, with the oldest dropped, kept apart so that
     * log-chain pushes don't evict rule pushes.
     */
    private static ThreadPoolExecutor logChainConfigThreadPool =
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(1),
                    new NamedThreadFactory("EagleEye-Scenario-LogChainConfig-Thread", true),
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    public static synchronized void init(Env env) {
        init(env, null);
    }

    public static synchronized void init(Env env, LoggerInterface logger) {
        // A repeated call returns here only for the env that the field env starts as; any other
        // env runs the body again, which can swap the logger.
        if (initialized && env == Env.ARMS) {
            // ignore
            return;
        }
        if (logger != null) {
            Logger.logger = logger;
        }

        // The handler and listener are registered only for this env; other envs just take the
        // logger.
        if (env == Env.ARMS) {
            ArmsConfigServer.getInstance().addConfigHandler(ScenarioConfigHandler.getInstance());
            ArmsTraceObserver.getInstance().registerSpanListener(ScenarioSpanListener.getInstance());
        }

        initialized = true;
    }

    private static void clearRules() {
        if (clearRules) {
            EagleEyeScenarioInterceptorHandler.clear();
        }
    }

    public static synchronized void updateConfig(String config, boolean isGlobal) {

        // Null or empty text gives empty properties, so none of the three keys is found and
        // nothing changes.
        Properties prop = str2Prop(config);
        updateConfig(prop, isGlobal);
    }

    public static synchronized void updateConfig(Properties prop, boolean isGlobal) {
        // All three are parsed before branching; a null result means the key is absent and the
        // current value is kept.
        Boolean ruleEnableFromCfg = parseBooleanConfig(prop, KEY_RULE_ENABLE, null);
        Boolean clearRulesFromCfg = parseBooleanConfig(prop, KEY_CLEAR_RULES, null);
        Set<String> scenariosWhiteList = parseSetConfig(prop, KEY_SCENARIO_WHITE_LIST, null);
        if (isGlobal) {
            //更新全局配置
            try {
                if (ruleEnableFromCfg != null) {
                    ruleEnable = ruleEnableFromCfg;
                    Logger.info("Update ruleEnable:" + ruleEnable + ".");
                }
                if (clearRulesFromCfg != null) {
                    clearRules = clearRulesFromCfg;
                    Logger.info("Update clearRules:" + clearRules + ".");
                    // Runs after the flag is stored because clearRules() reads the field; setting
                    // the flag to false clears nothing.
                    clearRules();
                }
                if (scenariosWhiteList != null) {
                    globalScenarioWhiteList = scenariosWhiteList;
                    Logger.info("Update global scenarios white list:" + scenariosWhiteList + ".");
                }
            } catch (Throwable e) {
                Logger.error("Fail to update global config.", e);
            }
        } else {
            //更新应用级别配置
            try {
                if (ruleEnableFromCfg != null) {
                    ruleEnable = ruleEnableFromCfg;
                    Logger.info("Update ruleEnable:" + ruleEnable + ".");
                }
                if (clearRulesFromCfg != null) {
                    clearRules = clearRulesFromCfg;
                    Logger.info("Update clearRules:" + clearRules + ".");
                    clearRules();
                }
                if (scenariosWhiteList != null) {
                    scenarioWhiteList = scenariosWhiteList;
                    Logger.info("Update App scenarios white list:" + scenariosWhiteList + ".");
                }
            } catch (Throwable e) {
                Logger.error("Fail to update app config.", e);
            }
        }
    }

    public static void updateLogChainConfig(String config, String localIp) {
        // Returns at once; the parse and apply happen in LogChainConfigTask on the pool thread.
        logChainConfigThreadPool.execute(new LogChainConfigTask(config));
    }

    public static void initLogChainConfig() {
        try {
            // All failures, including the class not being present, end in the catch below and are
            // only logged.
            Class<?> c = Class.forName("com.taobao.eagleeye.EagleEyeCommonConfigForAgent20190220", true,
                    ClassLoader.getSystemClassLoader());
            Method method = c.getDeclaredMethod("getAgentClassLoader");
            Object agentClassLoader = method.invoke(null);
            // The configurator is only called when the accessor returns a ClassLoader; otherwise
            // nothing is logged.
            if (agentClassLoader instanceof ClassLoader) {
                Class<?> logChainConfiguratorClass = Class.forName(
                        "com.taobao.eagleeye.scene.logchain.LogChainConfigurator");
                method = logChainConfiguratorClass.getDeclaredMethod("initConfig", String.class);
                Object res = method.invoke(null, logchainConfig);
                Logger.info("invoke LogChainConfigurator.initConfig, config is:" + logchainConfig
                        + " return is:" + res);
            }
        } catch (Throwable e) {
            Logger.error("invoke LogChainConfigurator.initConfig failed.", e);
        }
    }

    public static void initLogChainSwitcher() {
        try {
            Class<?> c = Class.forName("com.taobao.eagleeye.EagleEyeCommonConfigForAgent20190220", true,
                    ClassLoader.getSystemClassLoader());
            Method method = c.getDeclaredMethod("getAgentClassLoader");
            Object agentClassLoader = method.invoke(null);
            // Unlike initLogChainConfig, this method logs a non-ClassLoader result as an error.
            if (agentClassLoader instanceof ClassLoader) {
                Class<?> logChainSwitcherClass = Class.forName("com.taobao.eagleeye.scene.logchain.LogChainSwitcher");
                method = logChainSwitcherClass.getDeclaredMethod("triggerSwitch", String.class);
                Object res = method.invoke(null, logchainSwitcher);
                Logger.info("invoke LogChainSwitcher.triggerSwitch, return is:" + res);
            } else {
                Logger.error("agentClassLoader type is error.");
            }
        } catch (Throwable e) {
            Logger.error("invoke LogChainSwitcher.triggerSwitch failed.", e);
        }
    }

    public static void updateRuleConfig(String config, boolean isGlobal, String localIp, boolean shouldSleep) {
        ruleConfigThreadPool.execute(new RuleConfigTask(config, isGlobal, localIp, shouldSleep));
    }

    public static void updateRuleConfigForTest(String config, boolean isGlobal, String localIp, boolean shouldSleep) {
        // Runs the task on the caller's thread, so the pool can't drop it, and its random pause,
        // if any, blocks the caller.
        RuleConfigTask ruleConfigTask = new RuleConfigTask(config, isGlobal, localIp, shouldSleep);
        ruleConfigTask.run();
    }

    public static Scenario getCustomScenaio(String name) {
        // Global scenarios are looked up first, so a global one hides an app one of the same name.
        // Callers get a clone of the stored scenario. Each map is read once, so an update that
        // replaces it in between can't answer the key check and the fetch from different maps.
        Map<String, Scenario> globalCustomScenario = ScenarioConfig.globalCustomScenario;
        Map<String, Scenario> appCustomScenario = ScenarioConfig.appCustomScenario;
        if (globalCustomScenario.containsKey(name)) {
            return globalCustomScenario.get(name).clone();
        }

        if (appCustomScenario.containsKey(name)) {
            return appCustomScenario.get(name).clone();
        }

        return null;
    }

    public static void setGlobalCustomScenario(Map<String, Scenario> globalCustomScenario) {
        ScenarioConfig.globalCustomScenario = globalCustomScenario;
    }

    public static Map<String, Scenario> getGlobalCustomScenario() {
        return globalCustomScenario;
    }

    public static void setAppCustomScenario(Map<String, Scenario> appCustomScenario) {
        ScenarioConfig.appCustomScenario = appCustomScenario;
    }

    public static Map<String, Scenario> getAppCustomScenario() {
        return appCustomScenario;
    }

    public static Map<String, String> getScenarioSubNameMapping() {
        return scenarioSubNameMapping;
    }

    public static void setScenarioSubNameMapping(Map<String, String> scenarioSubNameMapping) {
        ScenarioConfig.scenarioSubNameMapping = scenarioSubNameMapping;
    }

    public static String getScenarioMappingSubName(String name) {
        // Null is returned as null and an unmapped name comes back unchanged; with a mapping of a
        // to b, a gives b and c gives c.
        if (name == null) {
            return name;
        }

        Map<String, String> scenarioSubNameMapping = ScenarioConfig.scenarioSubNameMapping;
        if (scenarioSubNameMapping.containsKey(name)) {
            return scenarioSubNameMapping.get(name);
        }

        return name;
    }

    public static boolean scenarioInWhiteList(String name) {
        return scenarioWhiteList.contains(name) || globalScenarioWhiteList.contains(name);
    }

    private static Boolean parseBooleanConfig(Properties prop, String key, Boolean defaultValue) {
        String value = prop.getProperty(key);
        // An empty value counts as absent and returns the default, which updateConfig passes as
        // null.
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }

        try {
            // parseBoolean accepts only true in any letter case; any other text, such as yes or 1,
            // gives false.
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            Logger.error(key + " is illegal:" + value);
            return defaultValue;
        }
    }

    private static Set<String> parseSetConfig(Properties prop, String key, Set<String> defaultValue) {
        String value = prop.getProperty(key);
        // Unlike the boolean parser, this one does not treat an empty value as absent: it splits
        // to one empty string and yields a set holding only the empty name.
        if (value == null) {
            return defaultValue;
        }

        // Entries are not trimmed: "a, b" yields the set of "a" and " b".
        return new HashSet<String>(Arrays.asList(value.split(COMMA_SEPARATOR)));
    }

    private static Properties str2Prop(String content) {
        Properties prop = new Properties();
        if (null == content || content.isEmpty()) {
            return prop;
        }
        try {
            // A load failure is only logged; the properties are returned as they stand.
            prop.load(new StringReader(content));
        } catch (IOException e) {
            Logger.error("Can't parse the config, content:" + content, e);
        }

        return prop;
    }
}
