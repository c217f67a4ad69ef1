package com.alibaba.apm.scenario.handler;

public interface ServerEagleEyeInterceptorHandler {

    public void setName(String name);

    public String getName();

    public void beforeExec(Object traceId, Object[] args);

    public void afterExec(Object traceId, Object result);

    public void afteException(Exception e);
}
