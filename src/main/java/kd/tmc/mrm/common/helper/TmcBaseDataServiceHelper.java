/*
 * Returns an organization's accounting info by passing the org id straight to
 * BaseDataServiceHelper.
 */
package kd.tmc.mrm.common.helper;

import java.util.Map;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料服务帮助类
 */
public class TmcBaseDataServiceHelper {
    /**
     * 组织的核算信息，含本位币baseCurrencyID
     */
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        return BaseDataServiceHelper.getBaseAccountingInfo(orgId);
    }
}
