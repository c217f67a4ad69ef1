package com.alibaba.apm.common.scenario.handler;

import com.alibaba.apm.common.wrapper.HttpRequestWrapper;

/**
 * Stand-in for the host agent's TraceEagleEyeInterceptorHandler, which the generated trace
 * handlers implement.
 */
public interface TraceEagleEyeInterceptorHandler {

    void setName(String name);

    String getName();

    void setPattern(String pattern);

    String getPattern();

    void beforeExec(Object context, HttpRequestWrapper httpRequest);

    void afterExec(Object context, String resultCode);

    void afteException(Exception e);
}
