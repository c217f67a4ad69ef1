/*
 * Applies a pushed log-chain rule config off the caller's thread. After a random pause it parses
 * the text and hands its interceptors to the handler. For configs of the log-chain type it also
 * stores the append message and re-initialises the log-chain configurator.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.v2.RuleConfig;

import java.util.Random;

public class LogChainConfigTask implements Runnable {

    private String config;

    public LogChainConfigTask() {
    }

    public LogChainConfigTask(String config) {
        this.config = config;
    }

    @Override
    public void run() {
        // Catch the InterruptedException which the sleep method maybe occurs
        try {
            int sleep = 0;
            Random rand = new Random();
            // nextInt gives 0 to RANDOM_SLEEP-1, so the pause is 1 to RANDOM_SLEEP ms; with the
            // default of 30000 that is at most 30 seconds.
            sleep = rand.nextInt(ScenarioConfig.RANDOM_SLEEP) + 1;

            Logger.info("Sleeping " + sleep + "ms before update log chain config.");
            Thread.sleep(sleep);
        } catch (Exception e) {
            // ignore
        }

        RuleConfig ruleConfig = EagleEyeScenarioInterceptorHandler.parseRuleConfig(config);
        if (ruleConfig == null) {
            Logger.error("Fail updating logchain config, the RuleConfig is null.");
            return;
        }

        if (ruleConfig.getEagleEyeInterceptors() == null) {
            Logger.error("Fail updating logchain config, the Interceptors of RuleConfig is null.");
            return;
        }

        EagleEyeScenarioInterceptorHandler.updateLogChainInterceptors(ruleConfig.getEagleEyeInterceptors());

        if (ScenarioStatic.LOG_CHAIN_TYPE.equals(ruleConfig.getType())) {
            // The field is stored before initLogChainConfig because that method reads this static
            // field.
            ScenarioConfig.logchainConfig = ruleConfig.getAppendMsg();
            ScenarioConfig.initLogChainConfig();
        }
    }
}
