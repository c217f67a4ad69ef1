package com.alibaba.apm.common.scenario.handler;

/**
 * Stand-in for the host agent's ClientEagleEyeInterceptorHandler, which the generated client
 * handlers implement.
 */
public interface ClientEagleEyeInterceptorHandler {

    void setName(String name);

    String getName();

    void beforeExec(Object context, Object[] params);

    void afterExec(Object context, Object returnObj);

    void afteException(Exception e);
}
