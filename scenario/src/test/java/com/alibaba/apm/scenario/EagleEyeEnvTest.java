/*
 * Runs pushed rules under Env.EagleEye and checks which scenarios the server, trace and host
 * handlers add to an RpcContext_inner. It also checks how generated interceptor source differs
 * between EagleEye and ARMS. setUp selects the env, initializes ScenarioConfig, pushes RULES once
 * and waits until host handlers exist, so every test relies on that one push. Each check builds a
 * fresh context and installs it through context() before reading the scenarios it collected. The
 * generation test switches env to ARMS and restores EagleEye in a finally block, so the static env
 * is right for later tests.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.k8s.HostMetadata;
import com.alibaba.apm.common.scenario.EagleEyeInterceptorHandlers;
import com.alibaba.apm.common.scenario.handler.HostEagleEyeInterceptorHandler;
import com.alibaba.apm.common.wrapper.HttpRequestWrapper;
import com.alibaba.apm.scenario.logger.DefaultLoggerImpl;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptorConvertor;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptorType;
import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.EagleEyeConfig;
import com.taobao.eagleeye.RpcContext_inner;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules under Env.EagleEye, as that host runs them: no container class, scenarios through
 * EagleEye.scenario on the current context.
 */
public class EagleEyeEnvTest {

    /**
     * There are four interceptors. order-pay is a server interceptor, rpcType 2, with an amount
     * metric read from the first parameter. stock is a client interceptor, rpcType 1. search
     * matches one exact trace name and has a q metric from the query string. big-host is a HOST
     * interceptor that reads the instance type. The before-exec rules with condition '1' (mark,
     * seen, tagged) end up in the ToAddScenario maps, as the first test shows.
     */
    private static final String RULES = RulePushTest.json("{'eagleEyeInterceptors':["
            + "{'name':'order-pay','rpcType':2,'service':{'serviceName':'com.demo.OrderService','methodName':'pay'},"
            + "'bizMetrics':{'amount':{'name':'amount','value':'((Integer)params[0])'}},'beforeExec':true,'afterException':true,'rules':{"
            + "'mark':{'name':'mark','condition':'1','beforeExec':true,'actions':['sn(mark)']},"
            + "'failed':{'name':'failed','condition':'1','afterException':true,'actions':['sn(oops)']},"
            + "'big':{'name':'big','condition':'p(amount)>100','beforeExec':true,'actions':['sn(big)']}}},"
            + "{'name':'stock','rpcType':1,'service':{'serviceName':'com.demo.StockService','methodName':'reduce'},"
            + "'beforeExec':true,'rules':{'seen':{'name':'seen','condition':'1','beforeExec':true,'actions':['sn(seen)']}}},"
            + "{'name':'search','rpcType':0,'service':{'traceName':'/search','nameMatchType':'EQUALS'},"
            + "'bizMetrics':{'q':{'name':'q','value':'queryStringParams.q'}},'beforeExec':true,'rules':{"
            + "'tagged':{'name':'tagged','condition':'1','beforeExec':true,'actions':['sn(tagged)']},"
            + "'cn':{'name':'cn','condition':'p(q)~=\\\"\u5317\u4eac\\\"','beforeExec':true,'actions':['sn(cn)']}}},"
            + "{'name':'big-host','interceptorType':'HOST','beforeExec':true,"
            + "'bizMetrics':{'type':{'name':'type','value':'instanceType'}},'rules':{"
            + "'large':{'name':'large','condition':'p(type)~=\\\"x.large\\\"','beforeExec':true,'actions':['sn(large)']}}}]}");

    @BeforeClass
    public static void setUp() throws Exception {
        ScenarioConfig.env = Env.EagleEye;
        ScenarioConfig.init(Env.EagleEye, new DefaultLoggerImpl());
        // The regular updateRuleConfig is used here, not the test variant the other test classes
        // call.
        ScenarioConfig.updateRuleConfig(RULES, false, null, false);
        // Polled rather than read once, for up to 600 tries of 100 ms, so about a minute, until a
        // host handler has been built.
        for (int i = 0; i < 600 && EagleEyeInterceptorHandlers.getHostEagleEyeInterceptorHandlers().isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Each call makes a new context stamped with the current time and sets it as the current
     * EagleEye context, so scenarios from one check never carry into the next.
     */
    private static RpcContext_inner context(String service, String method) {
        RpcContext_inner ctx = new RpcContext_inner(service, method, System.currentTimeMillis());
        EagleEye.setRpcContext(ctx);
        return ctx;
    }

    @Test
    public void handlersAddScenariosThroughEagleEyeAndPlainRulesAreOnlyListed() {
        // Unconditional before-exec rules are listed under service@method or the trace name. The
        // stock interceptor, whose only rule is of that kind, leaves no client handler.
        assertEquals(Collections.singletonMap("com.demo.OrderService@pay", Arrays.asList("mark")),
                EagleEyeScenarioInterceptorHandler.getServerToAddScenario());
        assertEquals(Collections.singletonMap("com.demo.StockService@reduce", Arrays.asList("seen")),
                EagleEyeScenarioInterceptorHandler.getClientToAddScenario());
        assertEquals(Collections.singletonMap("/search", Arrays.asList("tagged")),
                EagleEyeScenarioInterceptorHandler.getTraceToAddScenario());
        assertTrue(EagleEyeScenarioInterceptorHandler.getClientEagleEyeInterceptorHandlers().isEmpty());

        RpcContext_inner ctx = context("com.demo.OrderService", "pay");
        // With 250 the condition p(amount)>100 holds, so only big is added and mark is not added
        // by the handler. With 40 nothing is added.
        EagleEyeScenarioInterceptorHandler.handleServerEagleEyeInterceptorBeforeExec("com.demo.OrderService@pay", ctx, 250);
        assertEquals(Collections.singleton("big"), ctx.getScenarios().keySet());
        ctx = context("com.demo.OrderService", "pay");
        EagleEyeScenarioInterceptorHandler.handleServerEagleEyeInterceptorBeforeExec("com.demo.OrderService@pay", ctx, 40);
        assertTrue(ctx.getScenarios().isEmpty());
        // The same handler's exception hook runs the afterException rule and adds oops to the
        // second context, which is still the current one.
        EagleEyeScenarioInterceptorHandler.getServerEagleEyeInterceptorHandlers().get("com.demo.OrderService@pay")
                .afteException(new IllegalStateException());
        assertEquals(Collections.singleton("oops"), ctx.getScenarios().keySet());
    }

    @Test
    public void traceRulesReadQueryParametersInTheRequestCharset() {
        // With GBK as the request charset, the percent-encoded q matches the cn rule's text, so cn
        // is added; the unconditional tagged is not added, and page=1 plays no part.
        EagleEyeConfig.filterRequestCharset = "GBK";
        RpcContext_inner ctx = context("/search", "GET");
        EagleEyeScenarioInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec("/search", ctx,
                new HttpRequestWrapper("GET", "/search", "page=1&q=%B1%B1%BE%A9", null, null, null));
        assertEquals(Collections.singleton("cn"), ctx.getScenarios().keySet());

        // With no request charset the same bytes do not match, so no scenario is added.
        EagleEyeConfig.filterRequestCharset = null;
        ctx = context("/search", "GET");
        EagleEyeScenarioInterceptorHandler.handleTraceEagleEyeInterceptorBeforeExec("/search", ctx,
                new HttpRequestWrapper("GET", "/search", "q=%B1%B1%BE%A9", null, null, null));
        assertTrue(ctx.getScenarios().isEmpty());
    }

    @Test
    public void hostRulesMatchTheHostMetadata() {
        // A fresh context is used for each instance type, and only x.large satisfies the large
        // rule.
        HostEagleEyeInterceptorHandler handler = EagleEyeInterceptorHandlers.getHostEagleEyeInterceptorHandlers().get("big-host");
        for (String type : new String[]{"x.large", "x.small"}) {
            HostMetadata host = new HostMetadata();
            host.setInstanceType(type);
            RpcContext_inner ctx = context("host", "check");
            handler.beforeExec(ctx, host);
            assertEquals(type.equals("x.large"), ctx.hasScenario("large"));
        }
    }

    @Test
    public void generatedHeadAndContextFollowTheEnv() {
        // One interceptor with a single unconditional rule, plus an empty K8S interceptor, feed
        // the generator under each env.
        EagleEyeInterceptor service = new EagleEyeInterceptor("s");
        service.addRule("r", "1", true, false, false, "sn(r)");
        EagleEyeInterceptor k8s = new EagleEyeInterceptor("k");
        k8s.setInterceptorType(EagleEyeInterceptorType.K8S);
        try {
            // Under EagleEye the generated server class casts the context to RpcContext_inner,
            // adds scenarios with EagleEye.scenario and logs parse failures, and it has no
            // SpanRecorder.
            String eagleEye = EagleEyeInterceptorConvertor.toServerJavaCode(service, "S");
            assertTrue(eagleEye.contains("import com.taobao.eagleeye.RpcContext_inner;\n"));
            assertTrue(eagleEye.contains("RpcContext_inner ctx=(RpcContext_inner)context;\n"));
            assertTrue(eagleEye.contains("EagleEye.scenario(\"r\");\n"));
            assertTrue(eagleEye.contains("Logger.error(\"Fail to parse EagleEyeInterceptor.\", ex);"));
            assertFalse(eagleEye.contains("SpanRecorder"));
            assertTrue(EagleEyeInterceptorConvertor.toK8sJavaCode(k8s, "K").contains("import com.alibaba.apm.common.k8s.K8SMetadata;\n"
                    + "import com.taobao.eagleeye.EagleEye;\n"));

            // Under ARMS the context is a SpanRecorder and scenarios go through ctx.addScenario
            // inside an empty if; no Logger or eagleeye text appears.
            ScenarioConfig.env = Env.ARMS;
            String arms = EagleEyeInterceptorConvertor.toServerJavaCode(service, "S");
            assertTrue(arms.contains("import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;\n"));
            assertTrue(arms.contains("SpanRecorder ctx=(SpanRecorder)context;\n"));
            assertTrue(arms.contains("if(!ctx.addScenario(\"r\")){\n}\n"));
            assertFalse(arms.contains("Logger") || arms.contains("eagleeye"));
            // The ARMS K8S class imports SpanRecorder directly after K8SMetadata and has no
            // HttpRequestWrapper.
            String armsK8s = EagleEyeInterceptorConvertor.toK8sJavaCode(k8s, "K");
            assertTrue(armsK8s.contains("import com.alibaba.apm.common.k8s.K8SMetadata;\nimport com.navercorp.pinpoint.bootstrap.context.SpanRecorder;\n"));
            assertFalse(armsK8s.contains("HttpRequestWrapper"));
        } finally {
            // Restored so the remaining tests, which share the static env, run under EagleEye even
            // when an assertion above fails.
            ScenarioConfig.env = Env.EagleEye;
        }
    }
}
