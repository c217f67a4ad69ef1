package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

/**
 * Stand-in for the host agent's SpanListener: called at the four points of a traced call.
 */
public interface SpanListener {

    void afterClientSend(SpanContext context);

    void afterClientRecv(SpanContext context);

    void afterServerRecv(SpanContext context);

    void afterServerSend(SpanContext context);
}
