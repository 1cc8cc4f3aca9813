/*
 * Codes for when interest is priced. isForward and isPostposition compare a stored code against
 * one constant, so for null or any unknown string both return false.
 */
package kd.tmc.mrm.common.enums;

/**
 * 计息时点：前置（期初定价）或后置（期末按观察利率定价，如SOFR）
 */
public enum CalcIntWayEnum {
    /** 前置 */
    FORWARD("forward"),
    /** 后置 */
    POSTPOSITION("postposition");

    private final String value;

    CalcIntWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isForward(String value) {
        return FORWARD.value.equals(value);
    }

    public static boolean isPostposition(String value) {
        return POSTPOSITION.value.equals(value);
    }
}
