package com.alibaba.apm.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host agent's SpanContext: holds what the host gives it.
 */
public class SpanContext {

    private String traceId;
    private String rpcId;
    private String service;
    private Object[] enterParams;
    private boolean dump;
    private final Map<String, String> localUserData = new HashMap<String, String>();
    private final Map<String, Object> attachments = new HashMap<String, Object>();
    private final Map<String, Object> scenarios = new LinkedHashMap<String, Object>();
    private Integer rpcType;
    private String method;
    private String resultCode;
    private boolean markError;
    private String parentAppId;
    private long useTime;

    public SpanContext(String traceId, String rpcId, String service) {
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.service = service;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public String getService() {
        return service;
    }

    public Object[] getEnterParams() {
        return enterParams;
    }

    public void setEnterParams(Object[] enterParams) {
        this.enterParams = enterParams;
    }

    public boolean isDump() {
        return dump;
    }

    public void setDump(boolean dump) {
        this.dump = dump;
    }

    public void putLocalUserData(String key, String value) {
        localUserData.put(key, value);
    }

    public String getLocalUserData(String key) {
        return localUserData.get(key);
    }

    public void putAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    public Object getAttachment(String key) {
        return attachments.get(key);
    }

    /**
     * The scenarios of the span by name, as the host joined them to it.
     */
    public Map<String, ?> getScenarios() {
        return scenarios;
    }

    public void putScenario(String name, Object scenario) {
        scenarios.put(name, scenario);
    }

    public Integer getRpcType() {
        return rpcType;
    }

    public void setRpcType(Integer rpcType) {
        this.rpcType = rpcType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isMarkError() {
        return markError;
    }

    public void setMarkError(boolean markError) {
        this.markError = markError;
    }

    public String getParentAppId() {
        return parentAppId;
    }

    public void setParentAppId(String parentAppId) {
        this.parentAppId = parentAppId;
    }

    public long getUseTime() {
        return useTime;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }
}
