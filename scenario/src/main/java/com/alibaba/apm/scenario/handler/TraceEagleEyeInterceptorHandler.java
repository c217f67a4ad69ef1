/*
 * Named callback that receives a context and a wrapped HTTP request before execution, a result
 * code string afterwards, and a thrown exception.
 */
package com.alibaba.apm.scenario.handler;

import com.alibaba.apm.common.wrapper.EagleEyeHttpRequest;

public interface TraceEagleEyeInterceptorHandler {

    public void setName(String name);

    public String getName();

    public void beforeExec(Object context, EagleEyeHttpRequest request);

    public void afterExec(Object context, String resultCode);

    public void afteException(Exception e);

}
