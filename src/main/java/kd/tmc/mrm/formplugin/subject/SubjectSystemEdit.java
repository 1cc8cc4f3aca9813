/*
 * Form plugin for editing a risk-analysis subject system, whose subjects form a tree entry
 * ("subjecttreeentry") in which leaf rows can carry a mapping filter. When the form is about to
 * open for editing, preOpenForm checks whether certain analysis bills reference the record; if so,
 * it switches to view mode and passes a tip that afterBindData shows. Picking a subject, or
 * adding, inserting or deleting a row, calls refreshTree, which rewrites ordernum, level and
 * isleaf for every row. The "map" button opens a modal dialog whose returned filter JSON
 * closedCallBack stores in mapping_tag and shows in map. On bind, setFields rebuilds the map text
 * from mapping_tag.
 */
package kd.tmc.mrm.formplugin.subject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SubjectSystemEdit extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Only base-data forms opening in edit status are checked. The "tipStr" custom parameter
        // carries the message to afterBindData, because the view cannot show notifications yet.
        if(formShowParameter instanceof BaseShowParameter && OperationStatus.EDIT == formShowParameter.getStatus()) {
            String tip = validateReference(((BaseShowParameter) formShowParameter).getPkId());
            if(tip != null) {
                formShowParameter.setStatus(OperationStatus.VIEW);
                formShowParameter.setCustomParam("tipStr", tip);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The item-click listener on "advcontoolbarap" is what routes the "delentry" toolbar item
        // to itemClick.
        this.addClickListeners("map");
        BasedataEdit subject = (BasedataEdit)this.getControl("subject");
        subject.addBeforeF7SelectListener(this);
        subject.addAfterF7SelectListener(this);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String ctrlName = source.getKey();
        if("map".equals(ctrlName)) {
            String risktype = (String)this.getModel().getValue("risktype");
            // The dialog receives risktype as a parameter, so a mapping cannot be built until one
            // is chosen.
            if(EmptyUtil.isEmpty(risktype)) {
                IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty("risktype");
                this.getView().showTipNotification(ResManager.loadKDString("请先选择%s。", "SubjectSystemEdit_0", "tmc-mrm-formplugin", new Object[]{prop.getDisplayName().getLocaleValue()}));
                return;
            }

            EntryGrid treeentryentity = (EntryGrid)this.getControl("subjecttreeentry");
            int[] selectRows = treeentryentity.getSelectRows();
            // Only the first selected row is used, and group (non-leaf) rows return silently, so
            // only leaves can be mapped.
            Boolean isleaf = (Boolean)this.getModel().getValue("isleaf", selectRows[0]);
            if(!isleaf.booleanValue()) {
                return;
            }

            // Any existing mapping JSON is handed to the dialog. The "map" callback id is what
            // closedCallBack matches on.
            String mapping = (String)this.getModel().getValue("mapping_tag", selectRows[0]);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mrm_subject_map");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "map"));
            if(EmptyUtil.isNotEmpty(mapping)) {
                showParameter.setCustomParam("mapping", mapping);
            }
            showParameter.setCustomParam("risktype", risktype);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Every bind resets status to the SAVE value, whatever was loaded.
        this.getModel().setValue("status", BillStatusEnum.SAVE.getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if(OperationStatus.VIEW == formShowParameter.getStatus()) {
            String tip = (String)formShowParameter.getCustomParam("tipStr");
            if(tip != null) {
                getView().showTipNotification(tip);
            }
        }
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("subjecttreeentry");
        if (!entryEntities.isEmpty()) {
            TreeEntryGrid subjectTree = (TreeEntryGrid)getControl("subjecttreeentry");

            // Rows with pid 0 are top-level nodes. Since seq is 1-based, seq - 1 is the grid row
            // index. For example, top-level rows with seq 1 and 4 expand rows 0 and 3.
            List< DynamicObject> firstLevels = entryEntities.stream().filter(entry -> entry.getLong("pid") == 0L).collect(Collectors.toList());

            int[] rows = new int[firstLevels.size()];
            for (int i = 0; i < firstLevels.size(); i++) {
                rows[i] = firstLevels.get(i).getInt("seq") - 1;
            }
            subjectTree.expand(rows);
        }
        // setFields writes map without property-change events, and resetting the changed flag
        // keeps these derived display values from marking the form dirty.
        this.setFields();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The first change-set entry gives the row of the edited entry field.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if("map".equals(name)) {
            String map = (String)this.getModel().getValue("map");
            // Clearing the map text also clears the stored mapping JSON on the same row, without
            // re-entering propertyChanged.
            if(EmptyUtil.isEmpty(map)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "mapping_tag", null, rowIndex);
            }
        }
        if("risktype".equals(name)) {
            // Mappings are built under the current risktype, so changing it deletes every tree
            // row.
            this.getModel().deleteEntryData("subjecttreeentry");
        }
    }

    /**
     * For each row with mapping_tag, the JSON is parsed as a FilterCondition. Each filter row's
     * base-data ids are treated as bos_objecttype numbers, and the loaded names are joined with
     * commas into map. When there are several filter rows, each overwrites map, so the last one's
     * names remain.
     */
    private void setFields() {
        DynamicObjectCollection entryEntities = getModel().getEntryEntity("subjecttreeentry");
        for(int i=0;i<entryEntities.size();i++){
            DynamicObject entryEntity  = entryEntities.get(i);
            String  mappingTag = entryEntity.getString("mapping_tag");
            if(EmptyUtil.isNotEmpty(mappingTag)){
                FilterCondition filterCondition = SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
                List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
                for(SimpleFilterRow simpleFilterRow:filterRow){
                    List<FilterValue> baseDataIds = simpleFilterRow.getBaseDataIds();
                    // Each FilterValue is cast to String, which assumes the ids are stored as text
                    // numbers.
                    List<String> objectTypeNumber = baseDataIds.stream().map(e -> (String) e.getValue()).collect(Collectors.toList());
                    QFilter qFilter = new QFilter("number", "in",objectTypeNumber);
                    DynamicObject[] objectType = TmcDataServiceHelper.load("bos_objecttype", "name", new QFilter[]{qFilter});
                    String name = Arrays.stream(objectType).map(e->e.getString("name")).collect(Collectors.joining(","));

                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "map", name, i);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only "delentry" is handled here, and the tree is renumbered right after the operation
        // runs. New and inserted rows are renumbered in afterDoOperation instead.
        switch(itemKey) {
            case "delentry":
                this.getView().invokeOperation("delentry");
                this.refreshTree();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        switch(operateKey) {
            // Both keys fall through to the same renumbering after the row is added.
            case "newentry":
            case "insertentry":
                this.refreshTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if("map".equals(actionId)) {
            String returnData = (String)event.getReturnData();
            // An empty return, such as a cancelled dialog, leaves the row unchanged.
            if(EmptyUtil.isEmpty(returnData)) {
                return;
            }
            EntryGrid treeentryentity = (EntryGrid)this.getControl("subjecttreeentry");
            int[] selectRows = treeentryentity.getSelectRows();
            int selectRow = selectRows[0];
            FilterCondition filterCondition = SerializationUtils.fromJsonString(returnData, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            // With at least one filter row, the raw JSON is stored without flagging a data change.
            // The display text is built from the filter values, whereas setFields rebuilds it from
            // object type names.
            if(filterRow.size()>0){
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "mapping_tag", returnData, selectRow);
                for(SimpleFilterRow simpleFilterRow:filterRow){
                    List<FilterValue> value = simpleFilterRow.getValue();
                    this.getModel().setValue("map", value.stream().map(e -> (String) e.getValue()).collect(Collectors.joining(",")), selectRow);
                }
            }else {
                // Setting map to null also fires propertyChanged, which clears mapping_tag. The
                // next line clears it explicitly as well.
                this.getModel().setValue("map", null, selectRow);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "mapping_tag", null, selectRow);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if("subject".equals(name)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subjecttreeentry");
            if(!entryEntity.isEmpty()) {
                //已经选过的科目不在选择
                Object[] ids = entryEntity.stream()
                        .filter(e->e.getDynamicObject("subject")!=null).map(e -> e.getDynamicObject("subject").getPkValue()).toArray();

                ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Adding "id not in" to the F7 list filter means each subject can appear in the
                // tree only once. With no rows, no filter is added.
                qFilters.add(new QFilter("id", "not in", ids));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String key = ((BasedataEdit) afterF7SelectEvent.getSource()).getKey();
        if ("subject".equals(key)) {
            // A newly picked subject can change parent/child structure, so numbering is
            // recomputed.
            this.refreshTree();
        }
    }

    // 重新计算树形分录的层级编号、层级和叶子标识
    private void refreshTree(){
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("subjecttreeentry");
        if(entryEntity != null) {
            List<DynamicObject> firstLevels = entryEntity.stream().filter(e -> e.getLong("pid") == 0L).collect(Collectors.toList());
            int firstLevelSeq = 1;
            for (int i = 0; i < firstLevels.size(); i++) {
                // The block bounds come from seq - 1, so this relies on seq matching the row
                // position.
                int start = firstLevels.get(i).getInt("seq") - 1;
                int end;
                if(i != firstLevels.size() -1 ) {
                    end = firstLevels.get(i + 1).getInt("seq") - 1;
                }else {
                    // The last block runs to the end of the entry.
                    end = entryEntity.size();
                }
                row:for (int j = start; j <= end - 1; j++) {
                    DynamicObject currEntry = entryEntity.get(j);

                    //没有子节点的作为isleaf
                    boolean isGroupNode = entryEntity.stream().anyMatch(e -> e.getLong("pid") == currEntry.getLong("id"));

                    // isleaf is written for every row, including top-level ones.
                    this.getModel().setValue("isleaf", !isGroupNode, j);

                    if(j==start){
                        String ordernum = String.valueOf(firstLevelSeq);
                        this.getModel().setValue("ordernum", ordernum, j);
                        // The level is the number of dot-separated segments, so "1" gives 1 and
                        // "1.2.3" gives 3.
                        this.getModel().setValue("level", ordernum.split("\\.").length, j);
                        continue ;
                    }
                    DynamicObject leftEntry = entryEntity.get(j-1);

                    long pid = currEntry.getLong("pid");
                    String leftOrderNum = leftEntry.getString("ordernum");
                    // When the row above is the parent, this row is the parent's first child, so
                    // ".1" is appended.
                    if (pid == leftEntry.getLong("id")) {  // 上一个节点为该父节点
                        String ordernum = leftOrderNum + ".1";
                        this.getModel().setValue("ordernum", ordernum, j);
                        this.getModel().setValue("level", ordernum.split("\\.").length, j);
                        continue ;
                    } else if(pid == leftEntry.getLong("pid")) { //同级
                        String[] split = leftOrderNum.split("\\.");
                        String lastIndex = split[split.length - 1];
                        int newLastIndex = Integer.parseInt(lastIndex) + 1;
                        this.getModel().setValue("ordernum", leftOrderNum.substring(0, leftOrderNum.lastIndexOf(".")) + "." + newLastIndex, j);
                        this.getModel().setValue("level", split.length, j);
                        continue ;
                    }else{
                        // Otherwise the row above lies deeper in a sibling's subtree. The scan
                        // walks back through rows j-2 down to 0 until it finds the parent or a
                        // sibling.
                        for(int k=j-1;k>0;k--){
                            DynamicObject earlierEntry = entryEntity.get(k-1);
                            String earlierOrderNum = earlierEntry.getString("ordernum");
                            if (pid == earlierEntry.getLong("id")) {  // 向前找到父节点
                                String ordernum = leftOrderNum + ".1";
                                this.getModel().setValue("ordernum", ordernum, j);
                                this.getModel().setValue("level", ordernum.split("\\.").length, j);
                                // The labelled continue skips the rest of the scan and moves to
                                // the next row.
                                continue row ;
                            } else if(pid == earlierEntry.getLong("pid")) { //同级
                                String[] split = earlierOrderNum.split("\\.");
                                String lastIndex = split[split.length - 1];
                                int newLastIndex = Integer.parseInt(lastIndex) + 1;
                                this.getModel().setValue("ordernum", earlierOrderNum.substring(0, earlierOrderNum.lastIndexOf(".")) + "." + newLastIndex, j);
                                this.getModel().setValue("level", split.length, j);
                                continue row;
                            }
                        }
                    }
                }
                // Top-level numbering advances once per block.
                firstLevelSeq++;
            }
        }
    }

    /**
     * Returns a message when the record is referenced by gap analysis, exchange-rate gap analysis
     * or exchange-rate sensitivity bills. It returns null for an empty id, no references, or
     * references only from other entities.
     */
    private String validateReference(Object id) {
        if(EmptyUtil.isNoEmpty(id)) {
            List<BaseDataRefenceKey> list = BaseDataRefrenceHelper.getAllRefs("mrm_subject_system", id);
            if(!list.isEmpty()) {
                Set<String> refEntitySet = list.stream().map(o -> o.getRefEntityKey()).collect(Collectors.toSet());
                Set<String> bills = new HashSet<>(3);
                if(refEntitySet.contains("mrm_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_gap_analysis").getDisplayName().getLocaleValue());
                }
                if(refEntitySet.contains("mrm_exrate_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_gap_analysis").getDisplayName().getLocaleValue());
                }
                if(refEntitySet.contains("mrm_exrate_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity").getDisplayName().getLocaleValue());
                }
                if(!bills.isEmpty()) {
                    // Each display name is wrapped in quotes and the names are joined with "、".
                    // Because the set is a HashSet, the order of the names is not fixed.
                    bills = bills.stream().map(o -> "“" + o + "”").collect(Collectors.toSet());
                    return ResManager.loadKDString("该风险分析科目体系已被%s引用，不允许修改。",
                            "SubjectSystemSaveValidator_11", "tmc-mrm-business", new Object[] {String.join("、", bills)});
                }
            }
        }
        return null;
    }
}
