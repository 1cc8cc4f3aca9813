/*
 * A single risk-type code, inrate, read through getValue for draft fetch logs.
 */
package kd.tmc.mrm.common.enums;

/**
 * 底稿取数日志的风险类型
 */
public enum DraftLogTypeEnum {
    INRATE("inrate");

    private final String value;

    DraftLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
