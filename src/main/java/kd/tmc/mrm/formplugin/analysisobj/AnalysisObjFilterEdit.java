/*
 * Restricts the lookups opened from an analysis object's filter grid according to the field being
 * picked. beforeBindData prepares the grid for the object type stored in the model.
 * registerListener makes this plugin the grid's before-F7 listener, so every grid lookup passes
 * through beforeF7Select. That method checks the field-name prefix and then adds query filters,
 * sets a custom parameter, or cancels the lookup. The prefixes are checked one after another, and
 * a field name can match at most one of them.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;

/**
 * @Description 筛选条件模式
 */
public class AnalysisObjFilterEdit extends AbstractAnalysisObjEdit implements BeforeFilterF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // objtype is read from the model first so that initFilterControl receives the saved object
        // type. initCondition runs only after the control has been initialised.
        String objType = (String)this.getModel().getValue("objtype");
        this.initFilterControl(objType);
        initCondition();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        // Without this registration, beforeF7Select is never called for lookups opened from the
        // grid.
        filterGrid.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        String fieldName = e.getFieldName();
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("org.")) {
            // The organisations offered are limited to the ids the helper returns for the current
            // user, this app and the mrm_rate_draft_data entity.
            String appId = this.getView().getFormShowParameter().getAppId();
            List orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "mrm_rate_draft_data", "47150e89000000ac");
            e.getQfilters().add(new QFilter("id", "in", orgIdList));
        }

        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("billtype.")) {
            // Bill types are limited to the source bill numbers of enabled data sources of type
            // rate. For example, two enabled rate sources with numbers A and B leave only A and B
            // selectable.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("type", "=", "rate");
            DynamicObjectCollection sourceBill = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qFilter.toArray());
            List<String> numbers = (List) sourceBill.stream().map((s) -> {
                return s.getString("sourcebill.number");
            }).collect(Collectors.toList());
            e.getQfilters().add(new QFilter("number", "in", numbers));
        }

        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("bankaccount.")) {

            // A null permission list (all organisations) adds no restriction to the bank account
            // lookup.
            List<Long> permOrgIds = this.getPermOrgIds();
            if (permOrgIds != null) {
                e.getQfilters().add(new QFilter("openorg", "in", permOrgIds));
            }
        }

        // The counterparty type comes from the first grid row on counterpartytype, using only that
        // row's first value. It stays "" when no such row exists or the row has no value, so
        // neither check below applies.
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("counterparty.")) {
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            String counterpartytype = "";
            for (SimpleFilterRow simpleFilterRow : filterRow){
                String name = simpleFilterRow.getFieldName();
                if("counterpartytype".equals(name)){
                    List<FilterValue> value = simpleFilterRow.getValue();
                    counterpartytype = value.isEmpty() ? "" : (String) value.get(0).getValue();
                    break;
                }
            }
            // For an organisation counterparty on a future object, the lookup gets the custom
            // parameter orgViewSchemeNumber set to 08. Other object types get no extra parameter,
            // and the lookup opens normally.
            if("bos_org".equals(counterpartytype)){
                String objType = (String)this.getModel().getValue("objtype");
                if (AnalysisObjTypeEnum.FUTURE.getValue().equals(objType)) {
                    // 来源为期货时，交易对手过滤
                    Map<String, Object> customParams = e.getCustomParams();
                    customParams.put("orgViewSchemeNumber", "08");
                }
            }
            // A counterparty of type other cannot be picked here. The user is told to filter with
            // the other counterparty field instead, and the lookup is cancelled. Example: a first
            // counterpartytype value of fbd_other ends here.
            if("fbd_other".equals(counterpartytype)){
                this.getView().showTipNotification(ResManager.loadKDString("交易对手类型为其他，请用“其他交易对手”进行过滤。", "AnalysisObjFilterEdit_0", "tmc-mrm-formplugin",  new Object[0]));
                e.setCancel(true);
            }
        }
    }
}
