/*
 * Converts scenarios to and from a compact "name(subName)=config" string and renders them as Java
 * source text that calls EagleEye. In config, bit 0 is force, bit 1 is dump, bit 2 is stat, bits 3
 * to 10 hold ttl and bit 11 is sourceDetail; temporary, downward and self are not encoded, so they
 * read back as false. Further helpers split "name=ttl" temporary strings at the first '=' and test
 * strings for blankness.
 */
package com.alibaba.apm.scenario.utils;

import com.alibaba.apm.scenario.rule.Scenario;

/**
 * 关于自定义场景相关的 Util 类
 */
public class ScenarioUtils {

    public final static String SPLITER_OF_SCENARIO                 = ",";
    public final static String EMPTY_STRING                        = "";
    public final static String SPLITER_BETWEEN_SCENARIO_AND_VALUE  = "=";

    public static char         LEFT_BRACKET                        = '(';
    public static char         RIGHT_BRACKET                       = ')';

    /**
     * Returns "" when the scenario or its name is null, otherwise the name with "(subName)"
     * appended when a subName is present.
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

    public static String scenarioToString(Scenario scenario) {
        StringBuilder s = new StringBuilder(16);

        s.append(scenario.getName());
        if (scenario.getSubName() != null) {
            s.append(LEFT_BRACKET).append(scenario.getSubName()).append(RIGHT_BRACKET);
        }
        s.append(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        // A negative ttl is clamped to 0 before shifting. Example: ttl 5, stat true, dump false,
        // force true gives 5 → 10 → 11 → 22 → 44 → 45, so the output is "name=45".
        int config = scenario.getTtl();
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

        // Added after the three shifts, so it sits above the ttl bits; a ttl of 256 or more
        // reaches this bit as well.
        if (scenario.isSourceDetail()) {
            config += (1 << 11);
        }

        s.append(config);

        return s.toString();
    }

    public static Scenario stringToScenario(String s) {

        Scenario scenario = new Scenario();
        // Only exactly one '=' yields two parts; "a=" splits to a single part (trailing empty
        // strings are dropped), and "a=b=c" splits to three, and both return null.
        String[] str = s.split(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (str != null && str.length == 2) {
            String name = str[0];
            // A subName is split off only when the name ends in ')' and has a '(' after position
            // 0; "(x)" stays whole as the name.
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
                // A non-numeric value makes parseInt throw, and null is returned. Decoding 45 sets
                // force (bit 0) and stat (bit 4 value), leaves dump unset, and gives ttl (45 &
                // 2040) >> 3 = 5.
                int config = Integer.parseInt(str[1]);
                if ((config & 1) == 1) {
                    scenario.setForce(true);
                }
                if ((config & 2) == 2) {
                    scenario.setDump(true);
                }
                if ((config & 4) == 4) {
                    scenario.setStat(true);
                }
                if ((config & (1 << 11)) == (1 << 11)) {
                    scenario.setSourceDetail(true);
                }
                scenario.setTtl((config & ((1 << 11) - 8)) >> 3);
                return scenario;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static String generateTemporaryScenario(String scenarioName, String ttl) {

        return scenarioName + SPLITER_BETWEEN_SCENARIO_AND_VALUE + ttl;
    }

    public static String getTemporaryScenarioName(String temporaryScenarioName) {

        if (temporaryScenarioName == null) {
            return null;
        }
        // Splits at the first '=', so for "a=b=c" the name is "a".
        int index = temporaryScenarioName.indexOf(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (index < 0) {
            return null;
        }
        return temporaryScenarioName.substring(0, index);
    }

    public static String getTemporaryScenarioTTL(String temporaryScenarioName) {

        int index = temporaryScenarioName.indexOf(SPLITER_BETWEEN_SCENARIO_AND_VALUE);
        if (index < 0) {
            return null;
        }
        // Returns everything after the first '=', possibly an empty string.
        return temporaryScenarioName.substring(index + 1);
    }
    
    public static String toJavaCodeStringByName(String scenarioName) {

        if (scenarioName == null || scenarioName.isEmpty()) {
            return EMPTY_STRING;
        }

        // The name is placed between quotes without escaping, so a quote or backslash in it
        // changes the generated source.
        return "EagleEye.scenario(\"" + scenarioName + "\");\n";
    }

    public static String toJavaCodeString(Scenario scenario) {
        // Temporary scenarios emit only name, ttl, dump and force; subName, downward, self and
        // stat are left out of that call.
        if (scenario.isTemporary()) {
            return "EagleEye.setTemporaryScenario(\"" + scenario.getName() + "\","
                    + scenario.getTtl() + "," + scenario.isDump() + "," + scenario.isForce() + ");\n";
        } else {
            if (scenario.getSubName() != null) {
                return "EagleEye.addScenario(\"" + scenario.getName() + "\",\""
                    + scenario.getSubName() + "\"," + scenario.isDownward() + ","
                    + scenario.getTtl() + "," + scenario.isSelf() + "," + scenario.isStat() + ","
                    + scenario.isDump() + "," + scenario.isForce() + ");\n";

            } else {
               return "EagleEye.addScenario(\"" + scenario.getName() + "\","
                       + scenario.isDownward() + "," + scenario.getTtl() + "," + scenario.isSelf()
                       + "," + scenario.isStat() + "," + scenario.isDump() + "," + scenario.isForce()
                       + ");\n";
            }
        }
    }

    public static String toJavaCodeStringWithParamAsName(String scenarioName, String value) {

        // Unlike the name, value is inserted unquoted, so it must already be a Java expression.
        return "EagleEye.scenario(\"" + scenarioName + "\"," + value + ");\n";
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Null, empty and whitespace-only strings (per Character.isWhitespace) count as blank; the
     * first non-whitespace character ends the scan.
     */
    public static boolean isBlank(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }
        return true;
    }
}
