/*
 * Rebuilds a wealth-management bill's revenue plan by delegating the whole calculation to
 * DepositHelper.calIntPlan.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 理财收益计划帮助类
 */
public class RevenuePlanCalHelper {

    /**
     * 重建收益现金流分录：本金 × 预期年化收益率（固定利率时取固定利率）× 天数 / 基准年天数，按结息计划分期，
     * 与存单利息计划同一算法，收益率由单据年利率取得。
     */
    public static void calRevenuePlan(DynamicObject bill) {
        DepositHelper.calIntPlan(bill);
    }
}
