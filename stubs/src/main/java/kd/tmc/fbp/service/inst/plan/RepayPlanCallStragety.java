// Stand-in for the treasury library's repayment-plan engine: the principal schedule of a loan by its
// repayment way, its stage plan (cycle and stages) and, for equal instalments, its rate.
package kd.tmc.fbp.service.inst.plan;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanRequest;

public class RepayPlanCallStragety {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Irregular principal (bqhb*) is repaid in one sum at expiry; periodic principal (dqhb*) by the
     * plan's stages, or in equal parts each cycle when it has none; equal principal (debj) and equal
     * principal with equal interest (dbdx) in equal parts each cycle; equal instalments (debx) as an
     * annuity at the rate; custom repayment (zdyhk) gives no plan, the user enters the rows.
     */
    public List<PlanCallResult> callPlan(RepayPlanRequest request) {
        List<PlanCallResult> plans = new ArrayList<>();
        BigDecimal amount = request.getLoanAmount();
        Date expire = request.getExpiredate();
        if (amount == null || expire == null || request.getRepayWay() == RepaymentWayEnum.zdyhk) {
            return plans;
        }
        DynamicObject scheme = request.getRepayScheme();
        switch (request.getRepayWay()) {
            case bqhblsbq:
            case bqhbdqhx:
                plans.add(new PlanCallResult(expire, amount));
                return plans;
            case dqhblsbq:
            case dqhbdqhx:
                if (scheme != null && !scheme.getDynamicObjectCollection("entryentity").isEmpty()) {
                    return stagePlan(request, scheme.getDynamicObjectCollection("entryentity"));
                }
                return equalPrincipal(amount, periodDates(request));
            case debx:
                return annuity(request, periodDates(request));
            default:
                return equalPrincipal(amount, periodDates(request));
        }
    }

    /** The cycle ends from the loan date, the last one at expiry. */
    private static List<Date> periodDates(RepayPlanRequest request) {
        List<Date> dates = new ArrayList<>();
        String cycle = request.getRepayScheme() == null ? null : request.getRepayScheme().getString("cycle");
        Date last = request.getLoanDate();
        for (int k = 1; cycle != null && !cycle.isEmpty() && last != null; k++) {
            Date d = TermHelper.getDateByBaseDate4ymd(cycle, request.getLoanDate(), k);
            if (d == null || !d.after(last) || !d.before(request.getExpiredate())) {
                break;
            }
            dates.add(d);
            last = d;
        }
        dates.add(request.getExpiredate());
        return dates;
    }

    private static List<PlanCallResult> stagePlan(RepayPlanRequest request, DynamicObjectCollection stages) {
        List<PlanCallResult> plans = new ArrayList<>();
        BigDecimal left = request.getLoanAmount();
        for (int i = 0; i < stages.size(); i++) {
            DynamicObject stage = stages.get(i);
            Date d = TermHelper.getDateByBaseDate4ymd(stage.getString("term"), request.getLoanDate());
            if (d == null || d.after(request.getExpiredate())) {
                d = request.getExpiredate();
            }
            BigDecimal part = i == stages.size() - 1 ? left
                    : request.getLoanAmount().multiply(stage.getBigDecimal("ratio")).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            plans.add(new PlanCallResult(d, part));
            left = left.subtract(part);
        }
        return plans;
    }

    private static List<PlanCallResult> equalPrincipal(BigDecimal amount, List<Date> dates) {
        List<PlanCallResult> plans = new ArrayList<>();
        BigDecimal part = amount.divide(new BigDecimal(dates.size()), 2, RoundingMode.HALF_UP);
        BigDecimal left = amount;
        for (int i = 0; i < dates.size(); i++) {
            BigDecimal p = i == dates.size() - 1 ? left : part;
            plans.add(new PlanCallResult(dates.get(i), p));
            left = left.subtract(p);
        }
        return plans;
    }

    /** Instalment A = P r / (1 - (1 + r)^-n), r the rate of one cycle; principal = A - balance x r. */
    private static List<PlanCallResult> annuity(RepayPlanRequest request, List<Date> dates) {
        BigDecimal r = cycleRate(request);
        BigDecimal amount = request.getLoanAmount();
        if (r.signum() == 0) {
            return equalPrincipal(amount, dates);
        }
        MathContext mc = MathContext.DECIMAL64;
        BigDecimal discount = BigDecimal.ONE.divide(BigDecimal.ONE.add(r).pow(dates.size(), mc), mc);
        BigDecimal instalment = amount.multiply(r, mc).divide(BigDecimal.ONE.subtract(discount), mc);
        List<PlanCallResult> plans = new ArrayList<>();
        BigDecimal left = amount;
        for (int i = 0; i < dates.size(); i++) {
            BigDecimal p = i == dates.size() - 1 ? left
                    : instalment.subtract(left.multiply(r, mc)).setScale(2, RoundingMode.HALF_UP);
            plans.add(new PlanCallResult(dates.get(i), p));
            left = left.subtract(p);
        }
        return plans;
    }

    /** The annual rate in percent over one cycle: years and months as twelfths, days over 365. */
    private static BigDecimal cycleRate(RepayPlanRequest request) {
        BigDecimal rate = request.getRate();
        Matcher m = TermHelper.getMatcher(request.getRepayScheme() == null ? null : request.getRepayScheme().getString("cycle"));
        if (rate == null || !m.matches()) {
            return BigDecimal.ZERO;
        }
        BigDecimal months = new BigDecimal(12 * num(m.group(1)) + num(m.group(2)));
        return rate.multiply(months).divide(new BigDecimal(1200), MathContext.DECIMAL64)
                .add(rate.multiply(new BigDecimal(num(m.group(3)))).divide(new BigDecimal(36500), MathContext.DECIMAL64));
    }

    private static int num(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }
}
