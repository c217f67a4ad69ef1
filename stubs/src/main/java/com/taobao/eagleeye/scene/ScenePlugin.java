package com.taobao.eagleeye.scene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host agent's ScenePlugin: takes the custom and log-chain rules handed to the
 * agent and keeps the last ones of each kind.
 */
public class ScenePlugin {

    private static volatile String customRules;
    private static volatile String logChainRules;
    private static volatile boolean lastDynamical;

    /**
     * @return how many interceptors the rules hold
     */
    public static int dynamicUpdateRules(String rulesJson, boolean dynamical, boolean isLogChain) {
        List<Map<String, Object>> interceptors = JSON.parseObject(rulesJson, new TypeReference<List<Map<String, Object>>>() {
        });
        if (isLogChain) {
            logChainRules = rulesJson;
        } else {
            customRules = rulesJson;
        }
        lastDynamical = dynamical;
        return interceptors.size();
    }

    public static String getCustomRules() {
        return customRules;
    }

    public static String getLogChainRules() {
        return logChainRules;
    }

    public static boolean isLastDynamical() {
        return lastDynamical;
    }
}
