/*
 * Reacts to span lifecycle callbacks for the scenarios attached to a SpanContext, and acts only on
 * the server side. afterServerRecv counts down the TTL of each downward scenario in place, so the
 * Scenario objects in the context's map carry the reduced value onward. afterServerSend builds one
 * stat key from the span's RPC data and, for every scenario flagged for stats, reports a count of
 * 1 plus the span's elapsed time under that scenario's name. Both hooks catch any Throwable and
 * log it, so a failure here never escapes into the traced call.
 */
package com.alibaba.apm.scenario.listener;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.trace.SpanListener;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.rule.v2.Scenario;
import com.alibaba.apm.scenario.utils.v2.ScenarioUtils;

import java.util.Map;

public class ScenarioSpanListener implements SpanListener {

    /**
     * Single shared instance handed out by getInstance; the class has no instance fields, so one
     * instance serves every span.
     */
    private static final ScenarioSpanListener INSTANCE = new ScenarioSpanListener();

    public static ScenarioSpanListener getInstance() {
        return INSTANCE;
    }

    public static final String SCENARIO_RULE_CONFIG_KEY = "scenario.rule.config";

    public static final String SCENARIO_STAT_KEY = "scenario-stat";



    @Override
    public void afterClientSend(SpanContext context) {

    }

    @Override
    public void afterClientRecv(SpanContext context) {

    }

    @Override
    public void afterServerRecv(SpanContext context) {
        try {
            Map<String, Scenario> scenarios = (Map<String, Scenario>) context.getScenarios();
            if (scenarios == null || scenarios.isEmpty()) {
                return;
            }

            for (Map.Entry<String, Scenario> entry : scenarios.entrySet()) {
                // downward scenario 的 ttl 减 1
                if (entry.getValue().isDownward()) {
                    entry.getValue().decreaseTTL();
                }
            }
        } catch (Throwable e) {
            Logger.error("Unable to handle trace Interceptor afterServerRecv.", e);
        }
    }


    @Override
    public void afterServerSend(SpanContext context) {
        try {
            Map<String, Scenario> scenarios = (Map<String, Scenario>) context.getScenarios();
            if (scenarios == null || scenarios.isEmpty()) {
                return;
            }

            /*
            keys: rpcType, rpc, resultCode, isError, parent, scenarioName
            值: 计数 1 与耗时之和
             */
            String[] keys = new String[6];
            Integer rpcType = context.getRpcType();
            keys[0] = rpcType.toString();

            if (rpcType == 1 || rpcType == 2
                    || rpcType == 7 || rpcType == 8
                    || rpcType == 9 || rpcType == 10) {
                // 这些 rpc 类型以 service@method 为键，其他类型只用 service
                String service = context.getService() == null ? "" : context.getService();
                String method = context.getMethod() == null ? "" : context.getMethod();
                // Nulls were turned into empty strings just above, so service OrderService with a
                // null method gives OrderService@.
                keys[1] = service + "@" + method;
            } else {
                // For other RPC types the raw service goes in unchanged, so this key may be null.
                keys[1] = context.getService();
            }

            keys[2] = context.getResultCode();

            if (context.isMarkError()) {
                keys[3] = "1";
            } else {
                keys[3] = "0";
            }

            keys[4] = context.getParentAppId();

            // keys[0] to keys[4] are filled once and shared; only keys[5] changes per scenario, so
            // each stat-enabled scenario gets its own row under the same RPC dimensions.
            for (Scenario one : scenarios.values()) {
                if (one.isStat()) {
                    keys[5] = ScenarioUtils.getScenarioName(one);
                    ArmsStatServer.getInstance().countAndSum(SCENARIO_STAT_KEY, keys, 1L, context.getUseTime());
                }
            }
        } catch (Throwable e) {
            Logger.error("Handle scenario error in afterServerSend.", e);
        }
    }
}
