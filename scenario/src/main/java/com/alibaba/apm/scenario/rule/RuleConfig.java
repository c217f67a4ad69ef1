/*
 * Holds one parsed rule configuration: the interceptors to generate handlers for, scenarios keyed
 * by name, a sub-name mapping, beta settings, a type and an appended message. A new instance has
 * null collections. The add methods create each collection on first use, while the setters replace
 * it outright with the caller's object.
 */
package com.alibaba.apm.scenario.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuleConfig {
    private List<EagleEyeInterceptor> eagleEyeInterceptors;

    private Map<String, Scenario> scenarios;

    private Map<String, String> scenarioSubNameMapping;

    private boolean betaEnable;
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
     * Keys by scenario.getName(), so a scenario with an existing name replaces the earlier one. A
     * null scenario throws NullPointerException.
     */
    public void addScenario(Scenario scenario) {
        if (scenarios == null) {
            scenarios = new HashMap<String, Scenario>();
        }
        scenarios.put(scenario.getName(), scenario);
    }

    /**
     * Keeps insertion order and allows the same interceptor to be added more than once.
     */
    public void addEagleEyeInterceptor(EagleEyeInterceptor interceptor) {
        if (eagleEyeInterceptors == null) {
            eagleEyeInterceptors = new ArrayList<EagleEyeInterceptor>();
        }
        eagleEyeInterceptors.add(interceptor);
    }

    /**
     * A repeated key overwrites its earlier value, since HashMap.put replaces the existing entry.
     */
    public void addScenarioSubNameMapping(String key, String value) {
        if (scenarioSubNameMapping == null) {
            scenarioSubNameMapping = new HashMap<String, String>();
        }
        scenarioSubNameMapping.put(key, value);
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
