package com.alibaba.apm.common.config;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host agent's ArmsConfigServer: keeps the registered handlers and hands each
 * config push to all of them.
 */
public class ArmsConfigServer {

    private static final ArmsConfigServer INSTANCE = new ArmsConfigServer();

    private final List<ConfigHandler> handlers = new CopyOnWriteArrayList<ConfigHandler>();

    public static ArmsConfigServer getInstance() {
        return INSTANCE;
    }

    public void addConfigHandler(ConfigHandler handler) {
        handlers.add(handler);
    }

    public List<ConfigHandler> getConfigHandlers() {
        return Collections.unmodifiableList(handlers);
    }

    /**
     * The host's push of an app-level (isGlobal false) or global config.
     */
    public void push(Properties prop, boolean isGlobal) {
        for (ConfigHandler handler : handlers) {
            handler.processConfig(prop, isGlobal);
        }
    }
}
