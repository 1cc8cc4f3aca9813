/*
 * Backs a list of exchange-rate gap analysis detail rows. When the form is opened with a
 * "titleStr" custom parameter, it adds one "section" column filter item per underscore-separated
 * title and installs a data provider that shows each row's raw section value as a generated name.
 * A click on the capcashflow or lncashflow link reloads that row and collects the bill types
 * mapped to its subject. It then builds one QFilter from the draft, org, currency, the analysis
 * object's filter, the section's date bounds and, for forex bill types, the trade direction, and
 * opens the matching draft-data list with that filter.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.Section;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 *	敞口分析-DRAFT-敞口分析明细-LIst
 */
public class ExRateGapAnalysisDetailList extends AbstractTmcListPlugin {

    /**
     * Only the "section" column gets extra combo items: with titleStr "A_B", two items are added,
     * each with the raw title as its value and the name from generateTitlesName as its label. A
     * missing or empty parameter leaves the combo as the parent built it.
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        if ("section".equals(args.getListFieldKey())) {
            String titleStr = (String) getView().getFormShowParameter().getCustomParam("titleStr");
            if (EmptyUtil.isEmpty(titleStr)) {
                return;
            }
            String[] titles = titleStr.split("_");
            for (String title : titles) {
                args.getComboItems().add(new ValueMapItem(null, title, new LocaleString(SectionCfgModel.generateTitlesName(title))));
            }
        }
    }

    /**
     * The custom provider is installed only when titleStr is present, so lists opened without it
     * show stored section values unchanged.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        String titleStr = (String) getView().getFormShowParameter().getCustomParam("titleStr");
        if (EmptyUtil.isNoEmpty(titleStr)) {
            args.setListDataProvider(new MyListDataProvider());
        }
    }

    /**
     * Loads a page through the parent, then overwrites each row's section value in place with its
     * display name before the page is returned.
     */
    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataList = super.getData(start, limit);
            // An empty page is returned as loaded.
            if (dataList.isEmpty()) {
                return dataList;
            }
            // The cache lives for one getData call, so a section value repeated on the same page
            // is converted only once; every call starts with a new cache.
            Map<String, String> cache = new HashMap<>(10);
            for (DynamicObject data : dataList) {
                // Rows whose entity has no section property are left untouched.
                if (!data.containsProperty("section")) {
                    continue;
                }
                String section = data.getString("section");
                if (cache.containsKey(section)) {
                    data.set("section", cache.get(section));
                } else {
                    String name = SectionCfgModel.generateTitlesName(section);
                    data.set("section", name);
                    cache.put(section, name);
                }
            }
            return dataList;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the two cash-flow columns are handled here; other links return after the parent's
        // handling, and setCancel on the handled ones suppresses the default link action.
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (!"capcashflow".equals(fieldName) && !"lncashflow".equals(fieldName)) {
            return;
        }
        args.setCancel(true);
        Object selectedId = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        // The row is re-queried by primary key rather than read from the list, so the draft,
        // section config and subject system come from stored data; a null result means the row no
        // longer exists and the user is asked to refresh.
        DynamicObject selectRow = QueryServiceHelper.queryOne("mrm_exrate_gap_detail", "srcbill.currentanalysisobj.filterconditionstr_tag,"
                + "srcbill.currentanalysisobj.draft,srcbill.currentanalysisobj.draft.draftcreatedate,srcbill.sectioncfg,srcbill.subjectsystem,sectionindex,subject,org,cashflowcurrency,gapamount",
            new QFilter("id", "=", selectedId).toArray());
        if (selectRow == null) {
            throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。", "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));
        }
        BigDecimal gapAmount = selectRow.getBigDecimal("gapamount");
        Object draftId = selectRow.get("srcbill.currentanalysisobj.draft");
        Date draftCreateDate = selectRow.getDate("srcbill.currentanalysisobj.draft.draftcreatedate");
        Object sectionCfgId = selectRow.get("srcbill.sectioncfg");
        int sectionIndex = selectRow.getInt("sectionindex");
        long subjectId = selectRow.getLong("subject");
        Object orgId = selectRow.get("org");
        Object currencyId = selectRow.get("cashflowcurrency");
        // Filled with the bill type numbers mapped to the row's subject and used below in the "in"
        // condition and the forex direction check.
        Set<String> billTypeSet = new HashSet<>(1);

        // 查询科目映射的表名

        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(selectRow.get("srcbill.subjectsystem"), "mrm_subject_system");
        // Only leaf entries whose subject id equals the row's subject contribute. Each non-empty
        // mapping_tag is parsed as a serialized FilterCondition, and every base-data id value of
        // its first filter row is taken as a bill type number. If no entry matches, the set stays
        // empty.
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (subjectId != subjectTreeEntryRow.getDynamicObject("subject").getLong("id")) {
                continue;
            }
            if (!subjectTreeEntryRow.getBoolean("isleaf")) {
                continue;
            }
            if (EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), FilterCondition.class);
                List<SimpleFilterRow> filterRows = condition.getFilterRow();
                SimpleFilterRow filterRow = filterRows.get(0);
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    String billType = (String) baseDataId.getValue();
                    billTypeSet.add(billType);
                }
            }
        }
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(sectionCfgId, "mrm_section_cfg");
        // The model receives the draft creation date along with the config; its sections supply
        // the date bounds used by the two connect methods.
        SectionCfgModel sectionCfgModel = new SectionCfgModel(sectionCfg, draftCreateDate);
        QFilter qFilter = new QFilter("exratedraft", "=", draftId).and("billtype.number", "in", billTypeSet).and("org", "=", orgId)
            .and("currency", "=", currencyId);
        // 分析对象配置的过滤条件
        String filterStr = selectRow.getString("srcbill.currentanalysisobj.filterconditionstr_tag");
        // The analysis object's stored filter string is turned into a filter on
        // mrm_exrate_draft_data; a null result adds no condition.
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            qFilter.and(schemaFilter);
        }
        // Any field other than capcashflow reaching this point is lncashflow, which filters on the
        // in-cash-flow entry dates.
        if ("capcashflow".equals(fieldName)) {
            connectCapCashFlowDateQFilter(sectionIndex, sectionCfgModel, qFilter);
        } else {
            connectInCashFlowDateQFilter(sectionIndex, sectionCfgModel, qFilter);
        }
        // 类型为：外汇现货、远期、掉期、期权，需要根据敞口金额是正负 来区分买卖
        if (billTypeSet.contains("tm_forex") || billTypeSet.contains("tm_forex_forward")
            || billTypeSet.contains("tm_forex_swaps") || billTypeSet.contains("tm_forex_options")) {
            // 敞口金额为正时排除卖出方向，否则排除买入方向
            QFilter forexDirectQFilter = gapAmount.compareTo(BigDecimal.ZERO) > 0 ? new QFilter("fxcurrencydirect", "!=",
                "sell") : new QFilter("fxcurrencydirect", "!=", "buy");
            // Zero is treated as non-positive: a gap of 1000 keeps rows whose direction is not
            // "sell", while a gap of 0 or -1000 keeps rows whose direction is not "buy".
            qFilter.and(forexDirectQFilter);
        }
        // 打开对应的草稿数据列表
        ListShowParameter param = ShowFormHelper.createShowListForm("capcashflow".equals(fieldName) ? "mrm_exrate_draft_data_ca"
            : "mrm_exrate_draft_data_in", true, 0, false);
        // The combined filter is passed as the list filter, so the opened list (the _ca form for
        // capcashflow, the _in form otherwise) shows only the matching draft rows, without a
        // title.
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(qFilter);
        param.setListFilterParameter(filterParameter);
        param.setShowTitle(false);
        getView().showForm(param);
    }

    /**
     * Adds the section's bounds on capcashflowentry.capdate to the caller's filter. The operators
     * follow the section's closed flags: a section closed on the left and open on the right, from
     * d1 to d2, gives capdate >= d1 and capdate < d2.
     */
    private void connectCapCashFlowDateQFilter(int sectionIndex, SectionCfgModel sectionCfgModel, QFilter qFilter) {
        Section section = sectionCfgModel.getSection(sectionIndex);
        Date leftDate = section.getLeftDate();
        Date rightDate = section.getRightDate();
        String leftDateCp = section.isLeftClosed() ? ">=" : ">";
        String rightDateCp = section.isRightClosed() ? "<=" : "<";
        QFilter capDateFilter;
        // A null right date marks an open-ended section. Rows qualify if they have a cap amount
        // and either no cap date or a cap date past the left bound, so amounts without a date fall
        // into this section.
        if (rightDate == null) {
            capDateFilter = QFilter.isNotNull("capcashflowentry.capamount").and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", leftDateCp, leftDate));
        } else {
            capDateFilter = new QFilter("capcashflowentry.capdate", leftDateCp, leftDate).and("capcashflowentry.capdate", rightDateCp, rightDate);
        }
        qFilter.and(capDateFilter);
    }

    /**
     * Works the same way as the cap version, but on incashflowtentry.indate and
     * incashflowtentry.inamount; the two methods differ only in these field names.
     */
    private void connectInCashFlowDateQFilter(int sectionIndex, SectionCfgModel sectionCfgModel, QFilter qFilter) {
        Section section = sectionCfgModel.getSection(sectionIndex);
        Date leftDate = section.getLeftDate();
        Date rightDate = section.getRightDate();
        String leftDateCp = section.isLeftClosed() ? ">=" : ">";
        String rightDateCp = section.isRightClosed() ? "<=" : "<";
        QFilter inDateFilter;
        // As in the cap version, an open-ended section also takes entries that have an in amount
        // but no in date.
        if (rightDate == null) {
            inDateFilter = QFilter.isNotNull("incashflowtentry.inamount").and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", leftDateCp, leftDate));
        } else {
            inDateFilter = new QFilter("incashflowtentry.indate", leftDateCp, leftDate).and("incashflowtentry.indate", rightDateCp, rightDate);
        }
        qFilter.and(inDateFilter);
    }

}
