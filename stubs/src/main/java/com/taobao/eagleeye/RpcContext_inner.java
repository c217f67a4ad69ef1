/*
 * Keeps one call's names, start time, timing, result code, scenarios, attachments and user data in
 * plain fields and maps. Outside this package, scenarios arrive only through EagleEye.scenario,
 * and a repeated name replaces its value.
 */
package com.taobao.eagleeye;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host agent's RpcContext_inner, the ctx of the handlers generated under
 * Env.EagleEye: keeps what the host and the handlers give it.
 */
public class RpcContext_inner {

    private final String serviceName;
    private final String methodName;
    private final long localCtxStartTime;
    private long timeSpan1;
    private String resultCode;
    private final Map<String, Object> scenarios = new LinkedHashMap<String, Object>();
    private final Map<String, Object> attachments = new LinkedHashMap<String, Object>();
    private final Map<String, String> userData = new HashMap<String, String>();

    public RpcContext_inner(String serviceName, String methodName, long localCtxStartTime) {
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.localCtxStartTime = localCtxStartTime;
    }

    void addScenario(String name, Object value) {
        scenarios.put(name, value);
    }

    public boolean hasScenario(String name) {
        return scenarios.containsKey(name);
    }

    /**
     * The scenario names that the context got, each with its value (null for none).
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

    public String getUserData(String key) {
        return userData.get(key);
    }

    public void putUserData(String key, String value) {
        userData.put(key, value);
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

    public long getLocalCtxStartTime() {
        return localCtxStartTime;
    }
}
