/*
 * Pairs a condition string with an ordered list of action strings, plus phase flags (before
 * execution, after execution, after exception) and beta settings. The full constructor copies the
 * given actions into a fresh list and turns beta on only when a non-empty IP set is supplied.
 * Every constructor marks the rule as needing compilation. EagleEyeInterceptor.addRule validates
 * rules of this type and names them when needed.
 */
package com.alibaba.apm.scenario.rule.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Rule {

    private String name;

    private boolean betaEnable;

    // 执行beta规则的ip集合
    private Set<String> betaIps;

    private boolean isPreNotWork;

    private boolean isOnlineNotWork;

    private boolean toBeCompiled;

    // 规则的条件表达式
    private String condition;

    private boolean beforeExec;

    private boolean afterExec;

    private boolean afterException;

    private List<String> actions;


    /**
     * Leaves the condition, actions and name null, so addAction must create the list; only
     * toBeCompiled is set, to true.
     */
    public Rule() {
        this.toBeCompiled = true;
    }

    /**
     * Chains into the full constructor with no beta IPs, so beta stays off.
     */
    public Rule(String condition, boolean beforeExec, boolean afterExec, boolean afterException, String... actions) {
        this(null, null, condition, beforeExec, afterExec, afterException, actions);
    }

    /**
     * Same as above, with a name given.
     */
    public Rule(String name, String condition, boolean beforeExec, boolean afterExec, boolean afterException, String... actions) {
        this(name, null, condition, beforeExec, afterExec, afterException, actions);
    }

    public Rule(String name, Set<String> betaIps, String condition, boolean beforeExec, boolean afterExec, boolean afterException,
                String... actions) {
        this.name = name;
        // A null or empty set disables beta and leaves betaIps null rather than storing the empty
        // set.
        if (betaIps == null || betaIps.isEmpty()) {
            this.betaEnable = false;
        } else {
            this.betaEnable = true;
            this.betaIps = betaIps;
        }
        this.condition = condition;
        // Actions are copied element by element into a new list, so later changes to the caller's
        // array do not reach the rule.
        this.actions = new ArrayList<String>();
        for (String one : actions) {
            this.actions.add(one);
        }
        this.beforeExec = beforeExec;
        this.afterExec = afterExec;
        this.afterException = afterException;
        // Marked for compilation on creation; setToBeCompiled can clear it.
        this.toBeCompiled = true;
    }

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getCondition() {
        return condition;
    }


    public void setCondition(String condition) {
        this.condition = condition;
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


    public List<String> getActions() {
        return actions;
    }


    public void setActions(List<String> actions) {
        this.actions = actions;
    }


    /**
     * Creates the list on first use, which matters after the no-arg constructor or
     * setActions(null).
     */
    public void addAction(String action) {
        if (this.actions == null) {
            this.actions = new ArrayList<String>();
        }

        this.actions.add(action);
    }


    public boolean isBetaEnable() {
        return betaEnable;
    }


    /**
     * setBetaEnable and setBetaIps are independent; unlike the constructor, nothing here keeps
     * betaEnable in line with the IP set.
     */
    public void setBetaEnable(boolean betaEnable) {
        this.betaEnable = betaEnable;
    }


    public Set<String> getBetaIps() {
        return betaIps;
    }


    public void setBetaIps(Set<String> betaIps) {
        this.betaIps = betaIps;
    }


    public boolean isPreNotWork() {
        return isPreNotWork;
    }


    public void setPreNotWork(boolean isPreNotWork) {
        this.isPreNotWork = isPreNotWork;
    }


    public boolean isOnlineNotWork() {
        return isOnlineNotWork;
    }


    public void setOnlineNotWork(boolean isOnlineNotWork) {
        this.isOnlineNotWork = isOnlineNotWork;
    }


    public boolean isToBeCompiled() {
        return toBeCompiled;
    }


    public void setToBeCompiled(boolean toBeCompiled) {
        this.toBeCompiled = toBeCompiled;
    }

}
