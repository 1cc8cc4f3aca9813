package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇率模拟形式：百分比（相对当前汇率的变动%）、数值（模拟汇率本身）
 */
public enum ExSimulateFormEnum {
    PERCENT("percent", ResManager.loadKDString("百分比", "ExSimulateFormEnum_0", "tmc-mrm-common")),
    VALUE("value", ResManager.loadKDString("数值", "ExSimulateFormEnum_1", "tmc-mrm-common"));

    private final String value;
    private final String name;

    ExSimulateFormEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isPercent(String value) {
        return PERCENT.value.equals(value);
    }

    public static boolean isValue(String value) {
        return VALUE.value.equals(value);
    }
}
