/*
 * Checks when a pushed rule config rebuilds the server handler for one service-method key and when
 * it keeps the existing instance. Each step applies a JSON config and reads back the handler
 * registered under KEY. The steps share the static handler map, so they must run in the written
 * order.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.scenario.handler.ServerEagleEyeInterceptorHandler;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class HandlerReuseTest {

    /**
     * Key form is serviceName@methodName, matching the service that RulePushTest.ORDER_PAY
     * intercepts.
     */
    private static final String KEY = "com.demo.OrderService@pay";

    @BeforeClass
    public static void setUp() {
        RulePushTest.setUpHost();
    }

    /**
     * Applies the config at once with no local IP and returns whatever handler is then registered
     * for KEY, or null if there is none.
     */
    private static ServerEagleEyeInterceptorHandler update(String config) {
        ScenarioConfig.updateRuleConfigForTest(RulePushTest.json(config), false, null, false);
        return EagleEyeScenarioInterceptorHandler.getServerEagleEyeInterceptorHandlers().get(KEY);
    }

    @Test
    public void unchangedInterceptorKeepsItsHandlerUntilForcedOrChanged() {
        String config = "{'eagleEyeInterceptors':[" + RulePushTest.ORDER_PAY + "]}";
        ServerEagleEyeInterceptorHandler first = update(config);
        assertNotNull(first);
        // Pushing identical config text again must hand back the very same handler instance.
        assertSame(first, update(config));

        // Adding force:true rebuilds the handler even though the rules are unchanged; amount 250
        // still passes p(amount)>100 and fails huge and odd, so only big is set.
        ServerEagleEyeInterceptorHandler forced = update(config.replace("'rpcType':2", "'force':true,'rpcType':2"));
        assertNotSame(first, forced);
        assertEquals(Collections.singleton("big"), RulePushTest.serverCall(250).getScenarios().keySet());

        // Raising the threshold to 300 yields a new handler, under which 250 no longer adds big.
        ServerEagleEyeInterceptorHandler changed = update(config.replace("p(amount)>100", "p(amount)>300"));
        assertNotSame(forced, changed);
        assertTrue(RulePushTest.serverCall(250).getScenarios().isEmpty());

        // An empty config must clear both the handler map and the app interceptor list.
        update("{}");
        Map<String, ServerEagleEyeInterceptorHandler> handlers = EagleEyeScenarioInterceptorHandler.getServerEagleEyeInterceptorHandlers();
        assertTrue(handlers.isEmpty());
        assertTrue(ScenarioConfig.appInterceptors.isEmpty());
    }
}
