package com.navercorp.pinpoint.bootstrap.context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host agent's SpanRecorder, the ctx of the handlers generated under Env.ARMS:
 * keeps the scenarios and attachments it is given so that the host can read them.
 */
public class SpanRecorder {

    private final String serviceName;
    private final String methodName;
    private long timeSpan1;
    private String resultCode;
    private final Map<String, Object> scenarios = new LinkedHashMap<String, Object>();
    private final Map<String, Object> attachments = new LinkedHashMap<String, Object>();

    public SpanRecorder(String serviceName, String methodName) {
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    /**
     * @return false when the span had the scenario already
     */
    public boolean addScenario(String name) {
        return addScenario(name, null);
    }

    public boolean addScenario(String name, Object value) {
        boolean added = !scenarios.containsKey(name);
        scenarios.put(name, value);
        return added;
    }

    public boolean hasScenario(String name) {
        return scenarios.containsKey(name);
    }

    /**
     * The scenario names that the span got, each with its value (null for none).
     */
    public Map<String, Object> getScenarios() {
        return scenarios;
    }

    public void recordAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    public Map<String, Object> getAttachments() {
        return attachments;
    }

    public long getTimeSpan1() {
        return timeSpan1;
    }

    public void setTimeSpan1(long timeSpan1) {
        this.timeSpan1 = timeSpan1;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }
}
