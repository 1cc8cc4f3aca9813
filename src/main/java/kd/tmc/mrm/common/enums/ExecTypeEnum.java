package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 底稿取数执行方式
 */
public enum ExecTypeEnum {
    MANUAL("manual", ResManager.loadKDString("手工执行", "ExecTypeEnum_0", "tmc-mrm-common")),
    UPDATE("update", ResManager.loadKDString("更新底稿", "ExecTypeEnum_1", "tmc-mrm-common"));

    private final String value;
    private final String name;

    ExecTypeEnum(String value, String name) {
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
