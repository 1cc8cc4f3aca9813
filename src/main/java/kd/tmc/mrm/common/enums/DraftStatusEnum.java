package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 底稿取数状态
 */
public enum DraftStatusEnum {
    RUNNING("running", ResManager.loadKDString("执行中", "DraftStatusEnum_0", "tmc-mrm-common")),
    FINISH("finish", ResManager.loadKDString("已完成", "DraftStatusEnum_1", "tmc-mrm-common"));

    private final String value;
    private final String name;

    DraftStatusEnum(String value, String name) {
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
