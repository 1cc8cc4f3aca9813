package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率类型
 */
public enum RateTypeEnum {
    FIXED("fixed", ResManager.loadKDString("固定利率", "RateTypeEnum_0", "tmc-mrm-common")),
    FLOAT("float", ResManager.loadKDString("浮动利率", "RateTypeEnum_1", "tmc-mrm-common")),
    AGREE("agree", ResManager.loadKDString("协定利率", "RateTypeEnum_2", "tmc-mrm-common")),
    RANGE("range", ResManager.loadKDString("区间利率", "RateTypeEnum_3", "tmc-mrm-common"));

    private final String value;
    private final String name;

    RateTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
