/*
 * Exercises how local and global config pushes combine: rule switches, white lists, clearing of
 * handlers, and custom scenarios with sub-name mappings. The state lives in static fields of
 * ScenarioConfig and EagleEyeInterceptorHandlers that outlive each test, so every test first
 * pushes the state it depends on.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.scenario.EagleEyeInterceptorHandlers;
import com.alibaba.apm.scenario.rule.v2.Scenario;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The switches of ScenarioConfig.updateConfig and what ScenarioConfig answers from the pushes.
 */
public class ConfigSwitchTest {

    @BeforeClass
    public static void setUp() {
        RulePushTest.setUpHost();
    }

    @Test
    public void switchesAndWhiteListsFollowEachLevel() {
        // A local push given as properties text turns the rule switch off and sets the local white
        // list to a and b.
        ScenarioConfig.updateConfig("rule.enable=false\nscenario.white.list=a,b", false);
        assertFalse(ScenarioConfig.ruleEnable);
        assertTrue(ScenarioConfig.scenarioInWhiteList("b"));

        Properties global = new Properties();
        global.setProperty("scenario.white.list", "g");
        // A global push of a Properties object. Both the global g and the local a are accepted
        // afterwards, and a global push without rule.enable leaves the switch off.
        ScenarioConfig.updateConfig(global, true);
        assertTrue(ScenarioConfig.scenarioInWhiteList("g"));
        assertTrue(ScenarioConfig.scenarioInWhiteList("a"));
        assertFalse(ScenarioConfig.ruleEnable);

        // A new local push replaces the local list, so a is no longer accepted while the global g
        // still is, and rule.enable goes back on.
        ScenarioConfig.updateConfig("rule.enable=true\nscenario.white.list=c", false);
        assertTrue(ScenarioConfig.ruleEnable);
        assertFalse(ScenarioConfig.scenarioInWhiteList("a"));
        assertTrue(ScenarioConfig.scenarioInWhiteList("g"));
    }

    @Test
    public void clearRulesEmptiesEveryHandler() {
        // One server interceptor and one K8S interceptor, giving one handler of each kind.
        ScenarioConfig.updateRuleConfigForTest(RulePushTest.json("{'eagleEyeInterceptors':[" + RulePushTest.ORDER_PAY + ","
                + "{'name':'pods','interceptorType':'K8S','beforeExec':true,'bizMetrics':{'app':{'name':'app','value':'podName'}},"
                + "'rules':{'p':{'name':'p','condition':'p(app)~=\\\"x\\\"','beforeExec':true,'actions':['sn(p)']}}}]}"),
                false, null, false);
        assertEquals(1, EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().size());
        assertEquals(1, EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers().size());

        // clear.rules=false keeps the handlers. The true value, sent here as a global push,
        // empties both lists, and a server call afterwards adds no scenarios.
        ScenarioConfig.updateConfig("clear.rules=false", false);
        assertEquals(1, EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().size());
        ScenarioConfig.updateConfig("clear.rules=true", true);
        assertTrue(EagleEyeInterceptorHandlers.getServerEagleEyeInterceptorHandlers().isEmpty());
        assertTrue(EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers().isEmpty());
        assertTrue(RulePushTest.serverCall(250).getScenarios().isEmpty());
    }

    @Test
    public void customScenariosAnswerGlobalFirstAndAsACopy() {
        // Scenario s is pushed locally with ttl 1, then globally with ttl 5 and a different
        // sub-name mapping.
        ScenarioConfig.updateRuleConfigForTest(RulePushTest.json("{'scenarios':{'s':{'name':'s','ttl':1},'app':{'name':'app'}},"
                + "'scenarioSubNameMapping':{'s':'s-sub'}}"), false, null, false);
        ScenarioConfig.updateRuleConfigForTest(RulePushTest.json("{'scenarios':{'s':{'name':'s','ttl':5}},"
                + "'scenarioSubNameMapping':{'s':'global-sub'}}"), true, null, false);

        // The global ttl 5 wins. Changing the returned object leaves the stored one alone, since
        // the next read still gives 5.
        Scenario scenario = ScenarioConfig.getCustomScenaio("s");
        assertEquals(5, scenario.getTtl());
        scenario.setTtl(9);
        assertEquals(5, ScenarioConfig.getCustomScenaio("s").getTtl());
        assertEquals("app", ScenarioConfig.getCustomScenaio("app").getName());
        assertNull(ScenarioConfig.getCustomScenaio("none"));

        // The mapping returns the local s-sub, not global-sub. A name with no mapping comes back
        // as itself, and null gives null.
        assertEquals("s-sub", ScenarioConfig.getScenarioMappingSubName("s"));
        assertEquals("app", ScenarioConfig.getScenarioMappingSubName("app"));
        assertNull(ScenarioConfig.getScenarioMappingSubName(null));
    }
}
