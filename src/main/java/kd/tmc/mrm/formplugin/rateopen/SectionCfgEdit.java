/*
 * Edits a gap section setup whose entry grid sectionentry holds one row per section: a lower bound
 * left, a unit shared from row 0, a flag iscontains marking the row's upper bound as inclusive,
 * and a text sectiondesc derived from these. Edits to left and unit, and row inserts and deletes,
 * end in refreshEntry, which rebuilds every description; inserts and deletes also call setEnable,
 * which decides which cells may be edited. An iscontains edit swaps brackets in place. The
 * quick-fill operation opens the mrm_section_build dialog, and its close callback clears the grid
 * and regenerates rows with fastFill. preOpenForm makes a referenced record view-only, and
 * afterBindData shows why.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 缺口区间段配置，编辑插件</p>
 */
public class SectionCfgEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers a click listener for section_fill; the dialog itself is opened from
        // afterDoOperation when the section_fill operation runs.
        this.addClickListeners("section_fill");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter instanceof BaseShowParameter) {
            // An audited record is opened with the EDIT bill status instead, so audit status alone
            // does not make it read-only.
            if (BillOperationStatus.AUDIT == ((BaseShowParameter) formShowParameter).getBillStatus()) {
                ((BaseShowParameter) formShowParameter).setBillStatus(BillOperationStatus.EDIT);
            }
            if (OperationStatus.EDIT == formShowParameter.getStatus()) {
                // 校验引用
                String s = validateReference(((BaseShowParameter) formShowParameter).getPkId());
                // A non-null message means one of the four checked bill types references this
                // record, so the form opens in VIEW and the message travels in the tipStr custom
                // parameter for afterBindData to show.
                if (s != null) {
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    formShowParameter.setCustomParam("tipStr", s);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            String s = (String) formShowParameter.getCustomParam("tipStr");
            if (s != null) {
                this.getView().showTipNotification(s);
            }
        }
        // In EDIT status the cell locks are applied after binding so they match the loaded rows.
        if (OperationStatus.EDIT == formShowParameter.getStatus()) {
            this.setEnable();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set supplies the row and the new value.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "left":
                this.refreshEntry();
                break;
            case "unit":
                // Copies the new unit to every row after row 0, because setEnable leaves only row
                // 0's unit enabled and refreshEntry reads the unit from row 0.
                for (int i = 1; i < getModel().getEntryRowCount("sectionentry"); i++) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "unit", newValue, i);
                }
                this.refreshEntry();
                break;
            case "iscontains":
                // Ticking iscontains on row r closes its upper bound and opens row r+1's lower
                // bound, so the shared boundary belongs to one row only: 【0 ，30天） and 【30天，60天）
                // become 【0 ，30天】 and （30天，60天）, and unticking reverses it. Row r+1 exists because
                // setEnable disables iscontains on the last row.
                String currentRowDesc = (String) getModel().getValue("sectiondesc", rowIndex);
                String nextRowDesc = (String) getModel().getValue("sectiondesc", rowIndex+1);
                if((boolean) newValue){
                    currentRowDesc = currentRowDesc.replace('）','】');
                    nextRowDesc = nextRowDesc.replace('【','（');
                } else {
                    currentRowDesc = currentRowDesc.replace('】','）');
                    nextRowDesc = nextRowDesc.replace('（','【');
                }
                getModel().setValue("sectiondesc", currentRowDesc, rowIndex);
                getModel().setValue("sectiondesc", nextRowDesc, rowIndex+1);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("section_fill".equals(e.getOperateKey())) {
            this.showSectionBuild();
        }
        if ("section_insert".equals(e.getOperateKey())) {
            // With more than one selected row a tip is shown; with none a row is appended, or two
            // are created if the grid is empty; with one a row is inserted just below it.
            int[] selectRows = ((EntryGrid) this.getControl("sectionentry")).getSelectRows();
            if (selectRows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不能多选，请选中一条数据。", "SectionCfgEdit_1", "tmc-mrm-formplugin", new Object[0]));
            } else if (selectRows.length == 0) {
                if (getModel().getEntryRowCount("sectionentry") == 0) {
                    // No unit is copied here, since there is no row 0 to copy it from.
                    getModel().batchCreateNewEntryRow("sectionentry", 2);
                }else if (getModel().getEntryRowCount("sectionentry") > 0) {
                    // Inserting at the row count appends after the last row, and the new row takes
                    // row 0's unit because later rows' unit cells are locked.
                    int index = getModel().getEntryRowCount("sectionentry");
                    getModel().insertEntryRow("sectionentry", index);
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "unit", getModel().getValue("unit", 0), index);
                }
                this.refreshEntry();
                this.setEnable();
            } else {
                // Inserting at the selected index plus one places the new row just below the
                // selection, so selecting row 2 inserts at 3.
                int index = selectRows[0]+1;
                getModel().insertEntryRow("sectionentry", index);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "unit", getModel().getValue("unit", 0), index);
                this.refreshEntry();
                this.setEnable();
            }
        }
    }

    /**
     * 快捷填充区间段
     */
    private void showSectionBuild() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("mrm_section_build");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        // The action id mrm_section_build is what closedCallBack matches to recognise this
        // dialog's return.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "mrm_section_build"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("mrm_section_build".equals(event.getActionId())) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            // Only non-empty return data rebuilds the grid; otherwise the current rows stay as
            // they are.
            if (EmptyUtil.isNoEmpty(data)) {
                int gap = (int) data.get("gap");
                String gapunit = (String) data.get("gapunit");
                int sectioncount = (int) data.get("sectioncount");
                // Existing rows are removed first so the generated rows replace them rather than
                // being appended.
                getModel().deleteEntryData("sectionentry");
                this.fastFill(gap, gapunit, sectioncount);
            }
        }
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("sectionentry".equals(name)) {
            // If any row being deleted is row 0 the whole delete is cancelled, so deleting rows 0
            // and 2 together removes neither.
            for (int rowIndex : e.getRowIndexs()) {
                if (rowIndex == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能删除第一行。", "SectionCfgEdit_5", "tmc-mrm-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if ("sectionentry".equals(name)) {
            int entryRowCount = getModel().getEntryRowCount("sectionentry");
            // The new last row may still carry iscontains from before the delete, yet it ends at
            // +∞ and has no next row to open, so the flag is cleared and its closing 】 is turned
            // back into ）.
            if((boolean) getModel().getValue("iscontains", entryRowCount-1)){
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "iscontains", false, entryRowCount-1);
                String sectionDesc = (String) getModel().getValue("sectiondesc", entryRowCount-1);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "sectiondesc", sectionDesc.replace('】','）'), entryRowCount-1);
            }
            this.refreshEntry();
            this.setEnable();
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // An empty value is read as 0 and a 0 is refused; updateView restores the field from the
        // model before the post-back is cancelled.
        if ("sectioncount".equals(key) || "gap".equals(key)) {
            int v = EmptyUtil.isEmpty(e.getValue()) ? 0 : Integer.parseInt((String) e.getValue());
            if (v == 0) {
                getView().showTipNotification(ResManager.loadKDString("请输入大于0的数值。", "SectionCfgEdit_4", "tmc-mrm-formplugin", new Object[0]));
                getView().updateView(key);
                e.setCancel(true);
            }
        } else if ("left".equals(key)) {
            int left = EmptyUtil.isEmpty(e.getValue()) ? 0 : Integer.parseInt((String) e.getValue());
            // left must lie strictly between the nearest non-zero left above and the nearest
            // non-zero left below, with zero rows skipped as unset. With lefts 0, 30, 0, 90,
            // editing row 2 allows 31 to 89. For row 0 the loop does not run and the lower limit
            // stays 0.
            int lastLeft = 0;
            for (int i = e.getRowIndex() - 1; i >= 0; i--) {
                lastLeft = (int) getModel().getValue("left", i);
                if (lastLeft != 0) {
                    break;
                }
            }
            if (left <= lastLeft) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置大于%s的数。", "SectionCfgEdit_2", "tmc-mrm-formplugin", lastLeft));
                getView().updateView("left", e.getRowIndex());
                e.setCancel(true);
            }
            int nextLeft = 0;
            for (int i = e.getRowIndex() + 1; i < getModel().getEntryRowCount("sectionentry"); i++) {
                nextLeft = (int) getModel().getValue("left", i);
                if (nextLeft != 0) {
                    break;
                }
            }
            // No non-zero left below means there is no upper limit.
            if (nextLeft == 0) {
                return;
            }
            if (left >= nextLeft) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置小于%s的数。", "SectionCfgEdit_3", "tmc-mrm-formplugin", nextLeft));
                getView().updateView("left", e.getRowIndex());
                e.setCancel(true);
            }
        }
    }

    /**
     * Rebuilds every row's description from the lefts, row 0's unit and the iscontains flags. The
     * opening bracket is 【 on row 0 or after a non-inclusive row and （ after an inclusive one, a
     * zero left beyond row 0 prints as blank, the last row ends at +∞, and the closing bracket is
     * 】 only for an inclusive row. With lefts 0, 30, 60, unit 天 and only row 0 inclusive, the rows
     * read 【0 ，30天】, （30天，60天） and 【60天，+∞）.
     */
    private void refreshEntry() {
        int entryRowCount = getModel().getEntryRowCount("sectionentry");
        String unit = (String) getModel().getValue("unit", 0);
        // A null unit becomes empty so the text never contains "null".
        if (unit == null) {
            unit = "";
        }
        StringBuilder descBuffer = new StringBuilder();
        for (int i = 0; i < entryRowCount; i++) {
            descBuffer.delete(0, descBuffer.length());
            String leftSymbol = (i == 0 || !(boolean) getModel().getValue("iscontains", i-1))? "【" : "（";
            descBuffer.append(leftSymbol);
            int x = (int) getModel().getValue("left", i);
            descBuffer.append((x == 0 && i != 0) ? " " : x);
            descBuffer.append(x != 0 ? unit : " ");
            descBuffer.append("，");
            if (i == entryRowCount - 1) {
                descBuffer.append("+∞");
            } else {
                int y = (int) getModel().getValue("left", i + 1);
                descBuffer.append(y == 0 ? " " : y);
                descBuffer.append(y == 0 ? " " : unit);
            }
            String rightSymbol = (boolean) getModel().getValue("iscontains", i) ? "】" : "）";
            descBuffer.append(rightSymbol);
            String newDesc = descBuffer.toString();
            // Rows whose description is unchanged are not written again.
            if (!newDesc.equals(getModel().getValue("sectiondesc", i))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "sectiondesc", newDesc, i);
            }
        }
    }

    /**
     * Adds sectionCount rows whose lefts step by gap, each with 【 and ）, the last open to +∞, and
     * each row's unit set to gapUnit. With gap 30, unit 天 and count 3 the rows get lefts 0, 30, 60
     * and read 【0 ，30天）, 【30天，60天） and 【60天，+∞）.
     */
    private void fastFill(int gap, String gapUnit, int sectionCount) {
        StringBuilder descBuffer = new StringBuilder();
        for (int i = 0; i < sectionCount; i++) {
            descBuffer.delete(0, descBuffer.length());
            int index = getModel().createNewEntryRow("sectionentry");
            descBuffer.append("【");
            int x = i * gap;
            descBuffer.append(x);
            descBuffer.append(x != 0 ? gapUnit : " ");
            descBuffer.append("，");
            if (i == sectionCount - 1) {
                descBuffer.append("+∞");
            } else {
                descBuffer.append((i + 1) * gap);
                descBuffer.append(gapUnit);
            }
            descBuffer.append("）");
            getModel().setValue("sectiondesc", descBuffer.toString(), index);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "left", x, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "unit", gapUnit, index);
        }
        this.setEnable();
    }

    /**
     * Locks row 0's left, leaves the unit editable only on row 0, opens left on every later row
     * and enables iscontains on all rows but the last. With a single row, both its left and its
     * iscontains are locked.
     */
    private void setEnable() {
        if (getModel().getEntryRowCount("sectionentry") > 0) {
            this.getView().setEnable(false, 0, "left");
            this.getView().setEnable(true, 0, "unit");
            this.getView().setEnable(false, getModel().getEntryRowCount("sectionentry")-1, "iscontains");
            for (int i = 1; i < getModel().getEntryRowCount("sectionentry"); i++) {
                this.getView().setEnable(false, i, "unit");
                this.getView().setEnable(true, i, "left");
            }
            for (int i = 0; i < getModel().getEntryRowCount("sectionentry") - 1; i++) {
                this.getView().setEnable(true, i, "iscontains");
            }
        }
    }

    /**
     * 校验缺口分析单据、敏感性单据、外汇缺口单据、外汇敏感性单据有没有引用到该缺口区间设置
     */
    private String validateReference(Object id) {
        // An empty id returns null without checking. Otherwise a reference from any of the four
        // listed bill types yields a message naming them, each quoted and joined with 、, while
        // references only from other entities return null.
        if (EmptyUtil.isNoEmpty(id)) {
            List<BaseDataRefenceKey> list = BaseDataRefrenceHelper.getAllRefs("mrm_section_cfg", id);
            if (!list.isEmpty()) {
                Set<String> refEntitySet = list.stream().map(o->o.getRefEntityKey()).collect(Collectors.toSet());
                Set<String> bills = new HashSet<>(3);
                if (refEntitySet.contains("mrm_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_gap_analysis").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_sensitivity").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_gap_analysis")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_gap_analysis").getDisplayName().getLocaleValue());
                }
                if (refEntitySet.contains("mrm_exrate_sensitivity")) {
                    bills.add(MetadataServiceHelper.getDataEntityType("mrm_exrate_sensitivity").getDisplayName().getLocaleValue());
                }
                if (!bills.isEmpty()) {
                    // Collectors.toSet gives no fixed order, so the names may appear in any order
                    // in the message.
                    bills = bills.stream().map(o -> "“" + o + "”").collect(Collectors.toSet());
                    return ResManager.loadKDString("该缺口区间段配置已被%s引用，不允许修改。", "SectionCfgSaveValidator_6", "tmc-mrm-business", String.join("、", bills));
                }
            }
        }
        return null;
    }

}
