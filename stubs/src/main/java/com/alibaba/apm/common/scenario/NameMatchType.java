package com.alibaba.apm.common.scenario;

/**
 * Stand-in for the host agent's NameMatchType: how a trace name is matched.
 */
public enum NameMatchType {
    EQUALS, STARTSWITH, CONTAINS, ENDSWITH, PATTERNS
}
