package com.taobao.eagleeye.scene.logchain;

/**
 * Stand-in for the host agent's LogChainSwitcher: keeps the switch it is given.
 */
public class LogChainSwitcher {

    private static volatile String switcher;

    public static boolean triggerSwitch(String newSwitcher) {
        switcher = newSwitcher;
        return true;
    }

    public static String getSwitcher() {
        return switcher;
    }
}
