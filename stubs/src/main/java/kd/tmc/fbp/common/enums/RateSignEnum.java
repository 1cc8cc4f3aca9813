// Stand-in for the treasury library's rate sign: whether the base points are added to or subtracted from the reference rate.
package kd.tmc.fbp.common.enums;

public enum RateSignEnum {
    ADD("+"), SUBTRACT("-");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public static boolean isSubtract(String value) {
        return SUBTRACT.value.equals(value);
    }
}
