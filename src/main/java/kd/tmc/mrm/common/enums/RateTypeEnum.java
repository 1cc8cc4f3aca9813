/*
 * Four interest-rate type codes, fixed, float, agree and range, read through getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * 利率类型
 */
public enum RateTypeEnum {
    FIXED("fixed"),
    FLOAT("float"),
    AGREE("agree"),
    RANGE("range");

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
