/*
 * Eight business status codes for interest-rate drafts. Each string also appears in
 * ExRateDraftBizStatusEnum, so a stored status matches either enum.
 */
package kd.tmc.mrm.common.enums;

/**
 * 利率底稿业务状态
 */
public enum RateDraftBizStatusEnum {
    CFM_DRAWED("cfm_drawed"),
    CFM_PARTPAYMENT("cfm_partpayment"),
    DEPOSIT_SUBSCRIBE_DONE("deposit_subscribe_done"),
    DEPOSIT_SUBSCRIBE_PART("deposit_subscribe_part"),
    FIN_SUBSCRIBE_DONE("fin_subscribe_done"),
    FIN_SUBSCRIBE_PART("fin_subscribe_part"),
    BOND_DRAWED("bond_drawed"),
    BOND_PARTPAYMENT("bond_partpayment");

    private final String value;

    RateDraftBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
