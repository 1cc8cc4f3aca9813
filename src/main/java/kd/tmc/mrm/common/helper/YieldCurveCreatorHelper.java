/*
 * Builds a yield curve's zero-rate term structure by bootstrapping the selected instruments,
 * shortest term first. Each instrument's discount factor is computed using the zero rates already
 * derived for shorter terms. The chart methods map each term to a date from a reference date and
 * interpolate linearly by days. They can also shift values by scenario sections in basis points.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.TermUtils;

/**
 * 收益率曲线生成帮助类：由曲线的金融工具及其报价剥离出零息利率期限结构，并按日期插值取图表数值
 */
public class YieldCurveCreatorHelper {
    /**
     * Scale of stored zero rates and of interpolated intermediate values.
     */
    private static final int NODE_SCALE = 6;
    /**
     * Scale of the values returned to the chart.
     */
    private static final int Y_SCALE = 4;
    private static final double DAYS_OF_YEAR = 365d;
    private static final long MILLIS_OF_DAY = 86400000L;

    /**
     * 生成期限结构分录structentry（期限、零息利率%）。用于生成曲线的金融工具按期限由短到长：
     * 一年以内的报价为单利，DF = 1/(1+r·t)；一年以上为按年付息的平价债券，付息日自到期日按年倒推，
     * DF(T) = (1 - r·Σ τk·DF(tk)) / (1+r)，其中DF(tk)取已剥离的曲线。零息利率为年复利 DF^(-1/T) - 1。
     */
    public static void generateStructEntry(DynamicObject yieldline) {
        List<DynamicObject> tools = new ArrayList<>();
        for (DynamicObject row : yieldline.getDynamicObjectCollection("fintoolentry")) {
            // Only instruments flagged for the curve and with a term that parses to a positive
            // length are used.
            if (row.getBoolean("isforcurve_fin") && yearFraction(row.getString("term_fin")) > 0) {
                tools.add(row);
            }
        }
        // The sort is ascending by term, so every coupon date of a longer instrument can read
        // nodes already bootstrapped.
        tools.sort(Comparator.comparingDouble(row -> yearFraction(row.getString("term_fin"))));
        List<double[]> nodes = new ArrayList<>(tools.size());
        DynamicObjectCollection structEntry = yieldline.getDynamicObjectCollection("structentry");
        // The structure is rebuilt from scratch on each call.
        structEntry.clear();
        for (DynamicObject tool : tools) {
            double t = yearFraction(tool.getString("term_fin"));
            // The quote is a percentage, e.g. 2 becomes 0.02.
            double r = tool.getBigDecimal("quote_fin").doubleValue() / 100;
            double df;
            if (t <= 1) {
                // For example, r = 0.02 and t = 0.5 give df = 1 / 1.01. The zero rate is then
                // 1.01² − 1 = 2.01%.
                df = 1 / (1 + r * t);
            } else {
                double coupons = 0;
                // Coupon times are t − 1, t − 2, … down to above zero. The earliest coupon may be
                // a stub, e.g. t = 2.5 gives s = 1.5 with accrual 1 and s = 0.5 with accrual 0.5.
                // Each coupon is discounted at the interpolated zero rate with annual compounding.
                for (double s = t - 1; s > 0; s -= 1) {
                    coupons += Math.min(s, 1) * Math.pow(1 + zeroAt(nodes, s, r), -s);
                }
                // Solves for DF(T) so that the par bond prices at 1, given the discounted earlier
                // coupons and the final payment of 1 + r.
                df = (1 - r * coupons) / (1 + r);
            }
            // Converts the discount factor into an annually compounded zero rate.
            double zero = Math.pow(df, -1 / t) - 1;
            nodes.add(new double[]{t, zero});
            DynamicObject row = structEntry.addNew();
            row.set("term_struct", tool.getString("term_fin"));
            // Stored as a percentage rounded to 6 decimals.
            row.set("zerorate_struct", BigDecimal.valueOf(zero * 100).setScale(NODE_SCALE, RoundingMode.HALF_UP));
        }
    }

    /**
     * 各横轴日期的基准零息利率(%)：期限结构各节点日期 = 参考日 + 期限，节点之间按天数线性插值，两端之外取端点值。
     * dateList、result 为空时在此填入节点日期及其利率，随后的调用沿用。
     */
    public static List<BigDecimal> chart_getY(List<Date> xDateList, DynamicObject yieldline, Date referDate,
                                              List<Date> dateList, Map<Date, BigDecimal> result) {
        // The cache is filled only when dateList is empty. Later calls must pass the same dateList
        // and result for the same curve and reference date. Term structure rows are assumed to be
        // in ascending date order, which is how generateStructEntry writes them.
        if (dateList.isEmpty()) {
            for (DynamicObject row : yieldline.getDynamicObjectCollection("structentry")) {
                Date date = TermUtils.getDateByTerm(row.getString("term_struct"), referDate);
                dateList.add(date);
                result.put(date, row.getBigDecimal("zerorate_struct"));
            }
        }
        List<BigDecimal> yList = new ArrayList<>(xDateList.size());
        for (Date x : xDateList) {
            // Each interpolated value is rounded to 4 decimals for the chart.
            yList.add(interpolate(x, dateList, result).setScale(Y_SCALE, RoundingMode.HALF_UP));
        }
        return yList;
    }

    /**
     * 情景设置后的零息利率(%)：基准值落在第k个区间段（起止日期sectionDates[k]，止日为空即+∞；
     * 端点是否包含sectionIncl[k]）时，按该段方向升降其基点数/100个百分点。
     */
    public static List<BigDecimal> chart_getOffsetY(List<Date> xDateList, DynamicObject yieldline, Date referDate,
                                                    List<Date> dateList, Map<Date, BigDecimal> result,
                                                    DynamicObjectCollection sectionEntry, Date[][] sectionDates, boolean[][] sectionIncl) {
        List<BigDecimal> yList = chart_getY(xDateList, yieldline, referDate, dateList, result);
        for (int i = 0; i < yList.size(); i++) {
            // The first section that matches is used. Dates outside every section keep their base
            // value.
            int k = sectionOf(xDateList.get(i), sectionDates, sectionIncl);
            if (k >= 0) {
                DynamicObject section = sectionEntry.get(k);
                // Basis points become percentage points, e.g. 25 becomes 0.25.
                BigDecimal offset = section.getBigDecimal("e_bp4").movePointLeft(2);
                // Any direction other than up lowers the value.
                yList.set(i, "up".equals(section.getString("e_upordown4")) ? yList.get(i).add(offset) : yList.get(i).subtract(offset));
            }
        }
        return yList;
    }

    private static int sectionOf(Date x, Date[][] sectionDates, boolean[][] sectionIncl) {
        for (int k = 0; k < sectionDates.length; k++) {
            int start = x.compareTo(sectionDates[k][0]);
            Date end = sectionDates[k][1];
            // The start date must be present. Equality counts only when that endpoint is marked
            // inclusive.
            boolean afterStart = start > 0 || start == 0 && sectionIncl[k][0];
            boolean beforeEnd = end == null || x.before(end) || x.equals(end) && sectionIncl[k][1];
            if (afterStart && beforeEnd) {
                return k;
            }
        }
        return -1;
    }

    private static BigDecimal interpolate(Date x, List<Date> dateList, Map<Date, BigDecimal> result) {
        if (dateList.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Dates on or before the first node take the first node's value.
        if (!x.after(dateList.get(0))) {
            return result.get(dateList.get(0));
        }
        for (int i = 1; i < dateList.size(); i++) {
            Date right = dateList.get(i);
            if (!x.after(right)) {
                Date left = dateList.get(i - 1);
                BigDecimal leftRate = result.get(left);
                // Linear by whole days. For example, 2.0% at the left node, 3.0% 100 days later,
                // and x 25 days after left give 2.0 + 1.0 × 25 / 100 = 2.25.
                BigDecimal slope = result.get(right).subtract(leftRate).multiply(BigDecimal.valueOf(days(left, x)));
                return leftRate.add(slope.divide(BigDecimal.valueOf(days(left, right)), NODE_SCALE, RoundingMode.HALF_UP));
            }
        }
        // Dates after the last node take the last node's value.
        return result.get(dateList.get(dateList.size() - 1));
    }

    private static long days(Date from, Date to) {
        // Rounds to whole days, so an hour of daylight-saving difference does not change the
        // count.
        return Math.round((to.getTime() - from.getTime()) / (double) MILLIS_OF_DAY);
    }

    /** 已剥离节点上按期限线性插值的零息利率（小数），两端之外取端点值；尚无节点时取平价利率 */
    private static double zeroAt(List<double[]> nodes, double t, double parRate) {
        if (nodes.isEmpty()) {
            // Before any node exists, e.g. when the shortest instrument is over one year, coupons
            // are discounted at the par rate itself.
            return parRate;
        }
        if (t <= nodes.get(0)[0]) {
            return nodes.get(0)[1];
        }
        for (int i = 1; i < nodes.size(); i++) {
            double[] left = nodes.get(i - 1);
            double[] right = nodes.get(i);
            if (t <= right[0]) {
                // Linear in term between the neighbouring nodes that bracket t.
                return left[1] + (right[1] - left[1]) * (t - left[0]) / (right[0] - left[0]);
            }
        }
        return nodes.get(nodes.size() - 1)[1];
    }

    /** 期限**y**m**d折算的年数：年 + 月/12 + 日/365 */
    private static double yearFraction(String term) {
        Matcher m = TermHelper.getMatcher(term);
        if (!m.matches()) {
            return 0;
        }
        // For example, 1y6m gives 1 + 6/12 = 1.5. A term the matcher rejects gives 0, which
        // generateStructEntry then excludes.
        return number(m.group(1)) + number(m.group(2)) / 12 + number(m.group(3)) / DAYS_OF_YEAR;
    }

    private static double number(String group) {
        // A group that is absent in the term counts as 0.
        return group == null ? 0 : Double.parseDouble(group);
    }
}
