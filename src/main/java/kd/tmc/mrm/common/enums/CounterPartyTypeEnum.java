package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易对手类型：值为交易对手的基础资料实体
 */
public enum CounterPartyTypeEnum {
    BD_FINORGINFO("bd_finorginfo", ResManager.loadKDString("金融机构", "CounterPartyTypeEnum_0", "tmc-mrm-common")),
    BOS_ORG("bos_org", ResManager.loadKDString("内部单位", "CounterPartyTypeEnum_1", "tmc-mrm-common"));

    private final String value;
    private final String name;

    CounterPartyTypeEnum(String value, String name) {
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
