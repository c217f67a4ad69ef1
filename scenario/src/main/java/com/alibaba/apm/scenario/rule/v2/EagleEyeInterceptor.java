/*
 * Collects what one interceptor needs: a target Service, business metrics and condition/action
 * rules, with each metric and rule keyed by name in insertion order. addRule checks a rule, names
 * it if needed and stores it. It also raises the interceptor-level beforeExec, afterExec and
 * afterException flags for the phases the rule asks for, so callers can tell from the interceptor
 * alone which phases have any rule. delRule(Rule) rebuilds the same derived name to find the entry
 * to remove. The className, serviceName and similar setters forward to the Service and create one
 * on first use.
 */
package com.alibaba.apm.scenario.rule.v2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EagleEyeInterceptor {

    private String name;

    /**
     * Starts as SERVICE unless setInterceptorType changes it.
     */
    private EagleEyeInterceptorType interceptorType = EagleEyeInterceptorType.SERVICE;

    /**
     * Starts at 255 until setRpcType overrides it.
     */
    private int rpcType = 255;

    private Service service;

    private Map<String, BizMetric> bizMetrics;

    /**
     * The three phase flags are only raised by addRule and never lowered by it or by delRule; only
     * their setters clear them.
     */
    private boolean beforeExec;

    private boolean afterExec;

    private boolean afterException;

    private Map<String, Rule> rules;

    private boolean force;

    private boolean withClassPath;

    private List<String> classFullNames;

    public EagleEyeInterceptor() {

    }

    public EagleEyeInterceptor(String name) {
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
     * Lazily creates an insertion-ordered map; a metric whose name is already present replaces the
     * earlier one.
     */
    public void addBizMetric(BizMetric bizMetric) {
        if (bizMetrics == null) {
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
     * Rejects a rule whose condition is null or empty, whose action list is null or empty, or
     * whose first action is empty; it returns false and stores nothing. Later actions are not
     * checked.
     */
    public boolean addRule(Rule rule) {
        if (rule.getCondition() == null || rule.getCondition().isEmpty()) {
            return false;
        }
        if (rule.getActions() == null || rule.getActions().size() == 0) {
            return false;
        }
        if (rule.getActions().get(0).isEmpty()) {
            return false;
        }
        if (rules == null) {
            rules = new LinkedHashMap<String, Rule>();
        }

        // An unnamed rule is named from the condition's hashCode plus each action's hashCode, with
        // int overflow wrapping. For example, condition "a" (97) and one action "b" (98) give the
        // name "195". Action order does not change the sum, and a rule with an existing name
        // replaces the stored one.
        if (rule.getName() == null || rule.getName().isEmpty()) {
            Integer n = rule.getCondition().hashCode();
            for (String action : rule.getActions()) {
                n += action.hashCode();
            }
            rule.setName(n.toString());
        }
        rules.put(rule.getName(), rule);
        if (rule.isBeforeExec()) {
            beforeExec = true;
        }
        if (rule.isAfterExec()) {
            afterExec = true;
        }
        if (rule.isAfterException()) {
            afterException = true;
        }
        return true;
    }

    /**
     * Applies the same checks as addRule, and also returns false when no rules are stored.
     */
    public boolean delRule(Rule rule) {
        if (rule.getCondition() == null || rule.getCondition().isEmpty()) {
            return false;
        }
        if (rule.getActions() == null || rule.getActions().size() == 0) {
            return false;
        }
        if (rule.getActions().get(0).isEmpty()) {
            return false;
        }
        if (rules == null || rules.isEmpty()) {
            return false;
        }

        // Derives the name exactly as addRule does, so a rule built from the same condition and
        // actions matches the stored entry; the derived name is written back into the passed rule.
        if (rule.getName() == null || rule.getName().isEmpty()) {
            Integer n = rule.getCondition().hashCode();
            for (String action : rule.getActions()) {
                n += action.hashCode();
            }
            rule.setName(n.toString());
        }
        // Returns true whether or not that name was present.
        rules.remove(rule.getName());
        return true;
    }

    /**
     * Returns false only when no rules are stored; otherwise it returns true, even if the name
     * matched nothing.
     */
    public boolean delRule(String name) {
        if (rules == null || rules.isEmpty()) {
            return false;
        }

        rules.remove(name);
        return true;
    }

    /**
     * These overloads build a Rule and pass it through addRule, so the same validation and naming
     * apply.
     */
    public boolean addRule(String condition, boolean beforeExec, boolean afterExec, boolean afterException, String... actions) {
        return addRule(new Rule(condition, beforeExec, afterExec, afterException, actions));
    }

    public boolean addRule(String name, String condition, boolean beforeExec, boolean afterExec, boolean afterException, String... actions) {
        return addRule(new Rule(name, condition, beforeExec, afterExec, afterException, actions));
    }

    public boolean addRule(String name, Set<String> betaIps, String condition, boolean beforeExec, boolean afterExec, boolean afterException,
                           String... actions) {
        return addRule(new Rule(name, betaIps, condition, beforeExec, afterExec, afterException, actions));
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
     * This and the following service setters create an empty Service on first use, so they can be
     * called in any order.
     */
    public void setClassName(String className) {
        if (service == null) {
            service = new Service();
        }
        service.setClassName(className);

    }

    public void setServiceName(String serviceName) {
        if (service == null) {
            service = new Service();
        }
        service.setServiceName(serviceName);
    }

    public void setMethodName(String methodName) {
        if (service == null) {
            service = new Service();
        }
        service.setMethodName(methodName);
    }

    public void addParamTypes(String paramType) {
        if (service == null) {
            service = new Service();
        }
        service.addParamTypes(paramType);
    }


    public void setReturnValue(String returnValue) {
        if (service == null) {
            service = new Service();
        }
        service.setReturnValue(returnValue);
    }

    public void setTraceName(String traceName) {
        if (service == null) {
            service = new Service();
        }
        service.setTraceName(traceName);
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isWithClassPath() {
        return withClassPath;
    }

    public void setWithClassPath(boolean withClassPath) {
        this.withClassPath = withClassPath;
    }

    public List<String> getClassFullNames() {
        return classFullNames;
    }

    public void setClassFullNames(List<String> classFullNames) {
        this.classFullNames = classFullNames;
    }

    public EagleEyeInterceptorType getInterceptorType() {
        return interceptorType;
    }

    public void setInterceptorType(EagleEyeInterceptorType interceptorType) {
        this.interceptorType = interceptorType;
    }

}
