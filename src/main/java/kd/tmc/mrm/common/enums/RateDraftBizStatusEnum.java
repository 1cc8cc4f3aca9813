package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率底稿业务状态
 */
public enum RateDraftBizStatusEnum {
    CFM_DRAWED("cfm_drawed", ResManager.loadKDString("已出账", "RateDraftBizStatusEnum_0", "tmc-mrm-common")),
    CFM_PARTPAYMENT("cfm_partpayment", ResManager.loadKDString("部分还款", "RateDraftBizStatusEnum_1", "tmc-mrm-common")),
    DEPOSIT_SUBSCRIBE_DONE("deposit_subscribe_done", ResManager.loadKDString("认购完成", "RateDraftBizStatusEnum_2", "tmc-mrm-common")),
    DEPOSIT_SUBSCRIBE_PART("deposit_subscribe_part", ResManager.loadKDString("部分认购", "RateDraftBizStatusEnum_3", "tmc-mrm-common")),
    FIN_SUBSCRIBE_DONE("fin_subscribe_done", ResManager.loadKDString("申购完成", "RateDraftBizStatusEnum_4", "tmc-mrm-common")),
    FIN_SUBSCRIBE_PART("fin_subscribe_part", ResManager.loadKDString("部分赎回", "RateDraftBizStatusEnum_5", "tmc-mrm-common")),
    BOND_DRAWED("bond_drawed", ResManager.loadKDString("已发行", "RateDraftBizStatusEnum_6", "tmc-mrm-common")),
    BOND_PARTPAYMENT("bond_partpayment", ResManager.loadKDString("部分兑付", "RateDraftBizStatusEnum_7", "tmc-mrm-common"));

    private final String value;
    private final String name;

    RateDraftBizStatusEnum(String value, String name) {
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
