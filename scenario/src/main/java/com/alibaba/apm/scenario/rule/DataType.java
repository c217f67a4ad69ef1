/*
 * Enumerates an UNKNOWN constant, the eight Java primitive kinds, and STRING.
 */
package com.alibaba.apm.scenario.rule;

public enum DataType {
    UNKNOWN,BYTE,SHORT,INT,LONG,FLOAT,DOUBLE,BOOLEAN,CHAR,STRING;

}
