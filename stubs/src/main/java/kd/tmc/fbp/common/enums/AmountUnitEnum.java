// Stand-in for the treasury library's amount units: the value is the divisor, the name its caption.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AmountUnitEnum {
    YUAN("1", ResManager.loadKDString("元", "AmountUnitEnum_0", "tmc-fbp-common")),
    THOUSAND("1000", ResManager.loadKDString("千元", "AmountUnitEnum_1", "tmc-fbp-common")),
    TEN_THOUSAND("10000", ResManager.loadKDString("万元", "AmountUnitEnum_2", "tmc-fbp-common")),
    MILLION("1000000", ResManager.loadKDString("百万元", "AmountUnitEnum_3", "tmc-fbp-common")),
    HUNDRED_MILLION("100000000", ResManager.loadKDString("亿元", "AmountUnitEnum_4", "tmc-fbp-common"));

    private final String value;
    private final String name;

    AmountUnitEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The caption of the unit whose divisor is the value; null for another value. */
    public static String getName(String value) {
        for (AmountUnitEnum unit : values()) {
            if (unit.value.equals(value)) {
                return unit.name;
            }
        }
        return null;
    }
}
