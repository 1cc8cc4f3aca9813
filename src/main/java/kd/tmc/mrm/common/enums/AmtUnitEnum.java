/*
 * Amount display units whose value string is the divisor for raw amounts; the gap helpers divide
 * by it to two decimals, so unit "10000" turns 25000 into 2.50. getName maps such a divisor string
 * back to its localized label.
 */
package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 金额单位：值为折算除数
 */
public enum AmtUnitEnum {
    YUAN("1", ResManager.loadKDString("元", "AmtUnitEnum_0", "tmc-mrm-common")),
    THOUSAND("1000", ResManager.loadKDString("千元", "AmtUnitEnum_1", "tmc-mrm-common")),
    TEN_THOUSAND("10000", ResManager.loadKDString("万元", "AmtUnitEnum_2", "tmc-mrm-common")),
    MILLION("1000000", ResManager.loadKDString("百万元", "AmtUnitEnum_3", "tmc-mrm-common")),
    HUNDRED_MILLION("100000000", ResManager.loadKDString("亿元", "AmtUnitEnum_4", "tmc-mrm-common"));

    private final String value;
    private final String name;

    AmtUnitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * Linear search over the five units; a null or unknown value returns null rather than
     * throwing.
     */
    public static String getName(String value) {
        for (AmtUnitEnum unit : values()) {
            if (unit.value.equals(value)) {
                return unit.name;
            }
        }
        return null;
    }
}
