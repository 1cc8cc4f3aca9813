/*
 * Supports the interest-rate repricing gap form; ExRateGapAnalysisHelper also calls the
 * getChangedProps overload that takes a reference list. Change detection compares each referenced
 * record's current modifytime, queried one record at a time, with the time the bill stored at
 * calculation. Chart preparation takes per-interval inflow and outflow from GapAnalysisModel,
 * derives the gap and cumulative gap, divides by the amount unit and caches the results on the
 * form show parameter. The detail list reuses the model's own filters.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;

/**
 * <p> 重定价缺口分析帮助类 </p>
 */
public class GapAnalysisHelper {
    /** 计算时记录了修改时间的引用：字段、实体、记录修改时间的字段 */
    private static final String[][] TIMED_PROPS = {{"forexquote", "md_forexquote", "forexquotetime"},
            {"subjectsystem", "mrm_subject_system", "subjectsystemtime"}, {"sectioncfg", "mrm_section_cfg", "sectioncfgtime"},
            {"currentanalysisobj", "mrm_analysisobj", "currentanalysisobjtime"}, {"draft", "mrm_rate_draft", "drafttime"}};

    /**
     * 计算后又被修改（或删除）的输入项的名称；预估分析对象的选择变了也算
     */
    public static List<String> getChangedProps(DynamicObject gapBill) {
        // Starts from the generic reference check, then adds the multi-select future analysis
        // objects.
        List<String> props = getChangedProps(gapBill, TIMED_PROPS);
        // Maps each calculated row's future object id to the time stored at calculation; rows
        // without an object map under null, and a duplicate id keeps the last row's time.
        Map<Object, Date> calcTimes = new HashMap<>();
        for (DynamicObject row : gapBill.getDynamicObjectCollection("entryentity")) {
            DynamicObject obj = row.getDynamicObject("e_futureanalysisobj");
            calcTimes.put(obj == null ? null : obj.getPkValue(), row.getDate("e_futureanalysisobjtime"));
        }
        // If the number of distinct calculated ids differs from the number of objects now
        // selected, the selection has already changed.
        boolean changed = calcTimes.size() != gapBill.getDynamicObjectCollection("futureanalysisobj").size();
        for (DynamicObject row : gapBill.getDynamicObjectCollection("futureanalysisobj")) {
            Object pk = row.getDynamicObject("fbasedataid").getPkValue();
            // Once changed is true, short-circuiting skips further modifytime queries; otherwise
            // each selected object needs a stored time equal to its current one.
            changed = changed || !calcTimes.containsKey(pk) || !sameTime(currentModifyTime("mrm_analysisobj", pk), calcTimes.get(pk));
        }
        // The field's name is added once, however many objects differ.
        if (changed) {
            props.add(displayName(gapBill, "futureanalysisobj"));
        }
        return props;
    }

    /**
     * 计算后又被修改（或删除）的引用的名称；timedProps 每项为：字段、实体、记录修改时间的字段
     */
    public static List<String> getChangedProps(DynamicObject bill, String[][] timedProps) {
        List<String> props = new ArrayList<>();
        for (String[] prop : timedProps) {
            DynamicObject ref = bill.getDynamicObject(prop[0]);
            // Only filled references are checked; an empty field is not reported even if a time
            // was stored for it.
            if (ref != null && !sameTime(currentModifyTime(prop[1], ref.getPkValue()), bill.getDate(prop[2]))) {
                props.add(displayName(bill, prop[0]));
            }
        }
        return props;
    }

    /**
     * 币种折算为报告币种的汇率（按外汇报价，结果记入 exRates）；无报价的货币对记入 tipPairs 并返回null
     */
    public static BigDecimal getExRate(DynamicObject forexQuote, DynamicObject currency, DynamicObject reportCurrency,
                                       Map<Long, BigDecimal> exRates, Set<String> tipPairs) {
        // No currency, or the report currency itself, needs no conversion: the rate is 1 and
        // nothing is cached. reportCurrency must be non-null.
        if (currency == null || currency.getPkValue().equals(reportCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        // Rates are cached per currency id in exRates. computeIfAbsent records nothing when the
        // function returns null, so a missing pair is looked up again on the next call; tipPairs
        // is a set, so the pair is listed once.
        return exRates.computeIfAbsent(currency.getLong("id"), k -> {
            String pair = currency.getString("number") + "/" + reportCurrency.getString("number");
            // getFxquote gives the quote's own direction; if it is the reverse of the pair, for
            // example quoted CNY/USD with sell price 0.14, the rate is 1/0.14 rounded half-up to
            // 19 decimals, about 7.142857.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            // A missing quote yields null, which callers must handle.
            if (info == null) {
                tipPairs.add(pair);
                return null;
            }
            // 正向报价取买入价，反向报价取卖出价的倒数
            return pair.equals(info.getFxquote()) ? info.getBuyPrice() : BigDecimal.ONE.divide(info.getSellPrice(), 19, RoundingMode.HALF_UP);
        });
    }

    private static Date currentModifyTime(String entity, Object pk) {
        // One query per call; a missing row returns epoch zero, so a deleted reference normally
        // differs from its stored time.
        DynamicObject row = QueryServiceHelper.queryOne(entity, "modifytime", new QFilter("id", "=", pk).toArray());
        return row == null ? new Date(0L) : row.getDate("modifytime");
    }

    private static boolean sameTime(Date a, Date b) {
        // Compares getTime values, not equals, so a Date and a java.sql.Timestamp holding the same
        // instant still match; two nulls match, one null does not.
        return a == null ? b == null : b != null && a.getTime() == b.getTime();
    }

    private static String displayName(DynamicObject bill, String key) {
        // The field's localized display name from the bill's metadata; the key must exist among
        // the entity's properties.
        return bill.getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue();
    }

    /**
     * 查询图表数据并按请求缓存到表单参数：各区间流入、流出、缺口、累计缺口及合计，已按金额单位折算
     */
    public static void queryAndCacheGapChartData(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        parameter.setCustomParam("currentRequestTraceId", RequestContext.get().getTraceId());
        DynamicObject bill = view.getModel().getDataEntity();
        String amtUnit = bill.getString("amtunit");
        GapAnalysisModel model = new GapAnalysisModel(bill.getPkValue(), parameter.getAppId());
        // An empty unit or a failed query sets EmptyChartData to YES and writes no arrays.
        if (EmptyUtil.isEmpty(amtUnit) || !model.queryResult(bill, parameter.getAppId())) {
            parameter.setCustomParam("EmptyChartData", "YES");
            return;
        }
        parameter.setCustomParam("EmptyChartData", "NO");
        // The unit string must be numeric; new BigDecimal throws on other text.
        BigDecimal unit = new BigDecimal(amtUnit);
        int n = model.getTitles().length;
        BigDecimal[] in = new BigDecimal[n];
        BigDecimal[] out = new BigDecimal[n];
        BigDecimal[] gap = new BigDecimal[n];
        BigDecimal[] sumGap = new BigDecimal[n];
        BigDecimal sumIn = BigDecimal.ZERO;
        BigDecimal sumOut = BigDecimal.ZERO;
        // Totals build up unscaled and are divided at each step: with unit 10000 and intervals of
        // 50000 in / 20000 out and 10000 in / 40000 out, the gaps are 3.00 and -3.00 and the
        // cumulative gaps 3.00 and 0.00.
        for (int i = 0; i < n; i++) {
            BigDecimal inAmt = nz(model.getInAmounts()[i]);
            BigDecimal outAmt = nz(model.getOutAmounts()[i]);
            sumIn = sumIn.add(inAmt);
            sumOut = sumOut.add(outAmt);
            in[i] = divide(inAmt, unit);
            out[i] = divide(outAmt, unit);
            gap[i] = divide(inAmt.subtract(outAmt), unit);
            sumGap[i] = divide(sumIn.subtract(sumOut), unit);
        }
        parameter.setCustomParam("inArr", in);
        parameter.setCustomParam("outArr", out);
        parameter.setCustomParam("arr", gap);
        parameter.setCustomParam("sumArr", sumGap);
        // Totals are divided once from unscaled sums, so they may differ by rounding from the sum
        // of the displayed interval values.
        parameter.setCustomParam("sumIn", divide(sumIn, unit));
        parameter.setCustomParam("sumOut", divide(sumOut, unit));
        parameter.setCustomParam("sum", divide(sumIn.subtract(sumOut), unit));
    }

    private static BigDecimal nz(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static BigDecimal divide(BigDecimal amount, BigDecimal unit) {
        // No null handling, unlike the exchange-rate helper's version; every caller here passes
        // values already passed through nz, or sums of them.
        return amount.divide(unit, 2, RoundingMode.HALF_UP);
    }

    /**
     * 打开本单据的缺口明细列表，条件同报表的过滤条件，另加 filter（可为空）
     */
    public static void showGapAnalysisDetail(IFormView view, QFilter filter) {
        DynamicObject bill = view.getModel().getDataEntity();
        ListShowParameter parameter = ShowFormHelper.createShowListForm("mrm_gap_analysis_detail", false);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // Filters come from GapAnalysisModel.getDetailFilters for this bill and app, the same
        // conditions the report uses; the caller's optional filter only narrows them.
        filters.addAll(Arrays.asList(GapAnalysisModel.getDetailFilters(bill.getPkValue(), bill, view.getFormShowParameter().getAppId())));
        if (filter != null) {
            filters.add(filter);
        }
        view.showForm(parameter);
    }
}
