/*
 * Enumerates four business metric kinds: PARAM, RETURN, RT and EXP.
 */
package com.alibaba.apm.scenario.rule;

public enum BizMetricType {
    PARAM,RETURN,RT,EXP;
}
