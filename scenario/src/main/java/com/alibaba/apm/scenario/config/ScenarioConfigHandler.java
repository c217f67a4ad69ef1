/*
 * Singleton handler that reads the scenario rule string from the given properties and passes it to
 * ScenarioConfig.updateRuleConfig with the global flag. Calls are serialized by synchronized, and
 * any Throwable raised while parsing is logged rather than thrown to the caller.
 */
package com.alibaba.apm.scenario.config;

import com.alibaba.apm.common.config.ConfigHandler;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.logger.Logger;

import java.util.Properties;

public class ScenarioConfigHandler implements ConfigHandler {
    private static final ScenarioConfigHandler INSTANCE = new ScenarioConfigHandler();
    public static final String SCENARIO_RULE_CONFIG_KEY = "profiler.scenario.ruleConfig";

    public static ScenarioConfigHandler getInstance(){
        return INSTANCE;
    }

    @Override
    public synchronized void processConfig(Properties prop, boolean isGlobal){
        try{
            Logger.info("Begin to parse scenario config.");
            // A missing key gives null, which is still passed on to updateRuleConfig.
            String rulesConfig = prop.getProperty(SCENARIO_RULE_CONFIG_KEY);
            Logger.info("RuleConfig:" + rulesConfig);
            ScenarioConfig.updateRuleConfig(rulesConfig, isGlobal, null, true);
        }catch(Throwable e){
            Logger.error("Fail to parse scenario config.", e);
        }
    }

}
