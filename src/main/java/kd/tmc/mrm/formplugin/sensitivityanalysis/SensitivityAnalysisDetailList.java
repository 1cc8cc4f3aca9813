/*
 * Drives the list of sensitivity-analysis detail entries and shapes it from the opening form's
 * state. It narrows the bill-type filter F7 to rate bill types. When the parent's scenario type is
 * "1", it drops the before and after amount columns. A "titleStr" custom parameter, holding titles
 * joined by "_", feeds both the section filter combo and a replacement data provider, so raw
 * section values show as generated names. Hyperlink clicks reload the clicked detail and open its
 * source bill, or its draft or predicted data, read-only in a new tab.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

/**
 * @Description 利率敞口敏感性分析详情列表
 */
public class SensitivityAnalysisDetailList extends AbstractTmcListPlugin implements BeforeFilterF7SelectListener {
    /**
     * Hooks this plugin into the filter container so beforeF7Select is called when a filter field
     * opens its F7 picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // Only the bill-type name filter is narrowed, by adding a "number in" condition over the
        // RateBillTypeEnum values; all other filter F7s keep their default choices.
        if ("draftdata.billtype.name".equals(fieldName)) {
            List<QFilter> qfilters = event.getQfilters();
            qfilters.add(new QFilter("number", "in", RateBillTypeEnum.getValues()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // With no parent view there is no scenario type to read, so every column is kept.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        //场景类型为1时，隐藏变动前、变动后金额列
        if ("1".equals(parentView.getModel().getValue("scenariotype"))) {
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterator = columns.iterator();
            // Removal goes through the iterator, not the list, so dropping columns while walking
            // them does not throw ConcurrentModificationException.
            while (iterator.hasNext()){
                IListColumn column = iterator.next();
                String fieldName = column.getListFieldKey();
                if("beforeamount".equals(fieldName) || "afteramount".equals(fieldName)){
                    iterator.remove();
                }
            }
            // Hands the trimmed list back so the removed columns are not created.
            args.setListColumns(columns);
        }
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // The section column gets one combo item per title in titleStr: "A_B" yields two items,
        // each built from the raw title with its generateTitlesName result as the label. This
        // matches the names MyListDataProvider writes into the rows.
        if ("section".equals(args.getListFieldKey())) {
            String titleStr = (String) getView().getFormShowParameter().getCustomParam("titleStr");
            // Without titleStr the section combo keeps its default items.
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
     * 列表超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the list's default hyperlink handling so only the forms opened below appear.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillListHyperLinkClickEvent e = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent());
        ListSelectedRow currentRow = e.getCurrentRow();
        //点击单据编号看数据源
        if ("draftdata_bizbillno".equals(fieldName)) {
            // Reloads the detail by the clicked row's key instead of trusting list data; a null
            // result means the record is gone since the list loaded, so the user is told to
            // refresh.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("mrm_sens_analysis_detail", "datatype,draftdata.id,draftdata.sourcebillid,draftdata.billtype",
                    new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());
            if (obj == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
                        "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));
            }
            // The clicked line is an entry row, so it is matched by entry primary key; if none
            // matches, nothing opens.
            DynamicObject entryRow = obj.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getPkValue().equals(currentRow.getEntryPrimaryKeyValue())).findFirst().orElse(null);
            if (entryRow == null) {
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // FUTURE rows open the predicted-rate data record by its draft id. Other rows open the
            // original business bill, using the draft's source bill id as key and its bill type
            // number as the form id.
            if (AnalysisObjTypeEnum.FUTURE.getValue().equals(entryRow.get("datatype"))) {
                showParameter.setPkId(entryRow.get("draftdata.id"));
                showParameter.setFormId("mrm_rate_predict_data");
            } else {
                Object sourceBillId = entryRow.get("draftdata.sourcebillid");
                String billType = entryRow.getDynamicObject("draftdata.billtype").getString("number");
                showParameter.setPkId(sourceBillId);
                showParameter.setFormId(billType);
            }
            getView().showForm(showParameter);
        }
        //点击查看草稿数据
        if ("viewdraftdata".equals(fieldName)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("mrm_sens_analysis_detail", "draftdata.id,entryentity.datatype",
                    new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());
            if (obj == null) {
                throw new KDBizException(ResManager.loadKDString("列表数据已发生变化，请先刷新列表，再进行操作。",
                        "ExRateGapAnalysisDetailList_0", "tmc-mrm-formplugin"));
            }
            DynamicObject entryRow = obj.getDynamicObjectCollection("entryentity").stream().filter(row -> row.getPkValue().equals(currentRow.getEntryPrimaryKeyValue())).findFirst().orElse(null);
            if (entryRow == null) {
                return;
            }
            String datatype = entryRow.getString("datatype");
            String formId = AnalysisObjTypeEnum.FUTURE.getValue().equals(datatype) ? "mrm_rate_predict_data" : "mrm_rate_draft_data";
            Object draftDataId = entryRow.get("draftdata.id");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(draftDataId);
            showParameter.setFormId(formId);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The custom provider is used only when titleStr is present, the same condition that fills
        // the section combo, so list values and combo labels stay consistent.
        String titleStr = (String) getView().getFormShowParameter().getCustomParam("titleStr");
        if (EmptyUtil.isNoEmpty(titleStr)) {
            args.setListDataProvider(new MyListDataProvider());
        }
    }

    /**
     * Page-level provider that replaces each row's raw section value with its display name after
     * the normal query runs.
     */
    static class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection dataList = super.getData(start, limit);
            if (dataList.isEmpty()) {
                return dataList;
            }
            // The cache lives for one page only, so repeated sections call generateTitlesName once
            // each. For example, 20 rows over 3 distinct sections make 3 calls.
            Map<String, String> cache = new HashMap<>(10);
            for (DynamicObject data : dataList) {
                // Rows whose shape has no section property are returned unchanged.
                if (data.containsProperty("section")) {
                    String section = data.getString("section");
                    if (cache.containsKey(section)) {
                        data.set("section", cache.get(section));
                        continue;
                    }
                    String name = SectionCfgModel.generateTitlesName(section);
                    data.set("section", name);
                    cache.put(section, name);
                }
            }
            return dataList;
        }
    }
}
