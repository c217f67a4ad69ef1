/*
 * Calls ArmsTraceObserver's server receive and send hooks on hand-built SpanContext objects and
 * checks how the registered ScenarioSpanListener reacts. On receive it lowers scenario TTLs; on
 * send it adds stat totals to ArmsStatServer under SCENARIO_STAT_KEY, keyed by a list of rpc type,
 * service@method, result code, error flag, parent app and scenario name. Totals accumulate in the
 * shared server across calls, so each check counts what earlier sends added.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.trace.ArmsTraceObserver;
import com.alibaba.apm.scenario.listener.ScenarioSpanListener;
import com.alibaba.apm.scenario.rule.v2.Scenario;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * ScenarioSpanListener as the host calls it through ArmsTraceObserver.
 */
public class ScenarioSpanListenerTest {

    @BeforeClass
    public static void setUp() {
        ScenarioConfig.init(Env.ARMS);
    }

    /**
     * Fixed result code, parent app and a use time of 30 let the totals be checked as a count and
     * a summed time.
     */
    private static SpanContext span(Integer rpcType, String service, Scenario... scenarios) {
        SpanContext span = new SpanContext("trace", "0.1", service);
        span.setRpcType(rpcType);
        span.setMethod("pay");
        span.setResultCode("200");
        span.setParentAppId("web-app");
        span.setUseTime(30);
        for (Scenario scenario : scenarios) {
            span.putScenario(scenario.getName(), scenario);
        }
        return span;
    }

    private static Map<List<String>, long[]> stats() {
        return ArmsStatServer.getInstance().getTotals(ScenarioSpanListener.SCENARIO_STAT_KEY);
    }

    @Test
    public void serverRecvLowersTheTtlOfDownwardScenariosDownToZero() {
        // down has its third flag set and TTL 1, local has it clear with TTL 3; only the flagged
        // one is lowered.
        Scenario downward = new Scenario("down", null, true, 1, false, false, false, false);
        Scenario local = new Scenario("local", null, false, 3, false, false, false, false);
        SpanContext span = span(2, "Svc", downward, local);
        ArmsTraceObserver.getInstance().afterServerRecv(span);
        assertEquals(0, downward.getTtl());
        assertEquals(3, local.getTtl());
        // A second receive keeps the TTL at 0 instead of letting it go below.
        ArmsTraceObserver.getInstance().afterServerRecv(span);
        assertEquals(0, downward.getTtl());
    }

    @Test
    public void serverSendCountsEachStatScenarioWithItsKeys() {
        Scenario big = new Scenario("big", "vip", false, 0, false, true, false, false);
        Scenario quiet = new Scenario("quiet", null, false, 0, false, false, false, false);
        ArmsTraceObserver.getInstance().afterServerSend(span(2, "OrderService", big, quiet));
        ArmsTraceObserver.getInstance().afterServerSend(span(2, "OrderService", big));
        // Two sends with big give count 2 and time 60 (2 × 30); quiet, created without stat, adds
        // no key, so one key exists.
        assertArrayEquals(new long[]{2, 60}, stats().get(Arrays.asList("2", "OrderService@pay", "200", "0", "web-app", "big(vip)")));
        assertEquals(1, stats().size());

        SpanContext error = span(13, "/orders", big);
        error.setMarkError(true);
        ArmsTraceObserver.getInstance().afterServerSend(error);
        // The error mark turns the fourth element into 1, and rpc type 13 with path /orders makes
        // a second key.
        assertArrayEquals(new long[]{1, 30}, stats().get(Arrays.asList("13", "/orders", "200", "1", "web-app", "big(vip)")));

        // A span with no rpc type adds no entry, so the count stays at 2.
        ArmsTraceObserver.getInstance().afterServerSend(span(null, "NoType", big));
        assertEquals(2, stats().size());
        assertNull(stats().get(Arrays.asList(null, "NoType", "200", "0", "web-app", "big(vip)")));
    }
}
