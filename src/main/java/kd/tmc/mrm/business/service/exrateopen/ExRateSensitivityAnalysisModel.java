package kd.tmc.mrm.business.service.exrateopen;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 汇率敏感性分析区间模型 </p>
 * The stored results (mrm_exrate_sens_detail) of an FX sensitivity bill for one foreign currency,
 * summed per gap section and direction (in, out): the current exposure in the base currency and
 * the balance and P&L of each scenario. The section titles are those the bill was computed with.
 */
public class ExRateSensitivityAnalysisModel {
    private static final String DETAIL = "mrm_exrate_sens_detail";

    private final Object srcBillId;
    private final String[] titles;

    public ExRateSensitivityAnalysisModel(Object srcBillId, Object currencyId) {
        this.srcBillId = srcBillId;
        DynamicObject bill = QueryServiceHelper.queryOne("mrm_exrate_sensitivity", "amtcolumntitles",
                new QFilter("id", "=", srcBillId).toArray());
        String titleStr = bill == null ? null : bill.getString("amtcolumntitles");
        // Titles are empty when the bill is missing or was never computed.
        this.titles = EmptyUtil.isEmpty(titleStr) ? new String[0] : titleStr.split("_");
    }

    /**
     * 按区间、方向汇总币种的敞口、各情景余额及损益；orgIds为null时不限组织
     */
    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        QFilter filter = new QFilter("srcbillid", "=", srcBillId).and("cashflowcurrency", "=", currencyId)
                .and("inorout", "in", new String[]{"in", "out"});
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        DataSet ds = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel", DETAIL,
                "sectionIndex,inOrOut,reportGapAmount,balance1,pl1,balance2,pl2,balance3,pl3,balance4,pl4,balance5,pl5",
                filter.toArray(), "sectionIndex");
        GroupbyDataSet grouped = ds.groupBy(new String[]{"sectionIndex", "inOrOut"}).sum("reportGapAmount");
        // These are the five balance/P&L pairs that the save service fills.
        for (int i = 1; i <= 5; i++) {
            grouped.sum("balance" + i).sum("pl" + i);
        }
        return grouped.finish();
    }

    public String[] getTitles() {
        return titles;
    }
}
