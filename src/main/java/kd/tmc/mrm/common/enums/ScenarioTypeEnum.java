package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 情景类型：1 仅利率变动，2 收益率曲线变动
 */
public enum ScenarioTypeEnum {
    INTEREST_CHANGE("1", ResManager.loadKDString("基准利率变动", "ScenarioTypeEnum_0", "tmc-mrm-common")),
    INTEREST_AND_CHANGE("2", ResManager.loadKDString("收益率曲线变动", "ScenarioTypeEnum_1", "tmc-mrm-common"));

    private final String value;
    private final String name;

    ScenarioTypeEnum(String value, String name) {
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
