package com.alibaba.apm.common.config;

import java.util.Properties;

/**
 * Stand-in for the host agent's ConfigHandler: a receiver of the config pushes.
 */
public interface ConfigHandler {

    void processConfig(Properties prop, boolean isGlobal);
}
