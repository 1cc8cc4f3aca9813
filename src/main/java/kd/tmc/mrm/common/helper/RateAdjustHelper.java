/*
 * Regenerates a bill's rate adjustment entry. It runs from the first adjustment date at the
 * adjustment cycle up to the end date. Each date is moved off non-working days by the rate reset
 * rule, and every row gets the bill's current annual rate.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * 利率调整帮助类
 */
public class RateAdjustHelper {

    /**
     * 重建利率调整分录：非固定利率自首次利率调整日起按调整周期重定价至到期日前，
     * 调整日按利率重定价日调整规则移出非工作日，调整后利率为基准利率加基点。
     */
    public static void updateRateAdjustList(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("rateadjustentry");
        // Cleared before the checks, so a fixed-rate bill, or one with missing or inverted dates,
        // ends with an empty entry.
        rows.clear();
        Date first = bill.getDate("rateadjustdate");
        Date end = bill.getDate("enddate");
        if (RateTypeEnum.FIXED.getValue().equals(bill.getString("ratetype")) || first == null || end == null || !first.before(end)) {
            return;
        }
        // Builds a cycle string from the count followed by the cycle type. A count of zero or
        // below gives an empty string, so only the first date is kept.
        String cycle = bill.getInt("rateadjustcycle") > 0 ? bill.getInt("rateadjustcycle") + bill.getString("rateadjustcycletype") : "";
        List<Date> dates = new ArrayList<>();
        dates.add(first);
        // Cycle dates fall strictly after first and strictly before end.
        dates.addAll(InterestCalHelper.cycleDates(first, cycle, end));
        // The rate is read once, so every row carries the same rate.
        BigDecimal rate = InterestCalHelper.getYearRate(bill);
        for (Date date : dates) {
            DynamicObject row = rows.addNew();
            // Read after addNew, so seq runs 1, 2, 3, … in row order.
            row.set("seq", rows.size());
            // Only the stored date is adjusted. The cycle itself stays anchored to the unadjusted
            // first date.
            row.set("adjustdate", InterestCalHelper.adjustDate(date, bill.getString("rateresetadjustrule"), bill.getDynamicObjectCollection("workcalendar")));
            row.set("adjustrate", rate);
        }
    }
}
