package com.alibaba.apm.common.wrapper;

/**
 * Stand-in for the host agent's EagleEyeHttpRequest, the request type of the older handler
 * interface; the host hands it in and the plug-in calls none of its members.
 */
public interface EagleEyeHttpRequest {
}
