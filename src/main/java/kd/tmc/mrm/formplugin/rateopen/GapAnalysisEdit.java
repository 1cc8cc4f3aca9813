/*
 * Drives a gap-analysis bill form. It narrows the F7 pickers for the org view, organizations,
 * subjects, counterparties and analysis objects to what the user may use. On the repricing-gap
 * operation it runs the analysis and saves the detail bills together with the bill. It also
 * rebuilds the tree report grid from stored results whenever the bill is loaded, saved or a report
 * setting changes. The analysis runs from afterDoOperation through validateMustInput, setDraft and
 * setObjModifyTime into GapAnalysisModel.analysis and then saveResult, while display runs from
 * refreshReport through generateReport, setValue_totalRow and dealColumns. The page cache key
 * "orgs" carries the permitted root org set in propertyChanged to the org filter built in
 * beforeF7Select.
 */
package kd.tmc.mrm.formplugin.rateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;
import kd.tmc.mrm.formplugin.common.OperationResultHelper;

/**
 * Registered as the F7 select listener for several base-data fields, so beforeF7Select receives
 * each of their picker openings and adds list filters before the list is shown.
 */
public class GapAnalysisEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {
    private static final String AMOUNT = "amount";
    /**
     * Count of amount column controls the grid holds, amount1 up to amount50; dealColumns shows
     * the first titles.length of them and hides the rest up to this count.
     */
    private static final int MAX_AMT_ROW_COUNT = 50;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgView = this.getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getView().getControl("orgs");
        org.addBeforeF7SelectListener(this);
        BasedataEdit subjects = this.getView().getControl("subjects");
        subjects.addBeforeF7SelectListener(this);
        BasedataEdit forexquote = this.getView().getControl("forexquote");
        // The forex quote control is looked up through Optional and may be absent; when present it
        // gets a view-detail listener rather than a select listener, so clicking the value opens
        // the quote itself.
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
        BasedataEdit counterPartyOrgs = this.getView().getControl("counterpartyorgs");
        counterPartyOrgs.addBeforeF7SelectListener(this);
        BasedataEdit analysisObj = this.getView().getControl("currentanalysisobj");
        analysisObj.addBeforeF7SelectListener(this);
        BasedataEdit futureAnalysisObj = this.getView().getControl("futureanalysisobj");
        futureAnalysisObj.addBeforeF7SelectListener(this);

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新生成id
        long id = DBServiceHelper.genGlobalLongId();
        this.getModel().setValue("id", id);

        // 初始化时不显示按钮区、分析结果区
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"buttonpanel", "gapanalysisentity"});
    }

    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 新生成id
        long id = DBServiceHelper.genGlobalLongId();
        this.getModel().setValue("id", id);
        // 初始化时不显示按钮区、分析结果区
        this.getView().setVisible(Boolean.valueOf(false), new String[]{"buttonpanel", "gapanalysisentity"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        String titleStr = (String) this.getModel().getValue("amtcolumntitles");
        // analysis() stores the column titles joined with "_", so a value containing "_" is taken
        // to mean that results are stored and can be redrawn; otherwise the user is asked to
        // recalculate.
        if (titleStr.contains("_")) {
            changedPropsTip();
            // 重新生成缺口报告
            refreshReport();
            // Filling the report rows marks the model as changed, so the flag is reset to keep a
            // freshly opened bill from counting as edited.
            this.getModel().setDataChanged(false);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("版本升级后，对于历史数据，请重新计算获取报表结果。", "ExRateGapAnalysisEdit_4", "tmc-mrm-formplugin"));
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"buttonpanel", "gapanalysisentity"});
        }

    }

    private void changedPropsTip() {
        // Names of the settings that differ from what the stored results were computed with; each
        // name is wrapped in quotes and joined with "、", so ["A","B"] becomes “A”、“B” in the tip.
        List<String> list = GapAnalysisHelper.getChangedProps(this.getModel().getDataEntity());
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String prop = list.get(i);
                list.set(i, "“" + prop + "”");
            }
            this.getView().showTipNotification(ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。", "GapAnalysisEdit_11", "tmc-mrm-formplugin", String.join("、", list)));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "orgview": {
                // Zero stands for no org view selected, in which case the organization field is
                // left alone.
                long orgViewId = 0L;
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                if (EmptyUtil.isNoEmpty(orgView)) {
                    orgViewId = orgView.getLong("id");
                }
                if (orgViewId != 0) {
                    // Finds the root org the current user may use in the chosen org view for this
                    // form, then presets the organizations with it without firing propertyChanged
                    // again and caches it for the org picker in beforeF7Select.
                    Long permRootOrgId = TmcOrgDataHelper.getPermRootOrgId(RequestContext.get().getCurrUserId(),
                            this.getView().getFormShowParameter().getAppId(),
                            this.getModel().getDataEntity().getDynamicObjectType().getName(),
                            "47150e89000000ac", orgViewId);
                    if (EmptyUtil.isNoEmpty(permRootOrgId)) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", new Object[]{permRootOrgId});
                        this.getPageCache().put("orgs", String.valueOf(permRootOrgId));
                    } else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", null);
                        // Caching null makes beforeF7Select offer an empty organization list while
                        // an org view is still selected.
                        this.getPageCache().put("orgs", null);
                    }

                }
                // The report is only redrawn when an amount unit exists, because generateReport
                // divides by it, and when the bill is not in add-new status, since a new bill has
                // no stored results to read.
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("amtunit"))
                        && BillOperationStatus.ADDNEW != ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
                    refreshReport();
                }
                break;
            }


            // Each of these settings is passed to queryResult through the data entity, so a change
            // redraws the grid from the stored results under the new value.
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgs":
            case "iscalcbalance_ext":
            case "subjects":
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("amtunit"))
                        && BillOperationStatus.ADDNEW != ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
                    refreshReport();
                }
                break;
            case "counterpartytype":
                // Every counterparty field depends on the counterparty type, so all four are
                // cleared without events; the free-text field gets an empty string instead of
                // null.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartyfinorgs", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartybizpartners", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartyorgs", null);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "counterpartyother", "");
                break;
            case "subjectsystem":
                // Subjects belong to the subject system, so they are cleared through setValue,
                // which fires propertyChanged for "subjects" in turn.
                this.getModel().setValue("subjects", null);
                break;
            case "currentanalysisobj":
                setDraft();
                break;

        }
    }

    /**
     * Copies the draft linked to the current analysis object into the bill and refreshes the draft
     * date display; with no analysis object the previous draft is kept.
     */
    private void setDraft() {
        DynamicObject analysisObj = (DynamicObject) getModel().getValue("currentanalysisobj");
        if (analysisObj != null) {
            DynamicObject draft = analysisObj.getDynamicObject("draft");
            getModel().setValue("draft", draft);
            getView().updateView("draftdateprop");
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (property) {
            case "orgview":
                // Collects the ids of the bank org views the user is authorized for; the data set
                // is closed after it has been read, and when it is null the filter is built on an
                // empty id set.
                DataSet ds = TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                if (ds != null) {
                    while (ds.hasNext()) {
                        ids.add(ds.next().getLong("id"));
                    }
                    ds.close();
                }
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "orgs":
                String appId = this.getView().getFormShowParameter().getAppId();
                // A null permission list is treated as no restriction, so no filter is added below
                // in that case.
                List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, ((MulBasedataProp) ((MulBasedataEdit) this.getView().
                        getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_gap_analysis");
                List<Long> list = orgIds;
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                if (orgView != null) {
                    Long orgViewId = orgView.getLong("id");
                    String rootOrgId = this.getPageCache().get("orgs");
                    if (EmptyUtil.isNoEmpty(rootOrgId)) {
                        // With a cached root org the list becomes the permitted orgs that lie in
                        // the root's subtree, root included; for example permitted {1,2,5} and a
                        // subtree of {2,3,4} give {2}.
                        List<Long> allOrgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(Long.valueOf(rootOrgId)), true, false);
                        allOrgIds.add(Long.valueOf(rootOrgId));
                        if (orgIds == null) {
                            list = allOrgIds;
                        } else {
                            list = orgIds.stream().filter(allOrgIds::contains).collect(Collectors.toList());
                        }
                    } else {
                        // An org view with no permitted root yields an empty list, so the filter
                        // built below admits no organization ids.
                        list = new ArrayList<>();
                    }
                }

                if (list != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));
                }
                break;
            case "subjects":
                // Only leaf subjects of the selected subject system are offered;
                // queryFullSubjectSystemInfo throws if no subject system has been chosen yet.
                List<Object> subjectIds = getSubjectIds();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", subjectIds));
                break;
            case "counterpartyorgs":
                // Counterparty orgs are picked from the bankroll org view, and the list is further
                // limited to the orgs the user may use for the gap-analysis entity.
                showParameter.setCustomParam("orgViewSchemeNumber", OrgViewTypeEnum.IS_BANKROLL.getViewType());
                List<Long> orgIdList = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(), "mrm_gap_analysis");
                if (orgIdList != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIdList));
                }
                break;
            case "currentanalysisobj":
            case "futureanalysisobj":
                // Analysis objects are filtered by their owning org, using the orgs permitted for
                // the analysis-object entity rather than for this bill.
                List<Long> analysisObjOrgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getAppId(), "mrm_analysisobj");
                if (analysisObjOrgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", analysisObjOrgIds));
                }
                break;
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("bar_repricegap".equals(key)) {
            // Multi-select base data is held as a collection whose rows wrap the chosen object in
            // "fbasedataid".
            DynamicObjectCollection futureanalysisobj = this.getModel().getDataEntity().getDynamicObjectCollection("futureanalysisobj");
            int size = futureanalysisobj.size();
            if (size > 6) {
                this.getView().showTipNotification(ResManager.loadKDString("预测业务分析对象最多可选择6个。", "GapAnalysisEdit_8", "tmc-mrm-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
            // An analysis object whose type no longer matches the slot it was chosen for, current
            // or future, stops the operation with a message naming the field and the type
            // property.
            if (analysisObj != null && !AnalysisObjTypeEnum.CURRENT.getValue().equals(analysisObj.get("objtype"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("所选的“%1$s”的“%2$s”已发生变化，请重新选择。", "GapAnalysisEdit_24", "tmc-mrm-formplugin"),
                        this.getModel().getDataEntity().getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue(),
                        analysisObj.getDataEntityType().getProperties().get("objtype").getDisplayName().getLocaleValue()));
                args.setCancel(true);
                return;
            }
            for (DynamicObject e : futureanalysisobj) {
                DynamicObject obj = e.getDynamicObject("fbasedataid");
                if (!AnalysisObjTypeEnum.FUTURE.getValue().equals(obj.get("objtype"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("所选的“%1$s”的“%2$s”已发生变化，请重新选择。", "GapAnalysisEdit_24", "tmc-mrm-formplugin"),
                            this.getModel().getDataEntity().getDataEntityType().getProperties().get("futureanalysisobj").getDisplayName().getLocaleValue(),
                            obj.getDataEntityType().getProperties().get("objtype").getDisplayName().getLocaleValue()));
                    args.setCancel(true);
                    return;
                }
            }

        }
        if ("exportentry".equals(key)) {
            // Selecting every row from 0 to count - 1 makes the export cover the whole report tree
            // rather than only the rows the user selected.
            int entryRowCount = this.getModel().getEntryRowCount("gapanalysisentity");
            int[] rowIndexes = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                rowIndexes[i] = i;
            }
            TreeEntryGrid treeGrid = ((TreeEntryGrid) this.getView().getControl("gapanalysisentity"));
            treeGrid.selectRows(rowIndexes, 0);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("bar_repricegap".equals(key)) {
            // Each check throws on the first empty field, which stops the analysis before anything
            // is computed or saved.
            validateMustInput("billno");
            validateMustInput("reportcurrency");
            validateMustInput("forexquote");
            validateMustInput("subjectsystem");
            validateMustInput("sectioncfg");
            validateMustInput("currentanalysisobj");
            validateMustInput("amtunit");
            // The draft is copied again from the current analysis object, so the analysis uses the
            // draft linked to it now rather than the one shown when the object was chosen.
            setDraft();
            analysis();
        }
        // Only a successful save redraws the report from what is now stored.
        if ("save".equals(key) && e.getOperationResult().isSuccess()) {
            // 重新生成缺口报告
            refreshReport();
        }
        if ("viewreportdetail".equals(key) && e.getOperationResult().isSuccess()) {
            GapAnalysisHelper.showGapAnalysisDetail(this.getView(), null);
        }
    }

    private void validateMustInput(String key) {
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。", "GapAnalysisEdit_22", "tmc-mrm-formplugin", this.getModel().getProperty(key).getDisplayName().getLocaleValue()));
        }
    }

    /**
     * Runs the gap analysis on the current bill and then saves the results; the detail data is
     * produced inside GapAnalysisModel and read back from it.
     */
    private void analysis() {
        // 计算币种默认填入报表币种
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));

        // The reloaded subject system and the analysis object returned by setObjModifyTime are the
        // inputs GapAnalysisModel works on along with the bill.
        DynamicObject subjectSystem = queryFullSubjectSystemInfo();
        DynamicObject analysisObj = setObjModifyTime();
        GapAnalysisModel gapAnalysisModel = new GapAnalysisModel(this.getModel().getDataEntity(),
                analysisObj, subjectSystem, this.getView().getFormShowParameter().getAppId());
        try {
            gapAnalysisModel.analysis();
        } catch (Exception e) {
            // 发生异常时删除已生成的明细分录数据
            DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);
            Object[] pIds = Arrays.stream(gapAnalysisQingDataBills).map(o -> o.get("id")).toArray();
            DeleteServiceHelper.delete("mrm_gap_analysis_detail_e", new QFilter[]{new QFilter("pid", "in", pIds)});
            throw e;
        }
        // 保存报表显示标题的参数
        this.getModel().setValue("amtcolumntitles", String.join("_", gapAnalysisModel.getTitles()));
        saveResult(gapAnalysisModel);
    }

    private DynamicObject queryFullSubjectSystemInfo() {
        validateMustInput("subjectsystem");
        // 重新加载科目体系，获取它的全量数据
        return BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) this.getModel().getValue("subjectsystem")).getPkValue(), "mrm_subject_system");
    }

    /**
     * Records the modify time of each input the results depend on, then returns the current
     * analysis object freshly loaded from the database. The forex quote, subject system and
     * section config fields must be filled, which afterDoOperation checks first.
     */
    private DynamicObject setObjModifyTime() {
        this.getModel().setValue("forexquotetime", ((DynamicObject) this.getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("subjectsystemtime", ((DynamicObject) this.getModel().getValue("subjectsystem")).get("modifytime"));
        this.getModel().setValue("sectioncfgtime", ((DynamicObject) this.getModel().getValue("sectioncfg")).get("modifytime"));
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_analysisobj");
        DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
        if (draft == null) {
            // A current analysis object without a draft cannot be analyzed, so the error names the
            // object's draft property.
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的%s为空。", "GapAnalysisEdit_23", "tmc-mrm-formplugin", analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()));
        }
        this.getModel().setValue("currentanalysisobjtime", analysisObj.get("modifytime"));
        this.getModel().setValue("drafttime", draft.get("modifytime"));

        // The future analysis object rows are rebuilt from scratch, one row per selected object
        // together with that object's modify time.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection futureAnalysisObjCol = (DynamicObjectCollection) this.getModel().getValue("futureanalysisobj");
        if (EmptyUtil.isNoEmpty(futureAnalysisObjCol)) {
            for (DynamicObject futureAnalysisObj : futureAnalysisObjCol) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("e_futureanalysisobj", futureAnalysisObj.getDynamicObject("fbasedataid"), index);
                this.getModel().setValue("e_futureanalysisobjtime", futureAnalysisObj.getDynamicObject("fbasedataid").get("modifytime"), index);
            }
        }

        return analysisObj;
    }

    /**
     * Saves the detail bills and the bill itself in one new transaction. Any failure rolls back,
     * and the detail entry rows keyed by these bills' ids are then deleted.
     */
    private void saveResult(GapAnalysisModel gapAnalysisModel) {
        DynamicObject[] gapAnalysisQingDataBills = gapAnalysisModel.getGapAnalysisDetails().values().stream().toArray(DynamicObject[]::new);
        for (DynamicObject gapAnalysisQingDataBill : gapAnalysisQingDataBills) {
            // Each detail bill is tied to this bill through srcbillid, which is also the key used
            // below to delete earlier results.
            gapAnalysisQingDataBill.set("srcbillid", this.getModel().getValue("id"));
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                if (EmptyUtil.isNoEmpty(this.getModel().getValue("id"))) {
                    // Earlier detail bills of this bill are removed before the new ones are saved,
                    // so only the latest analysis stays linked to it.
                    DeleteServiceHelper.delete("mrm_gap_analysis_detail", new QFilter[]{new QFilter("srcbillid", "=", this.getModel().getValue("id"))});
                }
                SaveServiceHelper.save(gapAnalysisQingDataBills);
                // The bill is saved through its own save operation; an unsuccessful result is
                // turned into an exception so that the rollback below also undoes the detail
                // bills.
                OperationResult saveOpResult = this.getView().invokeOperation("save");
                if (!saveOpResult.isSuccess()) {
                    StringBuilder errorMsg = OperationResultHelper.getErrorMsg(saveOpResult);
                    throw new KDBizException(errorMsg.toString());
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // 发生异常时删除已生成的明细分录数据
            Object[] pIds = Arrays.stream(gapAnalysisQingDataBills).map(o -> o.get("id")).toArray();
            DeleteServiceHelper.delete("mrm_gap_analysis_detail_e", new QFilter[]{new QFilter("pid", "in", pIds)});
            throw e;
        }
    }

    /**
     * Shows the report grid and its buttons when stored results exist, and otherwise shows the two
     * no-data panels; the two pairs of panels are always toggled opposite to each other.
     */
    private void refreshReport() {
        boolean isExistData = generateReport();
        if (!isExistData) {
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"buttonpanel", "gapanalysisentity"});
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"noreportdatapanel", "nochartdatapanel"});
        } else {
            this.getView().setVisible(Boolean.valueOf(true), new String[]{"buttonpanel", "gapanalysisentity"});
            this.getView().setVisible(Boolean.valueOf(false), new String[]{"noreportdatapanel", "nochartdatapanel"});
        }
    }

    private boolean generateReport() {
        String appId = this.getView().getFormShowParameter().getAppId();
        GapAnalysisModel gapAnalysisModel = new GapAnalysisModel(this.getModel().getDataEntity().getPkValue(), appId);
        // queryResult loads the stored results for the current bill settings and reports whether
        // any exist; only then are rows built.
        boolean isExistData = gapAnalysisModel.queryResult(this.getModel().getDataEntity(), appId);
        if (isExistData) {
            generateReport(gapAnalysisModel);
        }
        this.getModel().setDataChanged(false);
        return isExistData;
    }

    private void generateReport(GapAnalysisModel gapAnalysisModel) {
        Map<Long, String> subjectId2SubjectName = gapAnalysisModel.getSubjectId2SubjectName();
        List<Integer> totalRowIndexList = new ArrayList<>();
        // The amount unit is held as a string and used as the divisor for every amount cell, so a
        // unit of "1000" shows 150000 as 150.00.
        BigDecimal amtUnit = new BigDecimal((String) this.getModel().getValue("amtunit"));
        this.getModel().deleteEntryData("gapanalysisentity");
        // 避免科目重复出现，添加重复科目校验
        Set<Long> processedSubjects = new HashSet<>(8);
        // 按科目树表的顺序添加行数据
        for (DynamicObject row : gapAnalysisModel.getSubjectSystem().getDynamicObjectCollection("subjecttreeentry")) {
            Long subjectId = row.getDynamicObject("subject").getLong("id");
            String subjectIdStr = String.valueOf(subjectId);
            // 跳过已处理的科目
            if (!processedSubjects.contains(subjectId)) {
                BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subjectId);
                if (amounts == null) {
                    // This continue also skips the child step below, so children of a subject that
                    // has no result data are not placed under it here.
                    continue;
                }
                int index = this.getModel().createNewEntryRow("gapanalysisentity");
                // Rows added at top level are later expanded and highlighted as summary rows.
                totalRowIndexList.add(index);
                // The subject id is stored in the name column for now so the child step can find
                // parent rows; all of these ids are replaced by names after the loop.
                this.getModel().setValue("subjectname", subjectIdStr, index);
                for (int i = 0; i < amounts.length; i++) {
                    this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), index);
                }
                // The row total sums the non-null period amounts and stays null when all of them
                // are null; for example [100, null, 50] gives 150.
                BigDecimal totalAmt = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
                this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), index);
                // 标记已处理
                processedSubjects.add(subjectId);
            }
            // 在上级科目行下添加下级科目
            List<Long> subSubjectIds = gapAnalysisModel.getSubSubjectsMap().get(subjectId);
            if (subSubjectIds != null) {
                int parentIndex = -1;
                // Finds the parent row by the temporary id text; if the parent never got a row,
                // its children are not placed here.
                for (int i = 0; i < this.getModel().getEntryEntity("gapanalysisentity").size(); i++) {
                    if (subjectIdStr.equals(this.getModel().getValue("subjectname", i))) {
                        parentIndex = i;
                        break;
                    }
                }
                if (parentIndex != -1) {
                    for (Long subSubjectId : subSubjectIds) {
                        if (processedSubjects.contains(subSubjectId) || gapAnalysisModel.getResultData().get(subSubjectId) == null) {
                            continue;
                        }
                        String subSubjectIdStr = String.valueOf(subSubjectId);
                        // The child row is inserted under the parent row in the tree, and the
                        // index it returns is where its values are written.
                        int childIndex = this.getModel().insertEntryRow("gapanalysisentity", parentIndex);
                        this.getModel().setValue("subjectname", subSubjectIdStr, childIndex);
                        BigDecimal[] amounts = gapAnalysisModel.getResultData().get(subSubjectId);
                        for (int i = 0; i < amounts.length; i++) {
                            this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), childIndex);
                        }
                        BigDecimal totalAmt = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
                        this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), childIndex);
                        processedSubjects.add(subSubjectId);
                    }
                }
            }
        }
        // 科目ID回填成名称
        for (int i = 0; i < this.getModel().getEntryRowCount("gapanalysisentity"); i++) {
            String subjectIdStr = (String) this.getModel().getValue("subjectname", i);
            // Every row holds an id string at this point because the total row is only added
            // afterwards, with its name set directly.
            String subjectName = subjectId2SubjectName.get(Long.valueOf(subjectIdStr));
            this.getModel().setValue("subjectname", subjectName, i);
        }
        setValue_totalRow(gapAnalysisModel, amtUnit, totalRowIndexList);
        TreeEntryGrid treeGrid = (TreeEntryGrid) this.getView().getControl("gapanalysisentity");
        // 展开并高亮汇总行
        int[] totalRowIndexArray = totalRowIndexList.stream().mapToInt(Integer::valueOf).toArray();
        treeGrid.expand(totalRowIndexArray);
        // The summary row indexes are expanded and tinted so that the level-one subjects and the
        // total stand out.
        treeGrid.setRowBackcolor("rgba(153,217,43,0.07)", totalRowIndexArray);
        dealColumns(gapAnalysisModel.getTitles());
    }

    /**
     * Divides by the amount unit and rounds half up to two decimals, for example 12345 / 1000
     * gives 12.35; a null amount stays null, so the cell is left blank.
     */
    private BigDecimal divide(BigDecimal amount, BigDecimal amtUnit) {
        if (amount == null) {
            return null;
        }
        return amount.divide(amtUnit, 2, RoundingMode.HALF_UP);
    }

    /**
     * Appends the grand total row after all subject rows, using the total subject id that the
     * model provides; it is also recorded as a summary row for expansion and highlighting.
     */
    private void setValue_totalRow(GapAnalysisModel gapAnalysisModel, BigDecimal amtUnit, List<Integer> totalRowIndexList) {
        Map<Long, BigDecimal[]> resultData = gapAnalysisModel.getResultData();
        Long totalRowSubjectId = gapAnalysisModel.getTotalRowSubjectId();
        int index = this.getModel().createNewEntryRow("gapanalysisentity");
        totalRowIndexList.add(index);
        this.getModel().setValue("subjectname", gapAnalysisModel.getSubjectId2SubjectName().get(totalRowSubjectId), index);
        BigDecimal[] amounts = resultData.get(totalRowSubjectId);
        for (int i = 0; i < amounts.length; i++) {
            this.getModel().setValue(AMOUNT + (i + 1), divide(amounts[i], amtUnit), index);
        }
        BigDecimal totalAmt = Arrays.stream(amounts).filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
        this.getModel().setValue("totalamt", divide(totalAmt, amtUnit), index);
    }

    /**
     * Columns amount1 to amountN take captions built from the N titles and are shown, and the rest
     * up to the maximum are hidden; with 3 titles, amount4 to amount50 form the 47 hidden keys.
     */
    private void dealColumns(String[] titles) {
        String[] showColumnKeys = new String[titles.length];
        for (int i = 1; i <= titles.length; i++) {
            AmountEdit amt = (AmountEdit) (this.getView().getControl(AMOUNT + i));
            amt.setCaption(new LocaleString(SectionCfgModel.generateTitlesName(titles[i - 1])));
            showColumnKeys[i - 1] = AMOUNT + i;
        }
        this.getView().setVisible(Boolean.valueOf(true), showColumnKeys);

        if (MAX_AMT_ROW_COUNT > titles.length) {
            String[] hiddenColumnKeys = new String[MAX_AMT_ROW_COUNT - titles.length];
            for (int i = titles.length + 1; i <= MAX_AMT_ROW_COUNT; i++) {
                // Column titles.length + 1 goes into slot 0, so the hidden-key array is filled
                // from its start.
                hiddenColumnKeys[i - titles.length - 1] = AMOUNT + i;
            }
            this.getView().setVisible(Boolean.valueOf(false), hiddenColumnKeys);
        }

    }

    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("forexquote".equals(key)) {
            // The default detail view is cancelled and the forex quote bill is opened read-only in
            // a new main tab.
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);

        }
    }

    /**
     * Builds the subject picker's id list from the leaf rows of the subject tree, so parent
     * subjects cannot be picked.
     */
    private List<Object> getSubjectIds() {
        DynamicObject subjectSystem = queryFullSubjectSystemInfo();
        List<Object> subjectIds = new ArrayList<>(6);
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (subjectTreeEntryRow.getBoolean("isleaf")) {
                subjectIds.add(subjectTreeEntryRow.getDynamicObject("subject").getPkValue());
            }
        }
        return subjectIds;
    }
}
