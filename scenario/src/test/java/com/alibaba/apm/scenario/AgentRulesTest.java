/*
 * Checks that pushed custom rules and log-chain rules reach the agent's ScenePlugin, are listed by
 * EagleEyeScenarioInterceptorHandler, and turn into generated interceptor source. setUp runs once
 * before any test. It prepares the host, lowers ScenarioConfig.RANDOM_SLEEP to 1 and hands the
 * agent config this test's class loader. The tests share static state in ScenarioConfig,
 * ScenePlugin and the handler, so each push replaces what the previous one left.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptorConvertor;
import com.alibaba.apm.scenario.rule.v2.RuleConfig;
import com.taobao.eagleeye.EagleEyeCommonConfigForAgent20190220;
import com.taobao.eagleeye.scene.ScenePlugin;
import com.taobao.eagleeye.scene.logchain.LogChainConfigurator;
import com.taobao.eagleeye.scene.logchain.LogChainSwitcher;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Custom and log-chain rules, which the plug-in hands to the agent's ScenePlugin.
 */
public class AgentRulesTest {

    /**
     * One interceptor with a single rule r whose condition is '1' and whose only action is sn(r),
     * with every before and after flag true; the log-chain test reuses it with the name swapped to
     * chain-pay.
     */
    private static final String CUSTOM = "{'name':'custom-pay','rpcType':40,'service':{'className':'a.Pay','methodName':'run'},"
            + "'beforeExec':true,'afterExec':true,'rules':{'r':{'name':'r','condition':'1','beforeExec':true,'afterExec':true,"
            + "'actions':['sn(r)']}}}";

    @BeforeClass
    public static void setUp() {
        RulePushTest.setUpHost();
        ScenarioConfig.RANDOM_SLEEP = 1;
        EagleEyeCommonConfigForAgent20190220.setAgentClassLoader(AgentRulesTest.class.getClassLoader());
    }

    @Test
    public void customRulesGoToTheAgentAndAreListed() {
        // A non-global push with one custom interceptor. Afterwards the agent holds it as JSON
        // text, it is not flagged as dynamical, and the mapping lists it last under
        // CustomEagleEyeInterceptors.
        ScenarioConfig.updateRuleConfigForTest(RulePushTest.json("{'eagleEyeInterceptors':[" + CUSTOM + "]}"), false, null, false);
        assertTrue(ScenePlugin.getCustomRules().contains("\"name\":\"custom-pay\""));
        assertFalse(ScenePlugin.isLastDynamical());
        assertTrue(EagleEyeScenarioInterceptorHandler.getCustomEagleEyeInterceptorsStr().contains("\"className\":\"a.Pay\""));
        assertTrue(EagleEyeScenarioInterceptorHandler.getAllInterceptorsMapping().endsWith("CustomEagleEyeInterceptors:\ncustom-pay\n"));

        // Pushing an empty object replaces the earlier rules, so the agent's custom list becomes
        // the empty JSON array and the next test starts without custom-pay.
        ScenarioConfig.updateRuleConfigForTest("{}", false, null, false);
        assertEquals("[]", ScenePlugin.getCustomRules());
    }

    @Test
    public void customAndLogChainSourcesWrapTheCall() {
        // Parses the same config without pushing it and takes its only interceptor.
        EagleEyeInterceptor interceptor = EagleEyeScenarioInterceptorHandler
                .parseRuleConfig(RulePushTest.json("{'eagleEyeInterceptors':[" + CUSTOM + "]}")).getEagleEyeInterceptors().get(0);
        String custom = EagleEyeInterceptorConvertor.toCustomJavaCode(interceptor);
        assertTrue(custom.contains("public class SceneFunctionalInterceptorImpl"));
        // The before hook opens a local call with the interceptor name, class, method and
        // arguments, then tests the rule condition '1', which is emitted as true.
        assertTrue(custom.contains("public void before(Object target, Object[] args) {\n"
                + "EagleEye.startLocal(\"custom-pay\",\"a.Pay\",\"run\",args);\nif(true)\n"));
        assertTrue(custom.contains("EagleEye.endLocal(\"01\",null,null,result);"));

        // The second argument becomes the generated class name, as the constructor text shows.
        String logChain = EagleEyeInterceptorConvertor.toLogChainJavaCode(interceptor, "LogChainX");
        assertTrue(logChain.contains("public LogChainX(){this.logChainContext=new HashMap<String,Object>();}"));
        assertTrue(logChain.contains("LogChainInterceptor.after(className,methodName,args,argTypes,result,throwable,logChainContext);"));
    }

    @Test
    public void logChainConfigGoesToTheAgentAndSetsItsConfigAndSwitch() throws Exception {
        // The log-chain push carries appendMsg and the interceptor renamed to chain-pay.
        ScenarioConfig.updateLogChainConfig(RulePushTest.json("{'type':'LogChain','appendMsg':'traceId,userId',"
                + "'eagleEyeInterceptors':[" + CUSTOM.replace("custom-pay", "chain-pay") + "]}"), "127.0.0.1");
        // Polled rather than read once, for up to 100 tries of 50 ms, so about five seconds, until
        // the agent has the config.
        for (int i = 0; i < 100 && LogChainConfigurator.getConfig() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("traceId,userId", LogChainConfigurator.getConfig());
        assertEquals("traceId,userId", ScenarioConfig.logchainConfig);
        assertTrue(ScenePlugin.getLogChainRules().contains("\"name\":\"chain-pay\""));
        assertTrue(EagleEyeScenarioInterceptorHandler.getLogChainEagleEyeInterceptorsStr().contains("chain-pay"));

        // initLogChain passes the switcher value set here on to the agent.
        ScenarioConfig.logchainSwitcher = "on";
        EagleEyeScenarioInterceptorHandler.initLogChain();
        assertEquals("on", LogChainSwitcher.getSwitcher());

        // A config whose type is not LogChain, run through LogChainConfigTask directly, leaves the
        // stored appendMsg as it was.
        RuleConfig other = new RuleConfig();
        other.setType("Other");
        other.setAppendMsg("ignored");
        new LogChainConfigTask(com.alibaba.fastjson.JSON.toJSONString(other)).run();
        assertEquals("traceId,userId", ScenarioConfig.logchainConfig);
    }
}
