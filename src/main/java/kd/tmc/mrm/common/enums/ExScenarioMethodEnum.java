/*
 * Ways of building exchange-rate scenarios. isDefine and isRank test a stored code and return
 * false for null or any other string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 汇率情景模拟方式
 */
public enum ExScenarioMethodEnum {
    DEFINE("define"),
    RANK("rank");

    private final String value;

    ExScenarioMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isDefine(String value) {
        return DEFINE.value.equals(value);
    }

    public static boolean isRank(String value) {
        return RANK.value.equals(value);
    }
}
