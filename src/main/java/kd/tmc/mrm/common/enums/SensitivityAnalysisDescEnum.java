/*
 * Eight localized phrases for sensitivity-analysis result text, one rising and one falling phrase
 * each for inflow, outflow, net inflow and net outflow interest. Each text is loaded through
 * ResManager in its constant's initializer, so getName returns the string fixed when the enum
 * class was first initialized.
 */
package kd.tmc.mrm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 利率敏感性分析结果说明：流入、流出、净值行的利息变动方向，后接币种符号及金额
 */
public enum SensitivityAnalysisDescEnum {
    INTEREST_IN_UP(ResManager.loadKDString("利息收入增加", "SensitivityAnalysisDescEnum_0", "tmc-mrm-common")),
    INTEREST_IN_DOWN(ResManager.loadKDString("利息收入减少", "SensitivityAnalysisDescEnum_1", "tmc-mrm-common")),
    INTEREST_OUT_UP(ResManager.loadKDString("利息支出增加", "SensitivityAnalysisDescEnum_2", "tmc-mrm-common")),
    INTEREST_OUT_DOWN(ResManager.loadKDString("利息支出减少", "SensitivityAnalysisDescEnum_3", "tmc-mrm-common")),
    INTEREST_NET_IN_UP(ResManager.loadKDString("净利息收入增加", "SensitivityAnalysisDescEnum_4", "tmc-mrm-common")),
    INTEREST_NET_IN_DOWN(ResManager.loadKDString("净利息收入减少", "SensitivityAnalysisDescEnum_5", "tmc-mrm-common")),
    INTEREST_NET_OUT_UP(ResManager.loadKDString("净利息支出增加", "SensitivityAnalysisDescEnum_6", "tmc-mrm-common")),
    INTEREST_NET_OUT_DOWN(ResManager.loadKDString("净利息支出减少", "SensitivityAnalysisDescEnum_7", "tmc-mrm-common"));

    private final String name;

    SensitivityAnalysisDescEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
