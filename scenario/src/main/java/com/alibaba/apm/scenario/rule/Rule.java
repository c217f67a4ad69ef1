/*
 * Holds one rule: a condition string, an ordered list of action strings, three phase flags, a name
 * and beta settings. EagleEyeInterceptorConvertor reads the condition, actions and flags, and each
 * flag decides which generated method body the rule's code enters. The beta fields are only stored
 * and returned here.
 */
package com.alibaba.apm.scenario.rule;

import java.util.ArrayList;
import java.util.List;

public class Rule {
    private String name;
    private boolean betaEnable;
    private List<String> betaIps;
    private String condition;
    private boolean beforeExec;
    private boolean afterExec;
    private boolean afterException;
    private List<String> actions;

    /**
     * Leaves actions null; set the list or call addAction before conversion, since
     * generateOneRuleCode iterates getActions.
     */
    public Rule() {}

    /**
     * Copies the varargs into a new list, so later changes to the passed array do not affect the
     * rule. An explicit null array throws NullPointerException in the loop.
     */
    public Rule(String condition, boolean beforeExec, boolean afterExec,
                boolean afterException, String... actions) {
        this.condition = condition;
        this.actions = new ArrayList<String>();
        for (String one : actions) {
            this.actions.add(one);
        }
        this.beforeExec = beforeExec;
        this.afterExec = afterExec;
        this.afterException = afterException;
    }

    /**
     * Same as the constructor above, but also sets the name; the beta fields keep their defaults
     * of false and null.
     */
    public Rule(String name, String condition, boolean beforeExec, boolean afterExec,
                boolean afterException, String... actions) {
        this.name = name;
        this.condition = condition;
        this.actions = new ArrayList<String>();
        for (String one : actions) {
            this.actions.add(one);
        }
        this.beforeExec = beforeExec;
        this.afterExec = afterExec;
        this.afterException = afterException;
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

    /**
     * Returns the stored list itself, so changes through it alter the rule.
     */
    public List<String> getActions() {
        return actions;
    }

    /**
     * Stores the given list without copying; a null here makes addAction start a fresh list.
     */
    public void setActions(List<String> actions) {
        this.actions = actions;
    }

    /**
     * Creates the list on first use and appends at the end; duplicate actions are kept and emitted
     * twice.
     */
    public void addAction(String action) {
        if (actions == null) {
            actions = new ArrayList<String>();
        }
        actions.add(action);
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

}
