/*
 * Edit plugin for an exchange-rate analysis object. It shows the draft data of the chosen draft in
 * an embedded list, narrowed by the user's permitted organisations and by a filter-grid condition.
 * When updateandsave runs, that condition is serialised into filterconditionstr_tag, and
 * beforeBindData rebuilds the list filter from the stored text on the next load. Switching on
 * automatic update picks the latest finished draft, and a successful enable, disable or
 * updateandsave refreshes the view. The draft field and the billno hyperlinks open the related
 * bills read-only in new tabs, and the org lookup is limited to permitted organisations.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * @Description 筛选列表模式
 */
public class ExAnalysisObjEdit extends AbstractBasePlugIn implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The draft field's detail view is redirected to beforeF7ViewDetail, which opens the draft
        // bill itself.
        BasedataEdit draftEdit = this.getControl("draft");
        draftEdit.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);
        BillList draftdatalist = this.getControl("draftdatalist");
        // The list control may be missing from the form; in that case all list setup here is
        // skipped.
        if (draftdatalist != null) {
            draftdatalist.addHyperClickListener(this);

            DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
            // Null orgIds means no organisation restriction on the draft data list.
            List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName());
            // This filter uses the filter grid's current condition, not the saved tag. When no
            // draft is set, this method adds no list listener.
            if (draft != null) {
                QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
                if (orgIds != null) {
                    filter.and("org", "in", orgIds);
                }
                // The grid's current condition is compiled into a query on mrm_exrate_draft_data
                // and joined to the draft filter with AND.
                QFilter schemaFilter = this.getFilter("mrm_exrate_draft_data", this.getFilterConditionStr());
                if (schemaFilter != null) {
                    filter.and(schemaFilter);
                }
                // This listener appends to the filters already in the event rather than replacing
                // them.
                draftdatalist.addSetFilterListener((evt) -> {
                    List<QFilter> qFilters = evt.getQFilters();
                    qFilters.add(filter);
                });
            }

        }

        OrgEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

    }

    /**
     * Only the draft field is handled. For it, the default detail view is cancelled and the
     * mrm_exrate_draft bill with the same primary key opens in view mode in a new main tab.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = ((BasedataEdit) event.getSource());
        String key = source.getKey();
        if("draft".equals(key)){
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("mrm_exrate_draft");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record without an organisation gets the user's current permitted organisation from
        // the helper. An organisation that is already set is kept.
        Object org = this.getModel().getValue("org");
        if (EmptyUtil.isEmpty(org)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg(appId,
                    this.getModel().getDataEntityType().getName(), "47156aff000000ac");

            this.getModel().setValue("org", currentPermOrg);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initDraftdatalistFilter((String) this.getModel().getValue("filterconditionstr_tag"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = changeData[0].getNewValue();
        switch (name) {
            case "isautoupdate":
                boolean isautoupdate = (Boolean) newValue;
                // Switching automatic update off leaves draft unchanged. Switching it on loads at
                // most one finished draft, taking the newest draftcreatedate first, and sets it as
                // draft. If no draft is finished, the field keeps its value.
                if (isautoupdate) {
                    QFilter qFilter = new QFilter("draftstatus", "=", DraftStatusEnum.FINISH.getValue());
                    DynamicObject[] maxDrafts = TmcDataServiceHelper.load("mrm_exrate_draft", "id,billno", qFilter.toArray(), "draftcreatedate desc", 1);
                    if (!EmptyUtil.isEmpty(maxDrafts)) {
                        DynamicObject draftDb = maxDrafts[0];
                        this.getModel().setValue("draft", draftDb);
                    }
                }
        }
    }

    /**
     * 取分析对象的业务权限
     *
     * @return 返回业务权限列表
     */
    private List<Long> getPermOrgIds() {

        // Returns null when the user has permission for all organisations. Callers treat null as
        // no restriction.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "08", this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // A null result is handled the same way as full permission.
        if (result != null && !result.hasAllOrgPerm()) {
            return result.getHasPermOrgs();
        }
        return null;

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Before updateandsave runs, the grid's current condition is stored as JSON in
        // filterconditionstr_tag, so initDraftdatalistFilter can rebuild the list filter from it
        // on the next load.
        if ("updateandsave".equals(op.getOperateKey())) {
            String filterConditionStr = this.getFilterConditionStr();
            this.getModel().setValue("filterconditionstr_tag", filterConditionStr);
        }

    }

    private String getFilterConditionStr() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergrid");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        // The whole FilterCondition is serialised, so getFilter can read it back into the same
        // type.
        return SerializationUtils.toJsonString(filterGridState.getFilterCondition());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("disable".equals(operateKey) || "enable".equals(operateKey) || "updateandsave".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            // The view is refreshed only after a successful enable, disable or updateandsave.
            if (operationResult.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 过滤分录列表
     *
     * @param filterStr 筛选条件JSON
     */
    private void initDraftdatalistFilter(String filterStr) {
        // Returns early when the form has no draft data list.
        BillList draftdatalist = this.getControl("draftdatalist");
        if (draftdatalist == null) {
            return;
        }
        DynamicObject draft = (DynamicObject) this.getModel().getValue("draft");
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName());
        // With a draft set, the list is limited to that draft's rows, the permitted organisations
        // and the saved condition. This listener clears the filters already in the event before
        // adding its own, so any conditions placed there earlier are dropped when it runs.
        if (draft != null) {
            QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
            if (orgIds != null) {
                filter.and("org", "in", orgIds);
            }
            QFilter schemaFilter = this.getFilter("mrm_exrate_draft_data", filterStr);
            if (schemaFilter != null) {
                filter.and(schemaFilter);
            }
            draftdatalist.addSetFilterListener((evt) -> {
                List<QFilter> qFilters = evt.getQFilters();
                qFilters.clear();
                qFilters.add(filter);
            });
        } else {
            // With no draft set, the always-false condition 1!=1 makes the list show no rows.
            draftdatalist.addSetFilterListener((evt) -> {
                List<QFilter> qFilters = evt.getQFilters();
                qFilters.add(QFilter.of("1!=1"));
            });
        }

    }

    private QFilter getFilter(String entryName, String filterConditionStr) {
        // A null or empty condition string returns null, which both callers treat as meaning no
        // extra filter.
        if (EmptyUtil.isEmpty(filterConditionStr)) {
            return null;
        } else {
            FilterCondition condition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            MainEntityType dataType = EntityMetadataCache.getDataEntityType(entryName);
            // The condition is compiled against the metadata of the given entity, so the field
            // names in the JSON must exist on that entity.
            FilterBuilder fb = new FilterBuilder(dataType, condition, true);
            fb.buildFilter(true);
            return fb.getQFilter();
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only clicks on billno are handled. They open the focused row's mrm_exrate_draft_data
        // bill read-only in a new main tab.
        if (StringUtils.equals("billno", fieldName)) {
            BillList billList = (BillList) event.getSource();
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(billList.getFocusRowPkId());
            parameter.setFormId("mrm_exrate_draft_data");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "org":
                // The org lookup shows only permitted organisations. With full permission, the
                // list is null and the lookup is unrestricted.
                List<Long> permOrgIds = this.getPermOrgIds();
                if (permOrgIds != null) {
                    ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                    QFilter qFilter = new QFilter("id", "in", permOrgIds);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
        }
    }
}
