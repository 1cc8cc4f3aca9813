// Stand-in for the treasury library's repayment ways: the value is the constant's own name.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum RepaymentWayEnum {
    bqhblsbq(ResManager.loadKDString("不定期还本，利随本清", "RepaymentWayEnum_0", "tmc-fbp-common")),
    dqhblsbq(ResManager.loadKDString("定期还本，利随本清", "RepaymentWayEnum_1", "tmc-fbp-common")),
    bqhbdqhx(ResManager.loadKDString("不定期还本，定期还息", "RepaymentWayEnum_2", "tmc-fbp-common")),
    dqhbdqhx(ResManager.loadKDString("定期还本，定期还息", "RepaymentWayEnum_3", "tmc-fbp-common")),
    debx(ResManager.loadKDString("等额本息", "RepaymentWayEnum_4", "tmc-fbp-common")),
    debj(ResManager.loadKDString("等额本金", "RepaymentWayEnum_5", "tmc-fbp-common")),
    dbdx(ResManager.loadKDString("等本等息", "RepaymentWayEnum_6", "tmc-fbp-common")),
    zdyhk(ResManager.loadKDString("自定义还款", "RepaymentWayEnum_7", "tmc-fbp-common"));

    private final String name;

    RepaymentWayEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }
}
