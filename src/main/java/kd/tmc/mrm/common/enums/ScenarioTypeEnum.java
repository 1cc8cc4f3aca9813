/*
 * The scenario codes are the numeric strings "1" and "2", so comparisons must use the string, not
 * an int.
 */
package kd.tmc.mrm.common.enums;

/**
 * 情景类型：1 仅利率变动，2 收益率曲线变动
 */
public enum ScenarioTypeEnum {
    INTEREST_CHANGE("1"),
    INTEREST_AND_CHANGE("2");

    private final String value;

    ScenarioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
