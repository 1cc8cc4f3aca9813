/*
 * Drives the edit form of an exchange-rate sensitivity analysis bill. As the user edits, it fills
 * the base currency, the draft version and the fields taken from a gap bill, and it rebuilds the
 * read-only report entry from stored sensitivity detail rows. refreshRpt runs after load, after a
 * successful save and when the organisation, unit or currency filters change. It groups detail
 * rows by currency and direction, adds one 'sum' row per currency and writes them into the report
 * grid. It caches scenario group names and ranked currency ids in the page cache, which the
 * hyperlink handler, the currency F7 filters and the detail-list operation read back. F7 listeners
 * narrow selection lists by scenario currencies and organisation permissions, and beforeClosed
 * writes changed values back after marking the model unchanged.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.TmcBaseDataServiceHelper;
import kd.tmc.mrm.formplugin.common.Validator;

/**
 * Serves as the F7 listener for several basedata fields and as the hyperlink listener for the
 * report grid. Both roles are wired up in registerListener, so the handlers below fire only for
 * the controls registered there.
 */
public class ExRateSensitivityAnalysisEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * 情景模拟后的结果属性
     */
    private static final String[] RPT_SCENARIO_SIMULATION_PROPS = new String[]{
            "pl1", "pl2", "pl3", "pl4", "pl5",
            "balance1", "balance2", "balance3", "balance4", "balance5",
    };
    /**
     * 计算好后才显示的分录属性
     */
    private static final String[] RPT_PROPS = new String[]{
            "tippanel", "reporttoolbar", "report", "reportcurrency", "currentexrate",
            "gapdirect", "balance"
    };
    /**
     * 关闭时要忽略的字段
     */
    private static final String[] IGNORE_PROPS = new String[]{
            "draft", "orgview", "orgs", "rptcurrencyfilter", "chartcurrencyfilter", "gapdirectfilter"
    };

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 报告字段绑定点击事件
        EntryGrid entry = this.getControl("report");
        // The report grid is null-checked here, while the currency filter, org view and org
        // controls below are used directly, so those three controls must exist on the form.
        if (entry != null) {
            entry.addHyperClickListener(this);
        }
        // 报告中币种过滤
        MulBasedataEdit rptCurrencyFilter = this.getControl("rptcurrencyfilter");
        rptCurrencyFilter.addBeforeF7SelectListener(this);

        // 图表中币种过滤
        BasedataEdit chartCurrencyFilter = this.getControl("chartcurrencyfilter");
        chartCurrencyFilter.addBeforeF7SelectListener(this);

        // 组织视图单据条件
        BasedataEdit orgView = this.getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);

        // 组织单据条件
        BasedataEdit org = this.getView().getControl("orgs");
        org.addBeforeF7SelectListener(this);

        // 汇率行情悬浮查看明细
        BasedataEdit forexQuote = this.getView().getControl("forexquote");
        // forexquote gets a view-detail listener rather than an F7 select listener, so
        // beforeF7ViewDetail decides what opens when the quote's detail is viewed.
        Optional.ofNullable(forexQuote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));

        // 缺口分析过滤
        RefBillEdit gap = this.getView().getControl("exrategap");
        // The gap field is registered only when the control exists; beforeF7Select then limits its
        // list to organisations the user may see for the gap analysis entity.
        Optional.ofNullable(gap).ifPresent(c -> c.addBeforeF7SelectListener(this));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The base currency is derived from org before the report fields are hidden; a new bill
        // has no stored detail rows, so there is no report to show.
        setBaseCurrency();
        this.getView().setVisible(Boolean.FALSE, RPT_PROPS);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        setBaseCurrency();
        // A copy also re-derives the draft from the copied current analysis object; the copy has
        // no detail rows of its own, so the report stays hidden.
        setDraft();
        this.getView().setVisible(Boolean.FALSE, RPT_PROPS);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Both steps read stored data. refreshRpt queries detail rows by this bill's id, and
        // checkChangedProps compares the saved snapshot times with each source's current
        // modifyTime.
        super.afterLoadData(e);
        // 刷新报告
        refreshRpt();
        // 当前版本发生修改，则提示用户重新计算
        checkChangedProps();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "exrategap":
                DynamicObject gap = (DynamicObject) this.getModel().getValue("exrategap");
                if (gap != null) {
                    // The chosen gap is re-read by id, so the linked fields come from the stored
                    // gap bill. Because setValue fires change events, setting currentanalysisobj
                    // here also runs its case below and refreshes the draft.
                    gap = QueryServiceHelper.queryOne(gap.getDataEntityType().getName(),
                            "subjectSystem,sectionCfg,currentAnalysisObj,forexQuote",
                            new QFilter("id", QCP.equals, gap.getPkValue()).toArray());
                    this.getModel().setValue("subjectsystem", gap.get("subjectsystem"));
                    this.getModel().setValue("sectioncfg", gap.get("sectioncfg"));
                    this.getModel().setValue("currentanalysisobj", gap.get("currentanalysisobj"));
                    this.getModel().setValue("forexquote", gap.get("forexquote"));
                } else {
                    // Clearing the gap clears all four linked fields, so no values from the
                    // previous gap remain.
                    this.getModel().setValue("subjectsystem", null);
                    this.getModel().setValue("sectioncfg", null);
                    this.getModel().setValue("currentanalysisobj", null);
                    this.getModel().setValue("forexquote", null);
                }
                break;
            case "currentanalysisobj":
                // 当前分析来源当前分析版本总是为草稿
                setDraft();
                break;
            case "useexsitgap":
                // Unticking useexsitgap clears the gap without firing its change event, so the
                // exrategap case above does not run and the linked fields keep their current
                // values.
                if (!(boolean) this.getModel().getValue("useexsitgap")) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "exrategap", null);
                }
                break;
            case "orgview":
                // 组织视图改变时，组织直接清空
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgs", null);
                refreshRpt();
                break;
            case "amtunit":
            // Each of these changes the filtering or scaling of the report, so the report is
            // rebuilt from the stored detail rows; nothing is recalculated here.
            case "orgs":
            case "rptcurrencyfilter":
                refreshRpt();
                break;
            case "org":
                // Changing the analysis org re-derives basecurrency; if none is found, a tip is
                // shown and the previous base currency stays.
                setBaseCurrency();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read the operate key; both branches below run
        // before the operation itself executes.
        FormOperate op = (FormOperate) args.getSource();
        // 保存时：变更当前分析来源的版本为草稿，保存后刷新报告
        if ("save".equals(op.getOperateKey())) {
            // gapReloaded is true only when an existing gap was re-read. Otherwise the draft version
            // is taken from the current analysis object.
            boolean gapReloaded = false;
            // 使用现有缺口分析时，保存前重新带出缺口分析的关联字段
            if ((boolean) this.getModel().getValue("useexsitgap")) {
                // The gap is re-read by id so that the saved bill carries the gap's current
                // subject system, section configuration and analysis object, not values chosen
                // earlier.
                DynamicObject gap = (DynamicObject) this.getModel().getValue("exrategap");
                if (gap != null) {
                    gap = QueryServiceHelper.queryOne(gap.getDataEntityType().getName(),
                            "subjectSystem,sectionCfg,currentAnalysisObj,forexQuote",
                            new QFilter("id", QCP.equals, gap.getPkValue()).toArray());
                    this.getModel().setValue("subjectsystem", gap.get("subjectsystem"));
                    this.getModel().setValue("sectioncfg", gap.get("sectioncfg"));
                    this.getModel().setValue("currentanalysisobj", gap.get("currentanalysisobj"));
                    gapReloaded = true;
                }
            }
            if (!gapReloaded) {
                setDraft();
            }
            // 清空临时字段
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "rptcurrencyfilter", null);
            // The view-only filters are reset without change events, so no report refresh fires
            // before saving, and the direction filter goes back to 'sum'. afterDoOperation
            // rebuilds the report once the save succeeds.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "chartcurrencyfilter", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gapdirectfilter", "sum");
        }
        if ("exportEntry".equalsIgnoreCase(op.getOperateKey())) {
            // Every row index from 0 to count-1 is selected so that the export covers the whole
            // grid; with 4 rows the array is {0,1,2,3}, and with no rows an empty selection is
            // passed.
            int entryRowCount = this.getModel().getEntryRowCount("report");
            int[] rowIndexes = new int[entryRowCount];
            for (int i = 0; i < entryRowCount; i++) {
                rowIndexes[i] = i;
            }
            EntryGrid grid = this.getView().getControl("report");
            grid.selectRows(rowIndexes, 0);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 保存后刷新报告
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            // Refresh only after a successful save, because the detail rows are queried by this
            // bill's stored id.
            refreshRpt();
        }
        // 展示情景模拟明细
        if ("viewReportDetail".equalsIgnoreCase(e.getOperateKey())) {

            // The permission check is scoped by the open form's app id and the detail list entity.
            // Without permission, a tip naming that entity is shown and no list opens.
            String appId = this.getView().getFormShowParameter().getAppId();
            // 校验权限
            if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                    "mrm_exrate_sens_detail",
                    "47150e89000000ac")) {
                this.getView().showTipNotification(ResManager.loadKDString("无%s查询权限，请先配置权限。",
                        "ExRateSensitivityAnalysisEdit_3", "tmc-mrm-formplugin",
                        MetadataServiceHelper.getDataEntityType("mrm_exrate_sens_detail").getDisplayName()
                                .getLocaleValue()));
                return;
            }
            // 情景模拟明细是列表，所以这里创建基于列表的展现参数
            ListShowParameter param = ShowFormHelper.createShowListForm("mrm_exrate_sens_detail",
                    true, 0, false);



            // 设置展现方式为新页签
            ((FormShowParameter) param).getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 创建列表过滤参数，创建聚合过滤参数，设置过滤条件为当前对象所有分录列出来
            ListFilterParameter filterParameter = new ListFilterParameter();

            // Each row of the multi-basedata filter holds its currency under fBaseDataId. Only
            // this bill's 'sum' direction rows are listed.
            DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("rptcurrencyfilter");
            List<Long> currencyIds = col.stream().map(o -> o.getDynamicObject("fBaseDataId").getLong("id"))
                    .collect(Collectors.toList());
            QFilter qFilter =
                    new QFilter("srcbillid", QCP.equals, this.getModel().getDataEntity().getPkValue())
                            .and("inorout", QCP.equals, "sum");

            // An explicit currency filter takes priority. Otherwise the ranked currencies cached
            // by refreshRpt limit the list, e.g. "12,34" is parsed to [12, 34]. When neither
            // exists, every currency of the bill is listed.
            if (EmptyUtil.isNoEmpty(currencyIds)) {
                qFilter = qFilter.and("cashflowcurrency", QCP.in, currencyIds);
            } else {
                // 查询排名币种
                Long[] rankCurrencySet = null;
                String currencyStrArr = this.getView().getPageCache().get("rankCurrencySet");
                if (currencyStrArr != null) {
                    rankCurrencySet = Arrays.stream(currencyStrArr.split(","))
                            .map(Long::valueOf).toArray(Long[]::new);
                }
                if (EmptyUtil.isNoEmpty(rankCurrencySet)) {
                    qFilter.and("cashflowcurrency", QCP.in, rankCurrencySet);
                }
            }
            // 根据单据头权限策略获取组织id
            DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
            DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
            String orgFunc = ((MulBasedataProp) ((MulBasedataEdit) this.getControl("orgs")).getProperty()).getOrgFunc();
            // Organisation ids follow the same permission rule as refreshRpt, so the list covers
            // the same organisations as the report; a null result adds no org condition.
            List<Long> orgIds = OrgHelper.getPermOrgIds(orgView
                    , orgCol
                    , orgFunc
                    , this.getView().getFormShowParameter().getAppId(), "mrm_exrate_sensitivity");
            if (orgIds != null) {
                qFilter.and("org", QCP.in, orgIds);
            }
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            // 传入情景模拟id
            DynamicObject dbObj = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(),
                    "scenariosimulation", new QFilter("id", QCP.equals, this.getModel().getDataEntity().getPkValue()).toArray());
            // The scenario simulation id is read from the stored bill rather than from the form,
            // and it is handed to the list as a custom parameter.
            param.setCustomParam("scenarioSimulationId", dbObj.get("scenariosimulation"));
            this.getView().showForm(param);
        }
        // 进行缺口分析
        if ("calcAndView".equalsIgnoreCase(e.getOperateKey())) {
            // Each check throws KDBizException on a missing value. The first empty field therefore
            // aborts the handler with its message, and the gap form never opens. Org and base
            // currency are checked first.
            validateBaseCurrency();
            validateMustInputForGapView("amtunit");
            validateMustInputForGapView("subjectsystem");
            validateMustInputForGapView("sectioncfg");
            validateMustInputForGapView("currentanalysisobj");
            validateMustInputForGapView("forexquote");
            // The gap form opens modally in edit status; no values from this form are passed
            // through the show parameter.
            FormShowParameter showParameter = new FormShowParameter();
            // 打开缺口分析窗口
            showParameter.setFormId("mrm_exrate_sens_gap");
            // 设置显示
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置打开状态
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        // The F7's show parameter is cast to ListShowParameter so that extra QFilters can be added
        // to its list filter; each case below only narrows that list.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (property) {
            case "rptcurrencyfilter":// 报告中币种过滤
            case "chartcurrencyfilter"://图表中币种过滤

                // The currency filters need a scenario simulation. When it is missing, the F7 is
                // cancelled and nothing else runs; validateBaseCurrency below throws if org or
                // base currency is missing.
                if (!Validator.validateMustInput(this.getView(), this.getModel(), "scenariosimulation")) {
                    event.setCancel(true);
                    return;
                }
                validateBaseCurrency();
                // 获取情景模拟的币种集合
                Long scenarioSimulationId;
                // A saved bill reads the scenario simulation from the database by id, so its list
                // follows the stored scenario even after the field is edited; an unsaved bill uses
                // the value on the form.
                if (EmptyUtil.isNoEmpty(this.getModel().getDataEntity().getPkValue())) {
                    DynamicObject dbObj = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(),
                            "scenariosimulation",
                            new QFilter("id", QCP.equals, this.getModel().getDataEntity().getPkValue()).toArray());
                    scenarioSimulationId = dbObj.getLong("scenariosimulation");
                } else {
                    DynamicObject scenarioSimulation = (DynamicObject) this.getModel().getValue("scenariosimulation");
                    scenarioSimulationId = scenarioSimulation.getLong("id");
                }
                // The service is built for the current date and supplies the scenario's currency
                // ids. The base currency is then removed, e.g. {USD, EUR, CNY} with base CNY
                // leaves {USD, EUR}.
                ExScenarioSimulationService exScenarioSimulationService = new ExScenarioSimulationService(scenarioSimulationId, new Date());
                Set<Long> currencySet = exScenarioSimulationService.getCurrencySet();
                DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
                if (EmptyUtil.isNoEmpty(currencySet)) {
                    currencySet.remove(baseCurrency.getLong("id"));
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, currencySet));
                } else {
                    // When the scenario has no currencies, the ranked currencies cached by
                    // refreshRpt are offered; failing that, every currency except the base
                    // currency is offered.
                    Long[] rankCurrencySet = null;
                    String currencyStrArr = this.getView().getPageCache().get("rankCurrencySet");
                    if (currencyStrArr != null) {
                        rankCurrencySet = Arrays.stream(currencyStrArr.split(","))
                                .map(Long::valueOf).toArray(Long[]::new);
                    }
                    if (EmptyUtil.isNoEmpty(rankCurrencySet)) {
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, rankCurrencySet));
                    } else {
                        showParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("id", QCP.not_equals, baseCurrency.getPkValue()));
                    }
                }
                break;
            case "exrategap":
                // Gap bills are limited to organisations permitted under the bankroll view type
                // for the gap analysis entity and the service app; a null list leaves the F7
                // unfiltered.
                List<Long> orgIds = OrgHelper.getPermOrgIds(null, null
                        , OrgViewTypeEnum.IS_BANKROLL.getViewType(), this.getView().getFormShowParameter().getServiceAppId(), "mrm_exrate_gap_analysis");
                if (orgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", QCP.in, orgIds));
                }
                break;
            case "orgview":
                validateBaseCurrency();
                // 过滤用户维护的有权限资金组织视图
                DataSet ds = OrgHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                if (ds != null) {
                    while (ds.hasNext()) {
                        ids.add(ds.next().getLong("id"));
                    }
                    ds.close();
                }
                // Org views of other tree types stay selectable, while bankroll views are offered
                // only when their id is in the authorised set. An empty set therefore hides all
                // bankroll views.
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("treeType", QCP.not_equals, OrgViewTypeEnum.IS_BANKROLL.getViewType())
                                .or(new QFilter("treeType", QCP.equals, OrgViewTypeEnum.IS_BANKROLL.getViewType())
                                        .and("id", QCP.in, ids)));
                break;
            case "orgs":
                validateBaseCurrency();
                // 根据单据头权限策略获取组织id
                String appId = this.getView().getFormShowParameter().getAppId();
                DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
                // Orgs are limited by the permission rule for the chosen org view, which may be
                // null, under the sensitivity analysis entity; a null result leaves the list
                // unfiltered.
                orgIds = OrgHelper.getPermOrgIds(orgView, null
                        , null, appId, "mrm_exrate_sensitivity");
                if (orgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, orgIds));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        // 点击情景字段汇总的超链打开区间明细
        switch (fieldName) {
            case "pl1":
            case "pl2":
            case "pl3":
            case "pl4":
            case "pl5":
                // Only a currency's 'sum' row leads to section details; clicks on 'in' or 'out'
                // rows do nothing.
                String gapDirect = (String) this.getModel().getValue("gapdirect", evt.getRowIndex());
                // 只有是汇总行点击才会触发打开区间明细
                if (!"sum".equals(gapDirect)) {
                    break;
                }
                // 获取当前行的报告币种作为最终展示的币种
                DynamicObject reportCurrency = (DynamicObject) this.getModel().getValue("reportcurrency", evt.getRowIndex() - 1);
                if (reportCurrency == null) {
                    reportCurrency = (DynamicObject) this.getModel().getValue("reportcurrency", evt.getRowIndex() - 2);
                }
                // 打开区间明细页面
                FormShowParameter showParameter = new FormShowParameter();
                // 设置表单
                showParameter.setFormId("mrm_exrate_sens_section_d");
                // 设置自定义参数
                showParameter.setCustomParam("currencyId", reportCurrency.getPkValue());
                showParameter.setCustomParam("srcBillId", this.getModel().getDataEntity().getPkValue());
                showParameter.setCustomParam("fieldName", fieldName);
                showParameter.setCustomParam("amtunit", this.getModel().getValue("amtunit"));
                // The caption uses the group name cached by refreshRpt. For pl3,
                // fieldName.charAt(2) is '3', so the key is group3; refreshRpt fills one such key
                // per scenario group.
                showParameter.setCaption(ResManager.loadKDString("%1$s%2$s区间明细", "ExRateSensitivityAnalysisEdit_2", "tmc-mrm-formplugin",
                        reportCurrency.getString("name"), getPageCache().get("group" + fieldName.charAt(2))));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭前，重置字段变化状态，不提示保存
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Business-changed properties are reduced to field names by cutting at the first
        // underscore, so a property named a_b counts as a. The filter and org fields in
        // IGNORE_PROPS are then dropped.
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        // 分析模型发生变化的字段属性
        Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
        // 发生变化的字段名字
        Set<String> changedProps = new HashSet<>();
        bizChangedProperties.forEach(o -> changedProps.add(o.getName().split("_")[0]));
        // 去除忽略的字段
        Arrays.asList(IGNORE_PROPS).forEach(changedProps::remove);
        // 仅查看不保存
        this.getModel().setDataChanged(false);
        // The model is marked unchanged first, and then each remaining field is written back
        // without change events. Non-multilingual values are set to null and then back to their
        // value; multilingual values are only reassigned.
        if (!changedProps.isEmpty()) {
            for (String changedProp : changedProps) {
                // 设置对应值，但不触发propertyChanged逻辑
                Object value = this.getModel().getValue(changedProp);
                // 多语言字段不先清空
                if (!(value instanceof OrmLocaleValue)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), changedProp, null);
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), changedProp, value);
            }
        }
    }

    /**
     * 检查字段是否已发生变动，发生变动则提示重新计算结果
     */
    private void checkChangedProps() {
        // 发生变化的字段名字
        List<String> changedColumnPropList = new ArrayList<>(1);
        // 缺口分析数据发生了修改
        if ((boolean) this.getModel().getValue("useexsitgap")) {
            // Each source's current modifyTime is compared with the snapshot time stored on this
            // bill: gaptime, currentanalysisobjtime, forexquotetime and scenariosimulationtime.
            // The gap's modifyTime is queried from the gap entity by the selected gap's id.
            DynamicObject exRateGapBill = QueryServiceHelper.queryOne("mrm_exrate_gap_analysis", "modifyTime",
                    new QFilter("id", QCP.equals, ((DynamicObject) this.getModel().getValue("exrategap")).getPkValue()).toArray());
            Date GapBillModifyTime = exRateGapBill.getDate("modifyTime");
            // Dividing by 1000 compares whole seconds, so millisecond differences within the same
            // second are not reported as a change.
            if (GapBillModifyTime.getTime() / 1000 != ((Date) this.getModel().getValue("gaptime")).getTime() / 1000) {
                changedColumnPropList.add(this.getModel().getDataEntity().getDataEntityType().getProperties().get("exrategap").getDisplayName().getLocaleValue());
            }
        }
        // 现金流发生了修改
        DynamicObject currentAnalysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        // The analysis object, quote and scenario are read straight from the form, so each of them
        // and its snapshot time must be present when a loaded bill reaches this point.
        Date currentAnalysisObjModifyTime = currentAnalysisObj.getDate("modifyTime");
        if (currentAnalysisObjModifyTime.getTime() / 1000 != ((Date) this.getModel().getValue("currentanalysisobjtime")).getTime() / 1000) {
            changedColumnPropList.add(this.getModel().getDataEntity().getDataEntityType().getProperties().get("currentanalysisobj").getDisplayName().getLocaleValue());
        }
        // 汇率行情发生了修改
        DynamicObject forexquote = (DynamicObject) this.getModel().getValue("forexquote");
        Date forexquoteModifyTime = forexquote.getDate("modifyTime");
        if (forexquoteModifyTime.getTime() / 1000 != ((Date) this.getModel().getValue("forexquotetime")).getTime() / 1000) {
            changedColumnPropList.add(this.getModel().getDataEntity().getDataEntityType().getProperties().get("forexquote").getDisplayName().getLocaleValue());
        }
        // 情景模拟发生了修改
        DynamicObject scenariosimulation = (DynamicObject) this.getModel().getValue("scenariosimulation");
        Date scenariosimulationModifyTime = scenariosimulation.getDate("modifyTime");
        if (scenariosimulationModifyTime.getTime() / 1000 != ((Date) this.getModel().getValue("scenariosimulationtime")).getTime() / 1000) {
            changedColumnPropList.add(this.getModel().getDataEntity().getDataEntityType().getProperties().get("scenariosimulation").getDisplayName().getLocaleValue());
        }
        // 若有发生变更的字段
        if (changedColumnPropList.size() > 0) {
            // 拼接显示字段
            changedColumnPropList = changedColumnPropList.stream().map(o -> "“" + o + "”").collect(Collectors.toList());
            // Each changed field's display name is wrapped in quotation marks and joined with '、',
            // so two changes appear as “A”、“B” in a single tip.
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。", "ExRateSensitivityAnalysisEdit_0", "tmc-mrm-formplugin",
                            new Object[]{}),
                    String.join("、", changedColumnPropList)));
        }
    }


    /**
     * 汇率行情查看详情时，以新页签打开汇率行情单据
     *
     * @param event BeforeF7ViewDetailEvent
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        // The default detail popup is cancelled only for forexquote; the quote bill then opens
        // read-only in a new main tab by its primary key.
        if ("forexquote".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexQuote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * 刷新敞口报告
     */
    private void refreshRpt() {

        // 当前页面为新增页面时，不查询报告
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
            // A bill still in add-new status has no stored id or detail rows, so the report is
            // left untouched.
            return;
        }
        // The scenario simulation, its method and its rank count are read from the stored bill, so
        // the report follows the saved scenario and not unsaved edits.
        DynamicObject dbObj = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(),
                "scenarioSimulation,scenarioSimulation.scenarioMethod,scenarioSimulation.rankCount",
                new QFilter("id", QCP.equals, this.getModel().getDataEntity().getPkValue()).toArray());
        // 设置情景分组列标题，并在缓存中存放情景分组名称
        ExScenarioSimulationService exScenarioSimulationService = new ExScenarioSimulationService(dbObj.getLong("scenariosimulation"), new Date());
        // Each group name becomes the header of column group1..groupN and is cached under the same
        // key for the hyperlink caption. The name count becomes simulationCount, which decides how
        // many balance/pl pairs are summed and shown.
        String[] simulateNameArr = exScenarioSimulationService.getSimulateNameArr();
        for (int i = 0; i < simulateNameArr.length; i++) {
            ((EntryGrid) this.getView().getControl("report")).setColumnProperty("group" + (i + 1), "header", new LocaleString(simulateNameArr[i]));
            this.getPageCache().put("group" + (i + 1), simulateNameArr[i]);
        }

        int simulationCount = simulateNameArr.length;
        // 获取设置的币种过滤
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("rptcurrencyfilter");
        // An empty currency filter adds no currency condition further down.
        Set<Long> currencyIdSet = currencyCol.stream().map(o -> o.getDynamicObject("fBaseDataId").getLong("id")).collect(Collectors.toSet());
        // 根据单据头权限策略获取组织id
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView
                , orgCol
                , ((MulBasedataProp) ((MulBasedataEdit) this.getView().getControl("orgs")).getProperty()).getOrgFunc()
                , appId, "mrm_exrate_sensitivity");
        // 进行明细数据过滤,拼接过滤条件
        QFilter qFilter = new QFilter("srcBillId", QCP.equals, this.getModel().getDataEntity().getPkValue())
                .and("inOrOut", QCP.in, new String[]{"in", "out"});
        // A null org list adds no org condition. Only 'in' and 'out' detail rows are read, and the
        // 'sum' rows are built here instead.
        if (orgIds != null) {
            qFilter.and("org", QCP.in, orgIds);
        }

        // 排名方式时，只取敞口绝对值最大的前若干个币种
        String scenarioMethod = dbObj.getString("scenarioSimulation.scenarioMethod");
        int rankCount = dbObj.getInt("scenarioSimulation.rankCount");
        // Under the rank method with rankCount > 0, currencies are ranked by the absolute sum of
        // reportGapAmount and the first rankCount are kept. With rankCount 2 and totals A −300, B
        // 200, C 100, A and B remain. The ranking query already carries the org condition.
        if (ExScenarioMethodEnum.RANK.getValue().equals(scenarioMethod) && rankCount > 0) {
            DataSet ds = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisEdit.rpt", "mrm_exrate_sens_detail", "cashFlowCurrency,reportGapAmount",
                    qFilter.toArray(), "");
            ds = ds.groupBy(new String[]{"cashFlowCurrency"}).sum("reportGapAmount").finish()
                    .addField("abs(reportGapAmount)", "sumAmount").orderBy(new String[]{"sumAmount desc"});
            Set<Object> currencySet = new HashSet<>(8);
            while (ds.hasNext() && currencySet.size() < rankCount) {
                Row row = ds.next();
                currencySet.add(row.get("cashFlowCurrency"));
            }
            ds.close();
            // The rank set is added to the filter and cached as a comma-joined string for the F7
            // and detail-list handlers. Under any other method the cache entry is removed so that
            // those handlers fall back.
            qFilter.and("cashFlowCurrency", QCP.in, currencySet);
            Set<String> currencyStrArr = currencySet.stream().map(o -> o + "").collect(Collectors.toSet());
            this.getView().getPageCache().put("rankCurrencySet",
                    String.join(",", currencyStrArr));
        } else {
            this.getView().getPageCache().remove("rankCurrencySet");
        }
        // A currency filter adds a second IN condition, so only currencies in both the rank set
        // and the filter remain.
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter = qFilter.and("cashFlowCurrency", QCP.in, currencyIdSet);
        }
        // 将明细数据由币种维度，方向，折算汇率维度合计，并判断是否有数据
        DataSet dataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisEdit.rpt", "mrm_exrate_sens_detail",
                "id,cashFlowCurrency,exRate,inOrOut,gapAmount,reportGapAmount," +
                        "balance1,pl1,balance2,pl2,balance3,pl3," +
                        "balance4,pl4,balance5,pl5",
                qFilter.toArray(), "");
        // Detail rows are summed per currency and direction, with exRate taking the maximum. One
        // balance/pl pair is summed per scenario group, e.g. 3 groups add balance1..3 and pl1..3.
        GroupbyDataSet groupedDataSet = dataSet.groupBy(
                new String[]{"cashFlowCurrency", "inOrOut"}).max("exRate").sum("gapAmount").sum("reportGapAmount");
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("balance" + i).sum("pl" + i);
        }
        dataSet = groupedDataSet.finish();
        // 币种维度合计
        GroupbyDataSet groupedSumDataSet = dataSet.copy().groupBy(
                new String[]{"cashFlowCurrency"}).max("exRate").sum("gapAmount").sum("reportGapAmount");
        for (int i = 1; i <= simulationCount; i++) {
            groupedSumDataSet.sum("balance" + i).sum("pl" + i);
        }
        // copy() lets the per-direction dataset be grouped again by currency alone, giving one
        // total row per currency while the original is kept for the union.
        DataSet sumDataSet = groupedSumDataSet.finish();
        // The layout is five fixed columns followed by a balance/pl pair per group. With 3 groups
        // the array has 11 slots: balance1 at 5, pl1 at 6, up to balance3 at 9 and pl3 at 10.
        String[] selectFields = new String[simulationCount * 2 + 5];
        selectFields[0] = "cashFlowCurrency";
        selectFields[1] = "inOrOut";
        selectFields[2] = "exRate";
        selectFields[3] = "gapAmount";
        selectFields[4] = "reportGapAmount";
        for (int i = 1; i <= simulationCount; i++) {
            selectFields[i * 2 + 3] = "balance" + i;
            selectFields[i * 2 + 4] = "pl" + i;
        }
        // The union needs both sides to have the same columns in the same order. The literal 'sum'
        // fills the direction column, and select(selectFields) reorders the columns to match the
        // detail rows.
        sumDataSet = sumDataSet.addField("'sum'", "inOrOut").select(selectFields);
        dataSet = dataSet.union(sumDataSet);
        // The right join to the per-currency totals gives every row of a currency the same
        // sumAmount, the absolute total report gap. Sorting by it descending keeps each currency's
        // rows together with the largest exposures first; within a currency, 'in', 'out' and 'sum'
        // sort alphabetically, so the sum row comes last.
        dataSet = dataSet.rightJoin(sumDataSet).on("cashFlowCurrency", "cashFlowCurrency")
                .select(selectFields, new String[]{"abs(reportGapAmount) as sumAmount"})
                .finish().orderBy(new String[]{"sumAmount desc", "cashFlowCurrency", "inOrOut"});
        // With no rows, the report fields are hidden again and the grid's existing rows are not
        // cleared.
        if (dataSet.isEmpty()) {
            dataSet.close();
            this.getView().setVisible(Boolean.FALSE, RPT_PROPS);
            return;
        }
        this.getView().setVisible(Boolean.TRUE, RPT_PROPS);
        // Rows are rebuilt from scratch. currencyId tracks the previous row, so reportcurrency and
        // currentexrate are filled only on a currency's first row, which hyperLinkClick relies on.
        this.getModel().deleteEntryData("report");
        long currencyId = -1L;
        String amtUnit = (String) this.getModel().getValue("amtunit");
        // amtunit is parsed as a divisor, e.g. "10000" turns a report gap of 25000 into 2.5 at
        // scale 10, rounding half-up; an empty unit divides by one.
        BigDecimal unit = EmptyUtil.isNoEmpty(amtUnit) ? new BigDecimal(amtUnit) : BigDecimal.ONE;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            int i = this.getModel().createNewEntryRow("report");
            long cashFlowCurrencyId = row.getLong("cashFlowCurrency");
            if (currencyId != cashFlowCurrencyId) {
                currencyId = cashFlowCurrencyId;
                this.getModel().setValue("reportcurrency", cashFlowCurrencyId, i);
                this.getModel().setValue("currentexrate", row.get("exRate"), i);
            }
            //设置外汇币种
            this.getModel().setValue("gapcurrency", row.getLong("cashFlowCurrency"), i);
            //设置方向列
            this.getModel().setValue("gapdirect", row.get("inOrOut"), i);
            //设置外汇敞口
            this.getModel().setValue("gapamount", row.get("gapAmount"), i);
            //设置报告币敞口金额
            this.getModel().setValue("balance", row.getBigDecimal("reportGapAmount")
                    .divide(unit, 10, RoundingMode.HALF_UP), i);

            for (int j = 1; j <= simulationCount; j++) {
                this.getModel().setValue("balance" + j, row.getBigDecimal("balance" + j).divide(unit, 10, RoundingMode.HALF_UP), i);
                this.getModel().setValue("pl" + j, row.getBigDecimal("pl" + j).divide(unit, 10, RoundingMode.HALF_UP), i);
            }
        }
        dataSet.close();
        //设置情景模拟后的分录字段可见
        this.getView().setVisible(Boolean.TRUE, RPT_SCENARIO_SIMULATION_PROPS);
        // 将分组数量小于5的进行其余属性的隐藏
        if (simulationCount < 5) {
            // All ten pl/balance columns were just shown, so the columns beyond simulationCount
            // are hidden again. With 3 groups the array has 4 slots: pl4, balance4, pl5, balance5.
            String[] hiddenProps = new String[(5 - simulationCount) * 2];
            for (int i = simulationCount + 1; i <= 5; i++) {
                hiddenProps[(i - simulationCount - 1) * 2] = "pl" + i;
                hiddenProps[(i - simulationCount - 1) * 2 + 1] = "balance" + i;
            }
            this.getView().setVisible(Boolean.FALSE, hiddenProps);
        }
    }

    /**
     * 设置为草稿版本
     */
    private void setDraft() {
        // The draft is taken from the analysis object's draft reference; with no analysis object,
        // the draft is cleared.
        DynamicObject analysisObj = (DynamicObject) this.getModel().getValue("currentanalysisobj");
        if (analysisObj != null) {
            this.getModel().setValue("draft", analysisObj.getDynamicObject("draft"));
        } else {
            this.getModel().setValue("draft", null);
        }
    }

    /**
     * 触发汇率缺口前，验证必录字段是否录入
     */
    private void validateMustInputForGapView(String key) {
        // EmptyUtil.isEmpty decides emptiness, and the message names the field by its display name
        // rather than its key.
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            throw new KDBizException(ResManager.loadKDString("“%s”未选择，请选择后再计算汇率敞口。",
                    "ExRateSensitivityAnalysisEdit_1", "tmc-mrm-formplugin",
                    this.getModel().getProperty(key).getDisplayName().getLocaleValue()));
        }
    }

    /**
     * 设置本位币
     */
    private void setBaseCurrency() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // Base accounting info is looked up by org id and only its baseCurrencyID entry is used.
        // When that entry is missing, basecurrency keeps its old value and a tip names the org.
        Map<String, Long> result = TmcBaseDataServiceHelper.getBaseAccountingInfo(org.getLong("id"));
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get("baseCurrencyID"))) {
            Long localCurrencyId = result.get("baseCurrencyID");
            this.getModel().setValue("basecurrency", localCurrencyId);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                    "ExScenarioSimulationEdit_11", "tmc-mrm-formplugin", org.getString("name")));
        }
    }

    /**
     * 验证组织和本位币
     */
    private void validateBaseCurrency() {
        // The org check comes first; the org's name is then used in the message when basecurrency
        // is null. The KDBizException aborts whichever handler called this method.
        Validator.validateMustInput(this.getModel(), "org");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (this.getModel().getValue("basecurrency") == null) {
            throw new KDBizException(ResManager.loadKDString(
                    "“%s”分析主体无法找到对应的本位币，请先维护本位币。",
                    "ExScenarioSimulationEdit_11", "tmc-mrm-formplugin", org.getString("name")));
        }
    }

}
