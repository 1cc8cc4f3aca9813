/*
 * Codes for how a simulated exchange rate is entered. getValue gives the code, and isPercent and
 * isValue test one; both return false for null or unknown strings.
 */
package kd.tmc.mrm.common.enums;

/**
 * 汇率模拟形式：百分比（相对当前汇率的变动%）、数值（模拟汇率本身）
 */
public enum ExSimulateFormEnum {
    PERCENT("percent"),
    VALUE("value");

    private final String value;

    ExSimulateFormEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPercent(String value) {
        return PERCENT.value.equals(value);
    }

    public static boolean isValue(String value) {
        return VALUE.value.equals(value);
    }
}
