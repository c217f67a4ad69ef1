/*
 * Pushes a global and an application rule config through the host's ArmsConfigServer, waits for
 * handlers of each kind to appear, then drives the server, client and trace hooks with sample
 * calls and checks which scenarios land on the span. The static helpers here (json, setUpHost,
 * push, serverCall, ORDER_PAY) are shared with the other tests in this package. Handlers may not
 * be in place when push returns, so pushRules polls the handler maps before any test runs, and all
 * tests read that shared registered state.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.config.ArmsConfigServer;
import com.alibaba.apm.common.trace.ArmsTraceObserver;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;
import com.alibaba.apm.scenario.config.ScenarioConfigHandler;
import com.alibaba.apm.scenario.listener.ScenarioSpanListener;
import com.alibaba.apm.scenario.logger.DefaultLoggerImpl;
import com.alibaba.apm.scenario.logger.Logger;
import com.alibaba.apm.scenario.logger.LoggerInterface;
import com.navercorp.pinpoint.bootstrap.arms.WebAppClassloaderContainer;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rule configs pushed through the host's ArmsConfigServer under Env.ARMS, and the hooks that run
 * the compiled handlers.
 */
public class RulePushTest {

    /**
     * Server interceptor (rpcType 2) on OrderService.pay whose amount metric is the first call
     * argument cast to Integer. big needs more than 100, huge needs big already set and at least
     * 1000, and odd needs a negative amount or exactly 7. Because huge tests hasSn(big), rule
     * order matters: amount 1000 yields big and then huge.
     */
    static final String ORDER_PAY = "{'name':'order-pay','rpcType':2,"
            + "'service':{'serviceName':'com.demo.OrderService','methodName':'pay'},"
            + "'bizMetrics':{'amount':{'name':'amount','bizMetricType':'PARAM','value':'((Integer)params[0])'}},"
            + "'beforeExec':true,'rules':{"
            + "'big':{'name':'big','condition':'p(amount)>100','beforeExec':true,'actions':['sn(big)']},"
            + "'huge':{'name':'huge','condition':'hasSn(big)&&p(amount)>=1000','beforeExec':true,'actions':['sn(huge)']},"
            + "'odd':{'name':'odd','condition':'p(amount)<0||p(amount)==7','beforeExec':true,'actions':['sn(odd)']}}}";

    /**
     * Application config: ORDER_PAY, a client interceptor (rpcType 1) on StockService.reduce
     * reading the second argument as left, and a trace interceptor (rpcType 0) on the exact path
     * /orders reading a header, a form parameter, a cookie and a query parameter. The vip
     * condition reads as (vip is 1 and city is hz) or uid is u1 or q is "v w". It also maps big to
     * the sub-name big-order and marks vip for dump.
     */
    private static final String APP = json("{'scenarios':{'big':{'name':'big','stat':true},'vip':{'name':'vip','dump':true}},"
            + "'scenarioSubNameMapping':{'big':'big-order'},'eagleEyeInterceptors':[" + ORDER_PAY + ","
            + "{'name':'stock','rpcType':1,'service':{'serviceName':'com.demo.StockService','methodName':'reduce'},"
            + "'bizMetrics':{'left':{'name':'left','value':'((Integer)params[1])'}},'beforeExec':true,"
            + "'rules':{'low':{'name':'low','condition':'p(left)<5','beforeExec':true,'actions':['sn(low)']}}},"
            + "{'name':'orders','rpcType':0,'service':{'traceName':'/orders','nameMatchType':'EQUALS'},"
            + "'bizMetrics':{'vip':{'name':'vip','value':'headers.x-vip'},'city':{'name':'city','value':'params.city'},"
            + "'uid':{'name':'uid','value':'cookies.uid'},'q':{'name':'q','value':'queryStringParams.q'}},'beforeExec':true,"
            + "'rules':{'vip':{'name':'vip','condition':'p(vip)~=\\\"1\\\"&&p(city)~=\\\"hz\\\"||p(uid)~=\\\"u1\\\"||p(q)~=\\\"v w\\\"',"
            + "'beforeExec':true,'actions':['sn(vip)']}}}]}");

    /**
     * Global config: a server interceptor with rpcType 92 on *@* and a trace interceptor on *,
     * each with the always-true condition 1. They add all and web to every matching call, after
     * the exact handlers' scenarios.
     */
    private static final String GLOBAL = json("{'scenarios':{'all':{'name':'all'}},'eagleEyeInterceptors':["
            + "{'name':'any-call','rpcType':92,'service':{'serviceName':'*','methodName':'*'},'beforeExec':true,"
            + "'rules':{'all':{'name':'all','condition':'1','beforeExec':true,'actions':['sn(all)']}}},"
            + "{'name':'any-web','rpcType':0,'service':{'traceName':'*','nameMatchType':'EQUALS'},'beforeExec':true,"
            + "'rules':{'web':{'name':'web','condition':'1','beforeExec':true,'actions':['sn(web)']}}}]}");

    private static final LoggerInterface LOGGER = new DefaultLoggerImpl();

    /**
     * Lets configs be written with single quotes inside Java strings; every apostrophe becomes a
     * double quote, so a value can never contain a literal apostrophe.
     */
    static String json(String text) {
        return text.replace('\'', '"');
    }

    /**
     * The host's part: the loaders and class path of the application.
     */
    static void setUpHost() {
        // The test's own loader serves as both loaders, and the JVM class path, split on the
        // platform separator, stands for the application's class path.
        ClassLoader loader = RulePushTest.class.getClassLoader();
        WebAppClassloaderContainer.set(loader, loader,
                Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        ScenarioConfig.RANDOM_SLEEP = 10;
    }

    /**
     * Wraps the rule JSON under SCENARIO_RULE_CONFIG_KEY; isGlobal decides whether the
     * interceptors go to globaleInterceptors or appInterceptors, as
     * pushedConfigsRegisterHandlersByKind checks with counts 2 and 3.
     */
    static void push(String rules, boolean isGlobal) {
        Properties prop = new Properties();
        prop.setProperty(ScenarioConfigHandler.SCENARIO_RULE_CONFIG_KEY, rules);
        ArmsConfigServer.getInstance().push(prop, isGlobal);
    }

    @BeforeClass
    public static void pushRules() throws Exception {
        setUpHost();
        // init runs before the pushes so the config handler is already registered with the config
        // server when they arrive.
        ScenarioConfig.init(Env.ARMS, LOGGER);
        push(GLOBAL, true);
        push(APP, false);
        // Waits up to 600 tries of 100 ms for 2 server handlers (*@* and OrderService@pay), 2
        // trace handlers (/orders and *) and 1 client handler. If time runs out the loop just
        // ends, and the tests then fail on their assertions.
        for (int i = 0; i < 600 && !(EagleEyeScenarioInterceptorHandler.getServerEagleEyeInterceptorHandlers().size() == 2
                && EagleEyeScenarioInterceptorHandler.getTraceEagleEyeInterceptorHandlers().size() == 2
                && EagleEyeScenarioInterceptorHandler.getClientEagleEyeInterceptorHandlers().size() == 1); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The arguments become the hook's params, so params[0] is the amount the ORDER_PAY rules test.
     */
    static SpanRecorder serverCall(Object... params) {
        SpanRecorder span = new SpanRecorder("com.demo.OrderService", "pay");
        EagleEyeScenarioInterceptorHandler.handleServerEagleEyeInterceptorBeforeExec("com.demo.OrderService@pay", span, params);
        return span;
    }

    /**
     * Builds a GET /orders request from a raw query string and header, parameter and cookie maps,
     * any of which may be null, and runs the trace hook keyed by that path.
     */
    private static SpanRecorder traceCall(String query, Map<String, String> headers, Map<String, String[]> params, Map<String, String> cookies) {
        SpanRecorder span = new SpanRecorder("/orders", "GET");
        HttpRequestWrapper request = new HttpRequestWrapper("GET", "/orders", query, params, headers, cookies);
        EagleEyeScenarioInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec("/orders", span, request);
        return span;
    }

    @Test
    public void initRegistersHandlerAndListenerOnce() {
        // Calling init again, once with no logger and once with a fresh one, must neither register
        // the handler or listener a second time nor replace the logger set in pushRules.
        ScenarioConfig.init(Env.ARMS);
        ScenarioConfig.init(Env.ARMS, new DefaultLoggerImpl());
        assertEquals(1, Collections.frequency(ArmsConfigServer.getInstance().getConfigHandlers(), ScenarioConfigHandler.getInstance()));
        assertEquals(1, Collections.frequency(ArmsTraceObserver.getInstance().getSpanListeners(), ScenarioSpanListener.getInstance()));
        assertSame(LOGGER, Logger.logger);
    }

    @Test
    public void pushedConfigsRegisterHandlersByKind() {
        // The TreeSet sorts the keys so the check does not depend on map iteration order; "*@*"
        // sorts before "com...".
        assertEquals(Arrays.asList("*@*", "com.demo.OrderService@pay"),
                new java.util.ArrayList<String>(new java.util.TreeSet<String>(EagleEyeScenarioInterceptorHandler.getServerEagleEyeInterceptorHandlers().keySet())));
        assertEquals(Collections.singleton("com.demo.StockService@reduce"),
                EagleEyeScenarioInterceptorHandler.getClientEagleEyeInterceptorHandlers().keySet());
        assertTrue(EagleEyeScenarioInterceptorHandler.getTraceEagleEyeInterceptorHandlers().containsKey("/orders"));
        assertTrue(EagleEyeScenarioInterceptorHandler.getTraceEagleEyeInterceptorHandlers().containsKey("*"));
        assertNotNull(ScenarioConfig.getCustomScenaio("big"));
        assertNotNull(ScenarioConfig.getCustomScenaio("all"));
        assertEquals("big-order", ScenarioConfig.getScenarioMappingSubName("big"));
        // Three interceptors come from APP and two from GLOBAL, kept in separate lists.
        assertEquals(3, ScenarioConfig.appInterceptors.size());
        assertEquals(2, ScenarioConfig.globaleInterceptors.size());
    }

    @Test
    public void serverAndClientHooksRunTheExactThenTheWildcardHandler() {
        // The exact handler's scenarios come before the wildcard's all: 250 gives big, 1000 gives
        // big and huge, 7 gives odd, and 40 matches no app rule, so only all.
        assertEquals(Arrays.asList("big", "all"), Arrays.asList(serverCall(250).getScenarios().keySet().toArray()));
        assertEquals(Arrays.asList("big", "huge", "all"), Arrays.asList(serverCall(1000).getScenarios().keySet().toArray()));
        assertEquals(Arrays.asList("odd", "all"), Arrays.asList(serverCall(7).getScenarios().keySet().toArray()));
        assertEquals(Collections.singleton("all"), serverCall(40).getScenarios().keySet());

        SpanRecorder span = new SpanRecorder("com.demo.StockService", "reduce");
        // The varargs are the call arguments, so 3 is left and is below 5, which adds low. GLOBAL
        // has no client interceptor, so nothing else appears, and 9 leaves the span empty.
        EagleEyeScenarioInterceptorHandler.handleClientEagleEyeInterceptorBeforeExec("com.demo.StockService@reduce", span, "sku", 3);
        assertEquals(Collections.singleton("low"), span.getScenarios().keySet());
        span = new SpanRecorder("com.demo.StockService", "reduce");
        EagleEyeScenarioInterceptorHandler.handleClientEagleEyeInterceptorBeforeExec("com.demo.StockService@reduce", span, "sku", 9);
        assertTrue(span.getScenarios().isEmpty());
    }

    @Test
    public void traceRulesReadHeadersParametersAndCookiesAndDumpTheRequest() {
        Map<String, String> headers = new HashMap<String, String>();
        // The header is sent as X-VIP while the metric reads headers.x-vip; the test expects it to
        // match.
        headers.put("X-VIP", "1");
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("city", new String[]{"hz"});
        SpanRecorder span = traceCall(null, headers, params, null);
        // vip comes from header 1 with city hz, then web from the wildcard trace handler; vip's
        // dump flag attaches the request under http.request.
        assertEquals(Arrays.asList("vip", "web"), Arrays.asList(span.getScenarios().keySet().toArray()));
        assertTrue(span.getAttachments().get("http.request") instanceof HttpRequestWrapper);

        // No city parameter here, so vip is added only through the uid cookie u1.
        span = traceCall(null, headers, null, Collections.singletonMap("uid", "u1"));
        assertEquals(Arrays.asList("vip", "web"), Arrays.asList(span.getScenarios().keySet().toArray()));

        // With cookie u2 and no city, every branch of the vip condition fails; without vip there
        // is no dump and no request attachment.
        span = traceCall(null, headers, null, Collections.singletonMap("uid", "u2"));
        assertEquals(Collections.singleton("web"), span.getScenarios().keySet());
        assertFalse(span.getAttachments().containsKey("http.request"));

        // a query parameter without '=' does not stop the ones after it; the quoted value keeps its space
        span = traceCall("debug&q=v%20w", null, null, null);
        assertEquals(Arrays.asList("vip", "web"), Arrays.asList(span.getScenarios().keySet().toArray()));
    }

    @Test
    public void noHandlerRunsWhileRulesAreDisabled() {
        // ruleEnable is static and shared, so the finally block restores it for the tests that
        // follow.
        ScenarioConfig.ruleEnable = false;
        try {
            assertTrue(serverCall(250).getScenarios().isEmpty());
        } finally {
            ScenarioConfig.ruleEnable = true;
        }
    }
}
