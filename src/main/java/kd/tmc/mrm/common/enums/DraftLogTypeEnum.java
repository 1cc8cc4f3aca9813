package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 底稿取数日志的风险类型
 */
public enum DraftLogTypeEnum {
    INRATE("inrate", ResManager.loadKDString("利率风险", "DraftLogTypeEnum_0", "tmc-mrm-common"));

    private final String value;
    private final String name;

    DraftLogTypeEnum(String value, String name) {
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
