/*
 * Named callback that receives a context and the call arguments before execution, the return
 * object afterwards, and a thrown exception.
 */
package com.alibaba.apm.scenario.handler;

public interface ClientEagleEyeInterceptorHandler {

    public void setName(String name);

    public String getName();

    public void beforeExec(Object context, Object[] params);

    public void afterExec(Object context, Object returnObj);

    public void afteException(Exception e);

}
