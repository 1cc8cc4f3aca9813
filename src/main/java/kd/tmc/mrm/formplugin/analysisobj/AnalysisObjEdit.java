/*
 * Drives the analysis-object edit form. According to objtype, it shows either the rate draft data
 * list or the rate predict data list, and filters that list by the chosen draft, the saved filter
 * condition and the user's permitted orgs. Changing objtype stores the new and old values in the
 * page cache and asks for confirmation. The confirm callback then either applies the new type or
 * restores the old one; it refuses the change while mrm_gap_analysis records reference this
 * object. Before updateandsave, the grid condition is copied into filterconditionstr_tag, and a
 * successful save, enable or disable refreshes the form.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.RateSignEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;

/**
 * 分析对象编辑界面
 */
public class AnalysisObjEdit extends AbstractAnalysisObjEdit implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Callback id linking the objtype confirmation raised in propertyChanged to its handling in
     * confirmCallBack.
     */
    public static final String CALL_BACK_OBJTYPE = "call_back_objtype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit draft = this.getControl("draft");
        draft.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        BasedataEdit org = (BasedataEdit) this.getControl("org");

        BillList draftdatalist = (BillList) this.getControl("draftdatalist");
        // getControl may return null for either list, so a hyperlink listener is only attached to
        // lists that exist.
        if (draftdatalist != null)
            draftdatalist.addHyperClickListener(this);
        BillList predictdatalist = (BillList) this.getControl("predictdatalist");
        if (predictdatalist != null)
            predictdatalist.addHyperClickListener(this);
        initDatalistFilter(getFilterConditionStr(), false);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the billno column opens a record, and it opens the focused row read-only in a new
        // main tab. CURRENT opens draft data; every other type, EXRATE included, opens predict
        // data.
        if (StringUtils.equals("billno", fieldName)) {
            String objType = (String) this.getModel().getValue("objtype");
            String entity = AnalysisObjTypeEnum.CURRENT.getValue().equals(objType) ? "mrm_rate_draft_data" : "mrm_rate_predict_data";
            BillList billList = (BillList) event.getSource();
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(billList.getFocusRowPkId());
            parameter.setFormId(entity);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            getView().showForm(parameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7Evt) {
        String propName = f7Evt.getProperty().getName();
        // Only the org field gets extra handling; other F7 fields keep the default picker.
        switch (propName) {
            case "org":
                orgF7Evt(f7Evt);
                break;
            default:
                break;
        }
    }

    /**
     * Removes any existing id filter on the org picker, then adds one limited to the bank orgs the
     * user is authorised for in this app and entity. The picker can therefore never offer orgs
     * outside that list.
     */
    public void orgF7Evt(BeforeF7SelectEvent f7Evt) {
        ListShowParameter showParameter = (ListShowParameter) f7Evt.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.removeIf(e -> "id".equals(e.getProperty()));
        String appId = getView().getFormShowParameter().getAppId();

        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                appId, getModel().getDataEntityType().getName(), "47150e89000000ac");
        qFilters.add(new QFilter("id", QCP.in, comIdList));
    }

    /**
     * 初始化新单据后设置默认组织
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object org = getModel().getValue("org");
        // A default org is set only when the new record has none yet, so a value preset by the
        // caller is kept.
        if (EmptyUtil.isEmpty(org)) {
            String appId = getView().getFormShowParameter().getAppId();
            DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId, getModel().getDataEntityType().getName(), "47156aff000000ac");
            getModel().setValue("org", currentPermOrg);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change-set entry is read.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();

        switch (name) {
            case "objtype":
                //切换类型前需用户确认，是否被引用在确认回调中判断
                String newobjtype = (String) newValue;
                String oldobjtype = (String) oldValue;
                // The page cache carries both values to confirmCallBack, because the model already
                // holds the new value by the time the user answers.
                getPageCache().put("newobjtype", newobjtype);
                getPageCache().put("oldobjtype", oldobjtype);
                getView().showConfirm(ResManager.loadKDString("分析对象类型发生改变将清空分录数据，请确认是否继续？", "AnalysisObjEdit_1", "tmc-mrm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALL_BACK_OBJTYPE, this));
                break;

            case "isautoupdate":
                // Switching on picks the draft with the latest draftcreatetime (a load limited to
                // one row) and sets it. Switching off leaves draft as it is, and if no draft
                // exists nothing is set.
                boolean isautoupdate = (boolean) newValue;
                if (isautoupdate) {
                    DynamicObject[] maxDrafts = TmcDataServiceHelper.load("mrm_rate_draft", "id,billno", null, "draftcreatetime desc", 1);
                    if (!EmptyUtil.isEmpty(maxDrafts)) {
                        DynamicObject draftDb = maxDrafts[0];
                        getModel().setValue("draft", draftDb);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查看利率方案详情
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        // Only for the draft field, the default detail popup is cancelled and the rate draft bill
        // opens read-only in a new main tab instead.
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("draft".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("mrm_rate_draft");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // On every binding, the list filter comes from the saved tag. Because clearFilter is true,
        // filters not on predict are dropped each time the list queries, then the list for the
        // current type is shown.
        super.beforeBindData(e);
        //初始化数据列表过滤条件
        initDatalistFilter((String) getModel().getValue("filterconditionstr_tag"), true);

        String objType = (String) getModel().getValue("objtype");
        //控制数据列表显示
        controlDataList(objType);

    }

    @Override
    public void afterBindData(EventObject e) {
        // Draft fields are shown or hidden by type, and objtype is locked once the record is
        // referenced.
        super.afterBindData(e);
        String objtype = (String) getModel().getValue("objtype");
        setObjTypeVisible(objtype);
        setObjTypeEnable(objtype);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Copies the grid's condition into the tag field before updateandsave runs, so the
        // condition is saved with the record.
        if ("updateandsave".equals(key)) {
            String filterConditionStr = getFilterConditionStr();
            getModel().setValue("filterconditionstr_tag", filterConditionStr);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // A refresh after a successful disable, enable or updateandsave reloads the form, so the
        // binding events rebuild the lists with the stored filter.
        if ("disable".equals(operateKey) || "enable".equals(operateKey) || "updateandsave".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (CALL_BACK_OBJTYPE.equals(callBackId)) {
            String newobjtype = getPageCache().get("newobjtype");
            String oldobjtype = getPageCache().get("oldobjtype");
            // On Yes, the reference check uses the old type, because that is the type under which
            // existing gap analyses point to this object.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                Long id = (Long) this.getModel().getValue("id");
                //判断是否有被引用，被引用时不允许切换类型
                if (!EmptyUtil.isEmpty(id)) {
                    QFilter qFilter;
                    // FUTURE objects are searched through futureanalysisobj.fbasedataid.id; every
                    // other type through currentanalysisobj.
                    if (AnalysisObjTypeEnum.FUTURE.getValue().equals(oldobjtype)) {
                        qFilter = new QFilter("futureanalysisobj.fbasedataid.id", QCP.equals, id);
                    } else {
                        qFilter = new QFilter("currentanalysisobj", QCP.equals, id);
                    }

                    if (QueryServiceHelper.exists("mrm_gap_analysis", qFilter.toArray())) {
                        getView().showTipNotification(ResManager.loadKDString("该分析对象被引用，不能切换分析对象类型。", "AnalysisObjEdit_2", "tmc-mrm-formplugin", new Object[0]));
                        // Reverts objtype through setValWithoutPropChgEvt rather than setValue, so
                        // propertyChanged does not raise the confirm dialog again. For a FUTURE
                        // old type, the draft fields are then hidden again.
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "objtype", oldobjtype);
                        if (AnalysisObjTypeEnum.FUTURE.getValue().equals(oldobjtype)) {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"isautoupdate", "draft", "draftdatetime"});
                        }
                        return;
                    }
                }
                // Accepted change: the grid switches to the new type's entity with an empty
                // condition, the matching list is shown, and draft fields are shown, or cleared
                // and hidden for FUTURE.
                initFilterControl(newobjtype);
                controlDataList(newobjtype);
                setObjTypeVisible(newobjtype);
                return;
            } else {
                // On No, the old type is restored without a change event and its field visibility
                // is reapplied.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "objtype", oldobjtype);
                setObjTypeVisible(oldobjtype);
            }
        }
    }

    private void controlDataList(String objType) {
        // Shows the container for the chosen type's list. The other list gets an always-false 1!=1
        // filter and its loaded rows are cleared, so it returns nothing. CURRENT shows
        // apratedraft; any other type shows apratepredict.
        if (AnalysisObjTypeEnum.CURRENT.getValue().equals(objType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"apratedraft"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"apratepredict"});
            BillList datalist = (BillList) this.getControl("predictdatalist");
            datalist.addSetFilterListener(evt -> evt.getQFilters().add(QFilter.of("1!=1")));
            datalist.clearData();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"apratedraft"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"apratepredict"});
            BillList draftdatalist = (BillList) this.getControl("draftdatalist");
            draftdatalist.addSetFilterListener(evt -> evt.getQFilters().add(QFilter.of("1!=1")));
            draftdatalist.clearData();
        }
    }

    private void setObjTypeEnable(String objtype) {
        // objtype is editable only when no mrm_gap_analysis row references this record. With an
        // empty id, the enable state is left as it is.
        Long id = (Long) this.getModel().getValue("id");
        //没有被引用的话才能修改
        if (!EmptyUtil.isEmpty(id)) {
            QFilter qFilter;
            if (AnalysisObjTypeEnum.FUTURE.getValue().equals(objtype)) {
                qFilter = new QFilter("futureanalysisobj.fbasedataid.id", QCP.equals, id);
            } else {
                qFilter = new QFilter("currentanalysisobj", QCP.equals, id);
            }
            this.getView().setEnable(!QueryServiceHelper.exists("mrm_gap_analysis", qFilter.toArray()), new String[]{"objtype"});
        }
    }

    private void setObjTypeVisible(String objtype) {
        // FUTURE clears draft and switches isautoupdate off without a change event, then hides the
        // three draft fields. Other types show them and keep their values.
        if (AnalysisObjTypeEnum.FUTURE.getValue().equals(objtype)) {
            this.getModel().setValue("draft", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "isautoupdate", false);
            this.getView().setVisible(Boolean.FALSE, new String[]{"isautoupdate", "draft", "draftdatetime"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"isautoupdate", "draft", "draftdatetime"});
        }
    }

    private void addDatalistFilter(BillList datalist, DynamicObject draft, String filterStr, String entity, boolean clearFilter) {
        List<Long> orgIds = getPermOrgIds();
        // Starts from 1=1 so the optional parts can always be and-ed on. Example: draft 100, an
        // empty condition and orgs [1,2] give 1=1 and ratedraft=100 and org in (1,2). A null org
        // list adds no org clause.
        QFilter filter = QFilter.of("1=1");
        if(draft!=null)
        {
            filter.and(new QFilter("ratedraft", QCP.equals, draft.getPkValue()));
        }
        QFilter conditionFilter = getFilter(entity, filterStr);
        if (conditionFilter != null)
            filter.and(conditionFilter);
        if (orgIds != null) {
            filter.and("org", QCP.in, orgIds);
        }
        // The filter is built once here but appended each time the list queries. With clearFilter
        // true, every existing filter whose property is not predict is removed first.
        datalist.addSetFilterListener(evt -> {
            List<QFilter> qFilters = evt.getQFilters();
            if (clearFilter)
                qFilters.removeIf(e -> !e.getProperty().equals("predict"));
            qFilters.add(filter);
        });
    }

    private void initDatalistFilter(String filterStr, boolean clearFilter) {
        String objType = (String) this.getModel().getValue("objtype");
        // For CURRENT without a draft, the list is made empty with 1!=1. Other types filter
        // predict data with no draft clause.
        if (AnalysisObjTypeEnum.CURRENT.getValue().equals(objType)) {
            BillList draftdatalist = this.getControl("draftdatalist");
            if (draftdatalist == null)
                return;
            DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
            if (draft != null)
                addDatalistFilter(draftdatalist, draft, filterStr, "mrm_rate_draft_data", clearFilter);
            else {
                draftdatalist.addSetFilterListener(evt -> evt.getQFilters().add(QFilter.of("1!=1")));
            }
        } else {
            BillList predictdatalist = this.getControl("predictdatalist");
            if (predictdatalist == null)
                return;
            addDatalistFilter(predictdatalist, null, filterStr, "mrm_rate_predict_data", clearFilter);
            // Before a page is rendered, the shown predict rows are re-read with ratesign and
            // basepoint. Each row whose sign RateSignEnum.isSubtract accepts has its displayed
            // basepoint negated, so 25 shows as -25. Only the page data changes, not the stored
            // value.
            predictdatalist.addBeforePackageDataListener(evt -> {
                DynamicObjectCollection pageDatas = evt.getPageData();

                Set<Object> ids = pageDatas.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                QFilter filter = new QFilter("id", QCP.in, ids);
                DynamicObjectCollection predicts = QueryServiceHelper.query("mrm_rate_predict_data", "id,ratesign,basepoint", new QFilter[]{filter});

                for (DynamicObject predict : predicts) {
                    String rateSign = predict.getString("ratesign");
                    BigDecimal basepoint = predict.getBigDecimal("basepoint");
                    if (RateSignEnum.isSubtract(rateSign)) {
                        Optional<DynamicObject> firstDataOptional = pageDatas.stream().filter(e -> e.getLong("id") == predict.getLong("id")).findFirst();
                        if (firstDataOptional.isPresent()) {
                            firstDataOptional.get().set("basepoint", basepoint.negate());
                        }
                    }
                }
            });
        }
    }

    /**
     * 将过滤条件字符串转换成QFilter
     */
    private QFilter getFilter(String entryName, String filterConditionStr) {
        // Turns the JSON saved from the grid into a QFilter against the entity's metadata. Null or
        // empty input returns null, so addDatalistFilter adds no condition clause.
        if (EmptyUtil.isEmpty(filterConditionStr)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entryName);
        FilterBuilder fb = new FilterBuilder(dataType, condition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

}
