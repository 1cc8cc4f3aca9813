/*
 * Serves the exchange-rate gap analysis form. It reports which inputs changed since calculation,
 * opens the detail list for the bill and its permitted organizations, and prepares chart data.
 * Per-interval figures for the selected currency come from ExRateGapAnalysisModel, and figures per
 * currency come from a query over detail rows. All figures are divided by the bill's amount unit
 * and stored as custom parameters on the form show parameter, tagged with the current request
 * trace id. The detail list and the chart share getDetailFilter, so both see the same detail rows.
 */
package kd.tmc.mrm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;

/**
 * <p> 汇率敞口分析帮助类 </p>
 */
public class ExRateGapAnalysisHelper {
    /**
     * BILL is passed for organization permission checks; DETAIL is both the list form opened and
     * the entity queried for per-currency sums.
     */
    private static final String BILL = "mrm_exrate_gap_analysis";
    private static final String DETAIL = "mrm_exrate_gap_detail";
    /** 计算时记录了修改时间的引用：字段、实体、记录修改时间的字段 */
    private static final String[][] TIMED_PROPS = {{"forexquote", "md_forexquote", "forexquotetime"},
            {"subjectsystem", "mrm_subject_system", "subjectsystemtime"}, {"sectioncfg", "mrm_section_cfg", "sectioncfgtime"},
            {"currentanalysisobj", "mrm_exrate_analysisobj", "currentanalysisobjtime"}, {"draft", "mrm_exrate_draft", "draftmodifytime"}};
    /**
     * Every key the chart path writes; all are reset to null at the start of each query, so a key
     * left null means this request produced no data for it.
     */
    private static final String[] CHART_PARAMS = {"inArr", "outArr", "arr", "sumArr", "currencyNumbers", "MultiCurInArr",
            "MultiCurOutArr", "MultiCurArr", "data"};
    /** 多币种图单独列出的币种数，其余合为“其他” */
    private static final int MAX_CURRENCY_COUNT = 5;

    /**
     * 计算后又被修改（或删除）的输入项的名称
     */
    public static List<String> getExRateGapChangedProps(DynamicObject bill) {
        // Uses the generic check with this form's reference list only; the rate form's extra check
        // on future analysis objects does not apply here.
        return GapAnalysisHelper.getChangedProps(bill, TIMED_PROPS);
    }

    /**
     * 打开本单据的敞口明细列表：本单据、单据所选组织范围内，另加 filter
     */
    public static void showExRateGapDetailList(IFormView view, QFilter filter) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(DETAIL, false);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // The bill and organization filter is always added; the caller's optional filter can only
        // narrow it.
        filters.add(getDetailFilter(view));
        if (filter != null) {
            filters.add(filter);
        }
        parameter.setCustomParam("titleStr", view.getModel().getDataEntity().getString("amtcolumntitles"));
        view.showForm(parameter);
    }

    /**
     * 本单据的明细，限单据的组织视图、所选组织及权限组织
     */
    private static QFilter getDetailFilter(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        // Matches every detail row of this bill; when getOrgIds returns null no organization
        // clause is added.
        QFilter filter = new QFilter("srcbill", "=", bill.getPkValue());
        List<Long> orgIds = getOrgIds(view);
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        return filter;
    }

    private static List<Long> getOrgIds(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        // The organization function is read from the orgs field's metadata; OrgHelper combines it
        // with the org view, the selected orgs, the app id and BILL.
        String orgFunc = ((MulBasedataProp) view.getModel().getProperty("orgs")).getOrgFunc();
        return OrgHelper.getPermOrgIds(bill.getDynamicObject("orgview"), bill.getDynamicObjectCollection("orgs"), orgFunc,
                view.getFormShowParameter().getAppId(), BILL);
    }

    /**
     * 查询图表数据并按请求缓存到表单参数（已按金额单位折算）：所选币种各区间的流入、流出、净敞口、累计净敞口；
     * 各币种的流入、流出、净敞口（按净敞口绝对值排序，超出部分合为“其他”）及数据表格的行。没有数据的不缓存。
     */
    public static void queryAndCacheExRateGapChartData(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        // The trace id marks which request the cached chart data belongs to.
        parameter.setCustomParam("currentRequestTraceId", RequestContext.get().getTraceId());
        // Keys are cleared before any early return, so data from an earlier request never
        // survives.
        for (String key : CHART_PARAMS) {
            parameter.setCustomParam(key, null);
        }
        DynamicObject bill = view.getModel().getDataEntity();
        // Without an amount unit nothing is computed and every chart key stays null.
        if (EmptyUtil.isEmpty(bill.getString("amtunit"))) {
            return;
        }
        // The unit string must be numeric, such as "10000"; new BigDecimal throws on other text.
        BigDecimal unit = new BigDecimal(bill.getString("amtunit"));
        List<Long> orgIds = getOrgIds(view);
        DynamicObject currency = bill.getDynamicObject("currency");
        ExRateGapAnalysisModel model = new ExRateGapAnalysisModel(bill.getPkValue());
        // The per-interval arrays need a selected currency and a successful query; otherwise only
        // the per-currency data is cached.
        if (currency != null && model.queryResult(Collections.singleton(currency.getLong("id")), orgIds, bill.getPkValue())) {
            int n = model.getTitles().length;
            // Net amounts from the model's total row, which must hold at least as many entries as
            // there are titles, one per interval.
            BigDecimal[] net = model.getResultData().get(ExRateGapAnalysisModel.TOTAL_ENTRY_ROW_ID);
            BigDecimal[] in = new BigDecimal[n];
            BigDecimal[] out = new BigDecimal[n];
            BigDecimal[] arr = new BigDecimal[n];
            BigDecimal[] sumArr = new BigDecimal[n];
            BigDecimal sum = BigDecimal.ZERO;
            // The running sum is kept unscaled and divided at each step, so rounding does not
            // build up: with nets 1234 and 1234 and unit 1000, arr is 1.23, 1.23 and sumArr is
            // 1.23, 2.47.
            for (int i = 0; i < n; i++) {
                sum = sum.add(nz(net[i]));
                in[i] = divide(model.getInAmounts()[i], unit);
                out[i] = divide(model.getOutAmounts()[i], unit);
                arr[i] = divide(net[i], unit);
                sumArr[i] = divide(sum, unit);
            }
            parameter.setCustomParam("inArr", in);
            parameter.setCustomParam("outArr", out);
            parameter.setCustomParam("arr", arr);
            parameter.setCustomParam("sumArr", sumArr);
        }
        // Runs even when the per-interval part was skipped, using the same filter as the detail
        // list.
        cacheCurrencyData(parameter, getDetailFilter(view), unit);
    }

    /**
     * 各币种的流入、流出、净敞口：多币种柱图及数据表格
     */
    private static void cacheCurrencyData(FormShowParameter parameter, QFilter filter, BigDecimal unit) {
        // 币种编码 → 流入、流出、净敞口
        Map<String, BigDecimal[]> amounts = new LinkedHashMap<>();
        // Groups detail rows by cash-flow currency number, keeping the order in which each
        // currency first appears.
        for (DynamicObject detail : QueryServiceHelper.query(DETAIL, "cashflowcurrency.number currencynumber,direct,gapamount", filter.toArray())) {
            // Slot 0 holds inflow, slot 1 outflow and slot 2 net.
            BigDecimal[] sums = amounts.computeIfAbsent(detail.getString("currencynumber"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            BigDecimal amount = nz(detail.getBigDecimal("gapamount"));
            // Any direction other than out, including null, counts as inflow.
            int index = "out".equals(detail.getString("direct")) ? 1 : 0;
            sums[index] = sums[index].add(amount);
            // Net is the plain sum of both directions, so any sign difference between inflow and
            // outflow must already be in gapamount.
            sums[2] = sums[2].add(amount);
        }
        // No detail rows: nothing is cached and the per-currency keys stay null.
        if (amounts.isEmpty()) {
            return;
        }
        List<Map.Entry<String, BigDecimal[]>> ranked = new ArrayList<>(amounts.entrySet());
        // Largest absolute net first; nets -900, 500 and 700 rank as -900, 700, 500.
        ranked.sort((a, b) -> b.getValue()[2].abs().compareTo(a.getValue()[2].abs()));
        List<String> currencyNumbers = new ArrayList<>();
        List<BigDecimal[]> bars = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, BigDecimal[]> entry : ranked) {
            // The top five currencies each get their own bar. Bars hold copies, so only the copy
            // at index five takes in later currencies while amounts keeps each currency's own
            // sums.
            if (currencyNumbers.size() < MAX_CURRENCY_COUNT) {
                currencyNumbers.add(entry.getKey());
                bars.add(entry.getValue().clone());
            } else if (currencyNumbers.size() == MAX_CURRENCY_COUNT) {
                currencyNumbers.add(ResManager.loadKDString("其他", "ExRateGapMultiCurHistogramQingAnalysisPlugin_7", "tmc-mrm-report"));
                bars.add(entry.getValue().clone());
            } else {
                // Each later currency adds all three of its slots into the "other" bar.
                BigDecimal[] other = bars.get(MAX_CURRENCY_COUNT);
                for (int i = 0; i < other.length; i++) {
                    other[i] = other[i].add(entry.getValue()[i]);
                }
            }
            // Every currency gets its own table row in ranked order, including those folded into
            // "other".
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("currency", entry.getKey());
            row.put("inamount", divide(entry.getValue()[0], unit));
            row.put("outamount", divide(entry.getValue()[1], unit));
            row.put("netamount", divide(entry.getValue()[2], unit));
            rows.add(row);
        }
        // Each key takes one slot (inflow, outflow or net) across all bars, divided by the unit.
        String[] keys = {"MultiCurInArr", "MultiCurOutArr", "MultiCurArr"};
        for (int i = 0; i < keys.length; i++) {
            BigDecimal[] values = new BigDecimal[bars.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = divide(bars.get(j)[i], unit);
            }
            parameter.setCustomParam(keys[i], values);
        }
        parameter.setCustomParam("currencyNumbers", currencyNumbers);
        parameter.setCustomParam("data", rows.toArray(new Map[0]));
    }

    private static BigDecimal nz(BigDecimal amount) {
        return amount == null ? BigDecimal.ZERO : amount;
    }

    private static BigDecimal divide(BigDecimal amount, BigDecimal unit) {
        // Null counts as zero, and results keep two decimals, rounded half-up; a zero unit makes
        // divide throw ArithmeticException.
        return nz(amount).divide(unit, 2, RoundingMode.HALF_UP);
    }
}
