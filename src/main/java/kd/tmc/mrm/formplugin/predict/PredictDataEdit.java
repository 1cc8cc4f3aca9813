/*
 * Drives the predicted-flow edit form by keeping field visibility, required flags, combo choices
 * and dependent values in step with the bill type, rate type, repayment way and interest-timing
 * fields. afterBindData and afterCreateNewData set up the initial state, afterCopyData resets a
 * copied record, and propertyChanged routes each edited field to the control and recalculation
 * methods it affects. Most rules branch on getBillTypeNumber() through the RateBillTypeEnum checks
 * (CIM, finsubscribe, CFM, bond) and then on values read back from the model. As a result, one
 * edit often re-runs several methods, and their order decides which value or visibility ends up
 * winning.
 */
package kd.tmc.mrm.formplugin.predict;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.enums.IntCalMethodEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.CalcIntWayEnum;
import kd.tmc.mrm.common.enums.LookBackTypeEnum;
import kd.tmc.mrm.common.enums.PostPositionTypeEnum;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;

/**
 * desc: 预估流水表单插件
 */
public class PredictDataEdit extends AbstractPredictDataEdit {

    /**
     * Only the counterparty lookup is adjusted, and only when counterpartytype is "bos_org". Every
     * other F7 field keeps whatever the superclass set up.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String f7key = evt.getProperty().getName();
        switch (f7key) {
            case "counterparty":
                String counterpartytype = (String) getModel().getValue("counterpartytype");
                // 对手方范围赋值
                if ("bos_org".equals(counterpartytype)) {
                    // The cast assumes the counterparty lookup opens as a list. The "08" value is
                    // passed through to the list as the custom parameter orgViewSchemeNumber.
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    showParameter.setCustomParam("orgViewSchemeNumber", "08");
                }
                break;
        }
    }

    /**
     * Required flags are registered first, then the repayment-way combo is rebuilt and visibility
     * is applied, so the visibility methods read a model that already holds a defaulted repayment
     * way.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        controlMustInput();
        controlComboValueForRateType();
        controlVisiable();
        controleRateType();
        controlEntryOperation();
        // initIntCalBox writes intcalmethod into the model, so it runs only in EDIT or ADDNEW
        // status. Each run replaces intcalmethod with the default of the list it builds.
        OperationStatus status = getView().getFormShowParameter().getShowParameter().getStatus();
        if( status == OperationStatus.EDIT || status == OperationStatus.ADDNEW ){
            initIntCalBox();
        }
    }

    /**
     * A copied record keeps its terms, but startdate is emptied and clearEntry is called, so the
     * copy starts without the source's dates and entry rows.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getModel().setValue("startdate", null);
        clearEntry();
    }
    
    /**
     * The rateresetdays default is derived from whatever calcintway and postpositiontype the new
     * record starts with.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultRateresetdays();
    }

    /**
     * Several cases write other fields through getModel().setValue, while the counterparty and
     * term updates use TmcViewInputHelper instead. Keep that split in mind when adding a case that
     * writes back into a field handled here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // A bill-type change re-derives every dependent rule. Required flags are set before
            // visibility. The entry is cleared before clearFieldsByBillType empties the field the
            // new bill type does not use.
            case "billtype":
                setMustForBillType();
                setMustForRateType();
                setMustForInterest();
                setMustForAdjustRule();
                controlVisiable();
                controlStagePlanVisiable();
                clearEntry();
                clearFieldsByBillType(getBillTypeNumber());
                controleRateType();
                controlInterestSettledPlanVisiable();
                controlEntryOperation();
                break;
            // 当变更期限时，检查期限的正确性，然后计算到期日
            case "term":
                // The old value comes from the first change record. It is used to restore the term
                // when TermHelper rejects the new format, so calEndDate then works from the
                // restored term.
                ChangeData[] changeData = e.getChangeSet();
                String oldValue = (String) changeData[0].getOldValue();
                checkTermIsRight(oldValue);
                calEndDate();
                break;
            // 当变更开始日期时，重新计算到期日
            case "interestdate":
                calEndDate();
                controlEndDateRange();
                break;
            // 当变更到期日时，重新计算期限
            case "enddate":
                // The term is written with setValWithoutPropChgEvt instead of getModel().setValue.
                calTerm();
                break;
            // The visibility for the new rate type is applied before the combo is rebuilt. The
            // combo can shrink to five repayment ways when the rate is fixed at zero.
            case "ratetype":
                controleRateType();
                setMustForRateType();
                controlComboValueForRateType();
                controlSofrVisiable();
                controlRateresetdays();
                break;
            case "fixrate":
                controlComboValueForRateType();
                break;
            case "repaymentway":
                // The settle mode is derived before the plans are shown or cleared. clearStagePlan
                // empties stageplan only after controlStagePlanVisiable has hidden it for the new
                // repayment way.
                setSettleIntModeByRepayWay();
                controlStagePlanVisiable();
                controlInterestSettledPlanVisiable();
                clearStagePlan();
                clearEntry();
                controlEntryOperation();
                break;
            case "issofrrate":
                // Ticking issofrrate sets calcintway to its postposition value, and unticking sets
                // it to forward.
                setCalcintWay();
                break;
            case "iscallcompint":
                initIntCalBox();
                break;
            // Order matters here. initPostpositiontype first sets postpositiontype to LOOKBACK or
            // null, and setMustForInterest and setDefaultRateresetdays then read that new value.
            // For example, switching to postposition gives LOOKBACK, which makes
            // lookbacktype-related flags apply and rateresetdays become 5.
            case "calcintway":
                initPostpositiontype();
                initIntCalBox();
                setMustForInterest();
                setDefaultRateresetdays();
                break;
            case "postpositiontype":
                initLookbacktype();
                setMustForInterest();
                setDefaultRateresetdays();
                break;
            // 切换对手方类型时清空对手方名称
            case "counterpartytype":
                // Changing the counterparty type empties the free-text name, so a name left over
                // from the other type is not kept.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartytext", null);
                break;
            // 选择对手方时同步对手方名称
            case "counterparty":
                // The name is copied only when a counterparty is selected and exposes a "name"
                // property. Clearing the counterparty leaves counterpartytext as it was.
                DynamicObject counterparty = (DynamicObject) getModel().getValue("counterparty");
                if (counterparty != null && counterparty.containsProperty("name")) {
                    String counterpartyName = counterparty.getString("name");
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartytext", counterpartyName);
                }
                break;
        }

    }

    /**
     * CIM_FINSUBSCRIBE never shows basepoint, so it clears basepoint. Every other value, empty
     * included, clears planrevenue, which those types never show. This matches the visibility
     * rules in controleRateType.
     */
    private void clearFieldsByBillType(String billType) {
        if (RateBillTypeEnum.CIM_FINSUBSCRIBE.getValue().equals(billType)) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"basepoint"});
        } else {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), new String[]{"planrevenue"});
        }
    }

    /**
     * The addentry and delentry buttons are shown only for the zdyhk repayment way on a non-CIM
     * bill type. When the bill type is empty, the current visibility is left unchanged.
     */
    private void controlEntryOperation() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isEmpty(billTypeNumber)) {
            return;
        }
        String repaymentWay = (String) getModel().getValue("repaymentway");
        if (RepaymentWayEnum.zdyhk.getValue().equals(repaymentWay) && !RateBillTypeEnum.isCimBIllType(billTypeNumber)) {
            getView().setVisible(Boolean.TRUE, "addentry", "delentry");
        } else {
            getView().setVisible(Boolean.FALSE, "addentry", "delentry");
        }
    }

    /**
     * Field visibility is chosen by bill-type family and rate type. Fixed always shows only
     * fixrate among these fields. For a non-fixed rate, finsubscribe shows planrevenue, other CIM
     * types show basepoint and referencerate, and non-CIM types also show the three rateadjust
     * fields.
     */
    private void controleRateType() {
        String billTypeNumber = getBillTypeNumber();
        boolean isCimBIllType = RateBillTypeEnum.isCimBIllType(billTypeNumber);
        if (isCimBIllType) {
            String rateType = (String) getModel().getValue("ratetype");
            if (RateBillTypeEnum.isFinsubscribeBIllType(billTypeNumber)) {
                if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"planrevenue", "basepoint", "referencerate", "rateadjustdate", "rateadjustcycletype", "rateadjustcycle"}, Boolean.FALSE);
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"fixrate"}, Boolean.TRUE);
                } else {
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"fixrate", "basepoint", "referencerate", "rateadjustdate", "rateadjustcycletype", "rateadjustcycle"}, Boolean.FALSE);
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"planrevenue"}, Boolean.TRUE);
                }
            } else {
                if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"planrevenue", "basepoint", "referencerate", "rateadjustdate", "rateadjustcycletype", "rateadjustcycle"}, Boolean.FALSE);
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"fixrate"}, Boolean.TRUE);
                } else {
                    // Everything is hidden first and only basepoint and referencerate are
                    // re-shown, so the five-field visible set for non-CIM floating rates does not
                    // carry over.
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"planrevenue", "fixrate", "basepoint", "referencerate", "rateadjustdate", "rateadjustcycletype", "rateadjustcycle"}, Boolean.FALSE);
                    TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"basepoint","referencerate"}, Boolean.TRUE);
                }
            }
        } else {
            String rateType = (String) getModel().getValue("ratetype");
            if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
                TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"fixrate"}, Boolean.TRUE);
                TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"planrevenue", "basepoint", "referencerate", "rateadjustdate", "rateadjustcycletype", "rateadjustcycle"}, Boolean.FALSE);
            } else {
                TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"planrevenue", "fixrate"}, Boolean.FALSE);
                TmcViewInputHelper.registerVisibleStatus(getView(), new String[]{"basepoint","referencerate", "rateadjustdate", "rateadjustcycletype", "rateadjustcycle"}, Boolean.TRUE);
            }
        }

    }

    /**
     * This uses the same five repayment ways for which controlStagePlanVisiable shows stageplan.
     * Any other way nulls stageplan, so a hidden stage plan is not kept on the record.
     */
    private void clearStagePlan() {
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());
        String repayWay = (String) getModel().getValue("repaymentway");
        if (!repayWayLSBQ.contains(repayWay)) {
            getModel().setValue("stageplan", null);
        }
    }

    /**
     * 校验期限的正确性
     */
    private void checkTermIsRight(Object oldValue) {
        // If the new term fails TermHelper.isRightFormat, the previous value is written back. This
        // assumes the caller passes the pre-change value.
        String term = (String) getModel().getValue("term");
        boolean rightFormat = TermHelper.isRightFormat(getModel(), getView(), term);
        if (!rightFormat) {
            getModel().setValue("term", oldValue);
        }
    }

    /**
     * 计算期限
     */
    private void calTerm() {
        // The term is recomputed only when both dates are present. Clearing either date leaves the
        // old term in place.
        Date startDate = (Date) getModel().getValue("interestdate");
        Date endDate = (Date) getModel().getValue("enddate");
        if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(endDate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "term", TermHelper.callTermLargeEqualZore(startDate, endDate));
        }
    }

    /**
     * 计算到期日
     */
    private void calEndDate() {
        Date startDate = (Date) getModel().getValue("interestdate");
        String term = (String) getModel().getValue("term");
        // A null term passes this check, because only the empty string is excluded before
        // TermHelper.getDateByBaseDate4ymd is called.
        if (EmptyUtil.isNoEmpty(startDate) && !"".equals(term)) {
            Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
            getModel().setValue("enddate", endDate);
        }
    }

    /**
     * The end date picker cannot go earlier than interestdate. When interestdate is cleared the
     * method returns early, so the previous minimum stays on the control.
     */
    private void controlEndDateRange() {
        Date interestDate = (Date) getModel().getValue("interestdate");
        if (interestDate == null) {
            return;
        }
        DateEdit endDate = (DateEdit) this.getControl("enddate");
        endDate.setMinDate(interestDate);
    }

    /**
     * Five repayment ways map to lsbq. The two ways in repayWayFIX and zdyhk map to gdpljx. Any
     * other value, null included, leaves settleintmode unchanged.
     */
    private void setSettleIntModeByRepayWay() {
        String repayWay = (String) getModel().getValue("repaymentway");
        Set<String> repayWayLSBQ = new HashSet<>(8);
        repayWayLSBQ.add(RepaymentWayEnum.bqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());

        Set<String> repayWayFIX = new HashSet<>(4);
        repayWayFIX.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayFIX.add(RepaymentWayEnum.bqhbdqhx.getValue());

        // The lsbq set differs from the stage-plan set: it contains bqhblsbq but not dqhbdqhx,
        // which falls in repayWayFIX instead.
        if (repayWayLSBQ.contains(repayWay)) {
            getModel().setValue("settleintmode", SettleIntModeEnum.lsbq.getValue());
        } else if (repayWayFIX.contains(repayWay)) {
            getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        } else if (RepaymentWayEnum.zdyhk.getValue().equals(repayWay)) {
            getModel().setValue("settleintmode", SettleIntModeEnum.gdpljx.getValue());
        }
    }

    /**
     * A fixed rate of exactly zero limits the combo to five ways, leaving out debx, debj and dbdx.
     * Any other fixed rate, and every non-fixed rate, gets all eight from
     * getRepaymentWayComboItem.
     */
    private void controlComboValueForRateType() {
        String rateType = (String) getModel().getValue("ratetype");
        ComboEdit repaymentWayCombo = (ComboEdit) this.getControl("repaymentway");
        if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
            BigDecimal fixRate = (BigDecimal) getModel().getValue("fixrate");
            // compareTo ignores scale, so both 0 and 0.00 count as a zero fixed rate.
            if (BigDecimal.ZERO.compareTo(fixRate) == 0) {
                List<ComboItem> data = new ArrayList<>(6);
                data.add(new ComboItem(new LocaleString(RepaymentWayEnum.bqhblsbq.getName()), RepaymentWayEnum.bqhblsbq.getValue()));
                data.add(new ComboItem(new LocaleString(RepaymentWayEnum.dqhblsbq.getName()), RepaymentWayEnum.dqhblsbq.getValue()));
                data.add(new ComboItem(new LocaleString(RepaymentWayEnum.bqhbdqhx.getName()), RepaymentWayEnum.bqhbdqhx.getValue()));
                data.add(new ComboItem(new LocaleString(RepaymentWayEnum.dqhbdqhx.getName()), RepaymentWayEnum.dqhbdqhx.getValue()));
                data.add(new ComboItem(new LocaleString(RepaymentWayEnum.zdyhk.getName()), RepaymentWayEnum.zdyhk.getValue()));
                repaymentWayCombo.setComboItems(data);
            } else {
                repaymentWayCombo.setComboItems(this.getRepaymentWayComboItem());
            }
        } else {
            repaymentWayCombo.setComboItems(this.getRepaymentWayComboItem());
        }

        // An empty repayment way is defaulted to bqhblsbq through setValWithoutDataChanged, so the
        // combo never sits blank after it is rebuilt.
        String repaymentway = (String) getModel().getValue("repaymentway");
        if (EmptyUtil.isEmpty(repaymentway)) {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "repaymentway", RepaymentWayEnum.bqhblsbq.getValue());
        }
    }

    /**
     * This is the full list of eight repayment ways, in display order. The zero-fixed-rate list in
     * controlComboValueForRateType is this list without debx, debj and dbdx.
     */
    private List<ComboItem> getRepaymentWayComboItem() {
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.bqhblsbq.getName()), RepaymentWayEnum.bqhblsbq.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.dqhblsbq.getName()), RepaymentWayEnum.dqhblsbq.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.bqhbdqhx.getName()), RepaymentWayEnum.bqhbdqhx.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.dqhbdqhx.getName()), RepaymentWayEnum.dqhbdqhx.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.debx.getName()), RepaymentWayEnum.debx.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.debj.getName()), RepaymentWayEnum.debj.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.dbdx.getName()), RepaymentWayEnum.dbdx.getValue()));
        items.add(new ComboItem(new LocaleString(RepaymentWayEnum.zdyhk.getName()), RepaymentWayEnum.zdyhk.getValue()));
        return items;
    }


    /**
     * These are the four required-flag rules that also run together when the bill type changes.
     * Each one returns without action when the bill type is empty, except setMustForRateType,
     * which returns early.
     */
    private void controlMustInput() {
        setMustForBillType();
        setMustForRateType();
        setMustForInterest();
        setMustForAdjustRule();
    }

    /**
     * Finsubscribe swaps the required flag between fixrate and planrevenue. Other types swap
     * between fixrate and referencerate. The test is "equals FIXED", so a null ratetype counts as
     * non-fixed and makes planrevenue or referencerate required.
     */
    private void setMustForRateType() {
        String billType = getBillTypeNumber();
        if (EmptyUtil.isEmpty(billType)) {
            return;
        }
        if (RateBillTypeEnum.isFinsubscribeBIllType(billType)) {
            String rateType = (String) getModel().getValue("ratetype");
            if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
                TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"fixrate"});
                TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"planrevenue"});
            } else {
                TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"fixrate"});
                TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"planrevenue"});
            }
        } else {
            String rateType = (String) getModel().getValue("ratetype");
            if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
                TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"fixrate"});
                TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"referencerate"});
            } else {
                TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"fixrate"});
                TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"referencerate"});
            }
            // For CFM types, the three rateadjust fields are required exactly when the rate is not
            // fixed, null ratetype included.
            if (RateBillTypeEnum.isCfmBIllType(billType)) {
                TmcViewInputHelper.registerMustInput(getView(), !RateTypeEnum.FIXED.getValue().equals(rateType), new String[]{"rateadjustdate", "rateadjustcycletype", "rateadjustcycle"});
            }
        }
    }

    /**
     * The required flag is set to the isBond result, so switching from a bond type to another type
     * also removes the flag.
     */
    private void setMustForBillType() {
        // 债券类单据时发行价格和票面金额必录
        String billTypeNumber = getBillTypeNumber();

        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            TmcViewInputHelper.registerMustInput(getView(), RateBillTypeEnum.isBond(billTypeNumber), new String[]{"publishprice", "ticketamt"});
        }
    }

    /**
     * showAboutRate includes issofrrate, and controlSofrVisiable runs last, so its narrower rule
     * decides the final visibility of issofrrate.
     */
    private void controlVisiable() {
        controlAboutRateVisiable();
        controlStagePlanVisiable();
        controlInterestSettledPlanVisiable();
        controlAdjustRule();
        controlRateresetdays();
        controlSofrVisiable();
    }

    /**
     * issofrrate is shown only for a CFM bill type with a FLOAT rate. In every other case it is
     * reset to false through setValWithoutDataChanged before being hidden, so a hidden tick cannot
     * stay set.
     */
    private void controlSofrVisiable() {
        String billTypeNumber = getBillTypeNumber();
        boolean isShowAboutRate = RateBillTypeEnum.isCfmBIllType(billTypeNumber);
        if (isShowAboutRate) {
            Object rateType = getModel().getValue("ratetype");
            if (RateTypeEnum.FLOAT.getValue().equals(rateType)) {
                getView().setVisible(Boolean.TRUE, "issofrrate");
            } else {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "issofrrate", false);
                getView().setVisible(Boolean.FALSE, "issofrrate");
            }
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "issofrrate", false);
            getView().setVisible(Boolean.FALSE, "issofrrate");
        }
        
    }

    /**
     * rateresetdays is visible only for a CFM type with a non-fixed rate whose postpositiontype is
     * lookback. With an empty bill type the current visibility is left unchanged.
     */
    private void controlRateresetdays() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            boolean cfmBIllType = RateBillTypeEnum.isCfmBIllType(billTypeNumber);
            if (cfmBIllType) {
                String rateType = (String)getModel().getValue("ratetype");
                if (RateTypeEnum.FIXED.getValue().equals(rateType)) {
                    getView().setVisible(Boolean.FALSE, "rateresetdays");
                } else {
                    String postpositiontype = (String)getModel().getValue("postpositiontype");
                    if (PostPositionTypeEnum.isLookback(postpositiontype)) {
                        getView().setVisible(Boolean.TRUE, "rateresetdays");
                    } else {
                        getView().setVisible(Boolean.FALSE, "rateresetdays");
                    }
                }
            } else {
                getView().setVisible(Boolean.FALSE, "rateresetdays");
            }
        }
    }

    /**
     * The rate, repayment and interest field group is shown only for CFM bill types and hidden
     * otherwise, including when the bill type is empty.
     */
    private void controlAboutRateVisiable() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            boolean isShowAboutRate = RateBillTypeEnum.isCfmBIllType(billTypeNumber);
            if (isShowAboutRate) {
                showAboutRate(Boolean.TRUE);
            } else {
                showAboutRate(Boolean.FALSE);
            }
        } else {
            showAboutRate(Boolean.FALSE);
        }
    }

    /**
     * stageplan is shown and required together, only for CFM types using one of the five listed
     * ways. In every other case it is hidden and not required, so a hidden field never blocks
     * saving.
     */
    private void controlStagePlanVisiable() {
        Set<String> repayWayLSBQ = new HashSet<>(5);
        repayWayLSBQ.add(RepaymentWayEnum.dqhblsbq.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dqhbdqhx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debx.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.debj.getValue());
        repayWayLSBQ.add(RepaymentWayEnum.dbdx.getValue());
        String billType = getBillTypeNumber();
        if (RateBillTypeEnum.isCfmBIllType(billType)) {
            String repayWay = (String) getModel().getValue("repaymentway");
            if (repayWayLSBQ.contains(repayWay)) {
                getView().setVisible(Boolean.TRUE, "stageplan");
                TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"stageplan"});
            } else {
                getView().setVisible(Boolean.FALSE, "stageplan");
                TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"stageplan"});
            }
        } else {
            getView().setVisible(Boolean.FALSE, "stageplan");
            TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"stageplan"});
        }

    }

    /**
     * Inside CFM, interestsettledplan is shown and required only for bqhbdqhx, dqhbdqhx and zdyhk.
     * An empty bill type leaves it unchanged.
     */
    private void controlInterestSettledPlanVisiable() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            if (RateBillTypeEnum.isCfmBIllType(billTypeNumber)) {
                String repayWay = (String) getModel().getValue("repaymentway");
                Set<String> settledPlanRepayWays = new HashSet<>(5);
                settledPlanRepayWays.add(RepaymentWayEnum.bqhbdqhx.getValue());
                settledPlanRepayWays.add(RepaymentWayEnum.dqhbdqhx.getValue());
                settledPlanRepayWays.add(RepaymentWayEnum.zdyhk.getValue());
                if (settledPlanRepayWays.contains(repayWay)) {
                    getView().setVisible(Boolean.TRUE, "interestsettledplan");
                    TmcViewInputHelper.registerMustInput(getView(), Boolean.TRUE, new String[]{"interestsettledplan"});
                } else {
                    getView().setVisible(Boolean.FALSE, "interestsettledplan");
                    TmcViewInputHelper.registerMustInput(getView(), Boolean.FALSE, new String[]{"interestsettledplan"});
                }
            } else {
                // Every non-CFM bill type always shows and requires the interest settled plan,
                // whatever the repayment way.
                getView().setVisible(Boolean.TRUE, "interestsettledplan");
                TmcViewInputHelper.registerMustInput(getView(), Boolean.TRUE, new String[]{"interestsettledplan"});
            }
        }
    }

    /**
     * The two adjust-rule fields are shown for CFM bill types only, matching the required flags
     * set in setMustForAdjustRule.
     */
    private void controlAdjustRule() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            if (RateBillTypeEnum.isCfmBIllType(billTypeNumber)) {
                showAboutAdjustRule(Boolean.TRUE);
            } else {
                showAboutAdjustRule(Boolean.FALSE);
            }
        } else {
            showAboutAdjustRule(Boolean.FALSE);
        }
    }

    /**
     * 设置利率调整、还款方式、结息方式及计息相关字段是否可见
     */
    private void showAboutRate(Boolean visible) {
        // rateresetdays is not in this group. Its visibility is set separately by
        // controlRateresetdays.
        List<String> aboutRateFields = Arrays.asList("rateadjustdate", "rateadjustcycle", "rateadjustcycletype", "repaymentway", "settleintmode", "iscallcompint", "issofrrate", "calcintway", "lookbacktype", "postpositiontype", "intcalmethod");
        this.getView().setVisible(visible, aboutRateFields.toArray(new String[0]));
    }

    /**
     * 设置到期日、利率调整日提前调整处理规则是否可见
     */
    private void showAboutAdjustRule(Boolean visible) {
        List<String> adjustRuleFields = Arrays.asList("loanexpireadjustrule", "rateresetadjustrule");
        this.getView().setVisible(visible, adjustRuleFields.toArray(new String[0]));
    }

    
    /**
     * Builds a combo entry whose value and caption come from the enum's getValue and getName.
     */
    private ComboItem createComboItem(IntCalMethodEnum intCalMethod) {
        return createComboItem(intCalMethod.getValue(), intCalMethod.getName());
    }
    
    private ComboItem createComboItem(String value, String caption) {
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(value);
        comboItem.setCaption(new LocaleString(caption));
        return comboItem;
    }
    
    /**
     * Builds the intcalmethod choices from calcintway and iscallcompint, then writes the matching
     * default into the model and onto the combo.
     */
    private void initIntCalBox() {
        List<ComboItem> comboItems = new ArrayList<>(3);
        String calcIntWay = (String)getModel().getValue("calcintway");
        Boolean isCompInt = (Boolean)getModel().getValue("iscallcompint");
        // isNotComp is true for forward timing, and for postposition timing without compound
        // interest. For example, postposition with iscallcompint ticked gives false || (true &&
        // false) = false.
        boolean isNotComp = CalcIntWayEnum.isForward(calcIntWay) ||
            (CalcIntWayEnum.isPostposition(calcIntWay) && !isCompInt);
        // Only postposition with compound interest offers compcallint alone. Forward, postposition
        // without compounding, and any other calcintway value offer onecallint, totalcallint and
        // periodcallint, with totalcallint as the default.
        if (CalcIntWayEnum.isPostposition(calcIntWay) && !isNotComp) {
            comboItems.add(createComboItem(IntCalMethodEnum.compcallint));
            getModel().setValue("intcalmethod", IntCalMethodEnum.compcallint.getValue());
        } else {
            comboItems.add(createComboItem(IntCalMethodEnum.onecallint));
            comboItems.add(createComboItem(IntCalMethodEnum.totalcallint));
            comboItems.add(createComboItem(IntCalMethodEnum.periodcallint));
            getModel().setValue("intcalmethod", IntCalMethodEnum.totalcallint.getValue());
        }
        ((ComboEdit) this.getControl("intcalmethod")).setComboItems(comboItems);
    }
    
    // 勾选是否sofr利率时计息时点设为"后置"，否则设为"前置"
    private void setCalcintWay() {
        // The value is cast straight to boolean, so this relies on issofrrate holding a non-null
        // value when the event fires.
        boolean isSofrRate = (boolean)getModel().getValue("issofrrate");
        if (isSofrRate) {
            getModel().setValue("calcintway", CalcIntWayEnum.POSTPOSITION.getValue());
        } else {
            getModel().setValue("calcintway", CalcIntWayEnum.FORWARD.getValue());
        }
    }
    
    /**
     * postpositiontype becomes required and defaults to LOOKBACK under postposition timing. In any
     * other case it is made optional and set to null, so a stale choice does not remain after
     * switching to forward.
     */
    private void initPostpositiontype() {
        String calcIntWay = (String)getModel().getValue("calcintway");
        boolean isPostposition = CalcIntWayEnum.isPostposition(calcIntWay);
        TmcViewInputHelper.registerMustInput(getView(), isPostposition, new String[]{"postpositiontype"});
        getModel().setValue("postpositiontype", isPostposition ? PostPositionTypeEnum.LOOKBACK.getValue() : null);
    }
    
    /**
     * Mirrors initPostpositiontype one level down: lookback gets a required lookbacktype
     * defaulting to NOOBSERVE, and anything else gets an optional null.
     */
    private void initLookbacktype() {
        String postpositiontype = (String)getModel().getValue("postpositiontype");
        boolean isLookback = PostPositionTypeEnum.isLookback(postpositiontype);
        TmcViewInputHelper.registerMustInput(getView(), isLookback, new String[]{"lookbacktype"});
        getModel().setValue("lookbacktype", isLookback ? LookBackTypeEnum.NOOBSERVE.getValue() : null);
    }
    
    /**
     * For CFM types, calcintway and intcalmethod are always required, while postpositiontype and
     * lookbacktype follow the current timing values. Non-CFM types drop the flag on calcintway,
     * postpositiontype and lookbacktype.
     */
    private void setMustForInterest() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            boolean isShowAboutRate = RateBillTypeEnum.isCfmBIllType(billTypeNumber);
            if (isShowAboutRate) {
            TmcViewInputHelper.registerMustInput(getView(), true, new String[]{"calcintway", "intcalmethod"});
                String calcIntWay = (String)getModel().getValue("calcintway");
                boolean isPostposition = CalcIntWayEnum.isPostposition(calcIntWay);
                TmcViewInputHelper.registerMustInput(getView(), isPostposition, new String[]{"postpositiontype"});
                String postpositiontype = (String)getModel().getValue("postpositiontype");
                boolean isLookback = PostPositionTypeEnum.isLookback(postpositiontype);
                TmcViewInputHelper.registerMustInput(getView(), isLookback, new String[]{"lookbacktype"});
            } else {
                TmcViewInputHelper.registerMustInput(getView(), false, new String[]{"calcintway", "postpositiontype", "lookbacktype"});
            }
        }
    }
    
    /**
     * Both adjust-rule fields are required exactly when the bill type is CFM, and nothing changes
     * when the bill type is empty.
     */
    private void setMustForAdjustRule() {
        String billTypeNumber = getBillTypeNumber();
        if (EmptyUtil.isNoEmpty(billTypeNumber)) {
            TmcViewInputHelper.registerMustInput(getView(), RateBillTypeEnum.isCfmBIllType(billTypeNumber), new String[]{"loanexpireadjustrule", "rateresetadjustrule"});
        }
    }
    
    /**
     * rateresetdays is 5 only when timing is postposition and postpositiontype is lookback, and 0
     * otherwise. For example, forward timing with a leftover lookback value still gives 0.
     */
    private void setDefaultRateresetdays() {
        String calcintway = (String)getModel().getValue("calcintway");
        String postpositiontype = (String)getModel().getValue("postpositiontype");
        if (CalcIntWayEnum.isPostposition(calcintway) && PostPositionTypeEnum.isLookback(postpositiontype)) {
            getModel().setValue("rateresetdays", 5);
        } else {
            getModel().setValue("rateresetdays", 0);
        }
    }
}
