/*
 * Three interceptor kinds; EagleEyeInterceptor starts with SERVICE.
 */
package com.alibaba.apm.scenario.rule.v2;

public enum EagleEyeInterceptorType {
    SERVICE,
    K8S,
    HOST

}
