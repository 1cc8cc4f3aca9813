package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇率情景模拟方式
 */
public enum ExScenarioMethodEnum {
    DEFINE("define", ResManager.loadKDString("自定义币种", "ExScenarioMethodEnum_0", "tmc-mrm-common")),
    RANK("rank", ResManager.loadKDString("敞口排名", "ExScenarioMethodEnum_1", "tmc-mrm-common"));

    private final String value;
    private final String name;

    ExScenarioMethodEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static boolean isDefine(String value) {
        return DEFINE.value.equals(value);
    }

    public static boolean isRank(String value) {
        return RANK.value.equals(value);
    }
}
