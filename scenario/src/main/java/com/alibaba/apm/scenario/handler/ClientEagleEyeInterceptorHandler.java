package com.alibaba.apm.scenario.handler;

/**
 * Client-side hooks before a call, after its result and on exception.
 */
public interface ClientEagleEyeInterceptorHandler {

    public void setName(String name);

    public String getName();

    public void beforeExec(Object traceId, Object[] args);

    public void afterExec(Object traceId, Object result);

    public void afteException(Exception e);

}
