/*
 * Computes interest cash flows for a loan bill. callIntCashFlow picks the settlement dates, taking
 * either each repayment date or the settlement plan's cycle dates moved off non-working days. It
 * then hands them to calInterest. calInterest walks the dates in list order and splits each period
 * at repayment and rate reset dates, so that balance and rate stay fixed within each segment.
 * Segment interest is balance × annual rate / 100 × days / year-day count, kept at scale 10 and
 * rounded to 2 decimals. The date helpers read the bill's work calendars, and RateAdjustHelper
 * also uses cycleDates, adjustDate and getYearRate.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.common.bean.IntBillExtInfo;
import kd.tmc.mrm.common.bean.IntBillExtInfo.IntBillDetailExtInfo;
import kd.tmc.mrm.common.enums.CalcIntWayEnum;
import kd.tmc.mrm.common.enums.PostPositionTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * 利息计算帮助类：利息 = 本金 × 年利率/100 × 计息天数 / 计息基准的年天数，
 * 按结息日分期，期内按还本日和利率调整日拆段。
 */
public class InterestCalHelper {
    /** 非工作日调整规则：顺延至下一工作日、提前至上一工作日、修正顺延（跨月则提前） */
    public static final String ADJUST_NEXT = "next";
    public static final String ADJUST_PREVIOUS = "previous";
    public static final String ADJUST_MODIFIED_NEXT = "modifiednext";

    /**
     * Turns percentage rates into fractions and basis points into percentage points.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 贷款利息现金流：利随本清时每个还本日结息，否则按结息计划结息，最后一期结至最后还本日。
     * 左值为利息合计，右值为各结息单。
     */
    public static Pair<BigDecimal, List<IntBillExtInfo>> callIntCashFlow(DynamicObject bill) {
        // Repayment rows come sorted by capdate, and rows with no date are dropped. They drive
        // both the settlement dates and the outstanding balance.
        List<DynamicObject> caps = sortedRows(bill, "capcashflowentry", "capdate");
        DynamicObject settlePlan = bill.getDynamicObject("interestsettledplan");
        List<Date> settleDates = new ArrayList<>();
        // In lsbq mode, or when there is no settlement plan, every repayment date becomes a
        // settlement date. Repeated dates are harmless, because calInterest skips any date that is
        // not after the previous one it used.
        if (SettleIntModeEnum.lsbq.getValue().equals(bill.getString("settleintmode")) || settlePlan == null) {
            for (DynamicObject cap : caps) {
                settleDates.add(cap.getDate("capdate"));
            }
        } else {
            // The final settlement date is the last repayment date, or enddate when the bill has
            // no repayment rows.
            Date last = caps.isEmpty() ? bill.getDate("enddate") : caps.get(caps.size() - 1).getDate("capdate");
            // Cycle dates fall strictly before last and are adjusted one by one without
            // re-sorting. calInterest ignores any date that does not move forward.
            for (Date date : cycleDates(startDate(bill), settlePlan.getString("cycle"), last)) {
                settleDates.add(adjustDate(date, bill.getString("loanexpireadjustrule"), bill.getDynamicObjectCollection("workcalendar")));
            }
            // Appended so the final period always closes on the last repayment date or end date.
            settleDates.add(last);
        }
        return calInterest(bill, settleDates, caps);
    }

    /**
     * 按贷款到期日调整规则把还款计划日期移出非工作日
     */
    public static void updatePlanListByAdjustRule(List<PlanCallResult> plans, String adjustRule, DynamicObjectCollection workCalendars) {
        for (PlanCallResult plan : plans) {
            plan.setBizDate(adjustDate(plan.getBizDate(), adjustRule, workCalendars));
        }
    }

    /**
     * 单据的年利率(%)：固定利率取固定利率；理财取预期年化收益率；其余取基准利率加基点(1bp = 0.01%)
     */
    public static BigDecimal getYearRate(DynamicObject bill) {
        DynamicObject billType = bill.getDynamicObject("billtype");
        // Checked first, so a fixed-rate bill uses fixrate even when its bill type is a finance
        // subscription.
        if (RateTypeEnum.FIXED.getValue().equals(bill.getString("ratetype"))) {
            return bill.getBigDecimal("fixrate");
        }
        if (billType != null && RateBillTypeEnum.isFinsubscribeBIllType(billType.getString("number"))) {
            return bill.getBigDecimal("planrevenue");
        }
        DynamicObject referenceRate = bill.getDynamicObject("referencerate");
        // A missing reference rate, or one with a null rate, counts as 0.
        BigDecimal base = referenceRate == null || referenceRate.getBigDecimal("rate") == null ? BigDecimal.ZERO : referenceRate.getBigDecimal("rate");
        // Basis points divided by 100 give percentage points, e.g. base 3.45 with 25 bp gives 3.45
        // + 0.25 = 3.70.
        return base.add(bill.getBigDecimal("basepoint").divide(HUNDRED));
    }

    /**
     * 逐个结息日计息：期间[上一结息日, 结息日)按还本日和（非一次计息时）利率调整日拆段，每段本金和利率不变。
     * 等本等息按原始本金计息；后置回溯按回溯若干工作日的观察日取利率；复利时期内已计利息继续计息。
     */
    static Pair<BigDecimal, List<IntBillExtInfo>> calInterest(DynamicObject bill, List<Date> settleDates, List<DynamicObject> caps) {
        BasisEnum basis = BasisEnum.getEnum(bill.getString("basis"));
        // Denominator of the interest formula: the year-day count of the bill's day-count basis.
        BigDecimal yearDay = new BigDecimal(TermHelper.getBasis_YearDay(1, basis));
        String method = bill.getString("intcalmethod");
        // Every method except onecallint splits at reset dates and prices each segment at its own
        // start. onecallint prices all segments of a period at the rate on the period's begin
        // date, unless lookback applies.
        boolean split = !IntCalMethodEnum.onecallint.getValue().equals(method);
        // periodcallint rounds each segment to 2 decimals before summing. The other methods round
        // only the period sum.
        boolean roundEach = IntCalMethodEnum.periodcallint.getValue().equals(method);
        boolean compound = IntCalMethodEnum.compcallint.getValue().equals(method);
        // dbdx keeps the original amount as the balance for every segment and ignores repayments.
        boolean flat = RepaymentWayEnum.dbdx.getValue().equals(bill.getString("repaymentway"));
        CalcIntWayEnum intType = CalcIntWayEnum.isPostposition(bill.getString("calcintway")) ? CalcIntWayEnum.POSTPOSITION : CalcIntWayEnum.FORWARD;
        // The lookback observation shift applies only to the postposition calc way with a lookback
        // type.
        boolean lookback = intType == CalcIntWayEnum.POSTPOSITION && PostPositionTypeEnum.isLookback(bill.getString("postpositiontype"));
        // Number of working days to look back from each segment boundary.
        int lookDays = bill.getInt("rateresetdays");
        DynamicObjectCollection calendars = bill.getDynamicObjectCollection("workcalendar");
        // rateAt depends on this ascending order, so a later reset on or before a date overrides
        // an earlier one.
        List<DynamicObject> resets = sortedRows(bill, "rateadjustentry", "adjustdate");
        BigDecimal amount = bill.getBigDecimal("amount");

        List<IntBillExtInfo> intBills = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        Date begin = startDate(bill);
        for (Date end : settleDates) {
            // A null date, or a date not after the current begin, produces nothing and does not
            // move begin forward.
            if (begin == null || end == null || !end.after(begin)) {
                continue;
            }
            // The TreeSet removes duplicate dates and keeps them ordered. It collects every
            // repayment and reset date, and subSet below keeps only those in (begin, end]. For
            // example, with begin Jan 1, end Jul 1 and a repayment on Apr 1, the segments are [Jan
            // 1, Apr 1) and [Apr 1, Jul 1).
            TreeSet<Date> points = new TreeSet<>();
            points.add(end);
            for (DynamicObject cap : caps) {
                points.add(cap.getDate("capdate"));
            }
            for (DynamicObject reset : split ? resets : Collections.<DynamicObject>emptyList()) {
                points.add(reset.getDate("adjustdate"));
            }
            List<IntBillDetailExtInfo> details = new ArrayList<>();
            BigDecimal sum = BigDecimal.ZERO;
            BigDecimal accrued = BigDecimal.ZERO;
            Date from = begin;
            for (Date to : points.subSet(begin, false, end, true)) {
                // repaid counts repayments dated on or before the segment start. So with amount
                // 1000 and 400 repaid on Apr 1, the segment starting Apr 1 uses 600.
                BigDecimal balance = flat ? amount : amount.subtract(repaid(caps, from));
                // A segment with zero or negative balance yields no detail but still moves from
                // forward.
                if (balance.signum() > 0) {
                    Date confirm = lookback ? shiftWorkDays(from, -lookDays, calendars) : null;
                    // The rate date is the lookback observation date, else the segment start when
                    // splitting, else the period begin.
                    BigDecimal rate = rateAt(bill, resets, lookback ? confirm : split ? from : begin);
                    int days = days(from, to, basis);
                    BigDecimal interest = interest(balance, rate, days, yearDay);
                    // The detail keeps the rounded interest, and detail numbers restart at 1 in
                    // each period.
                    IntBillDetailExtInfo detail = new IntBillDetailExtInfo(details.size() + 1, from, to, days, balance, rate, round(interest), intType);
                    if (lookback) {
                        // Records the observation window: the start and end of the segment, each
                        // shifted back by lookDays working days.
                        detail.setConfirm(confirm, shiftWorkDays(to, -lookDays, calendars), lookDays);
                    }
                    // Compounding charges interest on interest already accrued in earlier segments
                    // of the same period, because accrued restarts at zero each period. For
                    // example, accrued 10 at 3.65% for 100 days on a 365 basis adds 10 × 3.65 ×
                    // 100 / 36500 = 0.1.
                    if (compound) {
                        BigDecimal floatInt = interest(accrued, rate, days, yearDay);
                        BigDecimal last = accrued;
                        accrued = accrued.add(interest).add(floatInt);
                        detail.setCompound(round(floatInt), rate, round(last), round(accrued));
                        interest = interest.add(floatInt);
                    }
                    sum = sum.add(roundEach ? round(interest) : interest);
                    details.add(detail);
                }
                from = to;
            }
            // A period with no positive-balance segment produces no bill and takes no bill number.
            if (!details.isEmpty()) {
                intBills.add(new IntBillExtInfo(intBills.size() + 1, end, round(sum), details));
                // Adds the rounded period amount, so total equals the sum of the bill amounts.
                total = total.add(round(sum));
            }
            begin = end;
        }
        return Pair.of(total, intBills);
    }

    /** 计息起始日：起息日，未录入时取开始日期 */
    static Date startDate(DynamicObject bill) {
        return bill.getDate("interestdate") != null ? bill.getDate("interestdate") : bill.getDate("startdate");
    }

    /** 自基准日起每隔一个周期（**y**m**d）的日期，早于截止日为止，不含基准日 */
    static List<Date> cycleDates(Date base, String cycle, Date end) {
        List<Date> dates = new ArrayList<>();
        Date last = base;
        // Each date is computed from base with multiplier k rather than from the previous date.
        // The loop does not run if base, end or cycle is missing.
        for (int k = 1; base != null && end != null && cycle != null && !cycle.isEmpty(); k++) {
            Date date = TermHelper.getDateByBaseDate4ymd(cycle, base, k);
            // Stops on a null date, on a date that does not advance (which also ends a zero-length
            // cycle), or on reaching end.
            if (date == null || !date.after(last) || !date.before(end)) {
                break;
            }
            dates.add(date);
            last = date;
        }
        return dates;
    }

    /** 分录行按日期排序，无日期的行不计 */
    static List<DynamicObject> sortedRows(DynamicObject bill, String entry, String dateField) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            if (row.getDate(dateField) != null) {
                rows.add(row);
            }
        }
        // List.sort is stable, so rows with equal dates keep their entry order.
        rows.sort(Comparator.comparing(row -> row.getDate(dateField)));
        return rows;
    }

    /** 非工作日按规则调整；工作日或不调整的规则原样返回 */
    static Date adjustDate(Date date, String rule, DynamicObjectCollection calendars) {
        if (date == null || isWorkDay(date, calendars)) {
            return date;
        }
        if (ADJUST_PREVIOUS.equals(rule)) {
            return moveToWorkDay(date, -1, calendars);
        }
        if (ADJUST_NEXT.equals(rule) || ADJUST_MODIFIED_NEXT.equals(rule)) {
            Date next = moveToWorkDay(date, 1, calendars);
            // Compares only the month field of the next working day and the original date. For
            // example, a Saturday on the 31st rolls to the following Monday in a new month, so
            // modifiednext goes back to the previous working day instead.
            boolean crossMonth = field(next, Calendar.MONTH) != field(date, Calendar.MONTH);
            return ADJUST_MODIFIED_NEXT.equals(rule) && crossMonth ? moveToWorkDay(date, -1, calendars) : next;
        }
        return date;
    }

    /**
     * Starts from the neighbouring day, so the result always differs from the input date, then
     * steps by step until isWorkDay holds.
     */
    private static Date moveToWorkDay(Date date, int step, DynamicObjectCollection calendars) {
        Date day = DateUtils.getNextDay(date, step);
        while (!isWorkDay(day, calendars)) {
            day = DateUtils.getNextDay(day, step);
        }
        return day;
    }

    /** 回溯：自某日向前（负数）移动若干个工作日 */
    private static Date shiftWorkDays(Date date, int workDays, DynamicObjectCollection calendars) {
        Date day = date;
        // Zero leaves the date unchanged. For example, with no calendars, Monday shifted by -2
        // goes to Friday and then Thursday.
        for (int i = 0; i < Math.abs(workDays); i++) {
            day = moveToWorkDay(day, workDays < 0 ? -1 : 1, calendars);
        }
        return day;
    }

    /**
     * 工作日：每个工作日历都视为工作日；日历中列明的日期按其日期类型（1 工作日，2 休息日），未列明的周一至周五为工作日
     */
    private static boolean isWorkDay(Date date, DynamicObjectCollection calendars) {
        // A date is a working day only if every calendar agrees. Within one calendar, the last
        // entry listing the date decides. Dates no calendar lists, and the case with no calendars
        // at all, fall back to Monday to Friday.
        int dayOfWeek = field(date, Calendar.DAY_OF_WEEK);
        boolean weekday = dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY;
        for (DynamicObject row : calendars == null ? Collections.<DynamicObject>emptyList() : calendars) {
            Boolean listed = null;
            for (DynamicObject day : row.getDynamicObject("fbasedataid").getDynamicObjectCollection("entryentity")) {
                if (DateUtils.isSameDay(day.getDate("dateday"), date)) {
                    listed = "1".equals(day.getString("datetype"));
                }
            }
            if (!(listed == null ? weekday : listed)) {
                return false;
            }
        }
        // Reaching here with calendars present means all of them accepted the date.
        return calendars != null && !calendars.isEmpty() || weekday;
    }

    private static BigDecimal repaid(List<DynamicObject> caps, Date date) {
        BigDecimal repaid = BigDecimal.ZERO;
        for (DynamicObject cap : caps) {
            // Includes repayments dated exactly on the date.
            if (!cap.getDate("capdate").after(date)) {
                repaid = repaid.add(cap.getBigDecimal("capamount"));
            }
        }
        return repaid;
    }

    private static BigDecimal rateAt(DynamicObject bill, List<DynamicObject> resets, Date date) {
        // Starts from the bill's annual rate. Each reset dated on or before date replaces it, so
        // the latest applicable reset wins.
        BigDecimal rate = getYearRate(bill);
        for (DynamicObject reset : resets) {
            if (!reset.getDate("adjustdate").after(date)) {
                rate = reset.getBigDecimal("adjustrate");
            }
        }
        return rate;
    }

    /** 计息天数：实际天数，或30E/360下每月按30天 */
    private static int days(Date from, Date to, BasisEnum basis) {
        // In 30-day-month mode, day-of-month values above 30 count as 30. For example, Jan 31 to
        // Mar 1 gives 30 × 2 + 1 − 30 = 31.
        if (basis != null && basis.isThirtyDayMonth()) {
            return 360 * (field(to, Calendar.YEAR) - field(from, Calendar.YEAR)) + 30 * (field(to, Calendar.MONTH) - field(from, Calendar.MONTH))
                    + Math.min(field(to, Calendar.DAY_OF_MONTH), 30) - Math.min(field(from, Calendar.DAY_OF_MONTH), 30);
        }
        // Whole days between the truncated dates. Rounding absorbs a one-hour daylight-saving
        // difference.
        return (int) Math.round((DateUtils.truncateDate(to).getTime() - DateUtils.truncateDate(from).getTime()) / 86400000.0);
    }

    private static BigDecimal interest(BigDecimal principal, BigDecimal rate, int days, BigDecimal yearDay) {
        // For example, 1,000,000 × 3.65 × 30 / (100 × 365) = 3000, kept at 10 decimals with
        // HALF_UP.
        return principal.multiply(rate).multiply(new BigDecimal(days)).divide(HUNDRED.multiply(yearDay), 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal round(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static int field(Date date, int field) {
        // Uses the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }
}
