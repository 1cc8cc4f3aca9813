/*
 * Two counterparty entity codes, the same strings that RateBillTypeEnum pairs with each bill type
 * as its counterparty base data.
 */
package kd.tmc.mrm.common.enums;

/**
 * 交易对手类型：值为交易对手的基础资料实体
 */
public enum CounterPartyTypeEnum {
    BD_FINORGINFO("bd_finorginfo"),
    BOS_ORG("bos_org");

    private final String value;

    CounterPartyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
