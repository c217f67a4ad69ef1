/*
 * Declares the server-side hooks run before a call, after its result and on exception, which the
 * convertor's generated server handler classes implement.
 */
package com.alibaba.apm.scenario.handler;

public interface ServerEagleEyeInterceptorHandler {

    public void setName(String name);

    public String getName();

    public void beforeExec(Object context, Object[] params);

    public void afterExec(Object context, Object returnObj);

    public void afteException(Exception e);
}
