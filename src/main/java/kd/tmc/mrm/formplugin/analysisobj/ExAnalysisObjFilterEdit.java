/*
 * Restricts lookups opened from the exchange-rate analysis object's filter grid. The grid is
 * always prepared for the EXRATE object type rather than a value read from the model, and
 * registerListener sends every grid lookup to beforeF7Select. That method adds filters by
 * field-name prefix for organisations, bill types and bank accounts. It cancels counterparty
 * lookups when the counterparty type is other. Unlike AnalysisObjFilterEdit, it sets no custom
 * parameter for organisation counterparties.
 */
package kd.tmc.mrm.formplugin.analysisobj;

import java.util.EventObject;
import java.util.List;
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
public class ExAnalysisObjFilterEdit extends AbstractAnalysisObjEdit implements BeforeFilterF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The object type is fixed, so the objtype saved in the model has no effect on how this
        // grid is initialised.
        String objType = AnalysisObjTypeEnum.EXRATE.getValue();
        this.initFilterControl(objType);
        initCondition();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterGrid filterGrid = this.getView().getControl("filtergrid");
        // Registers this plugin so beforeF7Select receives every lookup started from the grid.
        filterGrid.addBeforeF7SelectListener(this);

    }

    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
        String fieldName = e.getFieldName();
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("org.")) {
            String appId = this.getView().getFormShowParameter().getAppId();
            // Organisation ids come from the helper for the mrm_exrate_draft_data entity.
            List orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "mrm_exrate_draft_data", "47150e89000000ac");
            e.getQfilters().add(new QFilter("id", "in", orgIdList));
        }

        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("billtype.")) {
            // Only source bills of enabled data sources of type exrate are offered as bill types.
            // For example, one enabled exrate source with number X leaves only X selectable.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("type", "=", "exrate");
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

        // Only the first value of the first counterpartytype row is used. It stays "" when that
        // row is absent or has no value, and then nothing is cancelled.
        if (EmptyUtil.isNoEmpty(fieldName) && fieldName.startsWith("counterparty.")) {
            FilterGrid filterGrid = this.getView().getControl("filtergrid");
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            String counterpartytype = "";
            for (SimpleFilterRow simpleFilterRow : filterRow) {
                String name = simpleFilterRow.getFieldName();
                if ("counterpartytype".equals(name)) {
                    List<FilterValue> value = simpleFilterRow.getValue();
                    counterpartytype = value.isEmpty() ? "" : (String) value.get(0).getValue();
                    break;
                }
            }
            // For example, a counterpartytype row whose first value is fbd_other shows the tip and
            // cancels the lookup. Any other type lets the lookup open unchanged.
            if ("fbd_other".equals(counterpartytype)) {
                this.getView().showTipNotification(ResManager.loadKDString("交易对手类型为其他，请用“其他交易对手”进行过滤。", "AnalysisObjFilterEdit_0", "tmc-mrm-formplugin",  new Object[0]));
                e.setCancel(true);
            }
        }
    }


}
