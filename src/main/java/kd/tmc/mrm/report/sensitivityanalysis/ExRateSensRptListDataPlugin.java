package kd.tmc.mrm.report.sensitivityanalysis;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p> 汇率业务分析明细报表取数插件 </p>
 * The rows that the save of an FX sensitivity bill stored (mrm_exrate_sens_detail) for one org and
 * foreign currency, per direction (in, out, sum) and gap section: the section, the foreign-currency
 * exposure, the current balance and the balance and P&L of the chosen scenario (1 to 5).
 */
public class ExRateSensRptListDataPlugin extends AbstractReportListDataPlugin {
    private static final String DETAIL = "mrm_exrate_sens_detail";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 情景序号
        int scenario = Integer.parseInt(String.valueOf(customParam.get("scenario")));
        QFilter filter = new QFilter("srcbillid", QCP.equals, customParam.get("srcbillid"))
                .and("org", QCP.equals, customParam.get("org"))
                .and("cashflowcurrency", QCP.equals, customParam.get("currency"));
        // balanceN and plN are aliased to balance and pl so the report columns stay the same for
        // every scenario. For example, scenario 3 reads balance3 and pl3. Rows are sorted by
        // direction, then by section order.
        return QueryServiceHelper.queryDataSet("ExRateSensRptListDataPlugin", DETAIL,
                "inOrOut,section,gapAmount,reportGapAmount,balance" + scenario + " as balance,pl" + scenario + " as pl",
                filter.toArray(), "inOrOut,sectionIndex");
    }
}
