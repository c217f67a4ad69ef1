package com.alibaba.apm.scenario.rule.v2;

/**
 * Which part of an intercepted call a BizMetric takes its value from.
 */
public enum BizMetricType {
	/**  以形参为业务指标的数据 */
	PARAM, 
	/**  以响应返回值为业务指标的数据*/
	RETURN,
	/**  以时间为业务指标的数据*/
	RT,
	/**  以业务表达式为业务指标的数据 */
	EXP
}
