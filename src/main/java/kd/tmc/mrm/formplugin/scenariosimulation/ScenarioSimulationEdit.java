/*
 * Edit-form plugin for a scenario simulation bill: it answers form, field, card-entry and
 * operation events so that the rows the user enters stay consistent. F7 lookups hide reference
 * rates and yield curves already chosen on other rows, and property changes undo a selection that
 * repeats another row's curve or currency/market pair. The interval-section grids (entryentity4,
 * entryentity6) keep strictly increasing left bounds, rebuild their bracketed descriptions through
 * refreshEntry, and get their rows from fastFill or from insert. Row deletion goes through a
 * one-shot page-cache flag that only delete operations and this plugin's own bulk deletes set.
 */
package kd.tmc.mrm.formplugin.scenariosimulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.common.enums.RateChangeModeEnum;

/**
 *
 * 情景模拟编辑插件
 */
public class ScenarioSimulationEdit extends AbstractTmcBillEdit implements ItemClickListener, ClickListener, BeforeF7SelectListener, RowClickEventListener {


    /**
     * Key of the referenced base-data record inside each item of a multi-select field;
     * reference-rate items are read through it to reach id, currency and market.
     */
    public static final String FBASEDATAID = "fbasedataid";
    /**
     * Page-cache key checked in beforeDeleteRow. Any row deletion is cancelled unless this key
     * holds YES, and each check clears it again.
     */
    public static final String IS_USER_DELETING_ENTRY = "is_user_deleting_entry";
    /**
     * Value stored under IS_USER_DELETING_ENTRY to allow the next row deletion.
     */
    public static final String YES = "1";

    /**
     * Forces an audited bill to open in edit status; every other status opens unchanged.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Only BaseShowParameter carries a bill status, so other show parameters are left alone.
        if (formShowParameter instanceof BaseShowParameter &&
                BillOperationStatus.AUDIT == ((BaseShowParameter) formShowParameter).getBillStatus()) {
            // 审核状态改为编辑状态打开
            ((BaseShowParameter) formShowParameter).setBillStatus(BillOperationStatus.EDIT);
        }
    }

    @Override
    public void registerListener(EventObject e){
        // The add panel and both of its labels share one action in click(): adding a new card to
        // entryentity5.
        addClickListeners(new String[]{"addcardpanel5", "addcardlabelap5_1", "addcardlabelap5_2"});
        // The same pattern for entryentity3: a click on the panel or either label adds a card
        // there.
        addClickListeners(new String[]{"addcardpanel", "addcardlabelap1", "addcardlabelap2"});
        ((MulBasedataEdit)this.getView().getControl("e_refrate1")).addBeforeF7SelectListener(this);
        ((MulBasedataEdit)this.getView().getControl("e_refrate2")).addBeforeF7SelectListener(this);
        ((MulBasedataEdit)this.getView().getControl("e_refrate3")).addBeforeF7SelectListener(this);
        ((MulBasedataEdit)this.getView().getControl("e_refrate5")).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getView().getControl("yieldcurve")).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getView().getControl("e_yieldcurve2")).addBeforeF7SelectListener(this);
        ((BasedataEdit)this.getView().getControl("e_yieldcurve3")).addBeforeF7SelectListener(this);
        ((CardEntry)this.getView().getControl("entryentity3")).addRowClickListener(this);
        ((CardEntry)this.getView().getControl("entryentity5")).addRowClickListener(this);
        // Only these two yield-curve fields get the custom view-detail handler, which matches the
        // keys beforeF7ViewDetail accepts. The Optional skips registration when the control is
        // absent.
        BasedataEdit yieldcurve = this.getView().getControl("yieldcurve");
        Optional.ofNullable(yieldcurve).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit yieldcurve2 = this.getView().getControl("e_yieldcurve2");
        Optional.ofNullable(yieldcurve2).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));

    }

    /**
     * Bind-time setup: lock or unlock interval-grid cells, show or hide the add-card controls and
     * select a card, attach the help tip, then lock the scenario type if a sensitivity analysis
     * already uses this bill.
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        setEnable("entryentity4");
        setEnable("entryentity6");
        setVisible_addCard();
        setVisible_addCard5();
        setHelpText();
        setScenariotypeEnable();
    }


    /**
     * Narrows the F7 list before it opens by adding an id "not in" filter. Each curve or rate
     * stays unique across rows, and the header curve stays apart from the entry curves.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // 参考利率：排除其他行已选的参考利率
        if (key.equals("e_refrate1") || key.equals("e_refrate2") || key.equals("e_refrate3") || key.equals("e_refrate5")) {
            // Maps the reference-rate field to its entry. For the two card entries it also
            // re-applies the enable state of the matching interval grid.
            String entryKey;
            switch (key) {
                case "e_refrate1":
                    entryKey = "entryentity1";
                    break;
                case "e_refrate2":
                    entryKey = "entryentity2";
                    break;
                case "e_refrate3":
                    entryKey = "entryentity3";
                    setEnable("entryentity4");
                    break;
                default:
                    entryKey = "entryentity5";
                    setEnable("entryentity6");
                    break;
            }
            DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
            // The row being edited is skipped so that its own current selection is not filtered
            // out of the list.
            int currIdx = getModel().getEntryCurrentRowIndex(entryKey);
            // Collects ids from every other row's multi-select value. Example: row 0 holds rates A
            // and B, and row 1 is being edited, so the list opens with id not in [A, B].
            List<Long> ids = new ArrayList<>(8);
            for (int i = 0; i < entry.size(); i++) {
                if (i != currIdx) {
                    DynamicObjectCollection refRateCol = (DynamicObjectCollection) getModel().getValue(key, i);
                    if (refRateCol != null) {
                        for (DynamicObject refRate : refRateCol) {
                            ids.add(refRate.getDynamicObject(FBASEDATAID).getLong("id"));
                        }
                    }
                }
            }
            // The filter is added only when something was collected; otherwise the list stays
            // unfiltered.
            if (!ids.isEmpty()) {
                QFilter filter = new QFilter("id", "not in", ids);
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                showParam.getListFilterParameter().getQFilters().add(filter);
            }
        }

        // 收益率曲线去除已选中的项
        if (key.equals("e_yieldcurve2") || key.equals("e_yieldcurve3")) {
            // Yield-curve fields exist on entryentity2 and entryentity3. Choosing on entryentity3
            // also refreshes the interval-grid enable state.
            String entryKey;
            if ("e_yieldcurve2".equals(key)) {
                entryKey = "entryentity2";
            } else {
                entryKey = "entryentity3";
                setEnable("entryentity4");
            }
            DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
            int currIdx = getModel().getEntryCurrentRowIndex(entryKey);
            List<Long> ids = new ArrayList<>(8);
            // One curve per row, so each non-empty row other than the current one adds a single
            // id.
            for (int i = 0; i < entry.size(); i++) {
                if (i != currIdx) {
                    DynamicObject yieldCurve = (DynamicObject) getModel().getValue(key, i);
                    if (yieldCurve != null) {
                        ids.add(yieldCurve.getLong("id"));
                    }
                }
            }
            // 表头收益率曲线也需排除
            if (getModel().getValue("yieldcurve") != null) {
                // The header curve is excluded too, so an entry row cannot repeat it.
                ids.add(((DynamicObject) getModel().getValue("yieldcurve")).getLong("id"));
            }
            if (!ids.isEmpty()) {
                QFilter filter = new QFilter("id", "not in", ids);
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                showParam.getListFilterParameter().getQFilters().add(filter);
            }
        }

        // 表头收益率曲线：排除分录中已选的收益率曲线
        if (key.equals("yieldcurve")) {
            String entryKey;
            // The entry to check depends on the header's ratechangemode. PARALLEL means
            // entryentity2 and its e_yieldcurve2; any other value means entryentity3 and
            // e_yieldcurve3.
            if (RateChangeModeEnum.PARALLEL.getValue().equals(getModel().getValue("ratechangemode"))) {
                entryKey = "entryentity2";
            } else {
                entryKey = "entryentity3";
            }
            String yieldCurveKey;
            if (RateChangeModeEnum.PARALLEL.getValue().equals(getModel().getValue("ratechangemode"))) {
                yieldCurveKey = "e_yieldcurve2";
            } else {
                yieldCurveKey = "e_yieldcurve3";
            }
            DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
            List<Long> ids = new ArrayList<>(8);
            // No row is skipped here: the header field is not a row, so every entry curve is
            // excluded.
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject yieldCurve = (DynamicObject) getModel().getValue(yieldCurveKey, i);
                if (yieldCurve != null) {
                    ids.add(yieldCurve.getLong("id"));
                }
            }
            if (!ids.isEmpty()) {
                QFilter filter = new QFilter("id", "not in", ids);
                ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
                showParam.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    /**
     * Handles the add-card controls registered in registerListener.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("addcardpanel".equals(key) || "addcardlabelap1".equals(key) || "addcardlabelap2".equals(key)) { // 随机-添加项
            // A newly added card is marked non-standard and then selected so the user sees it.
            // Only row 0 is marked standard, by the header yield-curve change.
            int index = getModel().createNewEntryRow("entryentity3");
            getModel().setValue("e_isstandard3", Boolean.valueOf(false), index);
            this.selectCard("entryentity3", index);
        }
        if ("addcardpanel5".equals(key) || "addcardlabelap5_1".equals(key) || "addcardlabelap5_2".equals(key)) { // 利率曲线变动-添加项
            // Same flow for entryentity5: create the row, mark it non-standard, select it.
            int index = this.getModel().createNewEntryRow("entryentity5");
            getModel().setValue("e_isstandard5", Boolean.valueOf(false), index);
            this.selectCard("entryentity5", index);
        }
    }

    /**
     * Checks typed values before they reach the model. A cancelled postback leaves the model
     * unchanged, and updateView redraws the stored value.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        if ("sectioncount".equals(key) || "gap".equals(key)) { // 区间段各输入项的数必须大于0

            // An empty input counts as 0, so clearing the field is rejected the same way as typing
            // 0.
            int v = EmptyUtil.isEmpty(e.getValue()) ? 0 : Integer.parseInt((String)e.getValue());

            // Zero is rejected with a two-second tip. The control is redrawn from the model, and
            // the postback is cancelled.
            if (v == 0) {
                getView().showTipNotification(ResManager.loadKDString("请输入大于0的数值。", "ScenarioSimulationEdit_1", "tmc-mrm-formplugin"), 2000);

                this.getView().updateView(key);
                e.setCancel(true);
            }
        } else if ("left".equals(key) || "left6".equals(key)) { // 区间段左边中单元格输入数必须大于前一项的，且小于下一项的

            // The left bound is "left" in entryentity4 and "left6" in entryentity6.
            String entryProp = "left".equals(key) ? "entryentity4" : "entryentity6";

            int left = EmptyUtil.isEmpty(e.getValue()) ? 0 : Integer.parseInt((String)e.getValue());
            int lastLeft = 0;
            // Walks upward to the nearest row whose left is non-zero, because 0 marks a bound that
            // has not been set. Example: lefts [0, 30, 0, ?] with row 3 edited gives lastLeft =
            // 30.
            for (int i = e.getRowIndex() - 1; i >= 0; i--) { // 找出上一个不为0的数
                lastLeft = (int)getModel().getValue(key, i);
                if (lastLeft != 0) {
                    break;
                }
            }
            // The new bound must be greater than the previous set bound. With lastLeft = 30, a
            // value of 30 is refused and 31 passes.
            if (left <= lastLeft) {
                getView().showTipNotification(ResManager.loadKDString("请设置大于%s的数。", "ScenarioSimulationEdit_2", "tmc-mrm-formplugin", new Object[] {lastLeft}), 2000);
                // Only the edited cell is redrawn from the model.
                this.getView().updateView(key, e.getRowIndex());
                e.setCancel(true);
            }

            // Walks downward to the nearest non-zero left in the same grid to get the upper limit.
            int nextLeft = 0;
            for (int i = e.getRowIndex() + 1; i < getModel().getEntryRowCount(entryProp); i++) { // 找出下一个不为0的数
                nextLeft = (int)getModel().getValue(key, i);
                if (nextLeft != 0) {
                    break;
                }
            }
            // No set bound below means no upper limit, so the check ends here.
            if (nextLeft == 0) {
                return;
            }
            // This upper check runs even when the lower check already cancelled, so both tips can
            // appear for one edit.
            if (left >= nextLeft) {
                getView().showTipNotification(ResManager.loadKDString("请设置小于%s的数。", "ScenarioSimulationEdit_4", "tmc-mrm-formplugin", new Object[] {nextLeft}), 2000);
                this.getView().updateView(key, e.getRowIndex());
                e.setCancel(true);
            }
        }
    }

    /**
     * Reacts to committed field changes. Only the first entry of the change set supplies the row,
     * new value and old value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propertyName) {
            case "e_yieldcurve2":
            case "e_yieldcurve3": { // 收益率曲线变动的随机-收益率曲线、等额增减-收益率曲线
                // Clearing a curve needs no duplicate check.
                if (EmptyUtil.isEmpty(newValue)) {
                    break;
                }
                String entryKey;
                if (propertyName.equals("e_yieldcurve2")) {
                    entryKey = "entryentity2";
                } else {
                    entryKey = "entryentity3";
                }
                // 与其他行已选的收益率曲线比较，重复则恢复旧值
                DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
                // Gathers the curves chosen on the other rows of the same entry.
                List<Long> ids = new ArrayList<>(8);
                for (int i = 0; i < entry.size(); i++) {
                    if (i != rowIndex) {
                        DynamicObject yieldCurve = (DynamicObject) getModel().getValue(propertyName, i);
                        if (yieldCurve != null) {
                            ids.add(yieldCurve.getLong("id"));
                        }
                    }
                }
                // If the new curve repeats another row's curve, the old value is written back
                // through the helper used for programmatic writes, and no tip is shown.
                if (ids.contains(((DynamicObject)newValue).getLong("id"))) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propertyName, oldValue, rowIndex);
                }
                break;
            }

            // The header curve is copied into card 0 of entryentity3, and that card is flagged
            // standard. setEnable keeps card 0's curve and rate locked.
            case "yieldcurve": { // 随机-当前固定收益率曲线
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "e_yieldcurve3", newValue, 0);
                getModel().setValue("e_isstandard3", Boolean.valueOf(true), 0);
                break;
            }

            case "e_refrate1":
            case "e_refrate2":
            case "e_refrate3":
            case "e_refrate5": { // 参考利率变动的等额增减-参考利率、利率曲线变动-参考利率、可回售参考利率、利率曲线变动的随机-可回售参考利率

                // Multi-select fields deliver their new value as a collection of items, each of
                // which wraps the base-data record under FBASEDATAID.
                DynamicObjectCollection refRateCol = (DynamicObjectCollection)newValue;

                // An emptied selection is accepted without checks.
                if (EmptyUtil.isEmpty(refRateCol)) {
                    break;
                }

                // 选中的参考利率，币种和借贷市场必须相同
                for (int i = 1; i < refRateCol.size(); i++) {
                    // Each item after the first must have a currency and a market. If either is
                    // missing, a KDBizException aborts the change.
                    if (refRateCol.get(i).getDynamicObject(FBASEDATAID).getDynamicObject("currency") == null) {
                        throw new KDBizException("currency is empty");
                    }
                    if (refRateCol.get(i).getDynamicObject(FBASEDATAID).getDynamicObject("market") == null) {
                        throw new KDBizException("market is empty");
                    }
                }
                // The first item's currency and market become the reference that every other
                // selected item must match.
                long currencyId = refRateCol.get(0).getDynamicObject(FBASEDATAID).getDynamicObject("currency").getLong("id");
                long marketId = refRateCol.get(0).getDynamicObject(FBASEDATAID).getDynamicObject("market").getLong("id");
                // The first item that differs triggers a tip and a restore of the old value. The
                // break stops the loop there, so only one tip appears.
                for (int i = 1; i < refRateCol.size(); i++) {
                    if (currencyId != refRateCol.get(i).getDynamicObject(FBASEDATAID).getDynamicObject("currency").getLong("id") ||
                            marketId != refRateCol.get(i).getDynamicObject(FBASEDATAID).getDynamicObject("market").getLong("id")) {
                        getView().showTipNotification(ResManager.loadKDString("只能选择同一借贷市场下同一币种、不同期限的参考利率。", "ScenarioSimulationEdit_0", "tmc-mrm-formplugin"), 2000);
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propertyName, oldValue, rowIndex);
                        break;
                    }
                }

                // 所选中的参考利率的借贷市场、币种必须唯一
                String entryKey;
                // Each reference-rate field maps to its own entry.
                if ("e_refrate1".equals(propertyName)) {
                    entryKey = "entryentity1";
                } else if ("e_refrate2".equals(propertyName)) {
                    entryKey = "entryentity2";
                } else if ("e_refrate3".equals(propertyName)) {
                    entryKey = "entryentity3";
                } else {
                    entryKey = "entryentity5";
                }
                DynamicObjectCollection entry = getModel().getEntryEntity(entryKey);
                // Compares the first item of each other row with the new selection. Example: if
                // row index 2 has the same currency and market, the tip names position 3, because
                // i + 1 is one-based.
                for (int i = 0; i < entry.size(); i++) { // 选中的参考利率，借贷市场、币种必须唯一
                    if (i != rowIndex) {
                        DynamicObjectCollection refRateCol_i = (DynamicObjectCollection) getModel().getValue(propertyName, i);
                        if (EmptyUtil.isNoEmpty(refRateCol_i)) {
                            long currencyId_i = refRateCol_i.get(0).getDynamicObject(FBASEDATAID).getDynamicObject("currency").getLong("id");
                            long marketId_i = refRateCol_i.get(0).getDynamicObject(FBASEDATAID).getDynamicObject("market").getLong("id");
                            if (currencyId == currencyId_i && marketId == marketId_i) {
                                // 卡片分录提示与第X个卡片重复
                                if ("e_refrate3".equals(propertyName) || "e_refrate5".equals(propertyName)) {
                                    getView().showTipNotification(ResManager.loadKDString("借贷市场和币种与第%s个卡片重复，请检查。", "ScenarioSimulationEdit_12", "tmc-mrm-formplugin", i + 1), 2000);
                                } else { // 普通分录提示与第X行分录重复
                                    getView().showTipNotification(ResManager.loadKDString("借贷市场和币种与第%s行分录重复，请检查。", "ScenarioSimulationEdit_11", "tmc-mrm-formplugin", i + 1), 2000);
                                }
                                // A clash with another row restores the old value, and the break
                                // stops after the first clashing row.
                                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), propertyName, oldValue, rowIndex);
                                break;
                            }
                        }
                    }
                }
                break;
            }

            // The scenario type decides which of the two add-card controls applies, so both are
            // re-evaluated.
            case "scenariotype": { // 情景类型变动
                setVisible_addCard();
                setVisible_addCard5();
                break;
            }

            case "ratechangemode": { // 利率变动模式变动的随机
                setVisible_addCard();
                break;
            }
            case "ratechangemode1": { // 利率变动模式变动的利率曲线变动
                setVisible_addCard5();
                break;
            }

            // byrate and yieldcurvebyrate are kept equal. After that, the visibility of
            // entryentity5's add-card control follows byrate.
            case "byrate": { // 利率曲线变动-按参考利率、基准利率
                getModel().setValue("yieldcurvebyrate", newValue);
                setVisible_addCard5();
                // Switching byrate off keeps only the first card. Example: 4 cards give indexArray
                // [1, 2, 3].
                if (!(Boolean) getModel().getValue("byrate") && getModel().getEntryRowCount("entryentity5") > 1) {
                    int[] indexArray = new int[getModel().getEntryRowCount("entryentity5") - 1];
                    for (int i = 1; i < getModel().getEntryRowCount("entryentity5"); i++) {
                        indexArray[i - 1] = i;
                    }
                    // Sets the flag first, because beforeDeleteRow cancels any deletion without
                    // it.
                    getView().getPageCache().put(IS_USER_DELETING_ENTRY, YES);
                    this.getModel().deleteEntryRows("entryentity5", indexArray);
                    // Re-selects card 0, since the previously selected card may have been removed.
                    this.selectCard("entryentity5", 0);
                }
                break;
            }

            // The mirror of the byrate case, applied to entryentity3 and its add-card control.
            case "yieldcurvebyrate": { // 随机-按参考利率、收益率曲线
                getModel().setValue("byrate", newValue);
                setVisible_addCard();
                if (!(Boolean) getModel().getValue("yieldcurvebyrate") && getModel().getEntryRowCount("entryentity3") > 1) {
                    int[] indexArray = new int[getModel().getEntryRowCount("entryentity3") - 1];
                    for (int i = 1; i < getModel().getEntryRowCount("entryentity3"); i++) {
                        indexArray[i - 1] = i;
                    }
                    // The flag lets this programmatic delete through beforeDeleteRow.
                    getView().getPageCache().put(IS_USER_DELETING_ENTRY, YES);
                    this.getModel().deleteEntryRows("entryentity3", indexArray);
                    this.selectCard("entryentity3", 0);
                }
                break;
            }

            case "left": { // 区间段左边值-等额增减
                // Any left-bound change affects this row's lower bound and the previous row's
                // upper bound, so all descriptions are rebuilt.
                refreshEntry("entryentity4"); // 区间段描述
                break;
            }

            case "unit": { // 区间段左边中单位-等额增减
                // The unit is edited on row 0 only, as setEnable enforces. The value is copied to
                // every later row before the descriptions are rebuilt.
                for (int i = 1; i < this.getModel().getEntryRowCount("entryentity4"); i++) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "unit", newValue, i);
                }
                refreshEntry("entryentity4"); // 区间段描述
                break;
            }

            case "left6": { // 区间段左边值-利率曲线变动
                refreshEntry("entryentity6"); // 区间段描述
                break;
            }

            case "unit6": { // 区间段左边中单位-利率曲线变动
                // Same unit propagation for entryentity6.
                for (int i = 1; i < this.getModel().getEntryRowCount("entryentity6"); i++) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "unit6", newValue, i);
                }
                refreshEntry("entryentity6"); // 区间段描述
                break;
            }

            case "iscontains":  //区间段-包含上区间单元字段-等额增减
            case "iscontains6": { //区间段-包含上区间单元字段-利率曲线变动
                // Toggling "contains" rewrites the brackets of this row and of the next one.
                isContains_changed(propertyName, rowIndex, (boolean) newValue);
            }
        }
    }

    /**
     * 包含上区间单元字段变化
     * @param prop 字段key
     * @param rowIndex 当前行index
     * @param newValue 字段新值
     */
    private void isContains_changed(String prop, int rowIndex, boolean newValue) {
        // Picks the description field of whichever interval grid raised the change.
        String sectionDescProp;
        if ("iscontains".equals(prop)) {
            sectionDescProp = "sectiondesc";
        } else {
            sectionDescProp = "sectiondesc6";
        }
        String currentRowDesc = (String) getModel().getValue(sectionDescProp, rowIndex);
        // Reads the following row. setEnable disables "contains" on the last row, so a row below
        // exists when the change comes from the grid.
        String nextRowDesc = (String) getModel().getValue(sectionDescProp, rowIndex + 1); // 当前行的下一行

        // Checked means the upper bound is inclusive, so this row's '）' becomes '】' and the next
        // row's '【' becomes '（'. Example: "【0，30）" and "【30，60）" become "【0，30】" and "（30，60）",
        // which matches the bracket rule in refreshEntry.
        if (newValue) { // 修改括号左右半边的样式
            currentRowDesc = currentRowDesc.replace('）', '】');
            nextRowDesc = nextRowDesc.replace('【', '（');
        } else {
            currentRowDesc = currentRowDesc.replace('】', '）');
            nextRowDesc = nextRowDesc.replace('（', '【');
        }
        // Both rows are written with a plain setValue; the switch in propertyChanged has no case
        // for the description fields.
        getModel().setValue(sectionDescProp, currentRowDesc, rowIndex);
        getModel().setValue(sectionDescProp, nextRowDesc, rowIndex + 1);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A delete-entry operation sets the flag, so the beforeDeleteRow that follows accepts it.
        if (args.getSource() instanceof DeleteEntry) { // 删除操作
            getView().getPageCache().put(IS_USER_DELETING_ENTRY,YES);
        }
    }

    /**
     * Handles quick fill, row insert and the status update after save for the interval grids.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // section_fill works on entryentity4 and its header inputs; section_fill1 works on
        // entryentity6 and the "1"-suffixed inputs.
        if ("section_fill".equals(e.getOperateKey()) || "section_fill1".equals(e.getOperateKey())) { // 快速填充
            String gapUnitProp;
            String gapProp;
            String sectionCountProp;
            String entryProp;
            if ("section_fill".equals(e.getOperateKey())) {
                gapUnitProp = "gapunit";
                gapProp = "gap";
                sectionCountProp = "sectioncount";
                entryProp = "entryentity4";
            } else {
                gapUnitProp = "gapunit1";
                gapProp = "gap1";
                sectionCountProp = "sectioncount1";
                entryProp = "entryentity6";
            }

            // Stops when the helper reports that gap unit or gap is missing.
            if (!TmcViewInputHelper.checkMustInput(getView(), this.getModel(), false, new String[]{gapUnitProp, gapProp})) {
                return;
            }
            // Fewer than two sections are refused before any row changes.
            if ((int) getModel().getValue(sectionCountProp) < 2) {
                getView().showTipNotification(ResManager.loadKDString("“区间段个数”不能少于2。", "ScenarioSimulationEdit_3", "tmc-mrm-formplugin"), 2000);
                return;
            }

            // 填充前可能存在旧数据，需要用户进行确认清空操作
            if (getModel().getEntryRowCount(entryProp) > 0) {
                // Rows already exist, so confirmation is asked first. The operation key becomes
                // the callback id, and confirmCallBack clears the grid and fills it on Yes.
                this.getView().showConfirm(ResManager.loadKDString("清空当前数据并重新填充数据?", "ScenarioSimulationEdit_5", "tmc-mrm-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(e.getOperateKey(), this));
                // Returns so that nothing is filled until the user answers.
                return;
            }
            // An empty grid is filled directly, without asking.
            this.fastFill(e.getOperateKey());
        }

        if ("section_insert".equals(e.getOperateKey()) || "section_insert1".equals(e.getOperateKey())) { // 插入
            String entryProp;
            String unitProp;
            if ("section_insert".equals(e.getOperateKey())) {
                entryProp = "entryentity4";
                unitProp = "unit";
            } else {
                entryProp = "entryentity6";
                unitProp = "unit6";
            }
            // Insert works from the grid's current selection.
            int[] selectRows = ((EntryGrid)this.getControl(entryProp)).getSelectRows();
            // With several rows selected nothing is inserted; the tip asks for a single row.
            if (selectRows.length > 1) {
                getView().showTipNotification(ResManager.loadKDString("不能多选，请选中一条数据。", "ScenarioSimulationEdit_6", "tmc-mrm-formplugin"), 2000);
            } else if (selectRows.length == 0) {
                // With nothing selected, an empty grid gets two rows at once, the minimum that
                // beforeDeleteRow enforces. A non-empty grid gets one row appended at the end.
                if (getModel().getEntryRowCount(entryProp) == 0) {
                    this.getModel().batchCreateNewEntryRow(entryProp, 2);
                } else if (getModel().getEntryRowCount(entryProp) > 0) {
                    int index = this.getModel().getEntryRowCount(entryProp);
                    this.getModel().insertEntryRow(entryProp, index);
                    // The new row takes row 0's unit, because units are set only on row 0.
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), unitProp, getModel().getValue(unitProp, 0), index);
                }
                // Descriptions and cell locks depend on row positions, so both are re-applied
                // after any insert.
                refreshEntry(entryProp);
                this.setEnable(entryProp);
            } else {
                // Inserts directly below the single selected row. Example: selecting row 1 puts
                // the new row at index 2, and the old rows from 2 onward shift down.
                int index = selectRows[0] + 1;
                this.getModel().insertEntryRow(entryProp, index);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), unitProp, getModel().getValue(unitProp, 0), index);
                refreshEntry(entryProp);
                this.setEnable(entryProp);
            }
        }

        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // 修改保存状态
            boolean isDataChange = this.getModel().getDataChanged();
            // Writing the status would mark the model dirty, so the dirty flag read before the
            // write is restored afterwards.
            this.getModel().setValue("status", BillStatusEnum.SAVE.getValue());
            this.getModel().setDataChanged(isDataChange);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes, every row of the matching grid is removed and then rebuilt by fastFill. Any
        // other answer leaves the grid as it was.
        if ("section_fill".equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getModel().deleteEntryData("entryentity4");
            this.fastFill(callBackId);
        }
        if ("section_fill1".equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getModel().deleteEntryData("entryentity6");
            this.fastFill(callBackId);
        }
    }

    /**
     * 分录删除前对用户直接操作进行控制，其他删除不控制
     * @param e 事件参数
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Deletion needs the flag. It is removed at once, so each flag admits exactly one
        // beforeDeleteRow call, and without it the deletion is cancelled.
        super.beforeDeleteRow(e);
        if (YES.equals(getView().getPageCache().get(IS_USER_DELETING_ENTRY))) {
            getView().getPageCache().remove(IS_USER_DELETING_ENTRY);
            EntryProp entryProp = e.getEntryProp();
            // Deleting every row of entryentity1 is refused, because the selected count equals the
            // row count, so at least one row remains.
            if ("entryentity1".equals(entryProp.getName()) && ((EntryGrid)this.getView().getControl(entryProp.getName())).getSelectRows().length
                    == getModel().getEntryRowCount(entryProp.getName())) {
                getView().showTipNotification(ResManager.loadKDString("当打开按照参考利率设置利率变动时，请至少设置一行参考利率变动项。",
                        "ScenarioSimulationEdit_7", "tmc-mrm-formplugin"), 2000);
                e.setCancel(true);
            }
            // The same whole-grid guard applies to entryentity2.
            if ("entryentity2".equals(entryProp.getName()) && ((EntryGrid)this.getView().getControl(entryProp.getName())).getSelectRows().length
                    == getModel().getEntryRowCount(entryProp.getName())) {
                getView().showTipNotification(ResManager.loadKDString("当打开按照参考利率设置利率变动时，请至少设置一行收益率曲线变动项。",
                        "ScenarioSimulationEdit_8", "tmc-mrm-formplugin"), 2000);
                e.setCancel(true);
            }
            if ("entryentity4".equals(entryProp.getName()) || "entryentity6".equals(entryProp.getName())) { // 区间段删除后至少要保留2行
                // Row 0 of an interval grid is its fixed starting section, so it can never be
                // deleted while it is the current row.
                if (this.getModel().getEntryCurrentRowIndex(entryProp.getName()) == 0) {
                    getView().showTipNotification(ResManager.loadKDString("不能删除第一行。", "ScenarioSimulationEdit_9", "tmc-mrm-formplugin"), 2000);
                    e.setCancel(true);
                } else if (this.getModel().getEntryRowCount(entryProp.getName())
                        - ((EntryGrid)this.getView().getControl(entryProp.getName())).getSelectRows().length < 2) {
                    // At least two sections must remain. Example: 3 rows with 2 selected leaves 1
                    // row, so the deletion is cancelled.
                    getView().showTipNotification(ResManager.loadKDString("请至少设置2个区间段。", "ScenarioSimulationEdit_10", "tmc-mrm-formplugin"), 2000);
                    e.setCancel(true);
                }
            }
        } else {
            // With no flag set, the deletion is cancelled outright.
            e.setCancel(true);
        }
    }

    /**
     * 分录删除后单据相关处理
     * @param e 事件参数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryProp = e.getEntryProp().getName();
        if ("entryentity4".equals(entryProp) || "entryentity6".equals(entryProp)) {
            String sectionDescProp;
            String isContainsProp;
            if (entryProp.equals("entryentity4")) {
                sectionDescProp = "sectiondesc";
                isContainsProp = "iscontains";
            } else {
                sectionDescProp = "sectiondesc6";
                isContainsProp = "iscontains6";
            }
            // The row that is now last must have an open upper bound. If it had "contains"
            // checked, the check is cleared and its '】' turns back into '）'.
            int entryRowCount = getModel().getEntryRowCount(entryProp);
            if ((Boolean)getModel().getValue(isContainsProp, entryRowCount - 1)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), isContainsProp, Boolean.valueOf(false), entryRowCount - 1);
                String sectionDesc = (String) this.getModel().getValue(sectionDescProp, entryRowCount - 1);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), sectionDescProp, sectionDesc.replace('】', '）'), entryRowCount - 1);
            }
            // The full rebuild also fixes the left bracket of each row that followed a removed
            // row.
            this.refreshEntry(entryProp);
            // The last row changed, so the "contains" lock and the left and unit locks are
            // re-applied.
            this.setEnable(entryProp);
        }
    }

    /**
     * 分录添加后，带出表头的升降方向和基点
     * @param e 事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        if ("entryentity2".equals(entryProp.getName())) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity2");
            // The defaults go to the last row of the entry.
            int lastRowIndex = entryEntity.size() - 1;
            // 收益率曲线变动-新增后加载页面数据
            getModel().setValue("e_upordown2", getModel().getValue("yieldcurveupordown"), lastRowIndex);
            getModel().setValue("e_bp2", getModel().getValue("yieldcurvebp"), lastRowIndex);
        }
    }

    /**
     * Selecting a card re-applies the row locks of the related interval grid.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        if ("entryentity3".equals(((CardEntry)evt.getSource()).getKey())) {
            setEnable("entryentity4");
        }
        if ("entryentity5".equals(((CardEntry)evt.getSource()).getKey())) {
            setEnable("entryentity6");
        }
    }

    /**
     * Acts only for scenario type "1" with ratechangemode1 "2". The add-card control is shown
     * exactly when byrate is on, and if no card is selected, card 0 is selected.
     */
    private void setVisible_addCard5() {
        if (("1".equals(this.getModel().getValue("scenariotype"))) && ("2".equals(this.getModel().getValue("ratechangemode1")))) {
            this.getView().setVisible((Boolean)this.getModel().getValue("byrate"), new String[]{"addcard5"});
            if (((CardEntry)this.getView().getControl("entryentity5")).getSelectRows().length == 0) {
                this.selectCard("entryentity5", 0);
            }
        }
    }

    /**
     * Acts only for scenario type "2" with ratechangemode "2". The add-card control follows
     * yieldcurvebyrate, and card 0 is selected when none is.
     */
    private void setVisible_addCard() {
        if (("2".equals(this.getModel().getValue("scenariotype"))) && ("2".equals(this.getModel().getValue("ratechangemode")))) {
            this.getView().setVisible((Boolean)this.getModel().getValue("yieldcurvebyrate"), new String[]{"addcard"});
            if (((CardEntry)this.getView().getControl("entryentity3")).getSelectRows().length == 0) {
                this.selectCard("entryentity3", 0);
            }
        }
    }

    /**
     * Selects the card at index in the named card entry.
     */
    private void selectCard(String entry, int index) {
        ((CardEntry)this.getView().getControl(entry)).selectCard(index);
    }


    /**
     * 区间段描述
     * @param entryProp 分录key
     */
    private void refreshEntry(String entryProp) {
        // Maps the grid to its unit, contains, left and description fields; any key other than
        // entryentity4 uses the "6" fields.
        String unitProp;
        String isContainsProp;
        String leftProp;
        String sectionDescProp;
        if ("entryentity4".equals(entryProp)) { // 等额增减
            unitProp = "unit";
            isContainsProp = "iscontains";
            leftProp = "left";
            sectionDescProp = "sectiondesc";
        } else { // 利率曲线变动
            unitProp = "unit6";
            isContainsProp = "iscontains6";
            leftProp = "left6";
            sectionDescProp = "sectiondesc6";
        }
        int entryRowCount = getModel().getEntryRowCount(entryProp);
        // The unit comes from row 0 only, and null becomes an empty string.
        String unit = (String) getModel().getValue(unitProp, 0);
        if (unit == null) {
            unit = "";
        }
        int x;
        int y;
        StringBuilder descBuffer = new StringBuilder();
        for (int i = 0; i < entryRowCount; i++) {
            // One builder is reused, so it is cleared at the start of each row.
            descBuffer.delete(0, descBuffer.length());
            // 左括号
            String leftSymbol = ((i == 0) || !(boolean)getModel().getValue(isContainsProp, i - 1)) ? "【" : "（";
            descBuffer.append(leftSymbol);
            // x
            x = (int)getModel().getValue(leftProp, i);
            // A zero left below row 0 means unset and prints as a blank. Row 0 always prints its
            // number, even 0.
            descBuffer.append((x == 0 && i != 0) ? " " : (Integer)x);
            descBuffer.append(x != 0 ? unit : " ");
            descBuffer.append("，");
            // y
            if (i == entryRowCount - 1) {
                descBuffer.append("+∞");
            } else {
                // The upper bound is the next row's left. Example: lefts [0, 30, 60], unit u and
                // contains [false, true, false] give "【0 ，30u）", "【30u，60u】" and "（60u，+∞）".
                y = (int)getModel().getValue(leftProp, i + 1);
                descBuffer.append((y == 0) ? " " : (Integer)y);
                descBuffer.append(y == 0 ? " " : unit);
            }
            // 右括号
            String rightSymbol = (boolean)getModel().getValue(isContainsProp, i) ? "】" : "）";
            descBuffer.append(rightSymbol);

            String newDesc = descBuffer.toString();
            // Only changed descriptions are written, which avoids needless field updates.
            if (!newDesc.equals(getModel().getValue(sectionDescProp, i))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), sectionDescProp, newDesc, i);
            }
        }

    }

    /**
     * 快速填充
     * @param opKey 操作key
     */
    private void fastFill(String opKey) {

        // Chooses the header inputs and entry fields for the requested grid.
        String entryProp,sectionDescProp,unitProp,leftProp,upOrDownProp,bpProp,gapUnit,upOrDown;
        int sectionCount,gap;
        BigDecimal rateSlowlyBp;
        if ("section_fill".equals(opKey)) {
            sectionCount = (Integer)getModel().getValue("sectioncount");
            gap = (Integer)getModel().getValue("gap");
            gapUnit = (String)getModel().getValue("gapunit");
            upOrDown = (String)getModel().getValue("rateslowlyupordown");
            rateSlowlyBp = (BigDecimal)getModel().getValue("rateslowlybp");
            entryProp = "entryentity4";
            sectionDescProp="sectiondesc";
            leftProp="left";
            unitProp="unit";
            upOrDownProp="e_upordown4";
            bpProp="e_bp4";
        } else {
            sectionCount = (Integer)getModel().getValue("sectioncount1");
            gap = (Integer)getModel().getValue("gap1");
            gapUnit = (String)getModel().getValue("gapunit1");
            upOrDown = (String)getModel().getValue("rateslowlyupordown1");
            rateSlowlyBp = (BigDecimal)getModel().getValue("rateslowlybp1");
            entryProp = "entryentity6";
            sectionDescProp="sectiondesc6";
            leftProp="left6";
            unitProp="unit6";
            upOrDownProp="e_upordown6";
            bpProp="e_bp6";
        }

        int index;
        int x;
        StringBuilder descBuffer = new StringBuilder();
        // Creates sectionCount rows. Row i starts at i × gap, and its basis points are
        // rateslowlybp × (i + 1). Example: count 3, gap 30, unit u and bp 5 give lefts 0, 30 and
        // 60, descriptions "【0 ，30u）", "【30u，60u）" and "【60u，+∞）", and bp values 5, 10 and 15.
        for (int i = 0; i < sectionCount; i++) {
            descBuffer.delete(0, descBuffer.length());
            index = getModel().createNewEntryRow(entryProp);

            // Freshly filled rows have no "contains" set, so every section opens with '【' and
            // closes with '）'.
            descBuffer.append("【");
            x = i * gap;
            descBuffer.append(x);
            descBuffer.append((x != 0) ? gapUnit : " ");
            descBuffer.append("，");
            if (i == sectionCount - 1) {
                descBuffer.append("+∞");
            } else {
                descBuffer.append((i + 1) * gap);
                descBuffer.append(gapUnit);
            }
            descBuffer.append("）");

            // The description is set with a plain setValue. Left, unit, direction and bp go
            // through the helper, so the propertyChanged cases for left and unit are not expected
            // to run for each row.
            getModel().setValue(sectionDescProp, descBuffer.toString(), index);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), leftProp, x, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), unitProp, gapUnit, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), upOrDownProp, upOrDown, index);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), bpProp, rateSlowlyBp.multiply(new BigDecimal(i+1)), index);
        }

        // Applies the row locks once all rows exist.
        setEnable(entryProp);
    }

    /**
     * 设置字段是否编辑
     * @param entryProp 分录key
     */
    private void setEnable(String entryProp) {
        // Maps the grid to its left, unit and contains fields.
        String leftProp, unitProp, isContainsProp;
        if (entryProp.equals("entryentity4")) {//等额增减
            leftProp = "left";
            unitProp = "unit";
            isContainsProp = "iscontains";
        } else {//利率曲线变动
            leftProp = "left6";
            unitProp = "unit6";
            isContainsProp = "iscontains6";
        }

        // Row 0's left is locked as the fixed start, and its unit is the only editable one.
        // "Contains" is locked on the last row, whose upper bound is +∞.
        if (this.getModel().getEntryRowCount(entryProp) > 0) {
            this.getView().setEnable(Boolean.valueOf(false), 0, new String[]{leftProp});
            this.getView().setEnable(Boolean.valueOf(true), 0, new String[]{unitProp});
            getView().setEnable(Boolean.valueOf(false), this.getModel().getEntryRowCount(entryProp) - 1, new String[]{isContainsProp});
            // Rows from 1 on may change their left bound but not the unit, which is copied from
            // row 0.
            for (int i = 1; i < this.getModel().getEntryRowCount(entryProp); i++) {
                getView().setEnable(Boolean.valueOf(true), i, new String[]{leftProp});
                getView().setEnable(Boolean.valueOf(false), i, new String[]{unitProp});
            }
            // Every row except the last may mark its upper bound as inclusive.
            for (int i = 0; i < this.getModel().getEntryRowCount(entryProp) - 1; i++) {
                getView().setEnable(Boolean.valueOf(true), i, new String[]{isContainsProp});
            }
        }

        if ("entryentity4".equals(entryProp)) {//第一张卡片的参考利率、收益率曲线不可编辑
            // Card 0 of entryentity3 gets its curve from the header yieldcurve change in
            // propertyChanged.
            getView().setEnable(Boolean.valueOf(false), 0, new String[]{"e_refrate3", "e_yieldcurve3"});
        }

    }

    /**
     * 是否存在 有被敏感性分析引用的情景，若存在，则不可编辑
     */
    private void setScenariotypeEnable() {
        // Only a bill that already has an id can be referenced elsewhere.
        Long id = (Long)getModel().getValue("id");
        if (!EmptyUtil.isEmpty(id)) {
            // Looks for mrm_sensitivity records whose multi-select scenariosimulation field holds
            // this bill's id. If any exist, the scenario type field is locked.
            QFilter qFilter = new QFilter("scenariosimulation.fbasedataid", "in", id);
            boolean exists = TmcDataServiceHelper.exists("mrm_sensitivity", qFilter.toArray());
            if (exists) {
                TmcViewInputHelper.registerDisableStatus(getView(), new String[]{"scenariotype"});
            }
        }
    }

    /**
     * 情景模拟-[情景类型]字段，提示说明
     */
    private void setHelpText() {
        // Adds a text tip to the scenario type field that explains the lock applied by
        // setScenariotypeEnable.
        FieldEdit scenariotype = (FieldEdit) getControl("scenariotype");
        Tips tips = new Tips();

        tips.setContent(new LocaleString(ResManager.loadKDString("当情景被敏感性分析使用时，情景类型不可修改。", "ScenarioSimulationEdit_13", "tmc-mrm-formplugin")));
        tips.setType("text");

        scenariotype.addTips(tips);
    }

    /**
     * 查看收益率曲线明细时，以查看状态打开收益率曲线单据
     * @param event 查看明细事件参数
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        // Only the two curve fields registered in registerListener are handled. Default detail
        // viewing is cancelled, and the md_yieldline bill opens read-only in a new main tab.
        if ("yieldcurve".equals(key) || "e_yieldcurve2".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_yieldline");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);

            getView().showForm(billShowParameter);
        }
    }
}
