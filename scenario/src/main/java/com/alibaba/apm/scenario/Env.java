/*
 * Enumerates two constants, EagleEye and ARMS, with no fields or behavior.
 */
package com.alibaba.apm.scenario;

public enum Env {
    EagleEye, ARMS
}
