/*
 * Three kinds of analysis object: current, future and exchange rate. Each maps to its string code
 * through getValue.
 */
package kd.tmc.mrm.common.enums;

/**
 * 分析对象类型
 */
public enum AnalysisObjTypeEnum {
    CURRENT("current"),
    FUTURE("future"),
    EXRATE("exrate");

    private final String value;

    AnalysisObjTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
