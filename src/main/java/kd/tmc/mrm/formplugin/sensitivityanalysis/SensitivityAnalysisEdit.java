/*
 * Drives the edit form of an interest-rate sensitivity analysis bill. The user picks a repricing
 * gap analysis, a forex quote and up to five scenario simulations of one scenario type. The "calc"
 * operation turns the gap analysis detail rows into sensitivity detail rows for each scenario,
 * stores them and saves the bill. Saving and loading then rebuild a three-row report (inflow,
 * outflow, net) in one of two entry grids, chosen by whether the saved scenario type is interest
 * change only. Modify times of the inputs are recorded at calculation and compared on load to warn
 * of stale results, and a page cache entry carries the permission root org from the org-view
 * change to the org F7 filter.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.enums.SensitivityAnalysisDescEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.SensitivityAnalysisHelper;

/**
 * 利率敏感性分析 编辑界面
 */
public class SensitivityAnalysisEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(SensitivityAnalysisEdit.class);

    /**
     * Hooks the form to its own F7 handlers. beforeF7Select on this class filters the pick lists
     * of scenariosimulation, orgview, orgs and gapanalysis. beforeF7ViewDetail replaces the
     * default detail view of gapanalysis and forexquote. forexquote is looked up through Optional,
     * so a layout without that control is skipped, while the other controls are cast and used
     * directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit scenarioSimulation = this.getControl("scenariosimulation");
        scenarioSimulation.addBeforeF7SelectListener(this);

        BasedataEdit gapanalysis = this.getControl("gapanalysis");
        gapanalysis.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);

        BasedataEdit orgView = getView().getControl("orgview");
        orgView.addBeforeF7SelectListener(this);
        BasedataEdit org = getView().getControl("orgs");
        org.addBeforeF7SelectListener(this);

        BasedataEdit forexquote = (BasedataEdit) getView().getControl("forexquote");
        Optional.ofNullable(forexquote).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));

        gapanalysis.addBeforeF7SelectListener(this);
    }

    /**
     * Opens the referenced bill read-only in place of the default detail view, and setCancel(true)
     * stops the framework's own handling. A gap analysis opens as a modal dialog on
     * mrm_gap_analysis and a forex quote opens in a new main tab on md_forexquote. Any other key
     * keeps the default behaviour.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();

        if ("gapanalysis".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("mrm_gap_analysis");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);

        } else if ("forexquote".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_forexquote");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }
    }

    /**
     * A new bill has no calculated results yet, so both report grids start hidden: entryentity1
     * for the full view and entryentity2 for the interest-change-only view.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "entryentity1", "entryentity2");
    }

    /**
     * The report is rebuilt from stored detail rows, and the staleness check run, only when
     * reporttitiles is empty; any other value shows the recalculate tip and hides the grids
     * instead. afterDoOperation sets the field to an empty string before each calculation.
     * setDataChanged(false) follows the rebuild because refreshReport writes into the model and
     * would make a freshly opened bill look edited. The period combo and the scenario type are
     * restored in both branches.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (EmptyUtil.isEmpty(this.getModel().getValue("reporttitiles"))) {
            refreshReport();
            changedPropsTip();
            getModel().setDataChanged(false);
        } else {
            getView().showTipNotification(ResManager.loadKDString("版本升级后，对于历史数据，请重新计算获取报表结果。", "ExRateGapAnalysisEdit_4", "tmc-mrm-formplugin"));
            getView().setVisible(false, "entryentity1", "entryentity2");
        }
        initPeriodItems();
        setBackScenarioType();
    }

    /**
     * Reloads the first selected simulation from mrm_scenario_simulation to read its type, and
     * writes it without a change event so propertyChanged does not run. When scenariotype already
     * has a value, or no scenario is selected, nothing is written.
     */
    private void setBackScenarioType() {
        String scenariotype = (String) getModel().getDataEntity().get("scenariotype");
        if (EmptyUtil.isEmpty(scenariotype)) {
            // 情景类型为空时，按第一个情景模拟回填
            DynamicObjectCollection scenariosimulations = getModel().getDataEntity().getDynamicObjectCollection("scenariosimulation");
            if (!scenariosimulations.isEmpty()) {
                DynamicObject scenariosimulation = scenariosimulations.get(0);
                DynamicObject simulation = TmcDataServiceHelper.loadSingle(scenariosimulation.getDynamicObject("fbasedataid").get("id"), "mrm_scenario_simulation", "scenariotype");
                String type = simulation.getString("scenariotype");
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "scenariotype", type);
            }
        }
    }

    /**
     * Rebuilds the period combo's options from the comma-separated perioditems text, with each
     * item as both caption and value; for example "3,6,12" gives three options 3, 6 and 12. The
     * options are set on the control rather than stored in the bill, so this runs after every load
     * and again in setPeriodAndSection after perioditems changes.
     */
    private void initPeriodItems() {
        String periodItemStr = (String) this.getModel().getValue("perioditems");
        String[] itemArray = periodItemStr.split(",");
        List<ComboItem> periodItem = new ArrayList<>(itemArray.length);
        for (String itemStr : itemArray) {
            periodItem.add(new ComboItem(new LocaleString(itemStr), itemStr));
        }
        ComboEdit periodControl = this.getControl("period");
        periodControl.setComboItems(periodItem);
    }

    /**
     * Compares each input's current modify time with the time setObjModifyTime recorded at the
     * last calculation, at whole-second precision. Both values are divided by 1000, so for example
     * 10:00:00.400 and 10:00:00.000 count as equal. The quoted display names of the changed inputs
     * are joined into one of three messages, chosen by how many changed; when nothing changed no
     * tip is shown.
     */
    private void changedPropsTip() {
        // A bill saved before its first calculation holds no input times, so nothing has changed.
        if (this.getModel().getValue("gapanalysistime") == null) {
            return;
        }
        List<String> changedColumnPropList = new ArrayList<>(1);

        if (((DynamicObject) this.getModel().getValue("gapanalysis")).getDate("modifytime").getTime() / 1000 != ((java.util.Date) this.getModel().getValue("gapanalysistime")).getTime() / 1000) {
            changedColumnPropList.add("“" + this.getModel().getDataEntity().getDataEntityType().getProperties().get("gapanalysis").getDisplayName() + "”");
        }
        if (((DynamicObject) this.getModel().getValue("forexquote")).getDate("modifytime").getTime() / 1000 != ((java.util.Date) this.getModel().getValue("forexquotetime")).getTime() / 1000) {
            changedColumnPropList.add("“" + this.getModel().getDataEntity().getDataEntityType().getProperties().get("forexquote").getDisplayName() + "”");
        }

        // Scenario times are matched by row index, so the scensimutimeentry rows must keep the
        // order of the scenariosimulation collection as setObjModifyTime writes them. The loop
        // stops at the first mismatch, since one name covers all scenarios.
        DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
        boolean isScenarioSimulationChanged = false;
        for (int index = 0; index < scenarioSimulationCol.size(); index++) {
            if (scenarioSimulationCol.get(index).getDynamicObject("fbasedataid").getDate("modifytime").getTime() / 1000
                    != ((java.util.Date) this.getModel().getValue("e_scenariosimulationtime", index)).getTime() / 1000) {
                isScenarioSimulationChanged = true;
                break;
            }
        }
        if (isScenarioSimulationChanged) {
            changedColumnPropList.add("“" + this.getModel().getDataEntity().getDataEntityType().getProperties().get("scenariosimulation").getDisplayName() + "”");
        }

        // The list holds at most three entries, one for each kind of input, so these three
        // branches cover every non-empty case.
        if (changedColumnPropList.size() == 1) {
            String tipInfo = ResManager.loadKDString("%s已发生变动，请重新计算获取最新结果。",
                    "SensitivityAnalysisEdit_9", "tmc-mrm-formplugin", changedColumnPropList.get(0));
            getView().showTipNotification(tipInfo);

        } else if (changedColumnPropList.size() == 2) {
            String tipInfo = ResManager.loadKDString("%1$s、%2$s已发生变动，请重新计算获取最新结果。",
                    "SensitivityAnalysisEdit_8", "tmc-mrm-formplugin", changedColumnPropList.get(0), changedColumnPropList.get(1));
            getView().showTipNotification(tipInfo);

        } else if (changedColumnPropList.size() == 3) {
            String tipInfo = ResManager.loadKDString("%1$s、%2$s、%3$s已发生变动，请重新计算获取最新结果。",
                    "SensitivityAnalysisEdit_7", "tmc-mrm-formplugin",
                    changedColumnPropList.get(0), changedColumnPropList.get(1), changedColumnPropList.get(2));
            getView().showTipNotification(tipInfo);
        }
    }

    /**
     * The copy keeps the gap analysis reference, so report currency, forex quote, amount unit,
     * draft date and period data are re-derived from it. The grids are hidden as for a new bill.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        onChangeGapAnalysis();
        getView().setVisible(false, "entryentity1", "entryentity2");
    }

    /**
     * 字段值改变事件
     *
     * @param e 属性改变事件参数
     *          <p>
     *          param: {@link PropertyChangedArgs} 是属性改变事件传出的参数对象，其中存储了当前发生改变的属性索引
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Report-affecting fields rebuild the report only while amtunit has a value, because
        // dealAmtUnit parses that value as the divisor. This covers amtunit, currency,
        // referencerate, orgs, and orgview after it has set orgs. Only the first entry of the
        // change set is read as newValue.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        switch (name) {
            // Choosing an org view replaces orgs with the user's permission root org in that view,
            // or clears orgs when there is none. The root id also goes into the page cache, where
            // beforeF7Select reads it to limit the orgs pick list. The write skips change events,
            // so the "orgs" case does not run and the report refreshes only once, below.
            case "orgview":
                long orgViewId = 0L;
                DynamicObject orgView = (DynamicObject) getModel().getValue("orgview");
                if (EmptyUtil.isNoEmpty(orgView)) {
                    orgViewId = orgView.getLong("id");
                }
                // 选择权限的根组织
                if (EmptyUtil.isNoEmpty(orgViewId)) {
                    Long permRootOrgId = TmcOrgDataHelper.getPermRootOrgId(
                            RequestContext.get().getCurrUserId(),
                            getView().getFormShowParameter().getAppId(),
                            getModel().getDataEntity().getDynamicObjectType().getName(), "47150e89000000ac", orgViewId);
                    if (EmptyUtil.isNoEmpty(permRootOrgId)) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "orgs", new Object[]{permRootOrgId});
                        getPageCache().put("orgs", String.valueOf(permRootOrgId));
                    } else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "orgs", null);
                        getPageCache().put("orgs", null);
                    }
                }
                if (EmptyUtil.isNoEmpty(getModel().getValue("amtunit"))) {
                    refreshReport();
                }
                break;
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgs":
                if (EmptyUtil.isNoEmpty(getModel().getValue("amtunit"))) {
                    refreshReport();
                }
                break;
            // A new period rebuilds the section rows so that only sections ending within it
            // remain; the report is not refreshed here.
            case "period":
                setSection();
                break;
            case "gapanalysis":
                onChangeGapAnalysis();
                break;
            // Throws KDBizException with a message when the chosen simulations mix scenario types
            // or number more than five. Five matches the number of scenario columns
            // setEntryColumnHeader can show. The type check uses the first row as reference, so
            // types A, A, B fail at the third row. An emptied selection also clears scenariotype.
            case "scenariosimulation":
                if (EmptyUtil.isNoEmpty(newValue)) {
                    DynamicObjectCollection col = (DynamicObjectCollection) newValue;
                    String onlyScenarioType = ((DynamicObject) col.get(0).get("fbasedataid")).getString("scenariotype");
                    // 检查选择的情景模拟类型是否一致
                    for (DynamicObject o : col) {
                        DynamicObject obj = (DynamicObject) o.get("fbasedataid");
                        String scenarioType = obj.getString("scenariotype");
                        if (!StringUtils.equals(onlyScenarioType, scenarioType)) {
                            throw new KDBizException(ResManager.loadKDString("多选情景时请选择同一类型的情景。",
                                    "SensitivityAnalysisEdit_0", "tmc-mrm-formplugin"));
                        }
                    }
                    if (col.size() > 5) {
                        throw new KDBizException(ResManager.loadKDString("最多选择5个。",
                                "SensitivityAnalysisEdit_2", "tmc-mrm-formplugin"));
                    }
                    setScenariotype();
                } else {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "scenariotype", null);
                }
                break;

            default:
        }
    }

    /**
     * Writes scenariotype only when every selected simulation shares one type. With mixed types or
     * no selection the set size is not 1, and the field keeps its value. It reads the data entity,
     * which already holds the new selection when propertyChanged calls this.
     */
    private void setScenariotype() {
        DynamicObjectCollection scenariosimulations = getModel().getDataEntity().getDynamicObjectCollection("scenariosimulation");
        Set<String> scenarioTypes = scenariosimulations.stream()
                .map(e -> e.getDynamicObject("fbasedataid").getString("scenariotype"))
                .collect(Collectors.toSet());
        if (scenarioTypes.size() == 1) {
            Optional<String> first = scenarioTypes.stream().findFirst();
            first.ifPresent(s -> TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "scenariotype", s));
        }
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {

        // 新增状态下不处理
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
            return;
        }
        // Rebuilds the report from stored sensitivity detail rows. initReport resets the active
        // grid to three rows, and each saved scenario fills its own numbered column.
        // setSubjectType then labels rows left empty, genTotalRow sums rows 0 and 1 into row 2,
        // and dealAmtUnit scales all three rows and writes the descriptions. Scenario order and
        // report currency come from the bill as saved in the database, not from unsaved edits, so
        // column N matches the Nth stored scenario.
        initReport();

        boolean isExistData = false;
        DynamicObject orgView = (DynamicObject) getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("orgs");
        String appId = getView().getFormShowParameter().getAppId();
        // 报表数据过滤核算主体
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit) getView().getControl("orgs")).getProperty()).getOrgFunc(), appId, "mrm_sensitivity");

        // An empty reference-rate or currency selection yields an empty set, and
        // queryReportDataSet adds those conditions only for non-empty sets, so an empty selection
        // means all.
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("referencerate");
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) this.getModel().getValue("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),
                this.getModel().getDataEntityType().getName(), "scenarioSimulation,reportCurrency");
        DynamicObjectCollection scenarioSimulationCol = dbObj.getDynamicObjectCollection("scenariosimulation");
        String[] titles = new String[scenarioSimulationCol.size()];
        int i = 0;
        for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
            titles[i] = scenarioSimulation.getDynamicObject("fbasedataid").getString("number");
            i++;
        }
        DynamicObject reportCurrency = dbObj.getDynamicObject("reportcurrency");
        int scenarioSimulationIndex = 0;
        // scenarioSimulationIndex is 1-based to match numbered fields such as beforeamount1 to
        // beforeamount5. It advances even when a scenario's data set is empty, which leaves that
        // column blank instead of shifting later scenarios left.
        for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
            scenarioSimulationIndex++;
            // 准备报表数据
            DataSet dataSet = queryReportDataSet(orgIds, referenceRateIdSet, currencyIdSet, scenarioSimulation);
            // Grouping on scenario and subjecttype sums the four amounts, so each scenario yields
            // at most one row for each subject type, such as one "in" row and one "out" row.
            dataSet = dataSet.groupBy(new String[]{"scenario", "subjecttype"})
                    .sum("gapamount")
                    .sum("beforeamount")
                    .sum("afteramount")
                    .sum("changeamt").finish();
            // 1. 组装报表 - 逐行装填数据
            if (dataSet.isEmpty()) {
                dataSet.close();
                continue;
            } else {
                isExistData = true;
            }
            int rowNo = 0;
            // The count runs on a copy, leaving the grouped set itself unread for the loop below.
            // With a single grouped row, rowNo is set to 2 so setInterestChangeDesc writes the net
            // description for it at once. With two rows they get 1 and 2, and only the second
            // writes the net line, after both rows are in the grid.
            DataSet countDataSet = dataSet.copy();
            int count = countDataSet.count("subjecttype", false);
            countDataSet.close();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (count == 1) {
                    rowNo = 2;
                } else {
                    rowNo++;
                }
                this.fillReport(scenarioSimulationIndex, row, rowNo);
            }
            dataSet.close();
        }
        this.setSubjectType();
        this.genTotalRow(scenarioSimulationCol.size());
        // 单位处理
        this.dealAmtUnit(scenarioSimulationCol.size(), reportCurrency);

        // When no scenario produced data the grids stay hidden and the headers are left as they
        // were. Otherwise setEntryColumnHeader shows the grid that matches the saved scenario
        // type.
        if (!isExistData) {
            getView().setVisible(false, "entryentity1", "entryentity2");
        } else {
            // 设置情景列
            setEntryColumnHeader(titles);
        }
    }

    /**
     * Reads scenariotype from the stored bill by primary key on every call. The choice of grid and
     * field set therefore follows the last saved value, not an unsaved edit in the form. The
     * refresh, fill, total and unit steps all call it, so they agree with each other while no save
     * happens in between.
     */
    private boolean isOnlyCalcInterestChange() {
        DynamicObject dbObj = QueryServiceHelper.queryOne(getModel().getDataEntityType().getName(),
                "scenariotype", new QFilter("id", "=", this.getModel().getDataEntity().getPkValue()).toArray());
        return ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(dbObj.get("scenariotype"));
    }

    /**
     * Writes one grouped row into grid row 0 when its summed gap amount is positive and into row 1
     * when it is negative; a zero gap amount writes nothing. The row label comes from the row's
     * subjecttype ("in" or "out") and is set only while the grid row is unlabelled, so the first
     * scenario to fill a row names it. Interest-change-only bills fill amountN and descN in
     * entryentity2; other bills fill beforeamountN, afteramountN, changeamountN and changedescN in
     * entryentity1.
     */
    private void fillReport(int scenarioSimulationIndex, Row row, int rowNo) {
        if (row.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        int rowIndex = row.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) > 0 ? 0 : 1;
        String subjectTypeProp = isOnlyCalcInterestChange() ? "subjecttype2" : "subjecttype";
        if (EmptyUtil.isEmpty(this.getModel().getValue(subjectTypeProp, rowIndex))) {
            String subjectType = null;
            if ("in".equals(row.get("subjecttype"))) {
                subjectType = ResManager.loadKDString("流入", "SensitivityAnalysisEdit_11", "tmc-mrm-formplugin");
            } else if ("out".equals(row.get("subjecttype"))) {
                subjectType = ResManager.loadKDString("流出", "SensitivityAnalysisEdit_12", "tmc-mrm-formplugin");
            }
            this.getModel().setValue(subjectTypeProp, subjectType, rowIndex);
        }

        if (isOnlyCalcInterestChange()) {
            getModel().setValue("amount" + scenarioSimulationIndex, row.getBigDecimal("afteramount"), rowIndex);
            setInterestChangeDesc(scenarioSimulationIndex, row, rowNo, "amount", "desc");
        } else {
            getModel().setValue("beforeamount" + scenarioSimulationIndex, row.getBigDecimal("beforeamount"), rowIndex);
            getModel().setValue("afteramount" + scenarioSimulationIndex, row.getBigDecimal("afteramount"), rowIndex);
            getModel().setValue("changeamount" + scenarioSimulationIndex, row.getBigDecimal("changeamt"), rowIndex);
            setInterestChangeDesc(scenarioSimulationIndex, row, rowNo, "changeamount", "changedesc");
        }
    }

    /**
     * Sets the row's description from the sign of its amount. In row 0, positive gives
     * INTEREST_IN_UP and negative gives INTEREST_IN_DOWN. In row 1, positive gives
     * INTEREST_OUT_DOWN and negative gives INTEREST_OUT_UP. Zero leaves the description unset. The
     * net description in row 2 uses netFlag, the sign of row 0 plus row 1, which is computed only
     * when rowNo is 2 and is otherwise 0.
     */
    private void setInterestChangeDesc(int colIndex, Row row, int rowNo, String interestChangeAmtProp, String interestChangeDescProp) {
        int rowIndex = row.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) > 0 ? 0 : 1;
        int cmp = ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, rowIndex)).compareTo(BigDecimal.ZERO);
        int netFlag = rowNo == 2 ? ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0))
                .add((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1))
                .compareTo(BigDecimal.ZERO) : 0;
        if (rowIndex == 0) {
            if (cmp > 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_IN_UP.getName(), rowIndex);
            } else if (cmp < 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_IN_DOWN.getName(), rowIndex);
            }
        } else {
            if (cmp > 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_OUT_DOWN.getName(), rowIndex);
            } else if (cmp < 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_OUT_UP.getName(), rowIndex);
            }
        }
        // Worked example for the net line: row 0 = -50 and row 1 = 80 meet both conditions, and
        // the net of 30 is positive, giving INTEREST_NET_OUT_DOWN. Row 0 = 300 and row 1 = -100
        // fail the first condition, so the else branch sees a net of 200 and writes
        // INTEREST_NET_IN_UP. When both amounts are zero the inner test fails and nothing is
        // written. A zero netFlag also writes nothing.
        if (((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).compareTo(BigDecimal.ZERO) <= 0
                && ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).compareTo(BigDecimal.ZERO) >= 0) {

            if (((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).compareTo(BigDecimal.ZERO) < 0
                    || ((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).compareTo(BigDecimal.ZERO) > 0) {
                if (netFlag > 0) {
                    this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_OUT_DOWN.getName(), 2);
                } else if (netFlag < 0) {
                    this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_IN_DOWN.getName(), 2);
                }
            }
        } else {
            if (netFlag > 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_IN_UP.getName(), 2);
            } else if (netFlag < 0) {
                this.getModel().setValue(interestChangeDescProp + colIndex, SensitivityAnalysisDescEnum.INTEREST_NET_OUT_UP.getName(), 2);
            }
        }
    }

    /**
     * Row 2 holds row 0 plus row 1 for each scenario column from 1 to the count. It runs before
     * dealAmtUnit, so the total is built from unrounded amounts and rounded once. Both rows are
     * cast to BigDecimal and added, so each filled column needs a value in rows 0 and 1.
     */
    private void genTotalRow(int scenarioSimulationCount) {
        // 处理合计行
        if (isOnlyCalcInterestChange()) {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("amount" + i, ((BigDecimal) this.getModel().getValue("amount" + i, 0)).add(((BigDecimal) this.getModel().getValue("amount" + i, 1))), 2);
            }
        } else {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("beforeamount" + i, ((BigDecimal) this.getModel().getValue("beforeamount" + i, 0)).add(((BigDecimal) this.getModel().getValue("beforeamount" + i, 1))), 2);
                this.getModel().setValue("afteramount" + i, ((BigDecimal) this.getModel().getValue("afteramount" + i, 0)).add(((BigDecimal) this.getModel().getValue("afteramount" + i, 1))), 2);
                this.getModel().setValue("changeamount" + i, ((BigDecimal) this.getModel().getValue("changeamount" + i, 0)).add(((BigDecimal) this.getModel().getValue("changeamount" + i, 1))), 2);
            }
        }
    }

    /**
     * Divides every amount in rows 0 to 2 by amtunit, rounded HALF_UP to two decimals; for example
     * amtunit "10000" turns 1234567 into 123.46. The descriptions are assembled afterwards, so
     * they show the scaled figures. amtunit is parsed with new BigDecimal(String), so it must be a
     * numeric string, and a zero unit makes BigDecimal.divide throw ArithmeticException.
     */
    private void dealAmtUnit(int scenarioSimulationCount, DynamicObject reportCurrency) {
        BigDecimal amtUnit = new BigDecimal((String) this.getModel().getValue("amtunit"));
        // 2. 组装报表 - 单位处理
        if (isOnlyCalcInterestChange()) {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("amount" + i, this.divide((BigDecimal) this.getModel().getValue("amount" + i, 0), amtUnit), 0);
                this.getModel().setValue("amount" + i, this.divide((BigDecimal) this.getModel().getValue("amount" + i, 1), amtUnit), 1);
                this.getModel().setValue("amount" + i, this.divide((BigDecimal) this.getModel().getValue("amount" + i, 2), amtUnit), 2);
                assembleInterestChangeDesc(i, "amount", "desc", reportCurrency);
            }
        } else {
            for (int i = 1; i <= scenarioSimulationCount; i++) {
                this.getModel().setValue("beforeamount" + i, this.divide((BigDecimal) this.getModel().getValue("beforeamount" + i, 0), amtUnit), 0);
                this.getModel().setValue("beforeamount" + i, this.divide((BigDecimal) this.getModel().getValue("beforeamount" + i, 1), amtUnit), 1);
                this.getModel().setValue("beforeamount" + i, this.divide((BigDecimal) this.getModel().getValue("beforeamount" + i, 2), amtUnit), 2);
                this.getModel().setValue("afteramount" + i, this.divide((BigDecimal) this.getModel().getValue("afteramount" + i, 0), amtUnit), 0);
                this.getModel().setValue("afteramount" + i, this.divide((BigDecimal) this.getModel().getValue("afteramount" + i, 1), amtUnit), 1);
                this.getModel().setValue("afteramount" + i, this.divide((BigDecimal) this.getModel().getValue("afteramount" + i, 2), amtUnit), 2);
                this.getModel().setValue("changeamount" + i, this.divide((BigDecimal) this.getModel().getValue("changeamount" + i, 0), amtUnit), 0);
                this.getModel().setValue("changeamount" + i, this.divide((BigDecimal) this.getModel().getValue("changeamount" + i, 1), amtUnit), 1);
                this.getModel().setValue("changeamount" + i, this.divide((BigDecimal) this.getModel().getValue("changeamount" + i, 2), amtUnit), 2);
                assembleInterestChangeDesc(i, "changeamount", "changedesc", reportCurrency);
            }
        }
    }

    /**
     * Appends the report currency's sign and the amount's absolute value, with trailing zeros
     * stripped, to each row's description, so only the description word carries the direction. For
     * example, a description D with sign S and amount -1234.50 becomes D, then S, then 1,234.5;
     * the pattern groups thousands and keeps up to ten fraction digits. A row whose amount
     * EmptyUtil treats as empty gets a null description. All three rows are written back,
     * replacing the plain words set by setInterestChangeDesc.
     */
    private void assembleInterestChangeDesc(int colIndex, String interestChangeAmtProp, String interestChangeDescProp, DynamicObject reportCurrency) {
        String desc0 = null, desc1 = null, desc2 = null;
        DecimalFormat df = new DecimalFormat("###,###.##########");
        if (EmptyUtil.isNoEmpty((this.getModel().getValue(interestChangeAmtProp + colIndex, 0)))) {
            desc0 = (String) this.getModel().getValue(interestChangeDescProp + colIndex, 0) + reportCurrency.get("sign") + df.format(((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 0)).abs().stripTrailingZeros());
        }
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(interestChangeAmtProp + colIndex, 1))) {
            desc1 = (String) this.getModel().getValue(interestChangeDescProp + colIndex, 1) + reportCurrency.get("sign") + df.format(((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 1)).abs().stripTrailingZeros());
        }
        if (EmptyUtil.isNoEmpty(this.getModel().getValue(interestChangeAmtProp + colIndex, 2))) {
            desc2 = (String) this.getModel().getValue(interestChangeDescProp + colIndex, 2) + reportCurrency.get("sign") + df.format(((BigDecimal) this.getModel().getValue(interestChangeAmtProp + colIndex, 2)).abs().stripTrailingZeros());
        }
        this.getModel().setValue(interestChangeDescProp + colIndex, desc0, 0);
        this.getModel().setValue(interestChangeDescProp + colIndex, desc1, 1);
        this.getModel().setValue(interestChangeDescProp + colIndex, desc2, 2);
    }

    /**
     * Selects one scenario's stored detail rows of this bill by bill id and scenario simulation
     * id. Reference rate, currency and org conditions are added only when given. Two more
     * conditions keep sectionindex below the current number of section rows and the change amount
     * non-zero; with three section rows, only indexes 0, 1 and 2 are read. Each result row carries
     * the six named fields, which refreshReport then groups.
     */
    private DataSet queryReportDataSet(List<Long> orgIds, Set<Long> referenceRateIdSet, Set<Long> currencyIdSet, DynamicObject scenarioSimulation) {
        QFilter qFilter = new QFilter("sensitivityanalysis", "=", this.getModel().getValue("id"));
        qFilter.and("scenariosimulationf7.id", "=", scenarioSimulation.getDynamicObject("fbasedataid").getLong("id"));
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryentity.draftdata.referencerate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("entryentity.draftdata.org", "in", orgIds);
        }
        // 只取当前期限内的缺口区间
        qFilter.and("sectionindex", "<", this.getModel().getEntryEntity("entryentity").size());
        qFilter.and("entryEntity.changeAmt", "!=", 0);

        // Only ids and counts are logged, and orgIds is logged as null when there is no org
        // restriction.
        logger.info("scenarioSimulationId={}", scenarioSimulation.getDynamicObject("fbasedataid").getLong("id"));
        logger.info("referenceRateIdSet.size()={}", referenceRateIdSet.size());
        logger.info("currencyIdSet.size()={}", currencyIdSet.size());
        logger.info("orgIds.size()={}", (orgIds != null ? orgIds.size() : null));
        logger.info("sectionIndex={}", this.getModel().getEntryEntity("entryentity").size());

        return QueryServiceHelper.queryDataSet("GapQingAnalysisDataPlugin", "mrm_sens_analysis_detail",
                String.join(",",
                        "subjecttype",
                        "scenariosimulationf7.number as scenario",
                        "entryentity.gapamount as gapamount",
                        "entryentity.beforeamount as beforeamount",
                        "entryentity.afteramount as afteramount",
                        "entryentity.changeamt as changeamt"),
                qFilter.toArray(), null);
    }

    /**
     * 初始化报表
     */
    private void initReport() {
        // 清空报表
        if (isOnlyCalcInterestChange()) {
            // Clears the grid for the saved scenario type and recreates exactly three rows.
            // fillReport fills rows 0 and 1 by gap sign, and row 2, labelled net here, receives
            // the totals. The other grid is left as it is, and setEntryColumnHeader hides it.
            this.getModel().deleteEntryData("entryentity2");
            getModel().batchCreateNewEntryRow("entryentity2", 3);
            getModel().setValue("subjecttype2", ResManager.loadKDString("净值", "SensitivityAnalysisEdit_1", "tmc-mrm-formplugin"), 2);
        } else {
            this.getModel().deleteEntryData("entryentity1");
            getModel().batchCreateNewEntryRow("entryentity1", 3);
            getModel().setValue("subjecttype", ResManager.loadKDString("净值", "SensitivityAnalysisEdit_1", "tmc-mrm-formplugin"), 2);
        }
    }

    /**
     * When either of rows 0 and 1 is still unlabelled (for example when every scenario supplied
     * only one sign of gap amount), both get the default inflow and outflow labels together. A row
     * already named by fillReport may be renamed this way.
     */
    private void setSubjectType() {
        String subjectTypeProp = isOnlyCalcInterestChange() ? "subjecttype2" : "subjecttype";
        if (EmptyUtil.isAnyoneEmpty(this.getModel().getValue(subjectTypeProp, 0), this.getModel().getValue(subjectTypeProp, 1))) {
            this.getModel().setValue(subjectTypeProp, ResManager.loadKDString("流入", "SensitivityAnalysisEdit_11", "tmc-mrm-formplugin"), 0);
            this.getModel().setValue(subjectTypeProp, ResManager.loadKDString("流出", "SensitivityAnalysisEdit_12", "tmc-mrm-formplugin"), 1);
        }
    }

    /**
     * A null amount passes through as null, so empty cells stay empty after scaling.
     */
    private BigDecimal divide(BigDecimal amount, BigDecimal amtUnit) {
        if (amount == null) {
            return null;
        }
        return amount.divide(amtUnit, 2, RoundingMode.HALF_UP);
    }

    /**
     * Checks run only for "calc". Mixed scenario types show a tip and cancel the operation, and
     * the method still goes on to check the section format of the linked gap analysis. An empty
     * scenario selection skips both checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operate = op.getOperateKey();
        // 点击计算时，检查选择的情景模拟影响因素是否一致
        if ("calc".equals(operate)) {
            DynamicObjectCollection col = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
            if (EmptyUtil.isEmpty(col)) {
                return;
            }
            String onlyScenarioType = ((DynamicObject) col.get(0).get("fbasedataid")).getString("scenariotype");
            for (DynamicObject o : col) {
                DynamicObject obj = (DynamicObject) o.get("fbasedataid");
                String scenarioType = obj.getString("scenariotype");
                if (!StringUtils.equals(onlyScenarioType, scenarioType)) {
                    getView().showTipNotification(ResManager.loadKDString("多选情景时请选择同一类型的情景。",
                            "SensitivityAnalysisEdit_0", "tmc-mrm-formplugin"));
                    args.setCancel(true);
                    break;
                }
            }
            DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
            // Without a gap analysis the must-input checks after the operation stop the calculation.
            if (gapAnalysis == null) {
                return;
            }
            // Only one detail row of the gap analysis is read. Its section text must split on
            // commas into exactly three parts: "a,b,c" passes, while "a,b" or a text without
            // commas shows the tip and cancels the calculation.
            DynamicObject gapAnalysisDetail = QueryServiceHelper.queryOne("mrm_gap_analysis_detail", "section",
                    new QFilter("srcbillid", "=", gapAnalysis.getPkValue()).toArray());
            String section = gapAnalysisDetail.getString("section");
            // 关联的重定价缺口区间格式不符时，需先重新计算重定价缺口
            if (!section.contains(",") || section.split(",").length != 3) {
                getView().showTipNotification(ResManager.loadKDString("版本升级后，请先重新计算关联的重定价缺口再进行敏感性分析计算。",
                        "SensitivityAnalysisEdit_13", "tmc-mrm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * A successful "calc" runs the calculation here, in the form. The must-input checks throw
     * KDBizException naming the first empty field, and a gap analysis whose inputs changed since
     * its own calculation stops with an error listing them in quotes. Clearing reporttitiles lets
     * later loads rebuild the report. calc then saves the bill, and the successful "save" in turn
     * calls refreshReport. "querydetail" opens the detail list whatever the operation result.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        if ("calc".equals(e.getOperateKey()) && operationResult.isSuccess()) {
            this.validateMustInput("billno");
            this.validateMustInput("reportcurrency");
            this.validateMustInput("forexquote");
            this.validateMustInput("gapanalysis");
            this.validateMustInput("scenariosimulation");
            this.validateMustInput("period");
            DynamicObject gapAnalysis = BusinessDataServiceHelper.loadSingle(((DynamicObject) (getModel().getValue("gapanalysis"))).getPkValue(), "mrm_gap_analysis");
            List<String> list = GapAnalysisHelper.getChangedProps(gapAnalysis);
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    String prop = list.get(i);
                    list.set(i, "“" + prop + "”");
                }
                getView().showErrorNotification(ResManager.loadKDString("重定价缺口分析%s已发生变动，请先计算关联的重定价缺口再进行敏感性分析计算。",
                        "SensitivityAnalysisEdit_5", "tmc-mrm-formplugin",
                        String.join("、", list))
                );
                return;
            }
            getModel().setValue("reporttitiles", "");
            setDraftDate();
            calc();
        }
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            refreshReport();
        }
        if ("querydetail".equals(e.getOperateKey())) {
            SensitivityAnalysisHelper.showExRateGapDetailList(this.getView(), null);
        }
    }

    /**
     * Copies the draft of the gap analysis's current analysis object into the bill's draft field,
     * reloaded by id so the value comes from the database. With no analysis object the field keeps
     * its value.
     */
    private void setDraft() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        DynamicObject analysisObj = gapAnalysis.getDynamicObject("currentanalysisobj");
        if (analysisObj != null) {
            analysisObj = QueryServiceHelper.queryOne("mrm_analysisobj", "draft",
                    new QFilter("id", "=", analysisObj.getPkValue()).toArray());
            getModel().setValue("draft", analysisObj.get("draft"));
        }
    }

    /**
     * Throws KDBizException with the field's display name when the value is empty, so the first
     * failing call ends afterDoOperation before any calculation runs.
     */
    private void validateMustInput(String key) {
        if (EmptyUtil.isEmpty(this.getModel().getValue(key))) {
            throw new KDBizException(ResManager.loadKDString("请先录入“%s”。",
                    "SensitivityAnalysisEdit_10", "tmc-mrm-formplugin",
                    this.getModel().getProperty(key).getDisplayName().getLocaleValue()));
        }
    }

    /**
     * 计算
     */
    private void calc() {
        // The order of steps matters. The draft and entry currency are set first. The section
        // configuration is reloaded, and if it no longer matches the bill's period data,
        // setPeriodAndSection rebuilds that data before getEvaluateEndDate reads period.
        // setObjModifyTime records the input times that changedPropsTip compares on later loads.
        // Each selected scenario then gets a fresh array of detail objects, one for each gap
        // analysis detail row, which SensitivityAnalysisService fills.
        setDraft();
        this.getModel().setValue("entrycurrency", this.getModel().getValue("reportcurrency"));

        // 重定价缺口分析
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");

        DynamicObject sectionCfg = gapAnalysis.getDynamicObject("sectioncfg");
        // 重新加载区间配置
        sectionCfg = TmcDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg");
        if (this.isSectionCfgChanged(sectionCfg)) {
            setPeriodAndSection();
        }
        setObjModifyTime();
        DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");

        DynamicObject[] gapAnalysisDetails = BusinessDataServiceHelper.load("mrm_gap_analysis_detail",
                "srcbillid,section,subject,subjecttype,sectionindex,currency,"
                        + "draftdata,datatype,entrycurrency,capcashflowno,date,nextdate,amount,"
                        + "ruledesc,gapamount,gapdate,gapamount",
                new QFilter("srcbillid", "=", gapAnalysis.getPkValue()).toArray());

        // A bill not yet saved has no id, so one is generated here; the detail rows can then
        // reference the bill through sensitivityanalysis before it is saved.
        if (EmptyUtil.isEmpty(this.getModel().getValue("id"))) {
            this.getModel().setValue("id", DBServiceHelper.genGlobalLongId());
        }

        List<DynamicObject[]> senAnalysisDetailList = new ArrayList<>(4);

        DynamicObject analysisObj = gapAnalysis.getDynamicObject("currentanalysisobj");
        // The base date is the draft creation time of the current analysis object, truncated to
        // the day; getEvaluateEndDate adds the selected period to it.
        DynamicObjectCollection col = QueryServiceHelper.query("mrm_analysisobj", "draft.draftcreatetime", new QFilter("id", "=", analysisObj.getPkValue()).toArray());
        Date draftTime = col.get(0).getDate("draft.draftcreatetime");

        Date draftDate = DateUtils.truncateDate(draftTime);
        Date evaluateEndDate = getEvaluateEndDate(draftDate);

        // isContains takes the iscontains flag of the section entry just before the entry whose
        // left value equals the selected period. With no match it stays true, and if several
        // entries match, the last one wins. For example, with lefts 0, 3, 6, 12 and period "6",
        // the flag comes from the entry with left 3.
        boolean isContains = true;
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        for (int i = 1; i < sectionEntry.size(); i++) {
            if (sectionEntry.get(i).getString("left").equals(this.getModel().getValue("period"))) {
                isContains = sectionEntry.get(i - 1).getBoolean("iscontains");
            }
        }
        String scenarioType = (String) this.getModel().getValue("scenariotype");
        ScenarioSimulationService scenarioSimulationService = null;
        // 所有情景的计算结果是否都为空
        boolean isEmpty = true;
        // 未设置报价方式的货币对
        Set<String> tipPairs = new HashSet<>(8);
        for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
            DynamicObject[] senAnalysisDetails = new DynamicObject[gapAnalysisDetails.length];
            for (int i = 0; i < gapAnalysisDetails.length; i++) {
                senAnalysisDetails[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sens_analysis_detail");
                senAnalysisDetails[i].set("srcbillid", gapAnalysisDetails[i].get("srcbillid"));
                senAnalysisDetails[i].set("section", gapAnalysisDetails[i].get("section"));
                senAnalysisDetails[i].set("subject", gapAnalysisDetails[i].get("subject"));
                senAnalysisDetails[i].set("currency", gapAnalysisDetails[i].get("currency"));
                senAnalysisDetails[i].set("subjecttype", gapAnalysisDetails[i].get("subjecttype"));
                senAnalysisDetails[i].set("sectionindex", gapAnalysisDetails[i].get("sectionindex"));
                senAnalysisDetails[i].set("sensitivityanalysis", this.getModel().getValue("id"));
                senAnalysisDetails[i].set("sensitivitycurrency", this.getModel().getValue("reportcurrency"));
            }
            long scenarioSimulationId = scenarioSimulation.getDynamicObject("fbasedataid").getLong("id");
            // One ScenarioSimulationService is built for the draft date with the first scenario
            // and reused, switched by changeScenario for each later scenario.
            if (scenarioSimulationService == null) {
                scenarioSimulationService = new ScenarioSimulationService(draftDate, scenarioSimulationId);
            } else {
                scenarioSimulationService.changeScenario(scenarioSimulationId);
            }
            // 进入计算服务
            boolean isScenarioEmpty = SensitivityAnalysisService.analysis(tipPairs, draftDate, evaluateEndDate, isContains, gapAnalysisDetails, senAnalysisDetails, scenarioSimulationService,
                    scenarioSimulationId, scenarioType, (DynamicObject) this.getModel().getValue("reportcurrency"),
                    (DynamicObject) this.getModel().getValue("forexquote"));
            senAnalysisDetailList.add(senAnalysisDetails);
            if (!isScenarioEmpty) {
                isEmpty = false;
            }
        }

        // Missing quote methods end the whole calculation with one message listing the pairs and
        // the forex quote number, before anything is deleted or saved. An all-empty result only
        // shows a tip and still goes on to saveResult.
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business"),
                    String.join("、", tipPairs),
                    ((DynamicObject) this.getModel().getValue("forexquote")).getString("number")));
        }

        if (isEmpty) {
            getView().showTipNotification(ResManager.loadKDString("敏感性计算为空，请重新选择重定价缺口分析报告。",
                    "SensitivityAnalysisEdit_3", "tmc-mrm-formplugin"));
        }
        saveResult(senAnalysisDetailList);
        getModel().setDataChanged(false);
    }

    /**
     * Returns true when the reloaded section configuration no longer matches the period data on
     * the bill. That happens when it has no entries, when the first entry's unit differs, when the
     * period item count is not the entry count minus one, or when a section description differs at
     * any current section row index. For example, a configuration with four entries matches a bill
     * with three period items.
     */
    private boolean isSectionCfgChanged(DynamicObject sectionCfg) {
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        if (EmptyUtil.isEmpty(sectionEntry)) {
            return true;
        }
        if (!this.getModel().getValue("periodunit").equals(sectionEntry.get(0).get("unit"))) {
            return true;
        }

        String periodItemStr = (String) this.getModel().getValue("perioditems");
        String[] itemArray = periodItemStr.split(",");
        if (itemArray.length != sectionEntry.size() - 1) {
            return true;
        }

        for (int i = 0; i < this.getModel().getEntryEntity("entryentity").size(); i++) {
            if (!this.getModel().getValue("sectiondesc", i).equals(sectionEntry.get(i).getString("sectiondesc"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the modify times of the forex quote, the gap analysis and each scenario simulation
     * as held in the model. scensimutimeentry is rebuilt in the order of the scenario selection,
     * which changedPropsTip relies on.
     */
    private void setObjModifyTime() {
        this.getModel().setValue("forexquotetime", ((DynamicObject) this.getModel().getValue("forexquote")).get("modifytime"));
        this.getModel().setValue("gapanalysistime", ((DynamicObject) this.getModel().getValue("gapanalysis")).get("modifytime"));
        this.getModel().deleteEntryData("scensimutimeentry");
        DynamicObjectCollection scenarioSimulationCol = (DynamicObjectCollection) this.getModel().getValue("scenariosimulation");
        if (EmptyUtil.isNoEmpty(scenarioSimulationCol)) {
            for (DynamicObject scenarioSimulation : scenarioSimulationCol) {
                int index = this.getModel().createNewEntryRow("scensimutimeentry");
                this.getModel().setValue("e_scenariosimulation", scenarioSimulation.getDynamicObject("fbasedataid"), index);
                this.getModel().setValue("e_scenariosimulationtime", scenarioSimulation.getDynamicObject("fbasedataid").get("modifytime"), index);
            }
        }
    }

    /**
     * Deletes every stored detail row of this bill before saving the new arrays, so a
     * recalculation replaces earlier rows instead of adding to them; each scenario's array is
     * saved on its own. invokeOperation("save") then reaches afterDoOperation's save branch, which
     * rebuilds the report.
     */
    private void saveResult(List<DynamicObject[]> senAnalysisDetailList) {
        DeleteServiceHelper.delete("mrm_sens_analysis_detail", new QFilter("sensitivityanalysis", "=", this.getModel().getValue("id")).toArray());
        for (DynamicObject[] senAnalysisDetails : senAnalysisDetailList) {
            SaveServiceHelper.save(senAnalysisDetails);
        }
        // 保存单据，保存后刷新报表
        getView().invokeOperation("save");
    }

    /**
     * 获取评估结束日期
     *
     * @param draftDate
     */
    private Date getEvaluateEndDate(Date draftDate) {
        // Adds the period to the draft date in the bill's unit: "m" adds months, "d" adds days and
        // any other unit adds years. For example, period "6" with unit "m" gives the draft date
        // plus six months. period must be an integer string, or Integer.parseInt throws
        // NumberFormatException.
        String unit = (String) this.getModel().getValue("periodunit");
        int period = Integer.parseInt((String) this.getModel().getValue("period"));

        if ("m".equals(unit)) {
            return DateUtils.getNextMonth(draftDate, period);
        } else if ("d".equals(unit)) {
            return DateUtils.getNextDay(draftDate, period);
        } else {
            return DateUtils.getNextYear(draftDate, period);
        }
    }

    /**
     * 设置情景列名
     *
     * @param titles
     */
    private void setEntryColumnHeader(String[] titles) {
        if (titles == null) {
            getView().setVisible(false, "entryentity1", "entryentity2");
            return;
        }
        // Shows only the grid for the saved scenario type and names its scenario columns after the
        // scenario numbers, column i taking title i - 1. entryentity2 uses keys scen1 to scen5 and
        // entryentity1 uses scenariosi1 to scenariosi5. Columns past the number of titles are
        // hidden, so two titles show columns 1 and 2 and hide 3 to 5. MAX_COUNT of five matches
        // the limit checked in propertyChanged.
        boolean onlyInterestChange = isOnlyCalcInterestChange();
        getView().setVisible(onlyInterestChange, "entryentity2");
        getView().setVisible(!onlyInterestChange, "entryentity1");

        String entryKey = onlyInterestChange ? "entryentity2" : "entryentity1";
        String columnKey = onlyInterestChange ? "scen" : "scenariosi";

        String[] showColumnKeys = new String[titles.length];
        for (int i = 1; i <= titles.length; i++) {
            ((EntryGrid) getView().getControl(entryKey)).setColumnProperty(columnKey + i, "header", new LocaleString(titles[i - 1]));
            showColumnKeys[i - 1] = columnKey + i;
        }
        getView().setVisible(true, showColumnKeys);
        int MAX_COUNT = 5;
        if (MAX_COUNT > titles.length) {
            String[] hiddenColumnKeys = new String[MAX_COUNT - titles.length];
            for (int i = titles.length + 1; i <= MAX_COUNT; i++) {
                hiddenColumnKeys[i - titles.length - 1] = columnKey + i;
            }
            getView().setVisible(false, hiddenColumnKeys);
        }
    }

    /**
     * Copies report currency, forex quote and amount unit from the chosen gap analysis without
     * change events, so amtunit's case in propertyChanged does not refresh the report here. Draft
     * date and period data are then derived from the same gap analysis. Clearing the gap analysis
     * clears those three fields but leaves period and section data as they were.
     */
    private void onChangeGapAnalysis() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        if (gapAnalysis != null) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "reportcurrency", gapAnalysis.getDynamicObject("reportcurrency"));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "forexquote", gapAnalysis.getDynamicObject("forexquote"));
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "amtunit", gapAnalysis.getString("amtunit"));
            setDraftDate();
            setPeriodAndSection();
        } else {
            TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), getModel(), "reportcurrency", "forexquote", "amtunit");
        }
    }

    /**
     * Loads the creation time of the gap analysis's draft from the database into draftdate, or
     * null when the query finds no row. Without a gap analysis nothing changes.
     */
    private void setDraftDate() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        if (gapAnalysis != null) {
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_gap_analysis", "draft.draftcreatetime", new QFilter("id", "=", gapAnalysis.getPkValue()).toArray());
            if (draft != null) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "draftdate", draft.get("draft.draftcreatetime"));
            } else {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "draftdate", null);
            }
        }
    }

    /**
     * 期限信息在选择重定价缺口分析报表后自动取重定价缺口分析对应的计算方式
     */
    private void setPeriodAndSection() {
        DynamicObject gapAnalysis = (DynamicObject) this.getModel().getValue("gapanalysis");
        if (gapAnalysis == null) {
            return;
        }
        // Reloads the section configuration so the latest entries are used. From it, period
        // becomes the left value of the last entry, periodunit the first entry's unit, perioditems
        // every left value above zero, and sections the descriptions of all entries but the last.
        // For example, lefts 0, 3, 6, 12 give period "12" and perioditems "3,6,12", and the first
        // three descriptions pair with those items by index, so section i ends at period item i.
        // The last entry is removed only after perioditems has been read.
        DynamicObject sectionCfg = gapAnalysis.getDynamicObject("sectioncfg");
        sectionCfg = TmcDataServiceHelper.loadSingle(sectionCfg.getPkValue(), "mrm_section_cfg");

        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        if (EmptyUtil.isEmpty(sectionEntry)) {
            return;
        }

        // period
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "period", sectionEntry.get(sectionEntry.size() - 1).get("left"));
        // periodunit
        getModel().setValue("periodunit", sectionEntry.get(0).get("unit"));
        // perioditems
        List<String> periodItems = sectionEntry.stream().filter(e -> e.getInt("left") > 0).map(e -> e.getString("left")).collect(Collectors.toList());
        getModel().setValue("perioditems", String.join(",", periodItems));
        // sections
        sectionEntry.remove(sectionEntry.size() - 1);
        List<String> sections = sectionEntry.stream().map(e -> e.getString("sectiondesc")).collect(Collectors.toList());
        getModel().setValue("sections", String.join(";", sections));
        // section 缺口区间
        setSection();
        initPeriodItems();
    }

    /**
     * Rebuilds the section rows: each period item not above the selected period adds a row holding
     * the matching section description. With items "3,6,12", period 6 gives two rows.
     * queryReportDataSet and isSectionCfgChanged rely on this row count and order. period and
     * perioditems must hold integer strings.
     */
    private void setSection() {
        String periodItems = (String) this.getModel().getValue("perioditems");
        String sections = (String) this.getModel().getValue("sections");
        int period = Integer.parseInt((String) this.getModel().getValue("period"));

        String[] periodItemArray = periodItems.split(",");
        String[] sectionArray = sections.split(";");
        this.getModel().deleteEntryData("entryentity");
        for (int i = 0; i < periodItemArray.length; i++) {
            if (period >= Integer.parseInt(periodItemArray[i])) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("sectiondesc", sectionArray[i], index);
            }
        }
    }

    /**
     * Narrows each F7 list before it opens. Org views are limited to the ones the authorized
     * bank-org view data set returns for the current user. Gap analyses and scenario simulations
     * are limited to rows whose org is permitted under mrm_gap_analysis. When OrgHelper returns
     * null, no filter is added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String property = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        switch (property) {
            case "orgview":
                DataSet ds = TmcOrgDataHelper.getAuthorizedBankOrgViewDataSet(RequestContext.get().getCurrUserId());
                Set<Long> ids = new HashSet<>(16);
                while (ds.hasNext()) {
                    ids.add(ds.next().getLong("id"));
                }
                ds.close();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            // With an org view chosen, the list is the permitted orgs intersected with the cached
            // root org and its subordinates in that view; for example, permitted {1,2,3} and
            // subtree {2,3,4} leave {2,3}. With no cached root the list is empty and the F7 shows
            // nothing, and with no org view only the permission list applies. The root id comes
            // from the page cache written in propertyChanged.
            case "orgs":
                String appId = getView().getFormShowParameter().getAppId();
                List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_sensitivity");
                List<Long> list = orgIds;
                DynamicObject orgView = (DynamicObject) getModel().getValue("orgview");
                if (orgView != null) {
                    Long orgViewId = orgView.getLong("id");
                    String rootOrgId = getPageCache().get("orgs");
                    if (EmptyUtil.isNoEmpty(rootOrgId)) {
                        List<Long> allOrgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(Long.valueOf(rootOrgId)), true, false);
                        allOrgIds.add(Long.valueOf(rootOrgId));
                        if (orgIds == null) {
                            list = allOrgIds;
                        } else {
                            list = orgIds.stream().filter(allOrgIds::contains).collect(Collectors.toList());
                        }
                    } else {
                        // 根组织未设置，查询所有没有数据
                        list = new ArrayList<>();
                    }
                }
                // 权限过滤
                if (list != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", list));
                }
                break;
            case "gapanalysis":
            case "scenariosimulation":
                appId = getView().getFormShowParameter().getAppId();
                orgIds = OrgHelper.getPermOrgIds(null, null, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
                // 权限过滤
                if (orgIds != null) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("org", "in", orgIds));
                }
                break;
        }
    }

    /**
     * Names dropped from the changed set in beforeClosed, so edits to them are not marked as
     * changed again.
     */
    private static final String[] IGNORE_PROPS = { "draft", "orgview", "orgs", "currency", "referencerate", "subjecttypefilter" };

    /**
     * Rebuilds the bill's changed state before the close check. Each business-changed property
     * name is cut at its first underscore, so "x_y" counts as "x", and the names in IGNORE_PROPS
     * are removed. setDataChanged(false) clears all changes, then each remaining property is
     * written back with its own value. A value that is not an OrmLocaleValue is first set to null,
     * so the write back is a real change of value. Properties that were only in IGNORE_PROPS are
     * not written back.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
        Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
        Set<String> changedProps = new HashSet<>();
        bizChangedProperties.forEach(o -> changedProps.add(o.getName().split("_")[0]));
        Arrays.asList(IGNORE_PROPS).forEach(changedProps::remove);
        // setDataChanged --> bizChangedProperties
        this.getModel().setDataChanged(false);
        if (!changedProps.isEmpty()) {
            for (String changedProp : changedProps) {
                Object value = this.getModel().getValue(changedProp);
                if (!(value instanceof OrmLocaleValue)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), changedProp, null);
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), changedProp, value);
            }
        }
    }
}
