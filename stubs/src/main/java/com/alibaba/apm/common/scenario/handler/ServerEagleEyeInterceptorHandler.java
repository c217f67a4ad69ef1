package com.alibaba.apm.common.scenario.handler;

/**
 * Stand-in for the host agent's ServerEagleEyeInterceptorHandler, which the generated server
 * handlers implement.
 */
public interface ServerEagleEyeInterceptorHandler {

    void setName(String name);

    String getName();

    void beforeExec(Object context, Object[] params);

    void afterExec(Object context, Object returnObj);

    void afteException(Exception e);
}
