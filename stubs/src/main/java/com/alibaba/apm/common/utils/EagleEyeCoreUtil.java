package com.alibaba.apm.common.utils;

import java.net.InetAddress;

/**
 * Stand-in for the host agent's EagleEyeCoreUtil.
 */
public class EagleEyeCoreUtil {

    /**
     * This machine's IP address.
     */
    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
