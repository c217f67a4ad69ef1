/*
 * Converts scenarios to and from a compact "name(subName)=config" string, where config is an int
 * packing ttl and flag bits, and splits "name=ttl" temporary-scenario strings. It also generates
 * Java source statements that register scenarios, choosing the ARMS ctx.addScenario form or
 * EagleEye calls from ScenarioConfig.env. The state they share is ScenarioConfig.env, read on each
 * call. scenarioToString and stringToScenario use the same bit layout, so ttl values from 0 to 255
 * decode back unchanged.
 */
package com.alibaba.apm.scenario.utils.v2;

import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.rule.v2.Scenario;

public class ScenarioUtils {
    public static final String SPLITER_OF_SCENARIO = ",";

    public static final String EMPTY_STRING = "";

    public static final String SPLITER_BETWEEN_SCENARIO_AND_VALUE = "=";

    public static final char LEFT_BRACKET = '(';
    public static final char RIGHT_BRACKET = ')';

    /**
     * Returns an empty string for a null scenario or name; otherwise the name, with "(subName)"
     * appended when present, which is the same prefix scenarioToString writes before "=".
     */
    public static String getScenarioName(Scenario scenario) {
        StringBuilder s = new StringBuilder(16);
        if (scenario == null || scenario.getName() == null) {
            return EMPTY_STRING;
        }
        s.append(scenario.getName());
        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        return s.toString();
    }

    /**
     * 将场景转成字符串。
     */
    public static String scenarioToString(Scenario scenario) {
        StringBuilder s = new StringBuilder(16);
        s.append(scenario.getName());
        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        s.append(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        // bit layout: ttl from bit 3, stat bit 2, dump bit 1, force bit 0, source detail bit 11
        int config = scenario.getTtl();
        // A negative ttl is clamped to 0 so the packed value stays non-negative.
        if (config < 0) {
            config = 0;
        }
        config <<= 1;
        if (scenario.isStat()) {
            config += 1;
        }
        config <<= 1;
        if (scenario.isDump()) {
            config += 1;
        }
        config <<= 1;
        if (scenario.isForce()) {
            config += 1;
        }
        if (scenario.isSourceDetail()) {
            config += 1 << 11;
        }
        // Example: ttl 10 with stat and force gives 10<<3 = 80, plus 4 plus 1 = 85; adding
        // sourceDetail gives 2133, so the output is "name=2133".
        s.append(config);
        return s.toString();
    }

    /**
     * 将字符串转成场景
     */
    public static Scenario stringToScenario(String s) {
        Scenario scenario = new Scenario();
        // Anything but exactly one "=" followed by text yields null; split drops trailing empty
        // strings, so "a=" gives one part.
        String[] parts = s.split(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (parts == null || parts.length != 2) {
            return null;
        }
        String name = parts[0];
        // subName is split off only when the name ends with ')' and '(' appears after index 0;
        // "(x)" or "ab)" stays whole as the name.
        if (name != null && !name.isEmpty() && name.charAt(name.length() - 1) == RIGHT_BRACKET) {
            int index = name.indexOf(LEFT_BRACKET);
            if (index > 0) {
                scenario.setName(name.substring(0, index));
                scenario.setSubName(name.substring(index + 1, name.length() - 1));
            } else {
                scenario.setName(name);
                scenario.setSubName(null);
            }
        } else {
            scenario.setName(name);
            scenario.setSubName(null);
        }
        try {
            // A non-numeric value makes parseInt throw, and the catch turns that into null.
            int config = Integer.parseInt(parts[1]);
            if ((config & 1) == 1) {
                scenario.setForce(true);
            }
            if ((config & 2) == 2) {
                scenario.setDump(true);
            }
            if ((config & 4) == 4) {
                scenario.setStat(true);
            }
            if ((config & 2048) == 2048) {
                scenario.setSourceDetail(true);
            }
            // Mask 2040 keeps bits 3 to 10, so ttl decodes to 0..255; for 2133 this gives 80>>3 =
            // 10, matching the encoding example.
            scenario.setTtl((config & 2040) >> 3);
            return scenario;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the "scenario=ttl" form that the two getters below split at the first "=".
     */
    public static String generateTemporaryScenario(String scenario, String ttl) {
        return scenario + "=" + ttl;
    }

    public static String getTemporaryScenarioName(String tsn) {
        if (tsn == null) {
            return null;
        }
        // Only the first "=" separates, so the ttl part may itself contain "=".
        int index = tsn.indexOf("=");
        if (index < 0) {
            return null;
        }
        return tsn.substring(0, index);
    }

    public static String getTemporaryScenarioTTL(String tsn) {
        // Returns null when there is no "="; otherwise everything after the first "=", which may
        // be empty.
        int index = tsn.indexOf("=");
        if (index < 0) {
            return null;
        }
        return tsn.substring(index + 1);
    }

    /**
     * The name is placed between double quotes exactly as given; null or empty produces no code.
     */
    public static String toJavaCodeStringByName(String name) {
        if (name == null || name.isEmpty()) {
            return EMPTY_STRING;
        }
        // Under ARMS the call is wrapped in an if with an empty body; other environments emit a
        // plain EagleEye.scenario statement.
        if (ScenarioConfig.env == Env.ARMS) {
            return "if(!ctx.addScenario(\"" + name + "\")){\n" + "}\n";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("EagleEye.scenario(\"")
                    .append(name)
                    .append("\");\n");
            return sb.toString();
        }
    }

    /**
     * Temporary scenarios pass only name, ttl, dump and force; others pass subName only when it is
     * non-null, then downward, ttl, self, stat, dump and force in that fixed order.
     */
    public static String toJavaCodeString(Scenario scenario) {
        if (scenario.isTemporary()) {
            StringBuilder sb = new StringBuilder();
            sb.append("EagleEye.setTemporaryScenario(\"")
                    .append(scenario.getName())
                    .append("\",")
                    .append(scenario.getTtl())
                    .append(",")
                    .append(scenario.isDump())
                    .append(",")
                    .append(scenario.isForce())
                    .append(");\n");
            return sb.toString();
        } else {
            if (scenario.getSubName() != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("EagleEye.addScenario(\"")
                        .append(scenario.getName())
                        .append("\",\"")
                        .append(scenario.getSubName())
                        .append("\",")
                        .append(scenario.isDownward())
                        .append(",")
                        .append(scenario.getTtl())
                        .append(",")
                        .append(scenario.isSelf())
                        .append(",")
                        .append(scenario.isStat())
                        .append(",")
                        .append(scenario.isDump())
                        .append(",")
                        .append(scenario.isForce())
                        .append(");\n");
                return sb.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("EagleEye.addScenario(\"")
                        .append(scenario.getName())
                        .append("\",")
                        .append(scenario.isDownward())
                        .append(",")
                        .append(scenario.getTtl())
                        .append(",")
                        .append(scenario.isSelf())
                        .append(",")
                        .append(scenario.isStat())
                        .append(",")
                        .append(scenario.isDump())
                        .append(",")
                        .append(scenario.isForce())
                        .append(");\n");
                return sb.toString();
            }
        }
    }

    public static String toJavaCodeStringWithParamAsName(String scenarioName, String paramName) {
        if (ScenarioConfig.env == Env.ARMS) {
            // Under ARMS a paramName of the form "value@condition" becomes a guard, e.g. "p@p !=
            // null" gives if(p != null && !ctx.addScenario("s",p)){}; text after a second "@" is
            // ignored.
            String[] valueArray = paramName.split("@", -1);
            if (valueArray.length > 1) {
                return "if(" + valueArray[1] + " && !ctx.addScenario(\"" + scenarioName +
                        "\"," + valueArray[0] + ")){\n" + "}\n";
            }
            return "if(!ctx.addScenario(\"" + scenarioName +
                    "\"," + paramName + ")){\n" + "}\n";
        }
        // Outside ARMS the paramName is passed whole, including any "@".
        StringBuilder sb = new StringBuilder();
        sb.append("EagleEye.scenario(\"")
                .append(scenarioName)
                .append("\",")
                .append(paramName)
                .append(");\n");
        return sb.toString();
    }

    public static boolean isNotBlank(final String str) {
        return !isBlank(str);
    }

    /**
     * True for null, for an empty string, or when every character satisfies
     * Character.isWhitespace.
     */
    public static boolean isBlank(final String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
