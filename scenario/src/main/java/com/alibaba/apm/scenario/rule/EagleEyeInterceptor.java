/*
 * Mutable description of one interception point: a name, an rpc type, a Service target, named
 * business metrics and named rules. The Service-field setters create the Service on first use, and
 * the metric and rule maps are LinkedHashMaps created on first insert, so they keep insertion
 * order. Each accepted rule turns on the beforeExec, afterExec and afterException phases it asks
 * for.
 */
package com.alibaba.apm.scenario.rule;

import java.util.LinkedHashMap;
import java.util.Map;

public class EagleEyeInterceptor {
    private String name;
    /**
     * Stays 255 unless setRpcType is called.
     */
    private int rpcType = 255;
    private Service service;
    //biz metrics
    private Map<String, BizMetric> bizMetrics;
    /**
     * These flags are set by accepted rules and by the setters; addRule only turns a flag on and
     * never clears it.
     */
    private boolean beforeExec;
    private boolean afterExec;
    private boolean afterException;
    //the rule that match the eagleEye's name
    private Map<String, Rule> rules;

    public EagleEyeInterceptor(){
    }

    public EagleEyeInterceptor(String name){
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getRpcType() {
        return rpcType;
    }
    public void setRpcType(int rpcType) {
        this.rpcType = rpcType;
    }
    public Service getService() {
        return service;
    }
    public void setService(Service service) {
        this.service = service;
    }
    public Map<String, BizMetric> getBizMetrics() {
        return bizMetrics;
    }

    public void setBizMetrics(Map<String, BizMetric> bizMetrics) {
        this.bizMetrics = bizMetrics;
    }

    /**
     * Metrics are keyed by name, so a metric whose name is already present replaces the earlier
     * one and keeps its original position.
     */
    public void addBizMetric(BizMetric bizMetric){
        if(bizMetrics == null){
            bizMetrics = new LinkedHashMap<String, BizMetric>();
        }
        bizMetrics.put(bizMetric.getName(), bizMetric);
    }

    public Map<String, Rule> getRules() {
        return rules;
    }
    public void setRules(Map<String, Rule> rules) {
        this.rules = rules;
    }

    /**
     * Returns false, and stores nothing, for a null or empty condition, a null or empty action
     * list, or an empty first action; actions after the first are not checked.
     */
    public boolean addRule(Rule rule) {
        if(rule.getCondition() == null || rule.getCondition().isEmpty()){
            return false;
        }
        if(rule.getActions() == null || rule.getActions().size() == 0){
            return false;
        }
        if(rule.getActions().get(0).isEmpty()){
            return false;
        }
        if (rules == null) {
            rules = new LinkedHashMap<String, Rule>();
        }
        // unnamed rules get a name derived from the condition and action hashes
        if(rule.getName() == null || rule.getName().isEmpty()){
            // The name is the condition's hashCode plus each action's hashCode, with int overflow
            // wrapping around. For example, condition "a" (97) and action "b" (98) give "195".
            // Rules with the same condition and actions get the same name, so the later rule
            // replaces the earlier one.
            Integer n = rule.getCondition().hashCode();
            for(String action : rule.getActions()){
                n += action.hashCode();
            }
            rule.setName(n.toString());
        }
        // A rule whose name is already present overwrites the earlier entry, but any flags the
        // earlier rule turned on stay on.
        rules.put(rule.getName(), rule);
        if(rule.isBeforeExec()){
            beforeExec = true;
        }
        if(rule.isAfterExec()){
            afterExec = true;
        }
        if(rule.isAfterException()){
            afterException = true;
        }
        return true;
    }

    /**
     * Builds a Rule from the arguments and returns the accept or reject result of addRule(Rule).
     */
    public boolean addRule(String condition,
                           boolean beforeExec, boolean afterExec, boolean afterException, String ...actions){
        return addRule(new Rule(condition, beforeExec, afterExec, afterException, actions));
    }

    public boolean addRule(String name, String condition,
                           boolean beforeExec, boolean afterExec, boolean afterException, String ...actions){
        return addRule(new Rule(name, condition, beforeExec, afterExec, afterException, actions));
    }

    public boolean isBeforeExec() {
        return beforeExec;
    }

    public void setBeforeExec(boolean beforeExec) {
        this.beforeExec = beforeExec;
    }
    public boolean isAfterExec() {
        return afterExec;
    }
    public void setAfterExec(boolean afterExec) {
        this.afterExec = afterExec;
    }
    public boolean isAfterException() {
        return afterException;
    }
    public void setAfterException(boolean afterException) {
        this.afterException = afterException;
    }

    /**
     * Each Service setter creates the Service if it is missing, so these fields can be set in any
     * order.
     */
    public void setClassName(String className){
        if(service == null){
            service = new Service();
        }
        service.setClassName(className);
    }

    public void setServiceName(String serviceName){
        if(service == null){
            service = new Service();
        }
        service.setServiceName(serviceName);
    }

    public void setMethodName(String methodName){
        if(service == null){
            service = new Service();
        }
        service.setMethodName(methodName);
    }

    public void addParamTypes(String paramType){
        if(service == null){
            service = new Service();
        }
        service.addParamTypes(paramType);
    }

    public void setReturnValue(String returnValue){
        if(service == null){
            service = new Service();
        }
        service.setReturnValue(returnValue);
    }

    public void setTraceName(String traceName){
        if(service == null){
            service = new Service();
        }
        service.setTraceName(traceName);
    }

}
