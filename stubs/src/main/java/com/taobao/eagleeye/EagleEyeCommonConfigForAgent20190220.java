package com.taobao.eagleeye;

/**
 * Stand-in for the host agent's EagleEyeCommonConfigForAgent20190220: hands out the agent's class
 * loader, as the host sets it.
 */
public class EagleEyeCommonConfigForAgent20190220 {

    private static volatile ClassLoader agentClassLoader;

    public static void setAgentClassLoader(ClassLoader classLoader) {
        agentClassLoader = classLoader;
    }

    public static ClassLoader getAgentClassLoader() {
        return agentClassLoader;
    }
}
