/*
 * Opens the sensitivity analysis detail list in a new main tab. The list is filtered to the
 * current bill and its section count, the user's permitted and selected orgs, the chosen
 * currencies and reference rates, the subject type, non-zero changes, and an optional caller
 * filter. The gap analysis column titles are trimmed to the section count and passed along.
 */
package kd.tmc.mrm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 利率敏感性分析帮助类 </p>
 */
public class SensitivityAnalysisHelper {
    /**
     * Entity number of the detail list that is opened.
     */
    private static final String DETAIL = "mrm_sens_analysis_detail";

    /**
     * 打开本单据的敏感性分析明细列表：条件同报表及图表（组织、币种、参考利率、期限内的区间、业务数据类型、
     * 有利息变动），另加 filter（可为空）；期限内各区间的标题以"_"连接，作为参数 titleStr
     */
    public static void showExRateGapDetailList(IFormView view, QFilter filter) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(DETAIL, false);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("sensitivityanalysis", "=", bill.getPkValue()));
        int sectionCount = bill.getDynamicObjectCollection("entryentity").size();
        // Keeps only details whose sectionindex is below the number of entry rows. For example, 4
        // rows allow indices under 4.
        filters.add(new QFilter("sectionindex", "<", sectionCount));
        List<Long> orgIds = OrgHelper.getPermOrgIds(bill.getDynamicObject("orgview"), bill.getDynamicObjectCollection("orgs"),
                ((MulBasedataProp) model.getProperty("orgs")).getOrgFunc(), view.getFormShowParameter().getAppId(), "mrm_sensitivity");
        // A null result means no org restriction, so no org filter is added.
        if (orgIds != null) {
            filters.add(new QFilter("entryentity.draftdata.org", "in", orgIds));
        }
        // An empty currency or reference rate selection adds no filter, leaving that dimension
        // unrestricted.
        addIdFilter(filters, bill.getDynamicObjectCollection("currency"), "entryentity.entrycurrency");
        addIdFilter(filters, bill.getDynamicObjectCollection("referencerate"), "entryentity.draftdata.referencerate");
        String subjectType = bill.getString("subjecttypefilter");
        if (EmptyUtil.isNoEmpty(subjectType)) {
            filters.add(new QFilter("subjecttype", "=", subjectType));
        }
        // Hides details whose change amount is zero.
        filters.add(new QFilter("entryentity.changeamt", "!=", 0));
        if (filter != null) {
            filters.add(filter);
        }
        DynamicObject gapAnalysis = bill.getDynamicObject("gapanalysis");
        String titleStr = gapAnalysis == null ? null : gapAnalysis.getString("amtcolumntitles");
        if (EmptyUtil.isNoEmpty(titleStr)) {
            String[] titles = titleStr.split("_");
            // Keeps at most one title per section. For example, a_b_c_d_e with 3 sections becomes
            // a_b_c.
            parameter.setCustomParam("titleStr", String.join("_", Arrays.copyOf(titles, Math.min(sectionCount, titles.length))));
        }
        view.showForm(parameter);
    }

    private static void addIdFilter(List<QFilter> filters, DynamicObjectCollection rows, String field) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Uses the primary key of each selected base data row.
            ids.add(row.getDynamicObject("fbasedataid").getPkValue());
        }
        if (!ids.isEmpty()) {
            filters.add(new QFilter(field, "in", ids));
        }
    }
}
