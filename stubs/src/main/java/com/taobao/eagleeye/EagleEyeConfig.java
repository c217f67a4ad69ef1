package com.taobao.eagleeye;

/**
 * Stand-in for the host agent's EagleEyeConfig: the charset of request parameters, as the host
 * sets it (null for UTF-8).
 */
public class EagleEyeConfig {

    public static volatile String filterRequestCharset;
}
