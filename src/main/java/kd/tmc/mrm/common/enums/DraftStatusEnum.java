/*
 * Two status codes for a draft fetch, running and finish, read through getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * 底稿取数状态
 */
public enum DraftStatusEnum {
    RUNNING("running"),
    FINISH("finish");

    private final String value;

    DraftStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
