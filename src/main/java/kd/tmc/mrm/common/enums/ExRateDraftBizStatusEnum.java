package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 汇率底稿业务状态
 */
public enum ExRateDraftBizStatusEnum {
    LC_DONE_REGISTER("lc_done_register", ResManager.loadKDString("登记完成", "ExRateDraftBizStatusEnum_0", "tmc-mrm-common")),
    CFM_DRAWED("cfm_drawed", ResManager.loadKDString("已出账", "ExRateDraftBizStatusEnum_1", "tmc-mrm-common")),
    CFM_PARTPAYMENT("cfm_partpayment", ResManager.loadKDString("部分还款", "ExRateDraftBizStatusEnum_2", "tmc-mrm-common")),
    DEPOSIT_SUBSCRIBE_DONE("deposit_subscribe_done", ResManager.loadKDString("认购完成", "ExRateDraftBizStatusEnum_3", "tmc-mrm-common")),
    DEPOSIT_SUBSCRIBE_PART("deposit_subscribe_part", ResManager.loadKDString("部分认购", "ExRateDraftBizStatusEnum_4", "tmc-mrm-common")),
    UNSETTLE("unsettle", ResManager.loadKDString("未结算", "ExRateDraftBizStatusEnum_5", "tmc-mrm-common")),
    PARTSETTLE("partsettle", ResManager.loadKDString("部分结算", "ExRateDraftBizStatusEnum_6", "tmc-mrm-common")),
    CIM_DRAWED("cim_drawed", ResManager.loadKDString("已出账", "ExRateDraftBizStatusEnum_7", "tmc-mrm-common")),
    CIM_PARTPAYMENT("cim_partpayment", ResManager.loadKDString("部分还款", "ExRateDraftBizStatusEnum_8", "tmc-mrm-common")),
    FIN_SUBSCRIBE_DONE("fin_subscribe_done", ResManager.loadKDString("申购完成", "ExRateDraftBizStatusEnum_9", "tmc-mrm-common")),
    FIN_SUBSCRIBE_PART("fin_subscribe_part", ResManager.loadKDString("部分赎回", "ExRateDraftBizStatusEnum_10", "tmc-mrm-common")),
    BOND_DRAWED("bond_drawed", ResManager.loadKDString("已发行", "ExRateDraftBizStatusEnum_11", "tmc-mrm-common")),
    BOND_PARTPAYMENT("bond_partpayment", ResManager.loadKDString("部分兑付", "ExRateDraftBizStatusEnum_12", "tmc-mrm-common")),
    PRESENT_REGISTER("present_register", ResManager.loadKDString("交单登记", "ExRateDraftBizStatusEnum_13", "tmc-mrm-common")),
    PRESENT_CONFIRM("present_confirm", ResManager.loadKDString("交单确认", "ExRateDraftBizStatusEnum_14", "tmc-mrm-common")),
    ARRIVAL_REGISTER("arrival_register", ResManager.loadKDString("到单登记", "ExRateDraftBizStatusEnum_15", "tmc-mrm-common")),
    ARRIVAL_CONFIRM("arrival_confirm", ResManager.loadKDString("到单确认", "ExRateDraftBizStatusEnum_16", "tmc-mrm-common")),
    SURETY_DONE("surety_done", ResManager.loadKDString("开立完成", "ExRateDraftBizStatusEnum_17", "tmc-mrm-common")),
    SURETY_PART("surety_part", ResManager.loadKDString("部分注销", "ExRateDraftBizStatusEnum_18", "tmc-mrm-common"));

    private final String value;
    private final String name;

    ExRateDraftBizStatusEnum(String value, String name) {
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
