/*
 * Translates rule conditions and actions into Java source text with RuleUtils against a small web
 * interceptor and compares the exact strings, including the INVALID marker left where a part
 * cannot be translated. Also resolves import lines to class path entries, and applies beta IP
 * filtering through ScenarioConfig.updateRuleConfigForTest by passing different local IPs.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.scenario.rule.v2.BizMetric;
import com.alibaba.apm.scenario.rule.v2.BizMetricType;
import com.alibaba.apm.scenario.rule.v2.DataType;
import com.alibaba.apm.scenario.rule.v2.EagleEyeInterceptor;
import com.alibaba.apm.scenario.rule.v2.Rule;
import com.alibaba.apm.scenario.utils.v2.RuleUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * How rules turn into Java code under Env.ARMS, and the beta IP filtering of RuleConfigTask.
 */
public class RuleTranslationTest {

    /**
     * Expected Java for metric h, which reads headers.h as a string.
     */
    private static final String HEADER = "httpRequest.getHeader(\"h\")";
    /**
     * Expected Java for metric n, which reads params.n; its second DataType is INT, which shows up
     * as the Integer.parseInt wrap.
     */
    private static final String NUMBER = "Integer.parseInt(httpRequest.getParameter(\"n\"))";

    @BeforeClass
    public static void setUp() {
        RulePushTest.setUpHost();
    }

    /**
     * Returns a fresh interceptor on each call so a rule added in one test cannot change the
     * translations in another.
     */
    private static EagleEyeInterceptor web() {
        EagleEyeInterceptor web = new EagleEyeInterceptor("web");
        web.setRpcType(0);
        web.addBizMetric(new BizMetric("h", BizMetricType.PARAM, "headers.h"));
        web.addBizMetric(new BizMetric("n", BizMetricType.PARAM, "params.n", DataType.UNKNOWN, DataType.INT));
        return web;
    }

    private static String condition(String condition) {
        // A throwaway map receives the metric expressions recorded during translation.
        return RuleUtils.parseConditionsToJavaCode(web(), condition, new LinkedHashMap<String, Object>());
    }

    @Test
    public void operatorsTranslateOutsideQuotes() {
        // ~= becomes constant.equals(value), so a missing value gives false, and the > inside the
        // quotes stays literal. !~ negates that, [] becomes a null check plus contains, numeric
        // comparisons keep their operator with spaces dropped, and hasSn becomes ctx.hasScenario.
        assertEquals("((\"a>b\").equals(" + HEADER + "))", condition("p(h)~=\"a>b\""));
        assertEquals("(!(((\"x\").equals(" + HEADER + "))))", condition("p(h)!~\"x\""));
        assertEquals("((" + HEADER + ")!=null&&" + HEADER + ".contains(\"x\"))", condition("p(h)[]\"x\""));
        assertEquals(NUMBER + ">=3", condition("p(n)>=3"));
        assertEquals(NUMBER + "<=3", condition("p(n)<=3"));
        assertEquals(NUMBER + "==3", condition("p(n)==3"));
        assertEquals(NUMBER + "!=3", condition("p(n)!=3"));
        assertEquals(NUMBER + "<3", condition("p(n) < 3"));
        assertEquals("ctx.hasScenario(\"big\")||" + NUMBER + ">3", condition("hasSn(big)||p(n)>3"));
    }

    @Test
    public void alwaysTrueOperandsDropOutOfChains() {
        // The always-true operand 1 becomes true on its own and drops out of an && chain on either
        // side.
        assertEquals("true", condition("1"));
        assertEquals(NUMBER + ">3", condition("1&&p(n)>3"));
        assertEquals(NUMBER + ">3", condition("p(n)>3&&1"));
    }

    @Test
    public void untranslatableConditionsAndActionsGiveInvalid() {
        // An unknown metric is replaced by INVALID in place, and a trailing && leaves an INVALID
        // operand. A bare metric with no comparison, or text that does not parse, turns the whole
        // condition into INVALID.
        assertEquals("INVALID>3", condition("p(zz)>3"));
        assertEquals(NUMBER + ">3&&INVALID", condition("p(n)>3&&"));
        assertEquals("INVALID", condition("p(n)"));
        assertEquals("INVALID", condition("**~a.b()"));
        Map<String, Object> recorded = new LinkedHashMap<String, Object>();
        // Two actions joined by ; and an unknown call both give INVALID, while "{}" gives an empty
        // string.
        assertEquals("INVALID", RuleUtils.parseActionToJavaCode(web(), "sn(a);sn(b)", recorded, new Rule()));
        assertEquals("INVALID", RuleUtils.parseActionToJavaCode(web(), "call()", recorded, new Rule()));
        assertEquals("", RuleUtils.parseActionToJavaCode(web(), "{}", recorded, new Rule()));
    }

    @Test
    public void scenarioActionsNameOrValueAndCheckTheKeyInAGroup() {
        EagleEyeInterceptor web = web();
        Map<String, Object> recorded = new LinkedHashMap<String, Object>();
        // sn(name) adds the literal name; sn(p(h)) passes the metric name h and its value, and
        // records the Java for headers.h in the map.
        assertEquals("if(!ctx.addScenario(\"big\")){\n}\n", RuleUtils.parseActionToJavaCode(web, "sn(big)", recorded, new Rule()));
        assertEquals("if(!ctx.addScenario(\"h\"," + HEADER + ")){\n}\n",
                RuleUtils.parseActionToJavaCode(web, "sn(p(h))", recorded, new Rule()));
        assertEquals(HEADER, recorded.get("headers.h"));

        // Once the interceptor holds a rule whose action is sn(p(h)), the same action translates
        // with a guard that the request actually carries header h.
        web.addRule("grouped", "p(n)>1&&1", true, false, false, "sn(p(h))");
        assertEquals("if(httpRequest.getHeaders().containsKey(\"h\") && !ctx.addScenario(\"h\"," + HEADER + ")){\n}\n",
                RuleUtils.parseActionToJavaCode(web, "sn(p(h))", recorded, new Rule()));
        // a condition is never grouped
        assertEquals("((\"x\").equals(" + HEADER + "))", RuleUtils.parseConditionsToJavaCode(web, "p(h)~=\"x\"", recorded));
    }

    @Test
    public void importLinesGiveTheClassPathEntriesOfTheirClasses() {
        // Two import lines give class path entries that each end with the separator; the first
        // entry must be the root that holds Env.class.
        String classPath = EagleEyeScenarioInterceptorHandler.getClasspathFromImport("import com.alibaba.apm.scenario.Env;\nimport java.util.List;\n");
        assertTrue(classPath.endsWith(File.pathSeparator));
        assertTrue(new File(classPath.split(File.pathSeparator)[0], "com/alibaba/apm/scenario/Env.class").isFile());
    }

    @Test
    public void betaIpsChooseWhichInterceptorsAndRulesThisHostTakes() {
        // The interceptor's beta list holds .2 and .3, while the beta rule inside it allows only
        // .3.
        String config = RulePushTest.json("{'betaEnable':true,'betaIps':['127.0.0.2','127.0.0.3'],"
                + "'scenarios':{'s':{'name':'s'}},'eagleEyeInterceptors':[{'name':'custom','rpcType':40,"
                + "'service':{'className':'a.B','methodName':'m'},'rules':{"
                + "'beta':{'name':'beta','condition':'1','actions':['sn(beta)'],'betaEnable':true,'betaIps':['127.0.0.3']},"
                + "'all':{'name':'all','condition':'1','actions':['sn(all)']}}}]}");

        // For .1, outside the interceptor's list, scenarios still load but the interceptor is
        // dropped.
        ScenarioConfig.updateRuleConfigForTest(config, false, "127.0.0.1", false);
        assertNotNull(ScenarioConfig.getCustomScenaio("s"));
        assertTrue(ScenarioConfig.appInterceptors.isEmpty());

        // For .2 the interceptor is kept but the beta rule is dropped.
        ScenarioConfig.updateRuleConfigForTest(config, false, "127.0.0.2", false);
        assertEquals(Arrays.asList("all"), Arrays.asList(ScenarioConfig.appInterceptors.get(0).getRules().keySet().toArray()));

        // For .3 both rules are kept, in config order.
        ScenarioConfig.updateRuleConfigForTest(config, false, "127.0.0.3", false);
        assertEquals(Arrays.asList("beta", "all"), Arrays.asList(ScenarioConfig.appInterceptors.get(0).getRules().keySet().toArray()));

        // With no local IP both rules stay; dropping s from the config removes it from lookup, so
        // each update replaces the scenario set.
        ScenarioConfig.updateRuleConfigForTest(config.replace("\"s\":{\"name\":\"s\"}", ""), false, null, false);
        assertNull(ScenarioConfig.getCustomScenaio("s"));
        assertEquals(2, ScenarioConfig.appInterceptors.get(0).getRules().size());
    }
}
