/*
 * Checks the text forms ScenarioUtils gives a scenario: the name(sub)=number encoding and its
 * parse back, the name=ttl temporary form, and the Java call text produced for a scenario.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.scenario.rule.v2.Scenario;
import com.alibaba.apm.scenario.utils.v2.ScenarioUtils;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScenarioUtilsTest {

    @Test
    public void scenarioTextRoundTripsTheEncodedFlags() {
        Scenario scenario = new Scenario("pay", "vip", true, 5, false, true, false, true, true);
        assertEquals("pay(vip)", ScenarioUtils.getScenarioName(scenario));
        String text = ScenarioUtils.scenarioToString(scenario);
        // The number is the TTL shifted left by 3 plus flag bits: 5 << 3 is 40, and 40 + 4 + 1 +
        // 2048 gives 2093.
        assertEquals("pay(vip)=" + ((5 << 3) + 4 + 1 + 2048), text);

        Scenario back = ScenarioUtils.stringToScenario(text);
        assertEquals("pay", back.getName());
        assertEquals("vip", back.getSubName());
        assertEquals(5, back.getTtl());
        assertTrue(back.isStat() && back.isForce() && back.isSourceDetail());
        assertFalse(back.isDump());

        // An empty name before the parentheses keeps "(b)" whole as the name, and value 2 alone
        // decodes as dump; a second = or a non-numeric value yields null.
        assertEquals("(b)", ScenarioUtils.stringToScenario("(b)=2").getName());
        assertTrue(ScenarioUtils.stringToScenario("(b)=2").isDump());
        assertNull(ScenarioUtils.stringToScenario("a=b=1"));
        assertNull(ScenarioUtils.stringToScenario("a=x"));
        assertEquals("", ScenarioUtils.getScenarioName(null));
    }

    @Test
    public void temporaryScenarioTextSplitsAtTheFirstEquals() {
        // The text splits at the first =, so everything after it, even "b=c", is the TTL; text
        // with no = has no name.
        String text = ScenarioUtils.generateTemporaryScenario("tmp", "3");
        assertEquals("tmp", ScenarioUtils.getTemporaryScenarioName(text));
        assertEquals("3", ScenarioUtils.getTemporaryScenarioTTL(text));
        assertEquals("b=c", ScenarioUtils.getTemporaryScenarioTTL("a=b=c"));
        assertNull(ScenarioUtils.getTemporaryScenarioName("tmp"));
    }

    @Test
    public void javaCodeOfAScenarioPassesItsSettings() {
        // A temporary scenario becomes setTemporaryScenario with its name, TTL and two flags,
        // leaving out the sub-name.
        assertEquals("EagleEye.setTemporaryScenario(\"t\",3,true,false);\n",
                ScenarioUtils.toJavaCodeString(new Scenario(true, "t", "sub", true, 3, true, true, true, false)));
        assertEquals("EagleEye.addScenario(\"pay\",\"vip\",true,5,false,true,false,true);\n",
                ScenarioUtils.toJavaCodeString(new Scenario("pay", "vip", true, 5, false, true, false, true)));
        // A null sub-name drops that argument from addScenario rather than passing null.
        assertEquals("EagleEye.addScenario(\"pay\",false,0,true,false,true,false);\n",
                ScenarioUtils.toJavaCodeString(new Scenario("pay", null, false, 0, true, false, true, false)));
    }
}
