package kd.tmc.mrm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率业务单据类型：值为单据编码，交易对手基础资料为该类单据交易对手的实体
 */
public enum RateBillTypeEnum {
    CFM_LOANBILL_E_L("cfm_loanbill_e_l", ResManager.loadKDString("企业借款", "RateBillTypeEnum_0", "tmc-mrm-common"), "bos_org"),
    CFM_LOANBILL_B_L("cfm_loanbill_b_l", ResManager.loadKDString("银行借款", "RateBillTypeEnum_1", "tmc-mrm-common"), "bd_finorginfo"),
    CFM_LOANBILL_BOND("cfm_loanbill_bond", ResManager.loadKDString("债券发行", "RateBillTypeEnum_2", "tmc-mrm-common"), "bd_finorginfo"),
    CIM_DEPOSIT("cim_deposit", ResManager.loadKDString("定期存款", "RateBillTypeEnum_3", "tmc-mrm-common"), "bd_finorginfo"),
    CIM_NOTICEDEPOSIT("cim_noticedeposit", ResManager.loadKDString("通知存款", "RateBillTypeEnum_4", "tmc-mrm-common"), "bd_finorginfo"),
    CIM_FINSUBSCRIBE("cim_finsubscribe", ResManager.loadKDString("理财申购", "RateBillTypeEnum_5", "tmc-mrm-common"), "bd_finorginfo"),
    BEI_BANKBALANCE("bei_bankbalance", ResManager.loadKDString("银行账户余额", "RateBillTypeEnum_6", "tmc-mrm-common"), "bd_finorginfo"),
    IFM_ACCOUNTBALANCE("ifm_accountbalance", ResManager.loadKDString("内部账户余额", "RateBillTypeEnum_7", "tmc-mrm-common"), "bos_org");

    private final String value;
    private final String name;
    private final String counterpartyBaseData;

    RateBillTypeEnum(String value, String name, String counterpartyBaseData) {
        this.value = value;
        this.name = name;
        this.counterpartyBaseData = counterpartyBaseData;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getCounterpartyBaseData() {
        return counterpartyBaseData;
    }

    public static List<String> getValues() {
        List<String> values = new ArrayList<>(values().length);
        for (RateBillTypeEnum type : values()) {
            values.add(type.value);
        }
        return values;
    }

    public static RateBillTypeEnum getByValue(String value) {
        for (RateBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isCfmBIllType(String value) {
        return value != null && value.startsWith("cfm_");
    }

    public static boolean isCimBIllType(String value) {
        return value != null && value.startsWith("cim_");
    }

    public static boolean isFinsubscribeBIllType(String value) {
        return CIM_FINSUBSCRIBE.value.equals(value);
    }

    public static boolean isBond(String value) {
        return CFM_LOANBILL_BOND.value.equals(value);
    }
}
