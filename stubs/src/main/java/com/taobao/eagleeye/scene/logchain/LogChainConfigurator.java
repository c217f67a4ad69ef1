package com.taobao.eagleeye.scene.logchain;

/**
 * Stand-in for the host agent's LogChainConfigurator: keeps the log-chain config it is given.
 */
public class LogChainConfigurator {

    private static volatile String config;

    public static boolean initConfig(String newConfig) {
        config = newConfig;
        return true;
    }

    public static String getConfig() {
        return config;
    }
}
