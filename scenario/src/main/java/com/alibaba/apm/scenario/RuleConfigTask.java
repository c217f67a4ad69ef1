/*
 * Applies one pushed rule config, either global or app level, to the shared state in
 * ScenarioConfig. After an optional random pause it parses the text and replaces the matching
 * scenario map. For app configs it also replaces the sub-name mapping. It then drops rules whose
 * beta IP list excludes this host, publishes the interceptor list and asks the handler to rebuild
 * its interceptor mapping. A section that is absent from the config is replaced by an empty
 * collection, so a push overwrites, rather than merges with, what the previous push of the same
 * level set.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.Rule;
import com.alibaba.apm.scenario.rule.v2.RuleConfig;
import com.alibaba.apm.scenario.rule.v2.Scenario;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class RuleConfigTask implements Runnable {

    private String config;
    /**
     * When true the task writes the global scenario map and interceptor list; when false it writes
     * the app ones and the sub-name mapping.
     */
    private boolean isGlobal;
    private String localIp;
    private boolean shouldSleep;

    public RuleConfigTask() {
    }

    public RuleConfigTask(String config, boolean isGlobal, String localIp, boolean shouldSleep) {
        this.config = config;
        this.isGlobal = isGlobal;
        this.localIp = localIp;
        this.shouldSleep = shouldSleep;
    }

    @Override
    public void run() {
        // Catch the InterruptedException which the sleep method maybe occurs
        try {
            int sleep = 0;
            // With shouldSleep false the pause is sleep(0); otherwise it is 1 to RANDOM_SLEEP ms.
            if (shouldSleep) {
                Random rand = new Random();
                sleep = rand.nextInt(ScenarioConfig.RANDOM_SLEEP) + 1;
            }
            Logger.info("Sleeping " + sleep + "ms before update rule config.");
            Thread.sleep(sleep);
        } catch (Exception e) {
            // ignore
        }

        RuleConfig ruleConfig = EagleEyeScenarioInterceptorHandler.parseRuleConfig(config);
        if (ruleConfig == null) {
            Logger.error("Fail updating rule config, the RuleConfig is null.");
            return;
        }

        // Update custom scenario
        if (ruleConfig.getScenarios() != null) {
            if (isGlobal) {
                ScenarioConfig.setGlobalCustomScenario(ruleConfig.getScenarios());
            } else {
                ScenarioConfig.setAppCustomScenario(ruleConfig.getScenarios());
            }
        } else {
            if (isGlobal) {
                ScenarioConfig.setGlobalCustomScenario(Collections.<String, Scenario>emptyMap());
            } else {
                ScenarioConfig.setAppCustomScenario(Collections.<String, Scenario>emptyMap());
            }
        }
        Logger.info("After updating, global scenarios: " + ScenarioConfig.getGlobalCustomScenario().keySet());
        Logger.info("After updating, app scenarios: " + ScenarioConfig.getAppCustomScenario().keySet());

        // Update scenario sub name mapping
        if (ruleConfig.getScenarioSubNameMapping() != null) {
            // Only app configs own the sub-name mapping; a global push leaves it as it is, whether
            // or not it carries one.
            if (!isGlobal) {
                ScenarioConfig.setScenarioSubNameMapping(ruleConfig.getScenarioSubNameMapping());
            }
        } else {
            if (!isGlobal) {
                ScenarioConfig.setScenarioSubNameMapping(Collections.<String, String>emptyMap());
            }
        }
        Logger.info("After updating, app scenarioSubNameMapping: " + ScenarioConfig.getScenarioSubNameMapping());

        // Skip the interceptor update when this host is not in the beta IP list
        if (ruleConfig.isBetaEnable() && ruleConfig.getBetaIps() != null && localIp != null) {
            Logger.info("Scenario beta is enable, ip list:" + ruleConfig.getBetaIps() + ", local ip:" + localIp);
            // This return comes after scenarios and the sub-name mapping were already replaced, so
            // a host outside the beta list takes those but keeps its previous interceptors. The
            // check only runs when beta is on, a list is given and localIp is known.
            if (!ruleConfig.getBetaIps().contains(localIp)) {
                return;
            }
        }

        if (ruleConfig.getEagleEyeInterceptors() != null) {
            // 校验每条规则的IP列表，只筛选当前IP在规则的问题场景IP列表，才加入到contextsMapping
            if (localIp != null && !localIp.isEmpty()) {
                for (EagleEyeInterceptor eagleEyeInterceptor : ruleConfig.getEagleEyeInterceptors()) {
                    if (eagleEyeInterceptor.getRules() == null || eagleEyeInterceptor.getRules().isEmpty()) {
                        continue;
                    }
                    Iterator<Map.Entry<String, Rule>> it = eagleEyeInterceptor.getRules().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Rule> entry = it.next();
                        String ruleName = entry.getKey();
                        Rule rule = entry.getValue();
                        // Example: a rule with beta on and a list of hosts A and B, seen from host
                        // C, is removed; with beta off, or with no list, the rule stays. Removal
                        // goes through the entry iterator, so it edits the rule map inside the
                        // parsed config.
                        if (rule.isBetaEnable() && rule.getBetaIps() != null && !rule.getBetaIps().contains(localIp)) {
                            it.remove();
                            Logger.info("Scenario(" + ruleName + ") is not added, localIp:" + localIp);
                        }
                    }
                }
            }

            // Filtering is done before this assignment, so the published list never holds the
            // rules excluded above.
            if (isGlobal) {
                ScenarioConfig.globaleInterceptors = ruleConfig.getEagleEyeInterceptors();
            } else {
                ScenarioConfig.appInterceptors = ruleConfig.getEagleEyeInterceptors();
            }
        } else {
            if (isGlobal) {
                ScenarioConfig.globaleInterceptors = Collections.<EagleEyeInterceptor>emptyList();
            } else {
                ScenarioConfig.appInterceptors = Collections.<EagleEyeInterceptor>emptyList();
            }
        }

        // Runs on both paths, including when the list was just set to empty.
        EagleEyeScenarioInterceptorHandler.updateEagleEyeInterceptors();

        Logger.info("After updating, interceptors:\n" + EagleEyeScenarioInterceptorHandler.getAllInterceptorsMapping());
    }
}
