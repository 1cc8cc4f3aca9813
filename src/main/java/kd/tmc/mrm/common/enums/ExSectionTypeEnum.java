/*
 * Section-type codes for exchange-rate scenarios. No getter exposes the codes, so callers test a
 * stored code with the three is-methods. Each returns false for null or an unrecognized string, so
 * a null code matches no section type.
 */
package kd.tmc.mrm.common.enums;

/**
 * 汇率情景模拟区间段类型：无区间段、单区间段（区间值**y**m**d）、多区间段
 */
public enum ExSectionTypeEnum {
    NO_SECTION("none"),
    SINGLE_SECTION("single"),
    MUTIL_SECTION("multi");

    private final String value;

    ExSectionTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isNoSection(String value) {
        return NO_SECTION.value.equals(value);
    }

    public static boolean isSingleSection(String value) {
        return SINGLE_SECTION.value.equals(value);
    }

    public static boolean isMutilSection(String value) {
        return MUTIL_SECTION.value.equals(value);
    }
}
