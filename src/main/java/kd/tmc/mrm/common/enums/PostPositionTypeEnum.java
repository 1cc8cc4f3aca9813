/*
 * A single postposition interest mode, lookback. isLookback compares a stored code and returns
 * false for null or any other string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 后置计息方式
 */
public enum PostPositionTypeEnum {
    /** 回溯 */
    LOOKBACK("lookback");

    private final String value;

    PostPositionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isLookback(String value) {
        return LOOKBACK.value.equals(value);
    }
}
