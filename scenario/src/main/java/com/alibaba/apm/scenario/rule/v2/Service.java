/*
 * Holds the match target of an interceptor as plain mutable fields with getters and setters;
 * nothing is checked, so any field may be null and the reader decides which ones apply. The
 * parameter-type list is filled either all at once through setParamTypes or one entry at a time
 * through addParamTypes.
 */
package com.alibaba.apm.scenario.rule.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * What an interceptor matches: the class, service and method of a call, or the trace name of an
 * HTTP entry together with how that name is matched (one of the NameMatchType names).
 */
public class Service {

    private String className;

    private String serviceName;

    private String methodName;

    /**
     * Stays null until setParamTypes or the first addParamTypes call; entries keep the order in
     * which they were added.
     */
    private List<String> paramTypes;

    private String returnValue;

    private String traceName;

    /**
     * Stored as a plain string, so a value that is not a NameMatchType name is kept without
     * complaint.
     */
    private String nameMatchType;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object; setParamTypes
     * likewise keeps the caller's list rather than a copy.
     */
    public List<String> getParamTypes() {
        return paramTypes;
    }

    public void setParamTypes(List<String> paramTypes) {
        this.paramTypes = paramTypes;
    }

    /**
     * Creates an ArrayList only when none is held yet, and otherwise appends to whatever list
     * setParamTypes stored, so that list must accept add.
     */
    public void addParamTypes(String paramType) {
        if (paramTypes == null) {
            paramTypes = new ArrayList<String>();
        }
        paramTypes.add(paramType);
    }

    public String getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }

    public String getTraceName() {
        return traceName;
    }

    public void setTraceName(String traceName) {
        this.traceName = traceName;
    }

    public String getNameMatchType() {
        return nameMatchType;
    }

    public void setNameMatchType(String nameMatchType) {
        this.nameMatchType = nameMatchType;
    }
}
