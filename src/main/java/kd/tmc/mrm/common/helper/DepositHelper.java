/*
 * Rebuilds a deposit bill's interest cash-flow rows from its principal cash flows and settlement
 * plan. InterestCalHelper generates the settlement dates and calculates the interest.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.mrm.common.bean.IntBillExtInfo;

/**
 * 存单帮助类
 */
public class DepositHelper {

    /**
     * 重建利息现金流分录：自起息日起按结息计划结息，最后一期结至到期日；无结息计划时到期一次结息。
     */
    public static void calIntPlan(DynamicObject bill) {
        Date end = bill.getDate("enddate");
        DynamicObject settlePlan = bill.getDynamicObject("interestsettledplan");
        // Dates step from the bill's start date by the plan's cycle up to the end date; a bill
        // with no plan passes a null cycle.
        List<Date> settleDates = InterestCalHelper.cycleDates(InterestCalHelper.startDate(bill), settlePlan == null ? null : settlePlan.getString("cycle"), end);
        // The end date is appended so that the last period settles at maturity.
        settleDates.add(end);
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = InterestCalHelper.calInterest(bill, settleDates,
                InterestCalHelper.sortedRows(bill, "capcashflowentry", "capdate"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("incashflowtentry");
        // Existing rows are cleared first, so the interest rows are replaced, not merged; each
        // settlement then adds one row in the order returned.
        rows.clear();
        for (IntBillExtInfo intBill : intBills.getValue()) {
            DynamicObject row = rows.addNew();
            row.set("seq", intBill.getSeq());
            row.set("indate", intBill.getBizDate());
            row.set("inamount", intBill.getAmount());
        }
    }
}
