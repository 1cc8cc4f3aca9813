/*
 * Bill types that carry interest-rate exposure, each pairing a bill code with the entity its
 * counterparty refers to. Those entities are bos_org or bd_finorginfo, the codes also listed in
 * CounterPartyTypeEnum. Static helpers list all codes, map a code back to its constant and
 * classify codes by prefix or by exact match.
 */
package kd.tmc.mrm.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 利率业务单据类型：值为单据编码，交易对手基础资料为该类单据交易对手的实体
 */
public enum RateBillTypeEnum {
    CFM_LOANBILL_E_L("cfm_loanbill_e_l", "bos_org"),
    CFM_LOANBILL_B_L("cfm_loanbill_b_l", "bd_finorginfo"),
    CFM_LOANBILL_BOND("cfm_loanbill_bond", "bd_finorginfo"),
    CIM_DEPOSIT("cim_deposit", "bd_finorginfo"),
    CIM_NOTICEDEPOSIT("cim_noticedeposit", "bd_finorginfo"),
    CIM_FINSUBSCRIBE("cim_finsubscribe", "bd_finorginfo"),
    BEI_BANKBALANCE("bei_bankbalance", "bd_finorginfo"),
    IFM_ACCOUNTBALANCE("ifm_accountbalance", "bos_org");

    private final String value;
    private final String counterpartyBaseData;

    RateBillTypeEnum(String value, String counterpartyBaseData) {
        this.value = value;
        this.counterpartyBaseData = counterpartyBaseData;
    }

    public String getValue() {
        return value;
    }

    public String getCounterpartyBaseData() {
        return counterpartyBaseData;
    }

    /**
     * Codes in declaration order; a new list is built on each call, so callers may modify it
     * freely.
     */
    public static List<String> getValues() {
        List<String> values = new ArrayList<>(values().length);
        for (RateBillTypeEnum type : values()) {
            values.add(type.value);
        }
        return values;
    }

    /**
     * Looks up by bill code, not by constant name as valueOf would, and returns null for a null or
     * unknown code instead of throwing.
     */
    public static RateBillTypeEnum getByValue(String value) {
        for (RateBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A prefix test, so any code starting with cfm_ counts, including the bond bill type and codes
     * not declared here; the cim_ test below works the same way.
     */
    public static boolean isCfmBIllType(String value) {
        return value != null && value.startsWith("cfm_");
    }

    public static boolean isCimBIllType(String value) {
        return value != null && value.startsWith("cim_");
    }

    /**
     * Exact match, unlike the prefix tests; cim_finsubscribe also passes isCimBIllType.
     */
    public static boolean isFinsubscribeBIllType(String value) {
        return CIM_FINSUBSCRIBE.value.equals(value);
    }

    public static boolean isBond(String value) {
        return CFM_LOANBILL_BOND.value.equals(value);
    }
}
