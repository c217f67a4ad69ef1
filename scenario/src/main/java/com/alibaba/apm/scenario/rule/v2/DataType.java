package com.alibaba.apm.scenario.rule.v2;

/**
 * Source and destination types of a BizMetric. UNKNOWN is used when none is given.
 */
public enum DataType {
	/** 未知 */
	UNKNOWN,
	/** byte */
	BYTE,
	/** short */
	SHORT,
	/** int */
	INT,
	/** long */
	LONG,
	/** float */
	FLOAT,
	/** double */
	DOUBLE,
	/** Boolean */
	BOOLEAN,
	/** char */
	CHAR,
	/** String */
	STRING
}
