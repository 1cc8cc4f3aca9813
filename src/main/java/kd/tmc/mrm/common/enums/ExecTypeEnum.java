/*
 * Two execution codes for draft fetching, manual and update, read through getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * 底稿取数执行方式
 */
public enum ExecTypeEnum {
    MANUAL("manual"),
    UPDATE("update");

    private final String value;

    ExecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
