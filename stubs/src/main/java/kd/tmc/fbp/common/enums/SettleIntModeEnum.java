// Stand-in for the treasury library's interest settlement modes.
package kd.tmc.fbp.common.enums;

public enum SettleIntModeEnum {
    /** 利随本清：利息随每次还本结清 */
    lsbq,
    /** 固定频率结息：按结息计划结息 */
    gdpljx;

    public String getValue() {
        return name();
    }
}
