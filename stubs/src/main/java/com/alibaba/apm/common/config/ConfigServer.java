package com.alibaba.apm.common.config;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host agent's ConfigServer: keeps the registered handlers and hands each config
 * push to all of them.
 */
public class ConfigServer {

    private static final List<ConfigHandler> HANDLERS = new CopyOnWriteArrayList<ConfigHandler>();

    public static void addConfigHandler(ConfigHandler handler) {
        HANDLERS.add(handler);
    }

    public static void removeConfigHandler(ConfigHandler handler) {
        HANDLERS.remove(handler);
    }

    public static List<ConfigHandler> getConfigHandlers() {
        return Collections.unmodifiableList(HANDLERS);
    }

    /**
     * The host's push of an app-level (isGlobal false) or global config.
     */
    public static void push(Properties prop, boolean isGlobal) {
        for (ConfigHandler handler : HANDLERS) {
            handler.processConfig(prop, isGlobal);
        }
    }
}
