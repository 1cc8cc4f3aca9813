/*
 * Edits one row's bill-type mapping condition in a filter grid, as a child of a parent view that
 * holds the "subjecttreeentry" tree entry. Before binding, the grid is pointed at a draft-data
 * entity chosen from the "risktype" parameter, limited to the bill type field, and reset or
 * refilled from the "mapping" JSON parameter. The F7 lookup for bill types is narrowed to enabled
 * data sources of that risk type, minus types already mapped on other parent rows. On "ok" the
 * condition is checked for repeated fields and for forex bill types already mapped in the same
 * cash-flow direction; if it passes, it is sent back to the parent as JSON and the form closes.
 */
package kd.tmc.mrm.formplugin.subject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;

public class SubjectMappingEdit extends AbstractBasePlugIn implements BeforeFilterF7SelectListener {

    /**
     * 过滤控件可选字段
     */
    private static List<String> filterFieldKeys = new ArrayList<>();
    /**
     * Forex bill numbers that may appear on several parent rows. The F7 filter leaves them
     * selectable, and the "ok" check rejects them only when another row with the same direction
     * already maps them.
     */
    private static List<String> FOREX_BILLS = new ArrayList<>(4);
    static {
        filterFieldKeys.add("billtype.name");
        FOREX_BILLS.add("tm_forex");
        FOREX_BILLS.add("tm_forex_forward");
        FOREX_BILLS.add("tm_forex_options");
        FOREX_BILLS.add("tm_forex_swaps");
    }
    private static final String OP_OK = "ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin so that beforeF7Select runs when a base-data value is picked
        // inside the filter grid.
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The reset must come first: initFilterControl sets an empty condition, and the saved
        // mapping is applied on top of it, so a form opened without "mapping" starts blank.
        initFilterControl();
        String mapping = (String) this.getView().getFormShowParameter().getCustomParam("mapping");
        if(EmptyUtil.isNotEmpty(mapping)){
            initCondition(mapping);
        }
    }
    private void initCondition(String mapping) {
        if (EmptyUtil.isNoEmpty(mapping)) {
            // The JSON is the same format that getFilterConditionStr returns to the parent; a null
            // result leaves the empty condition from initFilterControl in place.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(mapping, FilterCondition.class);
            if(filterCondition != null) {
                FilterGrid filterControl = this.getView().getControl("filtergrid");
                filterControl.SetValue(filterCondition);
            }
        }
    }

    /**
     * 初始化过滤控件
     */
    private void initFilterControl() {

        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        // The entity comes from the "risktype" parameter: "rate" and "exrate" map to their
        // draft-data entities, and any other value gives null.
        filterGrid.setEntityNumber(getEntityNumber());

        filterGrid.SetValue(new FilterCondition());

        filterGrid.setFilterFieldKeys(filterFieldKeys);
        getView().updateView("filtergrid");
    }

    /**
     * 数据过滤
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        // Only bill type lookups are narrowed; other F7 fields in the grid pass through
        // unfiltered.
        if (e.getFieldName().contains("billtype")) {
            TreeEntryGrid treeEntryGrid = getView().getParentView().getControl("subjecttreeentry");
            int[] selectRows = treeEntryGrid.getSelectRows();
            // Assumes the parent grid has at least one selected row; that row is the one being
            // edited, so its own saved mapping is skipped in the loop below.
            int selectRow = selectRows[0];
            DynamicObjectCollection entryEntity = getView().getParentView().getModel().getEntryEntity("subjecttreeentry");

            List<String> billTypes = new ArrayList<>(RateBillTypeEnum.values().length);
            for (int i = 0; i < entryEntity.size(); i++) {
                if (selectRow == i) {
                    continue;
                }
                String mappingTag = entryEntity.get(i).getString("mapping_tag");
                if (EmptyUtil.isEmpty(mappingTag)) {
                    continue;
                }
                FilterCondition filterCondition = SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                for(SimpleFilterRow simpleFilterRow: filterRow){
                    List<FilterValue> value = simpleFilterRow.getBaseDataIds();
                    // Each filter value is cast to String and read as a bill number, in the same
                    // way as in beforeDoOperation and checkFxDuplicate.
                    billTypes.addAll(value.stream().map(filterValue -> (String) filterValue.getValue()).collect(Collectors.toList()));
                }

            }
            // Forex types stay selectable on every row; they are checked per direction on "ok"
            // instead. Example: another row maps tm_forex and bill X, so after removal only X is
            // excluded, and the F7 offers the risk type's bills except X.
            billTypes.removeAll(FOREX_BILLS);
            List<String> alltypes = getBillTypeListByRiskType(getRiskType());

            // 过滤已选择类型
            e.addCustomQFilter(new QFilter("number", "in", alltypes.toArray(new String[0])).and("number", "not in", billTypes));
        }
    }

    private String getRiskType(){
        return (String) getView().getFormShowParameter().getCustomParam("risktype");
    }

    /**
     * Reads the source bill numbers of enabled "mrm_draft_datasource" records whose type equals
     * the risk type; the list is empty when none match, and the F7 filter then offers nothing.
     */
    private List<String> getBillTypeListByRiskType(String risktype){
        List<String> types = new ArrayList<>(10);
        QFilter qf = new QFilter("enable", "=", "1");
        qf.and("type", "=", risktype);
        DynamicObjectCollection col = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qf.toArray());
        for(DynamicObject ob: col){
            types.add(ob.getString("sourcebill.number"));
        }
        return types;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if(OP_OK.equals(key)){
            // 检查参数重复
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            List<String> fieldNames = new ArrayList<>(10);
            List<String> billTypes = new ArrayList<>(10);
            // Builds fieldNames to catch a field used in two rows and, at the same time, gathers
            // every selected bill value for the forex check.
            for(SimpleFilterRow simpleFilterRow: filterRow){
                String fieldName = simpleFilterRow.getFieldName();
                if(fieldNames.contains(fieldName)){
                    this.getView().showTipNotification(ResManager.loadKDString("\u5b57\u6bb5\u91cd\u590d,\u8bf7\u5220\u9664\u91cd\u590d\u5b57\u6bb5\u3002", "SubjectMappingEdit_0", "tmc-mrm-formplugin", new Object[0]));
                    args.setCancel(true);
                    // The break stops the scan, but the forex check below still runs on the values
                    // gathered before the repeated row.
                    break;
                }
                fieldNames.add(fieldName);
                List<FilterValue> value = simpleFilterRow.getBaseDataIds();
                billTypes.addAll(value.stream().map(filterValue -> (String) filterValue.getValue()).collect(Collectors.toList()));
            }

            // 外汇交易检查
            billTypes.retainAll(FOREX_BILLS);
            if(billTypes.size() > 0){
                DynamicObjectCollection entryEntity = getView().getParentView().getModel().getEntryEntity("subjecttreeentry");
                TreeEntryGrid treeEntryGrid = getView().getParentView().getControl("subjecttreeentry");
                int[] selectRows = treeEntryGrid.getSelectRows();
                int selectRow = selectRows[0];

                // 查询当前方向
                String selectedRowCashFlowDir = entryEntity.get(selectRow).getString("direct");
                // A row with no direction is not checked against the others.
                if(!EmptyUtil.isEmpty(selectedRowCashFlowDir)) {
                    Set<String> dupBillTypes = checkFxDuplicate(entryEntity, selectRow, billTypes);
                    if(dupBillTypes != null && !dupBillTypes.isEmpty()) {
                        // The duplicate bill numbers are turned into display names from
                        // "bos_formmeta" so the tip lists names rather than numbers.
                        DynamicObject[] billNames = TmcDataServiceHelper.load("bos_formmeta", "name", new QFilter[]{new QFilter("number", "in", dupBillTypes)});
                        List<String> nameList = new ArrayList<>(billNames.length);
                        for (DynamicObject nameDO : billNames) {
                            nameList.add(nameDO.getLocaleString("name").getLocaleValue());
                        }
                        String dirDisplay = ResManager.loadKDString("\u6d41\u5165", "SubjectMappingEdit_2", "tmc-mrm-formplugin", new Object[0]);
                        // The direction label is the "SubjectMappingEdit_3" text only for "out";
                        // any other non-empty direction gets the "SubjectMappingEdit_2" text.
                        if ("out".equals(selectedRowCashFlowDir)) {
                            dirDisplay = ResManager.loadKDString("\u6d41\u51fa", "SubjectMappingEdit_3", "tmc-mrm-formplugin", new Object[0]);
                        }
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s\u5df2\u6709%2$s\u65b9\u5411\u7684\u79d1\u76ee\u6620\u5c04\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "SubjectMappingEdit_4", "tmc-mrm-formplugin", new Object[0]), String.join(",", nameList), dirDisplay));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Returns the union of forex bills from billTypeMaping that appear in other rows with the same
     * "direct" value. Example: the selected row is "in" with tm_forex; another "in" row maps
     * tm_forex and tm_forex_swaps, so the result is {tm_forex}, and rows marked "out" are ignored.
     * Returns null if the selected row has no direction.
     */
    private Set<String> checkFxDuplicate(DynamicObjectCollection entryEntity, int selectRow, List<String> billTypeMaping){
        String selectedRowCashFlowDir = entryEntity.get(selectRow).getString("direct");
        if(EmptyUtil.isEmpty(selectedRowCashFlowDir)){
            return null;
        }
        Set<String> dupBillTypes = new HashSet<>(10);
        for (int i = 0; i < entryEntity.size(); i++) {
            if (selectRow == i) {
                continue;
            }
            if(!selectedRowCashFlowDir.equals(entryEntity.get(i).getString("direct"))){
                continue;
            }
            String mappingTag = entryEntity.get(i).getString("mapping_tag");
            if (EmptyUtil.isEmpty(mappingTag)) {
                continue;
            }
            FilterCondition filterCondition = SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            List<String> billTypes = new ArrayList<>(10);
            for(SimpleFilterRow simpleFilterRow: filterRow){
                List<FilterValue> value = simpleFilterRow.getBaseDataIds();
                billTypes.addAll(value.stream().map(filterValue -> (String) filterValue.getValue()).collect(Collectors.toList()));
            }
            // Keeps only the bills this row shares with the edited condition; the set removes
            // repeats across rows.
            billTypes.retainAll(billTypeMaping);
            dupBillTypes.addAll(billTypes);
        }
        return dupBillTypes;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if(OP_OK.equals(key)){
            // 返回父级页面
            String filterConditionStr = getFilterConditionStr();
            this.getView().returnDataToParent(filterConditionStr);
            // Marks the model unchanged before closing, so the close is not treated as leaving
            // unsaved edits.
            this.getModel().setDataChanged(Boolean.FALSE);
            this.getView().close();
        }
    }

    /**
     * 返回过滤参数
     */
    private String getFilterConditionStr(){

        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        // The current grid state is serialized as it stands at the time of the call, including any
        // rows added after binding.
        return SerializationUtils.toJsonString(filterGridState.getFilterCondition());
    }

    private String getEntityNumber() {
        String risktype = (String) getView().getFormShowParameter().getCustomParam("risktype");
        if("rate".equals(risktype)){
            return "mrm_rate_draft_data";
        }else if("exrate".equals(risktype)){
            return "mrm_exrate_draft_data";
        }
        // Callers pass this null on to the filter grid as its entity number.
        return null;
    }

}
