/*
 * Computes and shows predicted cash flows for a prediction bill after the calcashflow operation
 * succeeds, taking one of two paths by bill type number. For CFM-type bills, it builds a repayment
 * plan and adjusts its dates by the expiry rule, then fills the principal entry. It then refreshes
 * rate adjustments and rebuilds the interest rows with their detail subrows. For CIM-type bills,
 * it writes one principal row at the end date and builds interest through a revenue or deposit
 * helper. The checkinterest operation opens a modal detail card for the selected interest row,
 * passing the bill id and that row's seq.
 */
package kd.tmc.mrm.formplugin.predict;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.model.interest.RepayPlanRequest;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.service.inst.plan.RepayPlanCallStragety;
import kd.tmc.mrm.common.bean.IntBillExtInfo;
import kd.tmc.mrm.common.enums.RateBillTypeEnum;
import kd.tmc.mrm.common.helper.DepositHelper;
import kd.tmc.mrm.common.helper.InterestCalHelper;
import kd.tmc.mrm.common.helper.RateAdjustHelper;
import kd.tmc.mrm.common.helper.RevenuePlanCalHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CashflowTabPlugin extends AbstractPredictDataEdit {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "calcashflow":
                // Cash flows are recomputed only when the operation succeeded. checkinterest opens
                // its card whatever the result.
                if(args.getOperationResult().isSuccess()){
                    calCashFlow();
                }
                break;
            case "checkinterest":
                checkinterestShowForm();
                break;
        }


    }

    /**
     * 计算现金流
     */
    private void calCashFlow() {
        DynamicObject bill = getModel().getDataEntity();
        DynamicObject billType = ((DynamicObject) this.getModel().getValue("billtype"));
        // With no bill type, or one in neither group, nothing is recomputed and the entries keep
        // their previous rows.
        if(billType != null){
            String billTypeNumber = billType.getString("number");
            if(RateBillTypeEnum.isCfmBIllType(billTypeNumber)){
                calCashFlowForCfm();
            } else if (RateBillTypeEnum.isCimBIllType(billTypeNumber)) {
                calCashFlowForCim(bill);
            }
        }
    }

    /**
     * 贷款单-计算现金流
     */
    private void calCashFlowForCfm(){
        // Principal rows are built first and rate adjustments second. Interest comes last and is
        // computed from the data entity as those two steps left it.
        calCapCashFlowForCfm();
        calRateAdjustForCfm();
        calInsCashFlowForCfm();
    }

    /**
     * 存单-计算现金流
     */
    private void calCashFlowForCim(DynamicObject bill){
        calCapCashFlowForCim(bill);
        calInCashFlowForCim(bill);
    }

    private void calInCashFlowForCim(DynamicObject bill){
        String billTypeNumber = getBillTypeNumber();
        // A CIM_FINSUBSCRIBE bill gets a revenue plan, and every other CIM type gets a deposit
        // interest plan. Both helpers receive the bill entity, and the interest entry view is
        // refreshed afterwards either way.
        if(RateBillTypeEnum.CIM_FINSUBSCRIBE.getValue().equals(billTypeNumber)){
            RevenuePlanCalHelper.calRevenuePlan(bill);
        }else {
            DepositHelper.calIntPlan(bill);
        }
        getView().updateView("incashflowtentry");
    }

    private void calCapCashFlowForCim(DynamicObject bill){
        // The model's principal rows are cleared, then a single row is appended. That row repays
        // the full amount on the end date and is stamped with the current time.
        this.getModel().deleteEntryData("capcashflowentry");
        DynamicObjectCollection capCashFlows = bill.getDynamicObjectCollection("capcashflowentry");
        DynamicObject capCashFlow = capCashFlows.addNew();
        capCashFlow.set("capdate", this.getModel().getValue("enddate"));
        capCashFlow.set("capamount", this.getModel().getValue("amount"));
        capCashFlow.set("capmodifydate", TcDateUtils.getCurrentTime());
        this.getView().updateView("capcashflowentry");
    }


    /**
     * 计算本金现金流
     */
    private void calCapCashFlowForCfm() {
        RepayPlanRequest request = this.genRepayPlanRequest();
        List<PlanCallResult> repayPlanList = new RepayPlanCallStragety().callPlan(request);
        // An empty or null plan leaves the existing principal rows untouched.
        if (CollectionUtils.isNotEmpty(repayPlanList)) {
            //贷款到期日调整规则
            IDataModel model = this.getModel();
            // Plan dates are adjusted before the rows are built, so the rows carry the adjusted
            // dates.
            this.updateRepayPlanByAdjustRule(model, repayPlanList);

            this.getModel().deleteEntryData("capcashflowentry");

            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("capdate");
            vs.addField("capamount");
            vs.addField("capmodifydate");

            // Seq numbers start at 1 and follow plan order. For example, a three-period plan gives
            // rows 1, 2 and 3.
            int count = 1;
            for (PlanCallResult repayPlan : repayPlanList) {
                vs.addRow(new Object[]{count++, repayPlan.getBizDate(), repayPlan.getPrinciple(), TcDateUtils.getCurrentTime()});
            }

            AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
            // Rows are batch-created between beginInit and endInit, and updateView then pushes
            // them to the client.
            dataModel.beginInit();
            dataModel.batchCreateNewEntryRow("capcashflowentry", vs);
            dataModel.endInit();

            this.getView().updateView("capcashflowentry");
        }
    }


    /**
     * 计算利息现金流
     */
    private void calInsCashFlowForCfm() {
        Pair<BigDecimal, List<IntBillExtInfo>> intBills = null;
        intBills = InterestCalHelper.callIntCashFlow(this.getModel().getDataEntity());

        // The result is written into the same data entity that was passed to the calculation,
        // replacing its interest entry.
        loanBillWriteBack(intBills, this.getModel().getDataEntity());

        getView().updateView("incashflowtentry");
        getView().updateView("incashflowtsubentry");
    }


    /**
     * 计算利率调整
     */
    private void calRateAdjustForCfm() {
        RateAdjustHelper.updateRateAdjustList(this.getModel().getDataEntity());
        getView().updateView("rateadjustentry");
    }


    /**
     * Rebuilds the given bill's interest entry from the calculation result. The entry is cleared,
     * then one row is added per IntBillExtInfo with its seq, date and amount. Each row's detail
     * subentry is cleared and filled with one subrow per detail. Only the pair's value list is
     * read here.
     */
    public static void loanBillWriteBack(Pair<BigDecimal, List<IntBillExtInfo>> interestCals, DynamicObject loanBill) {
        String basis = loanBill.getString("basis");
        // The year day count is taken from the bill's basis field. The same value is stored as
        // interestdays on every subrow.
        int yearDay = TermHelper.getBasis_YearDay(1, BasisEnum.getEnum(basis));

        List<IntBillExtInfo> intBills = interestCals.getValue();
        DynamicObjectCollection interestEntryDC = loanBill.getDynamicObjectCollection("incashflowtentry");
        interestEntryDC.clear();
        for (IntBillExtInfo intBill : intBills) {
            DynamicObject interestEntryDO = interestEntryDC.addNew();
            Date interestDate = intBill.getBizDate();
            BigDecimal interestAmount = intBill.getAmount();
            interestEntryDO.set("seq", intBill.getSeq());
            interestEntryDO.set("indate", interestDate);
            interestEntryDO.set("inamount", interestAmount);
            List<IntBillExtInfo.IntBillDetailExtInfo> details = intBill.getExtDetails();
            DynamicObjectCollection interestSubEntryDC = interestEntryDO.getDynamicObjectCollection("incashflowtsubentry");
            interestSubEntryDC.clear();
            for (IntBillExtInfo.IntBillDetailExtInfo detail : details) {
                Date beginDate = detail.getBeginDate();
                Date endDate = detail.getEndDate();
                int days = detail.getDays();
                BigDecimal principle = detail.getPrinciple();
                BigDecimal yearRate = detail.getRate();
                BigDecimal rateAmount = detail.getAmount();

                DynamicObject interestSubEntryDO = interestSubEntryDC.addNew();
                interestSubEntryDO.set("seq", detail.getSeq());
                interestSubEntryDO.set("intereststartdate", beginDate);
                interestSubEntryDO.set("interestenddate", endDate);
                interestSubEntryDO.set("interestdates", days);
                interestSubEntryDO.set("interestbalance", principle);
                interestSubEntryDO.set("interestrate", yearRate);
                interestSubEntryDO.set("interestdays", yearDay);
                interestSubEntryDO.set("interestamount", rateAmount);
                interestSubEntryDO.set("interestway", detail.getIntType().getValue());

                interestSubEntryDO.set("floatint", detail.getFloatInt());
                interestSubEntryDO.set("floatrate", detail.getFloatRate());
                interestSubEntryDO.set("lasttotalint", detail.getLastTotalInt());
                interestSubEntryDO.set("curtotalint", detail.getCurTotalInt());

                Date beginConfirmDate = detail.getBeginConfirmDate();
                Date endConfirmDate = detail.getEndConfirmDate();
                // The confirm date and look days are set only when both confirm dates exist.
                // Otherwise those fields keep their defaults.
                if (beginConfirmDate != null && endConfirmDate != null) {
                    Integer lookDays = detail.getConfirmDays();
                    interestSubEntryDO.set("confirmratedate", beginConfirmDate);
                    interestSubEntryDO.set("lookdays", lookDays);
                }
            }
        }
    }


    private void checkinterestShowForm() {
        IDataModel model = this.getModel();
        // Uses the interest entry's current row. Its seq, passed below, tells the opened card
        // which row to show.
        DynamicObject interest_entry = model.getEntryEntity("incashflowtentry").get(
                model.getEntryCurrentRowIndex("incashflowtentry"));

        Map<String, Object> param = new HashMap<>();
        // The issofrrate flag decides which card form id is opened.
        boolean isSofrRate = (Boolean) this.getModel().getValue("issofrrate");
        if (isSofrRate) {
            param.put("formId", "mrm_intcaldetailsofrcard");
        } else {
            param.put("formId", "mrm_intcaldetailcard");
        }
        param.put("loanBillId", this.getModel().getDataEntity().getPkValue());
        param.put("seq", interest_entry.getInt("seq"));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(showParameter);
    }


    /**
     * 根据贷款到期日调整规则更新还款计划
     */
    private void updateRepayPlanByAdjustRule(IDataModel model, List<PlanCallResult> repayPlanList) {
        // Reads the adjustment rule and the work calendar from the model and passes them with the
        // plan list to the helper. The caller then reads that same list, so any change the helper
        // makes to its entries appears in the principal rows.
        String adjustRule = (String) model.getValue("loanexpireadjustrule");

        DynamicObjectCollection workCalendars = (DynamicObjectCollection) model.getValue("workcalendar");
        InterestCalHelper.updatePlanListByAdjustRule(repayPlanList, adjustRule, workCalendars);
    }

    /**
     * 生成还款计划请求对象
     */
    private RepayPlanRequest genRepayPlanRequest() {
        RepayPlanRequest request = new RepayPlanRequest();
        request.setLoanAmount((BigDecimal) this.getModel().getValue("amount"));
        request.setLoanDate((Date) this.getModel().getValue("startdate"));
        request.setExpiredate((Date) this.getModel().getValue("enddate"));
        request.setRepayScheme((DynamicObject) this.getModel().getValue("stageplan"));
        // repaymentway must hold the exact name of a RepaymentWayEnum constant, because valueOf
        // matches by name.
        request.setRepayWay(RepaymentWayEnum.valueOf((String) this.getModel().getValue("repaymentway")));
        request.setCurrency((DynamicObject) this.getModel().getValue("currency"));
        // The yearly rate is derived by the helper from the whole data entity, not read from a
        // single field.
        request.setRate(InterestCalHelper.getYearRate(this.getModel().getDataEntity()));
        return request;
    }
}
