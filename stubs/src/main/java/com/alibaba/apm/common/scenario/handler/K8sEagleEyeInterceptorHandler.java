package com.alibaba.apm.common.scenario.handler;

import com.alibaba.apm.common.k8s.K8SMetadata;

/**
 * Stand-in for the host agent's K8sEagleEyeInterceptorHandler, which the generated K8S
 * handlers implement.
 */
public interface K8sEagleEyeInterceptorHandler {

    void setName(String name);

    String getName();

    void beforeExec(Object context, K8SMetadata k8SMetadata);

    void afterExec(Object context, K8SMetadata k8SMetadata);

    void afteException(Exception e);
}
