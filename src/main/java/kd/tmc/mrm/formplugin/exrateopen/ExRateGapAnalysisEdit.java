/*
 * Backs the exchange-rate gap analysis bill form. It narrows F7 pickers to permitted org views,
 * organisations, currencies and analysis objects, and opens forex quotes in view mode. The
 * bar_repricegap operation checks required fields, runs ExRateGapAnalysisModel, replaces this
 * bill's detail rows and saves the bill. On load, save and filter changes, refreshReport rebuilds
 * the report from the stored details for the chosen currency and permitted orgs, then switches
 * between the report panels and the no-data panels. Column titles are stored as one "_"-joined
 * string in amtcolumntitles, and the load check, the analysis and the report rebuild all rely on
 * that format.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.formplugin.common.OperationResultHelper;

public class ExRateGapAnalysisEdit extends AbstractExRateGapAnalysisEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The forexquote control is wrapped in Optional, so the form still opens if that field is
        // missing. The other four controls are dereferenced directly and must exist on the layout.
        // Only forexquote gets the view-detail listener; the rest get select filters.
        super.registerListener(e);
        //注册F7监听
        BasedataEdit orgs = this.getView().getControl("orgs");
        orgs.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit analysisObj = this.getView().getControl("currentanalysisobj");
        analysisObj.addBeforeF7SelectListener(this);
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit orgView = this.getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");
        // Titles are written joined by "_" in analysis, so a stored string without "_" stops the
        // load here. In that case the report stays hidden and no refresh or change tip runs.
        if(!titleStr.contains("_")){//如果不存在下划线，说明是旧版本生成的报表，需要重新计算一次
            this.getView().showTipNotification(ResManager.loadKDString("版本升级后，对于历史数据，请重新计算获取报表结果。", "ExRateGapAnalysisEdit_4", "tmc-mrm-formplugin", new Object[0]));
            this.getView().setVisible(false, "buttonpanel","gapanalysisentity");
            return;
        }
        refreshReport();
        // The refresh writes into the model, so the dirty flag is reset afterwards to keep a
        // freshly opened bill from counting as modified.
        this.getModel().setDataChanged(false);
        changedPropsTip();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The id is generated before the first save so that analysis can stamp it into each detail
        // row's srcbill. The report panels stay hidden until a result exists.
        setLocalCurrencyByOrg();
        long id = DBServiceHelper.genGlobalLongId();
        this.getModel().setValue("id", id);
        this.getView().setVisible(false, "buttonpanel","gapanalysisentity");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill gets its own new id, so its details never share srcbill with the source
        // bill. The copied report stays hidden until it is recalculated.
        setLocalCurrencyByOrg();
        long id = DBServiceHelper.genGlobalLongId();
        this.getModel().setValue("id", id);
        this.getView().setVisible(false, "buttonpanel","gapanalysisentity");
    }
    /**
     * 设置当前组织的本位币
     */
    private void setLocalCurrencyByOrg(){
        // If no org is set, reportcurrency keeps its current value.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(org != null){
            Long localCurrencyId = BaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id")).get("baseCurrencyID");
            this.getModel().setValue("reportcurrency", localCurrencyId);
        }
    }
    /**
     * 变动提示
     */
    private void changedPropsTip() {
        List<String> list = ExRateGapAnalysisHelper.getExRateGapChangedProps(this.getModel().getDataEntity());
        // Each name is wrapped in Chinese quotes and the names are joined with "、". For example,
        // ["A","B"] becomes "“A”、“B”" in the tip.
        if(list.size() > 0){
            for(int i = 0; i < list.size(); i++){
                String prop = list.get(i);
                list.set(i, "“" + prop + "”");
            }
            this.getView().showTipNotification(ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。", "ExRateGapAnalysisEdit_0", "tmc-mrm-formplugin", new Object[]{String.join("、", list)}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "orgview":
                // 核算组织是多选字段，通过赋空值的方式清空已录入的核算组织
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", null);
                if(validate()){
                    refreshReport();
                }
                break;
            case "amtunit":
            case "orgs":
                if(validate()){
                    refreshReport();
                }
                break;
            case "currentanalysisobj":
                //根据分析对象自动带出草稿
                setDraft();
                break;
            case "currency":
                // On an existing bill, clearing currency swaps to the no-data panels right away.
                // validate then fails, so no refresh runs.
                if(OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus() && EmptyUtil.isEmpty(this.getModel().getValue("currency"))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"buttonpanel", "gapanalysisentity"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"noreportdatapanel", "nochartdatapanel"});
                }
                if(validate()){
                    refreshReport();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据分析对象自动带出草稿
     */
    private void setDraft() {
        // If no analysis object is chosen, the existing draft value is left as it is.
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        if(analysisObj != null){
            DynamicObject draft = analysisObj.getDynamicObject("draft");
            this.getModel().setValue("draft", draft);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (property) {
            case "orgview":
                // 对于资金组织视图，只展示当前登录用户的授权数据：
                // 类型不是资金组织的视图，或者id在授权数据中的资金组织视图
                DataSet ds = OrgHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                // The ids of fund-organisation views the current user is authorised for are
                // collected, and the dataset is closed after reading. If the helper returns null,
                // ids stays empty.
                Set<Long> ids = new HashSet<>(16);
                if (ds != null) {
                    while (ds.hasNext()) {
                        ids.add(ds.next().getLong("id"));
                    }
                    ds.close();
                }
                // Non-fund views always pass this filter. A fund view passes only when its id is
                // in the authorised set.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("treetype", "!=", OrgViewTypeEnum.IS_BANKROLL.getViewType())
                        .or(new QFilter("treetype", "=", OrgViewTypeEnum.IS_BANKROLL.getViewType()).and("id", "in", ids)));
                break;
            case "orgs":
                String appId = this.getView().getFormShowParameter().getAppId();
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, null, null, appId, "mrm_exrate_gap_analysis");
                // A null id list adds no filter, so the picker is not restricted by org.
                if(orgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIds));
                }
                break;
            case "currency":
                DynamicObject reportCurrency = (DynamicObject) this.getModel().getValue("reportcurrency");
                // The report currency is excluded, so the analysed currency always differs from
                // it.
                if(reportCurrency != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", reportCurrency.getPkValue()));
                }
                break;
            case "currentanalysisobj":
                // Analysis objects are limited by their org field to fund orgs permitted for the
                // service app and mrm_exrate_analysisobj.
                List<Long> analysisObjOrgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(),
                        this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_analysisobj");
                if(analysisObjOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", analysisObjOrgIds));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Before export, every row index from 0 to count-1 is selected so the export covers the
        // whole tree. For example, three rows give the selection {0,1,2}.
        if ("exportentry".equals(operateKey)) {
            // 导出前选中全部行
            int entryRowCount = this.getModel().getEntryRowCount("gapanalysisentity");
            int[] rows = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                rows[i] = i;
            }
            TreeEntryGrid treeGrid = this.getView().getControl("gapanalysisentity");
            treeGrid.selectRows(rows, 0);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The checks only run after the operation itself succeeded, and they stop at the first
        // empty field. The report currency check names the bill's org, because that currency comes
        // from the org's accounting info.
        if("bar_repricegap".equals(key) && e.getOperationResult().isSuccess()){
            //校验
            validateMustInput("billno");
            if(EmptyUtil.isEmpty(this.getModel().getValue("reportcurrency"))){
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                throw new KDBizException(ResManager.loadKDString("本位币为空，“%s”无法找到对应的本位币。",
                        "ExRateGapAnalysisEdit_3", "tmc-mrm-formplugin",
                        new Object[]{org.get("name")}));
            }
            validateMustInput("forexquote");
            validateMustInput("subjectsystem");
            validateMustInput("sectioncfg");
            validateMustInput("currentanalysisobj");
            validateMustInput("amtunit");
            validateMustInput("currency");
            //把当前选择的草稿再填一遍
            setDraft();
            analysis();
        }
        if ("save".equals(key) && e.getOperationResult().isSuccess()){
            refreshReport();
        }
        // Opens the detail list filtered by cashFlowCurrency equal to the chosen currency. Nothing
        // opens if no currency is set.
        if ("viewreportdetail".equals(key) && e.getOperationResult().isSuccess()){
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if(currency != null){
                QFilter qFilter = new QFilter("cashFlowCurrency", "=", currency.getPkValue());
                ExRateGapAnalysisHelper.showExRateGapDetailList(this.getView(), qFilter);
            }
        }
    }

    /**
     * 校验
     */
    private boolean validate() {
        // Returns true only when both amtunit and currency are filled. This gates every refresh
        // triggered by a field change.
        return !EmptyUtil.isAnyoneEmpty(this.getModel().getValue("amtunit"),
                this.getModel().getValue("currency"));
    }

    /**
     * 必填校验
     */
    private void validateMustInput(String key) {
        // The exception message shows the field's localised display name rather than its key.
        if(EmptyUtil.isEmpty(this.getModel().getValue(key))){
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。",
                    "ExRateGapAnalysisEdit_1", "tmc-mrm-formplugin",
                    new Object[] {this.getModel().getProperty(key).getDisplayName().getLocaleValue()}));
        }
    }

    /**
     * 分析
     */
    private void analysis() {
        //币种取报告币种
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));
        // The subject system is loaded by primary key from mrm_subject_system. The full object,
        // not the form value, is passed to the model.
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(
                ((DynamicObject) this.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");
        //填入修改时间
        setObjModifyTime();
        //创建模型
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel(
                (DynamicObject) this.getModel().getValue("forexquote"),
                (DynamicObject)this.getModel().getValue("currentanalysisobj"), subjectSystem,
                (DynamicObject) this.getModel().getValue("sectioncfg"), (DynamicObject) this.getModel().getValue("reportcurrency"));
        //计算
        gapAnalysisModel.analysis(this.getView().getFormShowParameter().getAppId());
        // If any currency pair lacks a quotation method, an exception is thrown here. That happens
        // before titles or details are written, so the stored result is unchanged.
        Set<String> tipPairs = gapAnalysisModel.getTipPairs();
        if(!EmptyUtil.isEmpty(tipPairs)){
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business", new Object[0]),
                    String.join("、", tipPairs),((DynamicObject)this.getModel().getValue("forexquote")).getString("number")));
        }
        //金额表头
        this.getModel().setValue("amtcolumntitles", String.join("_", gapAnalysisModel.getTitles()));
        //保存
        saveResult(gapAnalysisModel);
    }

    /**
     * 获取原始对象的修改时间，作为计算值是否发生变化的判断依据
     */
    private void setObjModifyTime() {
        // Each of these four source objects must be non-null. The required-field checks in
        // afterDoOperation ensure that before analysis calls this.
        this.getModel().setValue("forexquotetime", ((DynamicObject) this.getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("subjectsystemtime", ((DynamicObject) this.getModel().getValue("subjectsystem")).get("modifytime"));
        this.getModel().setValue("sectioncfgtime", ((DynamicObject) this.getModel().getValue("sectioncfg")).get("modifytime"));
        this.getModel().setValue("currentanalysisobjtime", ((DynamicObject) this.getModel().getValue("currentanalysisobj")).get("modifytime"));
        DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
        if(draft != null){
            // The draft is optional. When none is set, draftmodifytime keeps its previous value.
            this.getModel().setValue("draftmodifytime", draft.getDate("modifytime"));
        }
    }

    /**
     * 保存分析结果
     */
    private void saveResult(ExRateGapAnalysisModel gapAnalysisModel) {
        // Each detail row is linked to this bill through srcbill, and that link is what the delete
        // below and the report query use.
        DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);
        for(DynamicObject gapAnalysisQingDataBill: gapAnalysisQingDataBills){
            gapAnalysisQingDataBill.set("srcbill", this.getModel().getValue("id"));
        }
        // requiresNew runs the delete, insert and bill save in a separate transaction. Any
        // exception marks it for rollback, so the old details are restored if the new ones or the
        // save fail. The exception is then rethrown to the user.
        try(TXHandle tx = TX.requiresNew()){
            try {
                // Old details for this bill are removed first, so repeated analyses do not pile up
                // rows.
                if(EmptyUtil.isNoEmpty(this.getModel().getValue("id"))){
                    //删除明细数据
                    DeleteServiceHelper.delete("mrm_exrate_gap_detail",
                            new QFilter[] {new QFilter("srcbill", "=", this.getModel().getValue("id"))});
                }
                SaveServiceHelper.save(gapAnalysisQingDataBills);
                // The bill save runs after the details are stored. A failed save is turned into an
                // exception that carries the collected error text, which triggers the rollback.
                OperationResult saveOpResult = this.getView().invokeOperation("save");
                if(!saveOpResult.isSuccess()) {
                    StringBuilder errorMsg = OperationResultHelper.getErrorMsg(saveOpResult);
                    throw new KDBizException(errorMsg.toString());
                }
            } catch(Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    private void refreshReport() {
        //处于新增保存前不执行
        if(BillOperationStatus.ADDNEW == ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus()) {
            return;
        }
        // generateReport reports whether any stored detail matched. The two panel groups are
        // always shown opposite to each other.
        boolean isExistData = generateReport();
        if(!isExistData){
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonpanel", "gapanalysisentity"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"noreportdatapanel", "nochartdatapanel"});
        }else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"buttonpanel", "gapanalysisentity"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"noreportdatapanel", "nochartdatapanel"});
        }

    }

    /**
     * 生成缺口分析表
     */
    private boolean generateReport() {
        //获取模型对象
        ExRateGapAnalysisModel gapAnalysisModel = new ExRateGapAnalysisModel(this.getModel().getDataEntity().getPkValue());
        // This model is built from the saved bill's primary key, not from the unsaved form values.
        DynamicObject subjectSystem = gapAnalysisModel.getSubjectSystem();
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
        String appId = this.getView().getFormShowParameter().getAppId();
        // Permitted org ids combine the org view, the selected orgs and the org function of the
        // orgs property. A null list is passed on to the query unchanged.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit)this.getView()
                        .getControl("orgs")).getProperty()).getOrgFunc(),
                appId, "mrm_exrate_gap_analysis");
        // The set holds at most one id, and it is empty when no currency is chosen.
        Set<Long> currencyIdSet = new HashSet<>();
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if(currency != null){
            currencyIdSet.add(currency.getLong("id"));
        }
        boolean isExistData = gapAnalysisModel.queryResult(currencyIdSet, orgIds, this.getModel().getValue("id"));
        if(isExistData) {
            // amtunit is stored as text and parsed into a BigDecimal; for example, "10000" becomes
            // 10000. Titles are read back from the "_"-joined string written by analysis, so
            // "T1_T2_T3" gives three columns.
            BigDecimal amtUnit = new BigDecimal((String) this.getModel().getValue("amtunit"));
            String[] titles = ((String) this.getModel().getValue("amtcolumntitles")).split("_");
            generateReport(gapAnalysisModel, subjectSystem, amtUnit, titles);
        }
        // Filling the report entries changes the model, so the flag is reset to keep the bill from
        // looking edited.
        this.getModel().setDataChanged(false);
        QFilter qFilter = new QFilter("srcbill", "=", this.getModel().getValue("id"));
        if(orgIds != null){
            qFilter.and("org", "in", orgIds);
        }
        return isExistData;
    }



    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit)event.getSource();
        String key = source.getKey();
        // For forexquote, the default detail view is cancelled. The quote opens instead as an
        // md_forexquote bill in a new main tab, in view-only status.
        if ("forexquote".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }

    }


}
