/*
 * Only code "1" has a constant, so callers must compare any other mode value as a raw string.
 */
package kd.tmc.mrm.common.enums;

/**
 * 利率变动模式：1 平行移动（其他值为按期限区间段随机变动）
 */
public enum RateChangeModeEnum {
    PARALLEL("1");

    private final String value;

    RateChangeModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
