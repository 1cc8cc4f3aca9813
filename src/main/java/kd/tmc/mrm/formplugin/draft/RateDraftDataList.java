/*
 * Backs the list of rate draft data rows (entity mrm_rate_draft_data): it narrows bill-type and
 * bank-account pickers, and opens either a row's source bill or the row itself from hyperlinks. It
 * also opens the add and edit forms after toolbar operations. When the show parameter carries the
 * custom param "draftview" with the value "draftview", the list becomes read-only: the toolbar
 * shows only close, the filter bar is hidden and the org filter loses its default. The add form
 * receives the parent draft id from the custom param "ratedraft", which RateDraftList sets when it
 * opens this list from a draft's bill number.
 */
package kd.tmc.mrm.formplugin.draft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class RateDraftDataList extends AbstractTmcListPlugin implements ItemClickListener, BeforeFilterF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin with the filter container so that beforeF7Select runs when a
        // filter field's picker opens.
        super.registerListener(e);
        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both afterBindData and filterContainerInit test the same custom param, so draftview mode
        // always drives both of them together.
        if ("draftview".equals(this.getView().getFormShowParameter().getShowParameter().getCustomParam("draftview"))) {
            //获取列表工具栏按钮，隐藏除关闭按钮外的所有按钮
            Map<String, Object> barMap = FormMetadataCache.getListToolBar(this.getBillFormId());
            // The list toolbar metadata is a list of maps, each keyed by "id"; a null or empty
            // list leaves every button as it is.
            List<Map> barItems = (List)barMap.get("items");
            if (barItems != null && barItems.size() > 0) {
                // Every id except "tblclose" is collected first and then hidden one by one, so the
                // close button is the only one still visible.
                List<String> barItemToHide = new ArrayList<>(barItems.size());
                for (Map<String, Object> item : barItems) {
                    if (!"tblclose".equals(item.get("id"))) {
                        barItemToHide.add((String) item.get("id"));
                    }
                }
                barItemToHide.forEach(v -> getView().setVisible(false, new String[]{v}));
            }

            //隐藏过滤栏
            this.getView().setVisible(false, new String[]{"filtercontainerap"});
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // The name and number columns of bill type both get the same restriction as the filter
        // column in filterColumnSetFilter, through filterBillType.
        if ("billtype.name".equals(fieldName) || "billtype.number".equals(fieldName)) {
            List<QFilter> qfilters = event.getQfilters();
            filterBillType(qfilters);
        } else if ("bankaccount.name".equals(fieldName) || "bankaccount.number".equals(fieldName)) {
            List<QFilter> qfilters = event.getQfilters();
            // 获取当前的应用
            String appId = this.getView().getFormShowParameter().getAppId();
            // Asks for the bank-org ids the current user is authorized for in the current app on
            // this entity and permission item. The picker then only offers accounts whose opening
            // org ("openorg") is in that list.
            List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "mrm_rate_draft_data", "47150e89000000ac");
            QFilter orgFilter = new QFilter("openorg", "in", comIdList);
            qfilters.add(orgFilter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The "view" item is cancelled when getSelectedId returns null, so it never runs without a
        // selected row.
        if ("view".equals(evt.getOperationKey())) {
            Long selectedId = this.getSelectedId();
            if (selectedId == null) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if ("draftview".equals(this.getView().getFormShowParameter().getShowParameter().getCustomParam("draftview"))) {
            for (FilterColumn commonFilterColumn : args.getCommonFilterColumns()) {
                // Only the common filter column on "org.id" loses its default, and the loop stops
                // at the first match.
                if ("org.id".equals(commonFilterColumn.getFilterFieldName())) {
                    commonFilterColumn.setDefaultValue(null);
                    return;
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // For "bizbillno" the default link is cancelled and the row is reloaded by its primary
        // key. This gives the source bill id, the bill type and how the row was created
        // ("bizdatasource").
        if ("bizbillno".equals(fieldName)) {
            args.setCancel(true);
            //取源单id，单据类型
            BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = e.getCurrentRow();
            DynamicObject row = BusinessDataServiceHelper.loadSingle("mrm_rate_draft_data", "sourcebillid,billtype,bizdatasource", new QFilter("id", "=", currentRow.getPrimaryKeyValue()).toArray());

            String billType = row.getDynamicObject("billtype").getString("number");
            // Rows added by hand ("manual") or by import have no source bill, so the user gets a
            // tip and nothing opens.
            if ("manual".equals(row.getString("bizdatasource")) || "import".equals(row.getString("bizdatasource"))) {
                this.getView().showTipNotification(ResManager.loadKDString("手工新增或数据导入的业务明细，不支持查看业务源单。", "ExRateDraftDataList_0", "tmc-mrm-formplugin",
                        new Object[0]));
                return;
            }


            // An empty source bill id ends the click without any message.
            if (EmptyUtil.isEmpty(row.getLong("sourcebillid"))) {
                return;
            }
            //跳转到业务源单
            if ("bei_bankbalance".equals(billType)) {
                // Bank balance sources open as their list form, link-queried to the single source
                // id, because they are shown as a list and not as a bill form.
                ListShowParameter para = new ListShowParameter();
                para.setLookUp(false);
                para.setBillFormId("bei_bankbalance");
                // The list form id comes from that bill's list config, not from the bill form id
                // itself.
                FormConfig formConfig = FormMetadataCache.getListFormConfig("bei_bankbalance");
                para.setFormId(formConfig.getListFormId());
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                para.addLinkQueryPkId(row.getLong("sourcebillid"));
                this.getView().showForm(para);
            } else if ("ifm_accountbalance".equals(billType)) {
                // Account balance sources open the same way as bank balances, as a link-queried
                // list.
                ListShowParameter para = new ListShowParameter();
                para.setLookUp(false);
                para.setBillFormId("ifm_accountbalance");
                FormConfig formConfig = FormMetadataCache.getListFormConfig("ifm_accountbalance");
                para.setFormId(formConfig.getListFormId());
                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                para.addLinkQueryPkId(row.getLong("sourcebillid"));
                this.getView().showForm(para);
            } else {
                // Any other bill type opens its bill form read-only, using the bill type number as
                // the form id and the source bill id as the primary key.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setPkId(row.getLong("sourcebillid"));
                showParameter.setFormId(row.getDynamicObject("billtype").getString("number"));

                this.getView().showForm(showParameter);

            }


        } else if ("billno".equals(fieldName)) {
            // For "billno" the default link is cancelled and the clicked row's own detail form
            // opens in view status.
            args.setCancel(true);
            //取当前行主键
            BillListHyperLinkClickEvent e = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = e.getCurrentRow();
            Object pkId = currentRow.getPrimaryKeyValue();

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(pkId);
            showParameter.setFormId("mrm_rate_draft_data");

            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Applies the bill-type restriction to the values the filter column offers, matching
        // beforeF7Select.
        if ("billtype.name".equals(fieldName) || "billtype.number".equals(fieldName)) {
            List<QFilter> qFilters = args.getQFilters();
            filterBillType(qFilters);
        }
    }

    /**
     * Keeps bill types to those configured as enabled rate data sources. It queries
     * mrm_draft_datasource with enable = "1" and type = "rate", then adds "number in (…)" over
     * their source bill numbers. For example, two such sources pointing at bills numbered A and B
     * yield number in [A, B].
     */
    private void filterBillType(List<QFilter> qFilters) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("type", "=", "rate");
        DynamicObjectCollection dataSources = QueryServiceHelper.query("mrm_draft_datasource", "sourcebill.number", qFilter.toArray());
        List<String> numbers = dataSources.stream().map(e -> e.getString("sourcebill.number")).collect(Collectors.toList());
        qFilters.add(new QFilter("number", "in", numbers));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //监听新增和编辑操作，携带主表id查看子表详情
        String operateKey = args.getOperateKey();
        // The parent draft id comes from the show parameter, which RateDraftList fills with a Long
        // when it opens this list.
        Long ratedraft = (Long) this.getView().getFormShowParameter().getCustomParam("ratedraft");
        BillShowParameter parameter;
        switch (operateKey) {
            case "add":
                // "add" opens a new data form in a new tab and passes the parent draft id along as
                // "ratedraft", so the new row can be tied to its draft.
                parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.setFormId("mrm_rate_draft_data");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setCustomParam("ratedraft", ratedraft);
                this.getView().showForm(parameter);
                break;
            case "mod":
                Long selectedId = this.getSelectedId();
                // "mod" does nothing without a selected row; otherwise it opens that row in edit
                // status. Any other operation key falls through the switch with no effect.
                if (EmptyUtil.isEmpty(selectedId)) {
                    break;
                }
                parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setFormId("mrm_rate_draft_data");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(selectedId);
                this.getView().showForm(parameter);
                break;
        }
    }

}
