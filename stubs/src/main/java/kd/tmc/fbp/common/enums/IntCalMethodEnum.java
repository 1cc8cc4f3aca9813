// Stand-in for the treasury library's interest calculation methods.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum IntCalMethodEnum {
    /** 一次计息：结息期内按期初利率计一次，不因利率重定价拆段 */
    onecallint(ResManager.loadKDString("一次计息", "IntCalMethodEnum_0", "tmc-fbp-common")),
    /** 汇总计息：各段利息累计后整体舍入 */
    totalcallint(ResManager.loadKDString("汇总计息", "IntCalMethodEnum_1", "tmc-fbp-common")),
    /** 分段计息：各段利息分别舍入后相加 */
    periodcallint(ResManager.loadKDString("分段计息", "IntCalMethodEnum_2", "tmc-fbp-common")),
    /** 复利计息：结息期内已计利息继续计息 */
    compcallint(ResManager.loadKDString("复利计息", "IntCalMethodEnum_3", "tmc-fbp-common"));

    private final String name;

    IntCalMethodEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }
}
