package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 分析对象类型
 */
public enum AnalysisObjTypeEnum {
    CURRENT("current", ResManager.loadKDString("存量", "AnalysisObjTypeEnum_0", "tmc-mrm-common")),
    FUTURE("future", ResManager.loadKDString("预估", "AnalysisObjTypeEnum_1", "tmc-mrm-common")),
    EXRATE("exrate", ResManager.loadKDString("汇率", "AnalysisObjTypeEnum_2", "tmc-mrm-common"));

    private final String value;
    private final String name;

    AnalysisObjTypeEnum(String value, String name) {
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
