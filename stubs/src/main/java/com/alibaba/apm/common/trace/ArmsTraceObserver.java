package com.alibaba.apm.common.trace;

import com.alibaba.apm.common.model.SpanContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host agent's ArmsTraceObserver: keeps the span listeners and calls each of them
 * at the points of a traced call that the host reports.
 */
public class ArmsTraceObserver {

    private static final ArmsTraceObserver INSTANCE = new ArmsTraceObserver();

    private final List<SpanListener> listeners = new CopyOnWriteArrayList<SpanListener>();

    public static ArmsTraceObserver getInstance() {
        return INSTANCE;
    }

    public void registerSpanListener(SpanListener listener) {
        listeners.add(listener);
    }

    public List<SpanListener> getSpanListeners() {
        return Collections.unmodifiableList(listeners);
    }

    public void afterClientSend(SpanContext context) {
        for (SpanListener listener : listeners) {
            listener.afterClientSend(context);
        }
    }

    public void afterClientRecv(SpanContext context) {
        for (SpanListener listener : listeners) {
            listener.afterClientRecv(context);
        }
    }

    public void afterServerRecv(SpanContext context) {
        for (SpanListener listener : listeners) {
            listener.afterServerRecv(context);
        }
    }

    public void afterServerSend(SpanContext context) {
        for (SpanListener listener : listeners) {
            listener.afterServerSend(context);
        }
    }
}
