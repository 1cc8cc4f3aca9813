/*
 * Drives the edit form of an exchange-rate scenario simulation bill, with two layouts. With no
 * section or a single section, currencies are rows of "simulateentry", each carrying up to five
 * rate columns. With several sections, each "sectionentry" row owns a "simulatesubentry"
 * collection that holds the same currency list. The header field "simulatenum" is the shared count
 * of visible rate columns: the add and delete column operations, the quick-fill dialogs and the
 * reset paths all change it and then toggle column visibility to match. Operations are checked in
 * beforeDoOperation, act in afterDoOperation by opening a list, modal or confirm box, and finish
 * in closedCallBack or confirmCallBack. A rate column can only be deleted after one of its cells
 * has been clicked, because cellClick caches the column number that the delete flow reads.
 */
package kd.tmc.mrm.formplugin.exscenariosimulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.TmcBaseDataServiceHelper;

/**
 * 汇率情景模拟编辑界面插件。
 */
public class ExScenarioSimulationEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, RowClickEventListener, CellClickListener {

    /**
     * Page-cache key for the column number of the last clicked "subsimulateexrate" cell. cellClick
     * writes it, the delete checks and the confirm box read it, and delSimulateExrate removes it
     * once a deletion is confirmed.
     */
    public static final String KEY_SIMULATESUBENTRY_COLUMN_INDEX = "key_simulatesubentry_column_index";

    /**
     * Page-cache key for the column number of the last clicked "simulateexrate" cell, with the
     * same life cycle as the sub-entry key above, but for the flat "simulateentry" grid.
     */
    public static final String KEY_SIMULATEENTRY_COLUMN_INDEX = "key_simulateentry_column_index";

    /**
     * Rate columns are keyed "simulateexrate1".."simulateexrate5" and
     * "subsimulateexrate1".."subsimulateexrate5", and every column loop runs up to this bound.
     * cellClick keeps only the key's last character, so column numbers must stay single digits.
     */
    public static final int MAX_SIMULATE_EXRATE_COLUMN_COUNT = 5;

    /**
     * Currency cap per grid. It is checked before the currency list opens (rows >= 10 blocks it)
     * and again when the selection returns (existing + selected > 10 rejects the whole selection).
     */
    public static final int MAX_SIMULATE_CURRENCY_COUNT = 10;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Organisation lookups get a permission filter in beforeF7Select through orgF7Filter.
        BasedataEdit org = (BasedataEdit) this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

        EntryGrid sectionentry = (EntryGrid) this.getView().getControl("sectionentry");
        // Clicking a section row refreshes the sub-entry header label in entryRowClick.
        sectionentry.addRowClickListener(this);

        // 注入监听
        EntryGrid simulateentry = this.getView().getControl("simulateentry");
        // Cell clicks on either rate grid cache the clicked column number that the
        // delete-rate-column operations depend on.
        simulateentry.addCellClickListener(this);
        simulateentry.addRowClickListener(this);

        EntryGrid simulatesubentry = this.getView().getControl("simulatesubentry");
        simulatesubentry.addRowClickListener(this);
        simulatesubentry.addCellClickListener(this);

        // Clears the business-change flag of "simulatenum" while marking it dirty, so the column
        // counter is still carried with the data but changing it does not count as a business
        // edit.
        setNoChangeFields("simulatenum");
    }

    /**
     * For a new bill, derives the local currency from the organisation, starts with one visible
     * rate column, and adds a blank currency row when the layout needs one.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setOrgAndLocalCurrency();
        initSimulateNum();

        createOneRowEntry();
    }

    /**
     * Adds one empty "simulateentry" row only when the scenario method is not the "define" kind
     * and the layout is not multi-section. Custom-currency and multi-section bills start with no
     * flat rows.
     */
    private void createOneRowEntry() {
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        String sectionType = (String) this.getModel().getValue("sectiontype");
        if (!ExScenarioMethodEnum.isDefine(scenarioMethod)
                && !ExSectionTypeEnum.isMutilSection(sectionType)) {
            this.getModel().createNewEntryRow("simulateentry");
        }
    }

    /**
     * A copied bill keeps its rate values and "simulatenum". The local currency is looked up again
     * from the organisation, and the column visibility is rebuilt from the copied count.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setOrgAndLocalCurrency();
        setSimulateColumn();
    }

    /**
     * 绑定数据前按是否被引用设置单据状态。
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // A new bill has no id yet, so the reference lookup is skipped.
        Object id = this.getModel().getValue("id");
        if (!EmptyUtil.isEmpty(id)) {
            // 已被引用的单据提示不能修改。
            boolean referenced = BaseDataRefrenceHelper.isRefrenced("mrm_ex_scenario_sim", id);
            if (!referenced) {
                // 未被引用
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"status", BillStatusEnum.SAVE.getValue());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("已被敏感性分析单据引用，不能修改。", "ExScenarioSimulationEdit_18", "tmc-mrm-formplugin"));
            }
        }
    }

    /**
     * Runs after each load. It rebuilds column visibility from "simulatenum", sets the required
     * flags for rank count and section value, and selects section row 0 so that the sub-entry
     * label built for index 0 matches the highlighted row.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setSimulateColumn();
        controlRankCount();

        controlSectionValue();
        selectSectionFirstRow();
        setSimulateSubEntryLabel(0);
        setSimulateEntryLabel();
    }

    /**
     * Only the "org" field gets a custom lookup filter; every other F7 opens unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        switch (property) {
            case "org":
                orgF7Filter(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 各操作执行前的校验，其中模拟汇率最多支持定义5种。
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "addsimulateexrate":
            case "addsubsimulateexrate":
                addSimulateExRateBeforeDoOp(e, operateKey);
                break;
            case "buildsimulate": // 区间模拟汇率
                buildSimulateBeforeDoOp(e);
                break;
            case "buildsubsimulate": // 子区间区间模拟汇率
                buildSubSimulateBeforeDoOp(e);
                break;
            case "delsimulateexrate": // 删除模拟汇率
                delSimulateExRateBeforeDoOp(e);
                break;
            case "delsubsimulateexrate":
                delSubSimulateExRateBeforeDoOp(e);
                break;
            case "addsimulatecurrency":
                addSimulateCurrencyBeforeDoOp(e);
                break;
            case "addsubsimulatecurrency":
                addSubSimulateCurrencyBeforeDoOp(e);
                break;
            case "delsimulatecurrency":
                delSimulateCurrencyBeforeDoOp(e);
                break;
            case "delsubsimulatecurrency":
                delSubSimulateCurrencyBeforeDoOp(e);
                break;
            default:
                break;
        }
    }

    /**
     * Second half of the operation flows. The build operations pass their operate key on as the
     * close-callback id, and the delete-column operations pass it on as the confirm-callback id,
     * so closedCallBack and confirmCallBack route by the same strings.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "buildsimulate":
            case "buildsubsimulate":
                // 打开模拟汇率区间设置的模态框
                buildsimulateAfterDoOp(e);
                break;
            case "addsimulateexrate":
            case "addsubsimulateexrate":
                addSimulateExrateAfterDoOp(e);
                break;
            case "delsubsimulateexrate":
                delSubsimulateExRateAfterDoOp(e);
                break;
            case "delsimulateexrate":
                delSimulateExRateAfterDoOp(e);
                break;
            case "addsubsimulatecurrency":
                addSubsimulateCurrencyAfterDoOp(e);
                break;
            case "addsimulatecurrency":
                addSimulateCurrencyAfterDoOp(e);
                break;
            case "delsubsimulatecurrency":
                delSubSimulateCurrencyAfterDoOp();
                break;
            // Inserting a section row runs the same default sub-entry fill as adding the first
            // section.
            case "section_insert":
                buildSubSimulateExRate();
                break;
            case "simulatetest":
                openSimulateTestPage();
                break;
            case "save":
                // Only a successful save triggers "refresh", so the view is reloaded with the
                // stored bill.
                if (e.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Action ids here are the ones registered in addSimulateCurrencyAfterDoOp
     * ("simulatecurrency"), addSubsimulateCurrencyAfterDoOp ("subsimulatecurrency") and
     * buildsimulateAfterDoOp, which uses the operate key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        switch (e.getActionId()) {
            case "simulatecurrency":
                simulateCurrClosedCallBack(e);
                break;
            case "subsimulatecurrency":
                subSimulateCurrClosedCallBack(e);
                break;
            case "buildsimulate":
                buildSimulateClosedCallBack(e);
                break;
            case "buildsubsimulate":
                // 子模拟汇率快速填充回调
                buildSubSimulateClosedCallBack(e);
            default:
                break;
        }
    }

    /**
     * Keeps every section's currency list aligned with section row 0, because the currency checks
     * and the currency picker look only at row 0.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        int insertRow = e.getInsertRow();
        if ("sectionentry".equals(name)) {
            // Example: row 0 holds two currency sub-rows, and a section is inserted at row 2. The
            // loop below gives row 2 two new sub-rows with the same currencies and empty rates.
            if (insertRow > 0) {
                // 按首行区间段的子分录币种给新增区间段补齐子分录
                DynamicObject firstEntryRowEntity = this.getModel().getEntryRowEntity("sectionentry", 0);
                DynamicObjectCollection simulatesubentryList = firstEntryRowEntity.getDynamicObjectCollection("simulatesubentry");
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("sectionentry", insertRow);
                DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("simulatesubentry");
                for (int i = 0; i < simulatesubentryList.size(); i++) {
                    DynamicObject dynamicObject = simulatesubentryList.get(i);
                    DynamicObject instance = (DynamicObject) dynamicObjectCollection.getDynamicObjectType().createInstance();
                    // The sub-row is added straight to the collection at position i, and then
                    // filled through the model using child index i under parent row insertRow.
                    dynamicObjectCollection.add(i, instance);
                    this.getModel().setValue("subsimulatecurrency", dynamicObject.getDynamicObject("subsimulatecurrency"), i, insertRow);
                    // Each copied sub-row gets subkeyfield "1", the same value
                    // buildSubSimulateExRate gives its default sub-row.
                    this.getModel().setValue("subkeyfield", "1", i, insertRow);
                }
            } else {
                // 首行区间段新增时默认填充子分录
                buildSubSimulateExRate();
            }
        }
    }

    /**
     * 删除区间段后至少保留2个区间段。
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("sectionentry".equals(name)) {
            if (this.getModel().getEntryRowCount(name)
                    - ((EntryGrid) this.getView().getControl(name)).getSelectRows().length < 2) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("多区间段时，请至少设置2个区间段。",
                    "ExScenarioSimulationEdit_2",
                    "tmc-mrm-formplugin"),
                    2000
                );
                e.setCancel(true);
            }
        }
    }

    /**
     * 切换区间段行时刷新子分录表头提示。
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int index = evt.getRow();
        // A negative row means no data row was clicked, so the label is left as it is.
        if (index >= 0) {
            if (StringUtils.equals("sectionentry", entryGrid.getKey())) {
                // 获取当前区间段
                int sectionEntryRowIndex = getSelectEntryRowIndex("sectionentry");
                setSimulateSubEntryLabel(sectionEntryRowIndex);
            }
        }
    }

    /**
     * Records the number of the rate column whose cell was clicked. The delete-rate-column
     * operations refuse to run until a number is cached.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        EntryGrid source = (EntryGrid) cellClickEvent.getSource();
        String entryKey = source.getEntryKey();
        String fieldKey = cellClickEvent.getFieldKey();
        // 缓存点击的模拟汇率列序号
        if ("simulateentry".equals(entryKey) && fieldKey.startsWith("simulateexrate")) {
            this.getPageCache().put(
                KEY_SIMULATEENTRY_COLUMN_INDEX,
                fieldKey.substring(fieldKey.length() - 1)
            );
        }
        if ("simulatesubentry".equals(entryKey) && fieldKey.startsWith("subsimulateexrate")) {
            this.getPageCache().put(
                KEY_SIMULATESUBENTRY_COLUMN_INDEX,
                fieldKey.substring(fieldKey.length() - 1)
            );
        }
    }

    /**
     * Required by CellClickListener; double clicks have no effect.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Reacts to header and section field edits. Scenario method and section type changes reset the
     * entries, a change of simulation form zeroes the rates, and edits to section fields rebuild
     * the sub-entry label.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        switch (propertyName) {
            case "scenariomethod":
                onScenarioMethodChange();
                break;
            // Percent and absolute rates are checked against different ranges in
            // beforeFieldPostBack, so the existing rate values are zeroed when the form switches.
            case "simulateform":
                // 多区间时刷新当前区间段的子分录表头提示
                String sectionType = (String) this.getModel().getValue("sectiontype");
                if (ExSectionTypeEnum.isMutilSection(sectionType) ) {
                    EntryGrid sectionGrid = (EntryGrid) this.getControl("sectionentry");
                    int[] selectRows = sectionGrid.getSelectRows();
                    if (selectRows != null && selectRows.length > 0) {
                        setSimulateSubEntryLabel(selectRows[0]);
                    }
                }

                // 清除模拟汇率
                clearSimulateExRate();
                setSimulateEntryLabel();
                break;
            case "sectiontype":
                // The old section type tells onSectionTypeChange whether the bill is leaving the
                // multi-section layout, which decides whether section rows must be deleted.
                String sectionTypeOldValue = (String) changeData[0].getOldValue();
                onSectionTypeChange(sectionTypeOldValue);
                break;
            case "sectionvalue":
                // An invalid period text is replaced by the previous value.
                String oldValue = (String) changeData[0].getOldValue();
                checkSectionseValueFormat(oldValue);
                break;
            // Editing these fields of a section row rebuilds the label from the selected row's
            // "sectiondesc".
            case "left":
            case "unit":
            case "iscontains":
                int selectEntryRowIndex = getSelectEntryRowIndex("sectionentry");
                setSimulateSubEntryLabel(selectEntryRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * The callback id is the delete operate key passed in delSimulateExRateAfterDoOp or
     * delSubsimulateExRateAfterDoOp. The column is removed only when the user answers Yes; closing
     * the box any other way leaves the grid unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("delsimulateexrate".equals(callBackId) || "delsubsimulateexrate".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                delSimulateExrate(callBackId);
            }
        }
    }

    /**
     * Validates values before they reach the model. "rankcount" and the ten rate column keys are
     * checked, and rate keys are matched by building the names "simulateexrate1".."5" and
     * "subsimulateexrate1".."5" in the loop.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int parentRowIndex = e.getParentRowIndex();
        int rowIndex = e.getRowIndex();
        String simulateform = (String) this.getModel().getValue("simulateform");
        if ("rankcount".equals(key)) {
            rankCountBeforeFieldPostBack(e);
        }
        // The loop stops at the first matching column key, so each posted value gets one
        // validation.
        for (int i = 0; i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
            if (("simulateexrate" + (i + 1)).equals(key)) {
                simulateExRateBeforeFieldPostBack(e, simulateform, key, rowIndex);
                break;
            }
            if (("subsimulateexrate" + (i + 1)).equals(key)) {
                subSimulateExRateBeforeFieldPostBack(e, simulateform, key, rowIndex, parentRowIndex);
                break;
            }
        }
    }

    /**
     * Checks a sub-entry rate cell. parentRowIndex identifies the section row, so the rejected
     * cell is restored in the right sub-grid.
     */
    private void subSimulateExRateBeforeFieldPostBack(BeforeFieldPostBackEvent e, String simulateform, String key, int rowIndex, int parentRowIndex) {
        // Empty input counts as zero: it is accepted in percent form but rejected in absolute
        // form. A non-numeric string would make the BigDecimal constructor throw.
        BigDecimal value = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
        // Example: in percent form -150 is rejected and both -100 and 100 are accepted. In
        // absolute form 0 is rejected and 0.0001 is accepted.
        if (ExSimulateFormEnum.isPercent(simulateform)) {
            // 输入范围。
            if (value.compareTo(BigDecimal.valueOf(-100)) < 0
                    || value.compareTo(BigDecimal.valueOf(100)) > 0) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("输入数值要大于等于-100且小于等于100。", "ExScenarioSimulationEdit_19", "tmc-mrm-formplugin"));
                // After the post-back is cancelled, redrawing the cell puts the model's unchanged
                // value back on screen.
                this.getView().updateView(key, rowIndex, parentRowIndex);
            }
        } else {
            if (value.compareTo(BigDecimal.ZERO) <= 0) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("输入数值要大于0。", "ExScenarioSimulationEdit_20", "tmc-mrm-formplugin"));
                this.getView().updateView(key, rowIndex, parentRowIndex);
            }
        }
    }

    /**
     * Same checks as the sub-entry version, but for the flat grid, which needs only the row index
     * to redraw the cell.
     */
    private void simulateExRateBeforeFieldPostBack(BeforeFieldPostBackEvent e, String simulateform, String field, int rowIndex) {
        BigDecimal value = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
        if (ExSimulateFormEnum.isPercent(simulateform)) {
            // 输入范围。
            if (value.compareTo(BigDecimal.valueOf(-100)) < 0
                    || value.compareTo(BigDecimal.valueOf(100)) > 0) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("输入数值要大于等于-100且小于等于100。", "ExScenarioSimulationEdit_19", "tmc-mrm-formplugin"));
                this.getView().updateView(field, rowIndex);
            }
        } else {
            if (value.compareTo(BigDecimal.ZERO) <= 0) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("输入数值要大于0。", "ExScenarioSimulationEdit_20", "tmc-mrm-formplugin"));
                this.getView().updateView(field, rowIndex);
            }
        }
    }

    /**
     * Accepts a rank count in (0, 20]. A valid value removes any earlier error tip on the field
     * through the delete rule. An invalid one shows the error, cancels the post-back and redraws
     * the stored value. Example: 0 and 21 are rejected, 1 and 20 are accepted.
     */
    private void rankCountBeforeFieldPostBack(BeforeFieldPostBackEvent e) {
        BigDecimal value = EmptyUtil.isEmpty(e.getValue()) ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
        FieldTip tip = new FieldTip();
        tip.setFieldKey("rankcount");
        if (value.compareTo(BigDecimal.ZERO) > 0 && value.compareTo(BigDecimal.valueOf(20)) <= 0) {
            DeleteRule deleteRule = new DeleteRule();
            deleteRule.setFields(Collections.singletonList("rankcount"));
            tip.setDeleteRule(deleteRule);
            tip.setSuccess(true);
            this.getView().showFieldTip(tip);
        } else {
            tip.setLevel(FieldTip.FieldTipsLevel.Error);
            tip.setTip(ResManager.loadKDString("输入数值要大于0且小于等于20", "ExScenarioSimulationEdit_5", "tmc-mrm-formplugin"));
            this.getView().showFieldTip(tip);
            e.setCancel(true);
            this.getView().updateView("rankcount");
        }
    }

    /**
     * Selecting row 0 gives getSelectEntryRowIndex and the delete-currency check a section to work
     * with right after loading.
     */
    private void selectSectionFirstRow() {
        int entryRowCount = this.getModel().getEntryRowCount("sectionentry");
        if (entryRowCount > 0) {
            EntryGrid sectionentry = this.getControl("sectionentry");
            sectionentry.selectRows(0);
        }
    }

    /**
     * "sectionvalue" is required only for the single-section layout; for the other layouts the
     * requirement is cleared.
     */
    private void controlSectionValue() {
        String sectionType = (String) this.getModel().getValue("sectiontype");
        TmcViewInputHelper.registerMustInput(
            this.getView(),
            ExSectionTypeEnum.isSingleSection(sectionType),
            "sectionvalue"
        );
    }

    /**
     * "rankcount" is required only when the scenario method is the rank kind.
     */
    private void controlRankCount() {
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        TmcViewInputHelper.registerMustInput(
            this.getView(),
            ExScenarioMethodEnum.isRank(scenarioMethod),
            "rankcount"
        );
    }

    /**
     * 根据模拟汇率数量，对模拟汇率列进行显示控制。
     */
    private void setSimulateColumn() {
        int simulatenum = (int) this.getModel().getValue("simulatenum");
        String sectionset = (String) this.getModel().getValue("sectiontype");
        // Only the grid of the active layout is adjusted; the other grid's columns keep their
        // previous visibility.
        if (ExSectionTypeEnum.isMutilSection(sectionset)) {
            EntryGrid subSimulateEntry = (EntryGrid) this.getControl("simulatesubentry");
            // Example: simulatenum 3 shows columns 1 to 3 and hides 4 and 5. A value of 0 would
            // hide all five.
            for (int i = 0; i < simulatenum; i++) {
                subSimulateEntry.setColumnProperty("subsimulateexrate" + (i + 1), "visible" ,true);
            }

            for (int i = simulatenum; i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
                subSimulateEntry.setColumnProperty("subsimulateexrate" + (i + 1), "visible" ,false);
            }
        } else {
            EntryGrid simulateentry = (EntryGrid) this.getControl("simulateentry");
            for (int i = 0; i < simulatenum; i++) {
                simulateentry.setColumnProperty("simulateexrate" + (i + 1), "visible" ,true);
            }

            for (int i = simulatenum; i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
                simulateentry.setColumnProperty("simulateexrate" + (i + 1), "visible" ,false);
            }
        }
    }

    /**
     * 设置模拟汇率列控制字段初始值，作为批量设置模拟汇率列显示时的控制。
     */
    private void initSimulateNum() {
        TmcViewInputHelper.setValWithoutDataChanged(
            this.getModel(),
            "simulatenum",
            1
        );
    }

    /**
     * Used for "simulatenum" in registerListener. Each listed field must exist both as a property
     * of the data entity and as a field control, otherwise the lookups below return nothing to act
     * on.
     */
    private void setNoChangeFields(String... fields) {
        for (String field : fields) {
            DynamicProperty prop = this.getModel().getDataEntity().getDynamicObjectType().getProperty(field);
            this.getModel().getDataEntity().getDataEntityState().setBizChanged(prop.getOrdinal(), false);
            FieldEdit fieldEdit = this.getControl(field);
            this.getModel().getDataEntity().getDataEntityState().setDirty((ISimpleProperty) fieldEdit.getProperty(), true);
        }
    }

    /**
     * Limits the organisation lookup to the ids that OrgHelper reports as permitted for this app
     * and the "mrm_ex_scenario_sim" entity. A null result adds no filter.
     */
    private void orgF7Filter(BeforeF7SelectEvent evt) {
        String appId = this.getView().getFormShowParameter().getAppId();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId, "mrm_ex_scenario_sim");
        if (orgIds != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
        }
    }

    /**
     * 区间模拟汇率窗口回调，按返回的左右区间汇率和间隔填充模拟汇率。
     * @param e
     */
    private void buildSimulateClosedCallBack(ClosedCallBackEvent e) {
        Map<String, Object> data = (Map<String, Object>) e.getReturnData();
        if (EmptyUtil.isNoEmpty(data)) {
            BigDecimal leftsimulateexrate = (BigDecimal) data.get("leftsimulateexrate");
            BigDecimal rightsimulateexrate = (BigDecimal) data.get("rightsimulateexrate");
            int interval = (int) data.get("interval");
            fastFillSimulateEntry(leftsimulateexrate, rightsimulateexrate, interval);
        }

    }

    /**
     * Same map as the flat version, but the values are written into every section's sub-entries.
     */
    private void buildSubSimulateClosedCallBack(ClosedCallBackEvent e) {
        Map<String, Object> data = (Map<String, Object>) e.getReturnData();
        if (EmptyUtil.isNoEmpty(data)) {
            BigDecimal leftsimulateexrate = (BigDecimal) data.get("leftsimulateexrate");
            BigDecimal rightsimulateexrate = (BigDecimal) data.get("rightsimulateexrate");
            int interval = (int) data.get("interval");
            fastFillSimulateSubEntry(leftsimulateexrate, rightsimulateexrate, interval);
        }
    }

    /**
     * 新增模拟汇率币种回调
     * @param e
     */
    private void simulateCurrClosedCallBack(ClosedCallBackEvent e) {
        // 获取选中的新增币种
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();
        if (returnDatas == null || returnDatas.size() == 0) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("simulateentry");
        // 当前分录数量
        int size = dynamicObjectCollection.size();
        if (returnDatas.size() + dynamicObjectCollection.size() > MAX_SIMULATE_CURRENCY_COUNT) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "最多可自定义10个币种进行汇率模拟。",
                    "ExScenarioSimulationEdit_13",
                    "tmc-mrm-formplugin"
                )
            );
        } else {
            for (int g = 0; g < returnDatas.size(); g++) {
                ListSelectedRow returnData = returnDatas.get(g);
                // 创建一条数据的默认值
                DynamicObject instance = (DynamicObject) dynamicObjectCollection.getDynamicObjectType().createInstance();
                // New rows go after the existing ones at index size + g, and the picked currency's
                // primary key is set on each.
                this.getModel().createNewEntryRow("simulateentry", size + g, instance);
                this.getModel().setValue("simulatecurrency", returnData.getPrimaryKeyValue(), size + g);
            }
            this.getView().updateView("simulateentry");
        }
    }

    /**
     * Appends the picked currencies to the sub-entries of every section, so all sections keep
     * identical currency lists.
     */
    private void subSimulateCurrClosedCallBack(ClosedCallBackEvent e) {
        // 获取选中的新增币种
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();
        if (returnDatas == null || returnDatas.size() == 0) {
            return;
        }
        DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
        for (int i = 0; i < sectionEntryList.size(); i++) {
            DynamicObject sectionEntry = sectionEntryList.get(i);
            DynamicObjectCollection dynamicObjectCollection = sectionEntry.getDynamicObjectCollection("simulatesubentry");
            int size = dynamicObjectCollection.size();
            // The cap is checked against section row 0 only, which is valid because all sections
            // carry the same currencies. Returning at i == 0 means no section is changed.
            if (i == 0
                    && returnDatas.size() + dynamicObjectCollection.size() > MAX_SIMULATE_CURRENCY_COUNT) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                            "最多可自定义10个币种进行汇率模拟。",
                            "ExScenarioSimulationEdit_13",
                            "tmc-mrm-formplugin"
                        )
                );
                return;
            } else {
                for (int j = 0; j < returnDatas.size(); j++) {
                    ListSelectedRow returnData = returnDatas.get(j);
                    dynamicObjectCollection.add(
                        size + j,
                        (DynamicObject) dynamicObjectCollection.getDynamicObjectType().createInstance()
                    );
                    // setValue takes the sub-row index and then the section index i, so the
                    // currency is written into the sub-row just added to section i.
                    this.getModel().setValue("subsimulatecurrency", returnData.getPrimaryKeyValue(), size + j, i);
                }
            }
            // Runs once per section, refreshing the sub-grid each time.
            this.getView().updateView("simulatesubentry");
        }
    }

    /**
     * 获取当前选中区间段分录的子分录数据集。
     * @param entryOperate
     * @param parentRow
     * @return
     */
    private DynamicObjectCollection getCurrentSectionSubEntry(IDataModel entryOperate, int parentRow) {
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("sectionentry", parentRow);
        return entryRowEntity.getDynamicObjectCollection("simulatesubentry");
    }

    /**
     * 按左右区间汇率和间隔快速填充模拟汇率分录。
     */
    private void fastFillSimulateEntry(BigDecimal leftsimulateexrate, BigDecimal rightsimulateexrate, int interval) {
        DynamicObjectCollection simulateentry = this.getModel().getEntryEntity("simulateentry");

        List<BigDecimal> list = getFastFillSimulateExrateList(leftsimulateexrate, rightsimulateexrate, interval);

        // Values are set on the entities directly, so the updateView at the end is what makes them
        // appear.
        for (DynamicObject dynamicObject : simulateentry) {
            for (int i = 0; i < list.size(); i++) {
                dynamicObject.set("simulateexrate" + (i + 1), list.get(i));
            }
            for (int i = list.size(); i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
                dynamicObject.set("simulateexrate" + (i + 1), 0);
            }
        }

        //动态设置模拟列的显示与不显示。
        EntryGrid simulateEntryGrid = this.getControl("simulateentry");
        for (int i = 0; i < list.size(); i++) {
            simulateEntryGrid.setColumnProperty("simulateexrate" + (i + 1), "visible", true);
        }
        for (int i = list.size(); i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
            simulateEntryGrid.setColumnProperty("simulateexrate" + (i + 1), "visible", false);
        }
        // Keeps "simulatenum" equal to the number of columns just shown, because the add and
        // delete column flows count from it.
        TmcViewInputHelper.setValWithoutDataChanged(
            this.getModel(),
            "simulatenum",
            list.size()
        );

        this.getView().updateView("simulateentry");
    }

    /**
     * 获取简单模拟汇率区间中的模拟汇率list。
     * @param leftsimulateexrate 简单模拟汇率的左区间汇率
     * @param rightsimulateexrate 简单模拟汇率的右区间汇率
     * @param interval 模拟精度
     * @return
     */
    private List<BigDecimal> getFastFillSimulateExrateList(BigDecimal leftsimulateexrate, BigDecimal rightsimulateexrate, int interval) {
        List<BigDecimal> list = new ArrayList<>();
        list.add(leftsimulateexrate);
        // 左区间汇率
        BigDecimal currentRate = leftsimulateexrate;
        while (currentRate.compareTo(rightsimulateexrate) < 0) {
            // 加上一个模拟间隔
            currentRate = currentRate.add(BigDecimal.valueOf(interval));
            // A step that reaches or passes the right rate is replaced by the right rate itself,
            // and the loop ends because that value is no longer below it.
            if (currentRate.compareTo(rightsimulateexrate) < 0) {
                list.add(currentRate);
            } else {
                list.add(rightsimulateexrate);
            }
        }
        return list;
    }

    /**
     * Sub-entry version of fastFillSimulateEntry. Every sub-row of every section gets the same
     * series, so sections differ only in the currencies they list.
     */
    private void fastFillSimulateSubEntry(BigDecimal leftsimulateexrate, BigDecimal rightsimulateexrate, int interval) {
        DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("sectionentry");

        List<BigDecimal> list = getFastFillSimulateExrateList(leftsimulateexrate, rightsimulateexrate, interval);
        for (DynamicObject dynamicObject : entryEntityList) {
            // 子分录为空时补一行
            DynamicObjectCollection simulatesubentryList = dynamicObject.getDynamicObjectCollection("simulatesubentry");
            // A section without currencies gets one blank sub-row so that it still holds the
            // generated rates.
            if (simulatesubentryList.size() == 0) {
                simulatesubentryList.addNew();
            }
            for (DynamicObject simulatesubentry : simulatesubentryList) {
                for (int i = 0; i < list.size(); i++) {
                    simulatesubentry.set("subsimulateexrate" + (i + 1), list.get(i));
                }
                for (int i = list.size(); i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
                    simulatesubentry.set("subsimulateexrate" + (i + 1), 0);
                }
            }
        }

        //动态设置模拟列的显示与不显示。
        EntryGrid subSimulateEntryGrid = this.getControl("simulatesubentry");
        for (int i = 0; i < list.size(); i++) {
            subSimulateEntryGrid.setColumnProperty("subsimulateexrate" + (i + 1), "visible", true);
        }
        for (int i = list.size(); i < MAX_SIMULATE_EXRATE_COLUMN_COUNT; i++) {
            subSimulateEntryGrid.setColumnProperty("subsimulateexrate" + (i + 1), "visible", false);
        }

        // The count is stored once for all sections, because they share one set of visible sub
        // columns.
        TmcViewInputHelper.setValWithoutDataChanged(
             this.getModel(),
            "simulatenum",
             list.size()
        );
        this.getView().updateView("simulatesubentry");
    }


    /**
     * 设置子分录提示区间段表头。
     * @param index
     */
    private void setSimulateSubEntryLabel(int index) {
        if (index >= 0) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("sectionentry", index);
            if (entryRowEntity != null) {
                String sectiondesc = entryRowEntity.getString("sectiondesc");
                Label simulatesubentrylabel = this.getControl("simulatesubentrylabel");
                String simulateForm = (String) this.getModel().getValue("simulateform");
                if (ExSimulateFormEnum.isPercent(simulateForm)) {
                    simulatesubentrylabel.setText(
                        String.format(
                        ResManager.loadKDString("区间段%1$s汇率模拟%2$s：", "ExScenarioSimulationEdit_3", "tmc-mrm-formplugin"), sectiondesc, "(%)")
                    );
                } else {
                    simulatesubentrylabel.setText(String.format(ResManager.loadKDString("区间段%s汇率模拟：", "ExScenarioSimulationEdit_4", "tmc-mrm-formplugin"), sectiondesc));
                }
            }
        }
    }

    /**
     * Same percent/absolute switch as the sub-entry label, for the flat grid header.
     */
    private void setSimulateEntryLabel() {
        Label simulateentrylabel = this.getControl("simulateentrylabel");
        String simulateForm = (String) this.getModel().getValue("simulateform");
        if (ExSimulateFormEnum.isPercent(simulateForm)) {
            simulateentrylabel.setText(String.format(ResManager.loadKDString("汇率模拟%1$s：", "ExScenarioSimulationEdit_21", "tmc-mrm-formplugin"), "(%)"));
        } else {
            simulateentrylabel.setText(ResManager.loadKDString("汇率模拟：", "ExScenarioSimulationEdit_22", "tmc-mrm-formplugin"));
        }
    }

    /**
     * 本位币 = 所选分析主体的本位币
     */
    private void setOrgAndLocalCurrency() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            Map<String, Long> result = TmcBaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id"));
            if (!EmptyUtil.isEmpty(result)) {
                Long localCurrencyId = result.get("baseCurrencyID");
                this.getModel().setValue("currency", localCurrencyId);
            }
        }
    }

    /**
     * 将已显示的模拟汇率列清零。
     */
    private void clearSimulateExRate() {
        int simulatenum = (int) this.getModel().getValue("simulatenum");
        String sectionType = (String) this.getModel().getValue("sectiontype");
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
            for (int i = 0; i < sectionEntryList.size(); i++) {
                DynamicObject sectionEntry = sectionEntryList.get(i);
                DynamicObjectCollection simulatesubentryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                for (int j = 0; j < simulatesubentryList.size(); j++) {
                    // setValue takes the sub-row index j and then the section index i, so every
                    // sub-row of every section is covered.
                    for (int z = 0; z < simulatenum; z++) {
                        this.getModel().setValue("subsimulateexrate" + (z + 1), BigDecimal.ZERO, j, i);
                    }
                }
                this.getView().updateView("simulatesubentry");
            }
        } else {
            DynamicObjectCollection simulateEntry = this.getModel().getEntryEntity("simulateentry");
            if (!EmptyUtil.isEmpty(simulateEntry)) {
                for (int i = 0; i < simulateEntry.size(); i++) {
                    for (int j = 0; j < simulatenum; j++) {
                        this.getModel().setValue("simulateexrate" + (j + 1), BigDecimal.ZERO, i);
                    }
                }
                this.getView().updateView("simulateentry");
            }
        }
    }

    /**
     * 模拟方式变化时清空分录并重置模拟汇率列。
     */
    private void onScenarioMethodChange() {
        String sectionType = (String) this.getModel().getValue("sectiontype");
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        // 多区间时先删除区间段
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            this.getView().getModel().deleteEntryData("sectionentry");
            Label simulatesubentrylabel = this.getControl("simulatesubentrylabel");
            // 标题也变成空
            simulatesubentrylabel.setText(null);
        }
        // Deleting the entries first means the row-count check below always finds 0, so a
        // non-define method always ends with exactly one blank row.
        if (ExSectionTypeEnum.isNoSection(sectionType)
                || ExSectionTypeEnum.isSingleSection(sectionType)) {
            this.getModel().deleteEntryData("simulateentry");
            // 非自定义时要创建一行分录
            if (!ExScenarioMethodEnum.isDefine(scenarioMethod)
                    && this.getModel().getEntryRowCount("simulateentry") == 0) {
                this.getModel().createNewEntryRow("simulateentry");
            }
            // 初始化默认模拟汇率个数。
            initSimulateNum();
            setSimulateColumn();
        }
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            this.getView().getModel().deleteEntryData("sectionentry");
            Label simulatesubentrylabel = this.getControl("simulatesubentrylabel");
            // 标题也变成空
            simulatesubentrylabel.setText(null);
            // 初始化默认模拟汇率个数。
            initSimulateNum();
            setSimulateColumn();
        }
        // Setting rankcount to 0 without a data-changed event also skips beforeFieldPostBack, so
        // its (0, 20] check does not block the reset.
        if (!ExScenarioMethodEnum.isRank((scenarioMethod))) {
            // 非排名方式时清除排名数
            TmcViewInputHelper.setValWithoutDataChanged(
                this.getModel(),
                "rankcount",
                0
            );
        }
        controlRankCount();
        // Forces percent form. When this really changes the value, the "simulateform" branch of
        // propertyChanged zeroes the rates and rebuilds the labels.
        setSimulateForm();
    }

    /**
     * 默认按百分比进行模拟汇率。
     */
    private void setSimulateForm() {
        this.getModel().setValue("simulateform", ExSimulateFormEnum.PERCENT.getValue());
    }

    /**
     * 依据新选中的区间段设置变更分录数据：
     * 1. 无区间段时清空区间值。
     * 2. 由多区间段切换为无区间段或单区间段时，删除区间段分录并重置模拟汇率分录。
     * 3. 选中多区间段时，清空区间值并删除模拟汇率分录。
     */
    private void onSectionTypeChange(String sectionTypeOldValue) {
        // 对区间值录入控制
        controlSectionValue();
        String sectionType = (String) this.getModel().getValue("sectiontype");
        if (ExSectionTypeEnum.isNoSection(sectionType)) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(
                this.getView(),
                this.getModel(),
                "sectionvalue"
            );
        }
        if ((ExSectionTypeEnum.isNoSection(sectionType)
                || ExSectionTypeEnum.isSingleSection(sectionType))) {

            // Moving between no section and single section keeps the flat rows. Only a move out of
            // multi-section clears the sections and rebuilds the flat grid.
            if (!(ExSectionTypeEnum.isNoSection(sectionTypeOldValue)
                    || ExSectionTypeEnum.isSingleSection(sectionTypeOldValue))){
                this.getView().getModel().deleteEntryData("sectionentry");
                Label simulatesubentrylabel = this.getControl("simulatesubentrylabel");
                // 标题也变成空
                simulatesubentrylabel.setText(null);
                // 初始化默认模拟汇率个数。
                initSimulateNum();
                setSimulateColumn();
                String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
                // After the sections are cleared, non-define methods get a blank currency row if
                // the flat grid is empty.
                if (!ExScenarioMethodEnum.isDefine(scenarioMethod) && this.getModel().getEntryRowCount("simulateentry") == 0) {
                    this.getModel().createNewEntryRow("simulateentry");
                }
            }
        }
        // Entering multi-section drops the flat rows. Sections and their sub-entries are added
        // later through the section grid.
        if (ExSectionTypeEnum.isMutilSection(sectionType)) {
            // 区间值要被清空
            TmcViewInputHelper.clearValWithoutPropChgEvt(
                    this.getView(),
                    this.getModel(),
                    "sectionvalue"
            );
            this.getModel().deleteEntryData("simulateentry");
            // 初始化默认模拟汇率个数。
            initSimulateNum();
            setSimulateColumn();
        }
    }

    /**
     * 控制新增模拟汇率的正确性，最多支持5个模拟汇率。
     * @param opaddsimulateexrate 新增模拟汇率的操作标识（单区间段与多区间段公用）。
     */
    private void addSimulateExRateBeforeDoOp(BeforeDoOperationEventArgs e, String opaddsimulateexrate) {
        boolean validate = validateAddSimulate(opaddsimulateexrate);
        if (!validate) {
            this.getView().showTipNotification(ResManager.loadKDString("最多可设置5个汇率模拟情景。", "ExScenarioSimulationEdit_6", "tmc-mrm-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * Quick fill needs at least one currency row, because fastFillSimulateEntry writes into the
     * existing rows only.
     */
    private void buildSimulateBeforeDoOp(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection simulateEntryList = this.getModel().getEntryEntity("simulateentry");
        if (EmptyUtil.isEmpty(simulateEntryList)) {
            this.getView().showTipNotification(ResManager.loadKDString("还未添加币种，请添加。", "ExScenarioSimulationEdit_8", "tmc-mrm-formplugin"));
            e.setCancel(true);
        }

    }

    /**
     * Checks, in order, that sections exist, that a currency sub-row is selected, that a section
     * is selected, and that the selected section has more than one currency. Example: a section
     * with a single currency cannot lose it.
     */
    private void delSubSimulateCurrencyBeforeDoOp(BeforeDoOperationEventArgs e) {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("sectionentry");
        if (entryRowCount <= 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                       "还未添加区间段，请添加。",
                       "ExScenarioSimulationEdit_7",
                       "tmc-mrm-formplugin"
                    )
            );
            e.setCancel(true);
        } else {
            // 所选行
            int rowIndex = getSelectEntryRowIndex("simulatesubentry");
            if (rowIndex < 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                            "还未选择删除的币种，请选择。",
                            "ExScenarioSimulationEdit_16",
                            "tmc-mrm-formplugin"
                        )
                );
                e.setCancel(true);
            } else {
                EntryGrid sectionGrid = (EntryGrid) this.getControl("sectionentry");
                int[] selectRows = sectionGrid.getSelectRows();
                // Only the first selected section is checked; because the lists are aligned, its
                // size equals every other section's.
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("自定义敞口币种时，请至少选择一个币种模拟汇率。", "ExScenarioSimulationEdit_15", "tmc-mrm-formplugin"), 2000);
                    e.setCancel(true);
                } else {
                    DynamicObjectCollection subEntry = getCurrentSectionSubEntry(model, selectRows[0]);
                    if (subEntry.size() == 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("自定义敞口币种时，请至少选择一个币种模拟汇率。", "ExScenarioSimulationEdit_15", "tmc-mrm-formplugin"), 2000);
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Keeps at least one row in "simulateentry". Only the exact count of one is blocked; this
     * check does not look at the selection.
     */
    private void delSimulateCurrencyBeforeDoOp(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("simulateentry");
        if (entryEntity.size() == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义敞口币种时，请至少选择一个币种模拟汇率。", "ExScenarioSimulationEdit_15", "tmc-mrm-formplugin"), 2000);
            e.setCancel(true);
        }
    }

    /**
     * 新增子分录币种前校验本位币和区间段。
     * @param e
     */
    private void addSubSimulateCurrencyBeforeDoOp(BeforeDoOperationEventArgs e) {
        // 本位币
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 分析主体
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (currency == null) {
            if (org != null) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString(
                                        "“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                                        "ExScenarioSimulationEdit_11",
                                        "tmc-mrm-formplugin"
                                ),
                                org.getString("name")
                        )
                );
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                            "分析主体不能为空，请维护分析主体。",
                            "ExScenarioSimulationEdit_12",
                            "tmc-mrm-formplugin"
                        )
                );
            }
            e.setCancel(true);
            return;
        }
        // 区间段还没设置
        int entryRowCount = this.getModel().getEntryRowCount("sectionentry");
        // Sub-entries hang under section rows, so at least one section must exist before
        // currencies can be added.
        if (entryRowCount <= 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "还未添加区间段，请添加。",
                    "ExScenarioSimulationEdit_7",
                    "tmc-mrm-formplugin"
                )
            );
            e.setCancel(true);
        }
    }

    /**
     * 新增分录币种前校验本位币和币种数量。
     * @param e
     */
    private void addSimulateCurrencyBeforeDoOp(BeforeDoOperationEventArgs e) {
        // 本位币
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 分析主体
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (currency == null) {
            if (org != null) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString(
                                        "“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                                        "ExScenarioSimulationEdit_11",
                                        "tmc-mrm-formplugin"
                                ),
                                org.getString("name")
                        )
                );
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "分析主体不能为空，请维护分析主体。",
                                "ExScenarioSimulationEdit_12",
                                "tmc-mrm-formplugin"
                        )
                );
            }
            e.setCancel(true);
            return;
        }
        // 币种数量已达上限
        int entryRowCount = this.getModel().getEntryRowCount("simulateentry");
        // Example: with 10 rows the picker is not opened. With 9 it opens, and the callback then
        // rejects any choice of more than 1.
        if (entryRowCount >= MAX_SIMULATE_CURRENCY_COUNT) {
            this.getView().showTipNotification(
                ResManager.loadKDString(
                    "最多可自定义10个币种进行汇率模拟。",
                    "ExScenarioSimulationEdit_13",
                    "tmc-mrm-formplugin"
                )
            );
            e.setCancel(true);
        }
    }

    /**
     * 删除子分录模拟汇率列前校验。
     * @param e
     */
    private void delSubSimulateExRateBeforeDoOp(BeforeDoOperationEventArgs e) {
        String simulateSubEntryColumnIndexStr = this.getPageCache().get(KEY_SIMULATESUBENTRY_COLUMN_INDEX);
        if (EmptyUtil.isEmpty(simulateSubEntryColumnIndexStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("还未选择删除的模拟汇率，请选择。", "ExScenarioSimulationEdit_9", "tmc-mrm-formplugin"));
            e.setCancel(true);
        } else {
            int simulatenum = (int)this.getModel().getValue("simulatenum");
            if (simulatenum <= 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "请至少保留一列模拟汇率。",
                                "ExScenarioSimulationEdit_10",
                                "tmc-mrm-formplugin"
                        )
                );
                e.setCancel(true);
            }
        }
    }

    /**
     * 删除分录模拟汇率列前校验。
     * @param e
     */
    private void delSimulateExRateBeforeDoOp(BeforeDoOperationEventArgs e) {
        String simulateEntryColumnIndexStr = this.getPageCache().get(KEY_SIMULATEENTRY_COLUMN_INDEX);
        if (EmptyUtil.isEmpty(simulateEntryColumnIndexStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("还未选择删除的模拟汇率，请选择。", "ExScenarioSimulationEdit_9", "tmc-mrm-formplugin"));
            e.setCancel(true);
        } else {
            int simulatenum = (int)this.getModel().getValue("simulatenum");
            if (simulatenum <= 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "请至少保留一列模拟汇率。",
                                "ExScenarioSimulationEdit_10",
                                "tmc-mrm-formplugin"
                        )
                );
                e.setCancel(true);
            }
        }
    }

    /**
     * 区间汇率模拟控制
     */
    private void buildSubSimulateBeforeDoOp(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sectionentry");
        if (EmptyUtil.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("还未添加区间段，请添加。", "ExScenarioSimulationEdit_7", "tmc-mrm-formplugin"));
            e.setCancel(true);
        } else {
            DynamicObject dynamicObject = entryEntity.get(0);
            DynamicObjectCollection simulatesubentryList = dynamicObject.getDynamicObjectCollection("simulatesubentry");
            if (EmptyUtil.isEmpty(simulatesubentryList)) {
                this.getView().showTipNotification(ResManager.loadKDString("还未添加币种，请添加。", "ExScenarioSimulationEdit_8", "tmc-mrm-formplugin"));
                e.setCancel(true);
            }


        }
    }

    /**
     * Removes the same sub-row index from every section, which keeps the currency lists aligned.
     * The index comes from the sub-grid selection that delSubSimulateCurrencyBeforeDoOp requires.
     */
    private void delSubSimulateCurrencyAfterDoOp() {
        int index = getSelectEntryRowIndex("simulatesubentry");
        DynamicObjectCollection sectionEntryList = this.getModel().getEntryEntity("sectionentry");
        for (DynamicObject sectionEntry : sectionEntryList) {
            DynamicObjectCollection dynamicObjectCollection = sectionEntry.getDynamicObjectCollection("simulatesubentry");
            dynamicObjectCollection.remove(index);
        }
        this.getView().updateView("simulatesubentry");
    }

    /**
     * Opens the "bd_currency" list as a multi-select so that closedCallBack receives a
     * ListSelectedRowCollection under "simulatecurrency". Rows without a currency are skipped when
     * the ids to exclude are collected.
     */
    private void addSimulateCurrencyAfterDoOp(AfterDoOperationEventArgs e) {
        boolean success = e.getOperationResult().isSuccess();
        if (success) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency",true);

            showParameter.setCloseCallBack(new CloseCallBack(this, "simulatecurrency"));
            showParameter.setShowTitle(false);
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("simulateentry");
            List<Long> simulatecurrencys = dynamicObjectCollection
                .stream().filter(row -> row.getDynamicObject("simulatecurrency") != null)
                .map(row -> row.getDynamicObject("simulatecurrency").getLong("id"))
                .collect(Collectors.toList());
            List<Long> currIds = new ArrayList<>(simulatecurrencys);
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            // The local currency is assumed non-null here, which relies on
            // addSimulateCurrencyBeforeDoOp having stopped the operation when it was empty.
            currIds.add(currency.getLong("id"));
            // 排除已选币种及本位币
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", currIds));
            // Only enabled currencies are listed.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Sub-entry picker. It excludes the currencies of section row 0 and the local currency, and
     * returns under the "subsimulatecurrency" callback id.
     */
    private void addSubsimulateCurrencyAfterDoOp(AfterDoOperationEventArgs e) {
        boolean success = e.getOperationResult().isSuccess();
        if (success) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency",true);

            showParameter.setCloseCallBack(new CloseCallBack(this, "subsimulatecurrency"));
            showParameter.setShowTitle(false);
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);

            IDataModel entryOperate = this.getModel();
            // 以首行区间段的子分录币种为准
            DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("sectionentry", 0);
            DynamicObjectCollection dynamicObjectCollection = entryRowEntity.getDynamicObjectCollection("simulatesubentry");
            List<Long> simulatecurrencys = dynamicObjectCollection
                    .stream().filter(row -> row.getDynamicObject("subsimulatecurrency") != null)
                    .map(row -> row.getDynamicObject("subsimulatecurrency").getLong("id"))
                    .collect(Collectors.toList());
            List<Long> currIds = new ArrayList<>(simulatecurrencys);
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            currIds.add(currency.getLong("id"));

            // 排除已选币种及本位币
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", currIds));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * After the checks pass, asks for confirmation, showing the cached column number. Example:
     * with "2" cached the prompt names column 2, and a Yes leads to delSimulateExrate.
     */
    private void delSimulateExRateAfterDoOp(AfterDoOperationEventArgs e) {
        boolean success = e.getOperationResult().isSuccess();
        if (success) {
            String operateKey = e.getOperateKey();
            int index = Integer.parseInt(this.getPageCache().get(KEY_SIMULATEENTRY_COLUMN_INDEX));
            this.getView().showConfirm(
                String.format(ResManager.loadKDString("确认要删除模拟汇率%s？", "ExScenarioSimulationEdit_17", "tmc-mrm-formplugin"),index),
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(operateKey, this)
            );
        }
    }

    /**
     * Same confirm step for a sub-entry column. The operate key becomes the callback id that
     * confirmCallBack checks.
     */
    private void delSubsimulateExRateAfterDoOp(AfterDoOperationEventArgs e) {
        boolean success = e.getOperationResult().isSuccess();
        if (success) {
            String operateKey = e.getOperateKey();
            int index = Integer.parseInt(this.getPageCache().get(KEY_SIMULATESUBENTRY_COLUMN_INDEX));
            this.getView().showConfirm(
                String.format(
                    ResManager.loadKDString(
                        "确认要删除模拟汇率%s？",
                        "ExScenarioSimulationEdit_17",
                        "tmc-mrm-formplugin"
                    ),
                    index
                ),
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(operateKey, this)
            );
        }
    }

    /**
     * Opens the "mrm_ex_scenario_sim_test" form as a modal and passes it the whole current bill,
     * including unsaved edits, as a serialized string.
     */
    private void openSimulateTestPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("mrm_ex_scenario_sim_test");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 将当前单据数据序列化后传给模拟试算页面
        DynamicObject dataEntity = this.getModel().getDataEntity();
        formShowParameter.setCustomParam("scenarioSimulationData", getJsonStr(dataEntity));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Serializes the single entity against the "mrm_ex_scenario_sim" entity type.
     */
    public String getJsonStr(DynamicObject dynamicObject){
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        MainEntityType subMainType = EntityMetadataCache.getDataEntityType("mrm_ex_scenario_sim");
        return DynamicObjectSerializeUtil.serialize(new DynamicObject[]{dynamicObject},subMainType);
    }

    /**
     * For non-define methods, gives each section without currencies one blank sub-row with
     * subkeyfield "1". It then selects section row 0 and rebuilds the label for it, so the label
     * and the selection match.
     */
    private void buildSubSimulateExRate() {
        String scenarioMethod = (String) this.getModel().getValue("scenariomethod");
        if (!ExScenarioMethodEnum.isDefine(scenarioMethod)) {
            DynamicObjectCollection sectionentryList = this.getModel().getEntryEntity("sectionentry");
            for (int i = 0; i < sectionentryList.size(); i++) {
                DynamicObject sectionEntry = sectionentryList.get(i);
                DynamicObjectCollection simulatesubentryList = sectionEntry.getDynamicObjectCollection("simulatesubentry");
                if (EmptyUtil.isEmpty(simulatesubentryList)) {
                    // 子分录为空时默认补一行
                    simulatesubentryList.add(
                            0,
                            (DynamicObject) simulatesubentryList.getDynamicObjectType().createInstance()
                    );
                    this.getModel().setValue("subkeyfield", "1", 0, i);
                }
            }
        }
        EntryGrid sectionentry = this.getControl("sectionentry");
        // Row 0 is selected whether or not the sections changed, which moves the selection back to
        // the first section after an insert.
        sectionentry.selectRows(0);
        setSimulateSubEntryLabel(0);
        this.getView().updateView("simulatesubentry");
    }

    /**
     * For the two add-column keys, returns true only while "simulatenum" is below five; any other
     * key passes.
     */
    private boolean validateAddSimulate(String opAddsimulateexrate) {
        if ("addsimulateexrate".equals(opAddsimulateexrate) || "addsubsimulateexrate".equals(opAddsimulateexrate)) {
            int simulatenum = (int) this.getModel().getValue("simulatenum");
            return simulatenum < MAX_SIMULATE_EXRATE_COLUMN_COUNT;
        }
        return true;
    }

    /**
     * Deletes the cached column from the layout named by the operate key. The values to its right
     * move one column left, the last visible column is zeroed and hidden, and "simulatenum" drops
     * by one.
     */
    private void delSimulateExrate(String operateKey) {
        if ("delsimulateexrate".equals(operateKey)) {
            String simulateentryColumnIndexStr = this.getPageCache().get(KEY_SIMULATEENTRY_COLUMN_INDEX);
            int simulateentryColumnIndex = Integer.parseInt(simulateentryColumnIndexStr);
            int simulatenum = (int) this.getModel().getValue("simulatenum");
            EntryGrid simulateentry = (EntryGrid) this.getControl("simulateentry");
            // The hidden column is the last visible one, not the clicked one, because the values
            // shift left. Example: simulatenum 4 and column 2 deleted gives column 2 = old 3,
            // column 3 = old 4, column 4 = 0 and hidden, simulatenum 3.
            simulateentry.setColumnProperty("simulateexrate" + simulatenum, "visible", false);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "simulatenum", simulatenum - 1);
            DynamicObjectCollection simulateentryList = this.getModel().getEntryEntity("simulateentry");
            for (DynamicObject dynamicObject : simulateentryList) {
                // 删除中间模拟汇率列 需要将右侧模拟汇率往左移一列
                for (int i = simulateentryColumnIndex; i < simulatenum; i++) {
                    dynamicObject.set("simulateexrate" + i, dynamicObject.get("simulateexrate" + (i + 1)));
                }
                // Zeroing the vacated last column means an add operation later shows it empty.
                dynamicObject.set("simulateexrate" +  simulatenum, 0);
            }
            // Removing the cached number means the next delete needs a new cell click.
            this.getPageCache().remove(KEY_SIMULATEENTRY_COLUMN_INDEX);
            this.getView().updateView("simulateentry");
        }
        if ("delsubsimulateexrate".equals(operateKey)) {
            String subsimulateentryColumnIndexStr = this.getPageCache().get(KEY_SIMULATESUBENTRY_COLUMN_INDEX);
            int subsimulateentryColumnIndex = Integer.parseInt(subsimulateentryColumnIndexStr);
            int subsimulatenum = (int) this.getModel().getValue("simulatenum");
            EntryGrid subsimulateentry = (EntryGrid) this.getControl("simulatesubentry");
            // The same shift is applied to the sub-rows of every section, because all sections
            // share one set of visible sub columns.
            subsimulateentry.setColumnProperty("subsimulateexrate" + subsimulatenum, "visible", false);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"simulatenum", subsimulatenum - 1);
            DynamicObjectCollection sectionList = this.getModel().getEntryEntity("sectionentry");
            for (DynamicObject section : sectionList) {
                DynamicObjectCollection simulatesubentryList = section.getDynamicObjectCollection("simulatesubentry");
                for (DynamicObject dynamicObject : simulatesubentryList) {
                    // 删除中间模拟汇率列 需要将右侧模拟汇率往左移一列
                    for (int i = subsimulateentryColumnIndex; i < subsimulatenum; i++) {
                        dynamicObject.set("subsimulateexrate" + i, dynamicObject.get("subsimulateexrate" + (i + 1)));
                    }
                    dynamicObject.set("subsimulateexrate" +  subsimulatenum, 0);
                }
            }
            this.getPageCache().remove(KEY_SIMULATESUBENTRY_COLUMN_INDEX);
            this.getView().updateView("simulatesubentry");
        }
    }

    /**
     * Shows the column after the current last one and increments "simulatenum". Example: 2 shown
     * makes column 3 visible and stores 3.
     */
    private void addSimulateExrateAfterDoOp(AfterDoOperationEventArgs e) {
        boolean success = e.getOperationResult().isSuccess();
        if (success) {
            String operateKey = e.getOperateKey();
            if ("addsimulateexrate".equals(operateKey)) {
                // 获取原有汇率数
                int simulatenum = (int) this.getModel().getValue("simulatenum");
                EntryGrid simulateentry = (EntryGrid) this.getControl("simulateentry");
                simulateentry.setColumnProperty("simulateexrate" + (simulatenum + 1), "visible", true);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"simulatenum", simulatenum + 1);
                this.getView().updateView("simulateentry");
            }
            if ("addsubsimulateexrate".equals(operateKey)) {
                int subsimulatenum = (int) this.getModel().getValue("simulatenum");
                EntryGrid subsimulateentry = (EntryGrid) this.getControl("simulatesubentry");
                subsimulateentry.setColumnProperty("subsimulateexrate" + (subsimulatenum + 1), "visible", true);
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"simulatenum", subsimulatenum + 1);
            }
        }
    }


    /**
     * Opens the "mrm_ex_scenario_sim_build" dialog as a new modal. Its close callback carries the
     * operate key, so closedCallBack chooses the flat or the sub-entry fill.
     */
    private void buildsimulateAfterDoOp(AfterDoOperationEventArgs e) {
        boolean success = e.getOperationResult().isSuccess();
        if (success) {
            String operateKey = e.getOperateKey();

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("mrm_ex_scenario_sim_build");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Restores the previous section value when the new text fails the period format, after
     * isRightFormat has shown the error.
     */
    private void checkSectionseValueFormat(String oldValue) {
        String term = (String) this.getModel().getValue("sectionvalue");
        boolean rightFormat = isRightFormat(this.getView(), term);
        if (!rightFormat) {
            this.getModel().setValue("sectionvalue",oldValue);
        }
    }

    /**
     * 校验区间值是否符合**y**m**d格式，不符合时提示。
     * @param view
     * @param value
     * @return
     */
    public static boolean isRightFormat(IFormView view, String value) {
        Matcher matcher = TermHelper.getMatcher(value);
        if (!matcher.matches()) {
            view.showErrorNotification(ResManager.loadKDString("汇率波动区间需按照**y**m**d格式录入。", "ExScenarioSimulationEdit_1", "tmc-mrm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Returns the first selected row of the given grid, or -1 when nothing is selected; callers
     * treat -1 as no selection.
     */
    private int getSelectEntryRowIndex(String entryName) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            return selectRows[0];
        }
        return -1;
    }



}
