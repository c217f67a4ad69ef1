/*
 * Holds a whole rule configuration: the interceptors, scenarios keyed by name, a string map for
 * scenario sub-names, beta switches and two free strings. Each add method creates its collection
 * on first use, so a config built through them never needs the setters called first.
 */
package com.alibaba.apm.scenario.rule.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleConfig {

    private List<EagleEyeInterceptor> eagleEyeInterceptors;

    private Map<String, Scenario> scenarios;

    private Map<String, String> scenarioSubNameMapping;

    private boolean betaEnable;

    /**
     * Beta IPs are a list here, while Rule keeps its own as a set.
     */
    private List<String> betaIps;

    private String type;

    private String appendMsg;

    public List<EagleEyeInterceptor> getEagleEyeInterceptors() {
        return eagleEyeInterceptors;
    }

    public void setEagleEyeInterceptors(List<EagleEyeInterceptor> eagleEyeInterceptors) {
        this.eagleEyeInterceptors = eagleEyeInterceptors;
    }

    public Map<String, Scenario> getScenarios() {
        return scenarios;
    }

    public void setScenarios(Map<String, Scenario> scenarios) {
        this.scenarios = scenarios;
    }

    public Map<String, String> getScenarioSubNameMapping() {
        return scenarioSubNameMapping;
    }

    public void setScenarioSubNameMapping(Map<String, String> scenarioSubNameMapping) {
        this.scenarioSubNameMapping = scenarioSubNameMapping;
    }

    /**
     * Scenarios are keyed by getName in a HashMap, so a second scenario with the same name
     * replaces the first, and iteration order is not insertion order.
     */
    public void addScenario(Scenario scenario) {
        if (this.scenarios == null) {
            this.scenarios = new HashMap<String, Scenario>();
        }

        this.scenarios.put(scenario.getName(), scenario);
    }

    /**
     * Interceptors keep insertion order, and duplicates stay as separate entries.
     */
    public void addEagleEyeInterceptor(EagleEyeInterceptor interceptor) {
        if (eagleEyeInterceptors == null) {
            eagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        }

        eagleEyeInterceptors.add(interceptor);
    }

    /**
     * A repeated key overwrites its previous value.
     */
    public void addScenarioSubNameMapping(String key, String value) {
        if (this.scenarioSubNameMapping == null) {
            this.scenarioSubNameMapping = new HashMap<String, String>();
        }

        this.scenarioSubNameMapping.put(key, value);
    }

    public boolean isBetaEnable() {
        return betaEnable;
    }

    public void setBetaEnable(boolean betaEnable) {
        this.betaEnable = betaEnable;
    }

    public List<String> getBetaIps() {
        return betaIps;
    }

    public void setBetaIps(List<String> betaIps) {
        this.betaIps = betaIps;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppendMsg() {
        return appendMsg;
    }

    public void setAppendMsg(String appendMsg) {
        this.appendMsg = appendMsg;
    }

}
