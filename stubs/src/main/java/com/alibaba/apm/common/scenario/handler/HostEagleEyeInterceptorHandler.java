package com.alibaba.apm.common.scenario.handler;

import com.alibaba.apm.common.k8s.HostMetadata;

/**
 * Stand-in for the host agent's HostEagleEyeInterceptorHandler, which the generated HOST
 * handlers implement.
 */
public interface HostEagleEyeInterceptorHandler {

    void setName(String name);

    String getName();

    void beforeExec(Object context, HostMetadata hostMetadata);

    void afterExec(Object context, HostMetadata hostMetadata);

    void afteException(Exception e);
}
