/*
 * Nineteen business status codes for exchange-rate drafts, most in done/part or drawed/partpayment
 * pairs for each business kind. All eight codes of RateDraftBizStatusEnum appear here with
 * identical strings, so a stored status matches a constant in either enum.
 */
package kd.tmc.mrm.common.enums;

/**
 * 汇率底稿业务状态
 */
public enum ExRateDraftBizStatusEnum {
    LC_DONE_REGISTER("lc_done_register"),
    CFM_DRAWED("cfm_drawed"),
    CFM_PARTPAYMENT("cfm_partpayment"),
    DEPOSIT_SUBSCRIBE_DONE("deposit_subscribe_done"),
    DEPOSIT_SUBSCRIBE_PART("deposit_subscribe_part"),
    UNSETTLE("unsettle"),
    PARTSETTLE("partsettle"),
    CIM_DRAWED("cim_drawed"),
    CIM_PARTPAYMENT("cim_partpayment"),
    FIN_SUBSCRIBE_DONE("fin_subscribe_done"),
    FIN_SUBSCRIBE_PART("fin_subscribe_part"),
    BOND_DRAWED("bond_drawed"),
    BOND_PARTPAYMENT("bond_partpayment"),
    PRESENT_REGISTER("present_register"),
    PRESENT_CONFIRM("present_confirm"),
    ARRIVAL_REGISTER("arrival_register"),
    ARRIVAL_CONFIRM("arrival_confirm"),
    SURETY_DONE("surety_done"),
    SURETY_PART("surety_part");

    private final String value;

    ExRateDraftBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
