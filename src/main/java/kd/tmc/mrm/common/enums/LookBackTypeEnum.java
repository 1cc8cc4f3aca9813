/*
 * A single look-back code, noobserve, exposed only through getValue; no static test method is
 * defined.
 */
package kd.tmc.mrm.common.enums;

/**
 * 回溯方式
 */
public enum LookBackTypeEnum {
    /** 无观察期平移 */
    NOOBSERVE("noobserve");

    private final String value;

    LookBackTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
