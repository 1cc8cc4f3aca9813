package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇率情景模拟区间段类型：无区间段、单区间段（区间值**y**m**d）、多区间段
 */
public enum ExSectionTypeEnum {
    NO_SECTION("none", ResManager.loadKDString("无区间段", "ExSectionTypeEnum_0", "tmc-mrm-common")),
    SINGLE_SECTION("single", ResManager.loadKDString("单区间段", "ExSectionTypeEnum_1", "tmc-mrm-common")),
    MUTIL_SECTION("multi", ResManager.loadKDString("多区间段", "ExSectionTypeEnum_2", "tmc-mrm-common"));

    private final String value;
    private final String name;

    ExSectionTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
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
