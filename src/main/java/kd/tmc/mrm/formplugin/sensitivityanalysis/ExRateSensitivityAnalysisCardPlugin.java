/*
 * Draws a bar chart on the exchange-rate sensitivity card for one cash flow currency, comparing
 * its current balance with the simulated profit/loss and balance under each scenario. Page load,
 * tab switches, filter changes and saves all end in refreshChart. refreshChart calls
 * queryCategories and then queryData, which fill the scenario names, axis names and three value
 * arrays held in instance fields. The axis and series builders then read those fields, so the two
 * queries must run first and in that order. Scenario names sit on the category axis, and the
 * amount unit names the value axis.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AmountUnitEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.helper.OrgHelper;

/**
 * 汇率敏感性分析卡片插件
 */
public class ExRateSensitivityAnalysisCardPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Key of the histogram control that refreshChart looks up and redraws.
     */
    private static final String CHART_PROP = "chart";
    // 单位名称（金额单位）
    private String xAxisName;
    // y轴名称
    private String yAxisName;
    // 情景分类
    List<String> categories;
    // 分类数据当前余额
    private BigDecimal[] currentBalances;
    // 分类数据模拟损益
    private BigDecimal[] simulationPls;
    // 分类数据模拟余额
    private BigDecimal[] simulationBalances;

    /**
     * Listening to tab selection lets a switch to the chart tab trigger a redraw.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Tab) this.getView().getControl("tabAp")).addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // refreshChart returns early for a new bill and never touches the panel, so it is hidden
        // here.
        getView().setVisible(Boolean.FALSE, "chartpanel");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill gets the same treatment, so the chart stays hidden until refreshChart
        // shows it.
        getView().setVisible(Boolean.FALSE, "chartpanel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshChart();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        refreshChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Each of these filters changes which detail rows queryData reads, so the chart is
        // rebuilt.
        if ("gapdirectfilter".equals(name) || "amtunit".equals(name)
            || "orgview".equals(name) || "orgs".equals(name)) {
            refreshChart();
        }
        // A cleared currency filter does not redraw, and the previous chart stays. queryData
        // writes this field without a change event, so its own write does not loop back here.
        if ("chartcurrencyfilter".equals(name) && this.getModel().getValue("chartcurrencyfilter") != null) {
            refreshChart();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Redraws only after the save operation, so the chart reflects the stored result.
        if ("save".equals(e.getOperateKey())) {
            refreshChart();
        }
    }

    /**
     * 刷新图表
     */
    private void refreshChart() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        BillShowParameter formShowParameter = (BillShowParameter) showParameter;
        BillOperationStatus status = formShowParameter.getBillStatus();
        Tab tabAp = (Tab) this.getView().getControl("tabAp");
        // Nothing is drawn for an unsaved new bill or when the chart tab is not current. The tab
        // key comparison ignores case.
        if (BillOperationStatus.ADDNEW == status || !("tabPageChart".equalsIgnoreCase(tabAp.getCurrentTab()))) {
            return;
        }
        queryCategories();
        // queryData sizes its arrays and its sum fields from categories, so it must follow
        // queryCategories.
        boolean hasData = queryData();
        if (!hasData) {
            // No matching detail rows hides the panel instead of showing an empty chart.
            getView().setVisible(Boolean.FALSE, "chartpanel");
            return;
        }
        getView().setVisible(Boolean.TRUE, "chartpanel");
        HistogramChart chart = (HistogramChart) getControl(CHART_PROP);
        setStyle(chart);
        // Clearing first keeps series and axes from earlier refreshes from piling up.
        chart.clearData();
        createYAxis(chart);
        createXAxis(chart);
        setData(chart);
    }

    private void setStyle(HistogramChart chart) {
        chart.setMargin(Position.left, "60px");
        chart.setMargin(Position.right, "60px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "30px");
        chart.setShowLegend(true);
        chart.setLegendPropValue("itemWidth", 10);
        chart.setLegendPropValue("itemHeight", 10);
        chart.setLegendAlign(XAlign.center, YAlign.top);
        chart.setShowTooltip(true);
    }

    /**
     * 从情景模拟方案中获取柱状分类的维度
     */
    private void queryCategories() {
        // 取出情景模拟方案中的各情景名称
        categories = new ArrayList<>();
        // The bill is reloaded from the database by its primary key, so it must already be saved.
        // It is expected to reference a scenario simulation.
        DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(),
                this.getModel().getDataEntityType().getName(), "scenariosimulation");
        DynamicObject scenarioSimulation = dbObj.getDynamicObject("scenariosimulation");
        // The order of the names returned here fixes the category order. Their count decides how
        // many balanceN/plN sums queryData reads.
        ExScenarioSimulationService exScenarioSimulationService = new ExScenarioSimulationService(scenarioSimulation.getLong("id"), new Date());
        String[] simulateNameArr = exScenarioSimulationService.getSimulateNameArr();
        Collections.addAll(categories, simulateNameArr);

    }

    /**
     * 查询分析结果明细数据
     *
     * @return boolean 是否有数据
     */
    private boolean queryData() {
        // 获取金额单位
        String amtUnit = (String) this.getModel().getValue("amtunit");
        // The amount unit code is parsed as a divisor, and an empty unit means 1. Example: unit
        // "10000" turns 123456789 into 12345.68 at precision 2.
        BigDecimal unit = EmptyUtil.isNoEmpty(amtUnit) ? new BigDecimal(amtUnit) : BigDecimal.ONE;
        xAxisName = AmountUnitEnum.getName(amtUnit);
        yAxisName = "";
        // 获取币种
        DynamicObject chartCurrencyFilter = (DynamicObject) this.getModel().getValue("chartcurrencyfilter");

        // 获取汇率缺口走向
        String gapDirectFilter = (String) this.getModel().getValue("gapdirectfilter");
        // With no gap direction chosen, "sum" is used and written back without a change event, so
        // propertyChanged does not fire a second refresh.
        if (EmptyUtil.isEmpty(gapDirectFilter)) {
            gapDirectFilter = "sum";
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gapdirectfilter", "sum");
        }
        // Detail rows are tied to this bill through srcBillId and to the chosen gap direction
        // through inOrOut.
        QFilter qFilter = new QFilter("srcBillId", QCP.equals, this.getModel().getDataEntity().getPkValue())
                .and("inOrOut", QCP.in, gapDirectFilter);

        // 根据查询方案获取组织id，动态设置组织范围
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue("orgs");
        String appId = this.getView().getFormShowParameter().getAppId();

        List<Long> orgIds =
                OrgHelper.getPermOrgIds(orgView, orgCol, ((MulBasedataProp) ((MulBasedataEdit) this.getView().getControl("orgs")).getProperty()).getOrgFunc(), appId,"mrm_exrate_sensitivity");
        // A null org list adds no org condition, so rows of every org under this bill are
        // included.
        if (orgIds != null) {
            qFilter.and("org", QCP.in, orgIds);
        }

        // 查询情景模拟方法和排名数量
        DynamicObject dbObj = QueryServiceHelper.queryOne(this.getModel().getDataEntityType().getName(), "scenarioSimulation.scenarioMethod,scenarioSimulation.rankCount",
                new QFilter("id", QCP.equals, this.getModel().getDataEntity().getPkValue()).toArray());
        String scenarioMethod = dbObj.getString("scenarioSimulation.scenarioMethod");
        int rankCount = dbObj.getInt("scenarioSimulation.rankCount");
        // 按排名时数据量限制
        if (ExScenarioMethodEnum.RANK.getValue().equals(scenarioMethod) && rankCount > 0) {
            // 按报表币缺口金额绝对值对币种排名
            DataSet ds = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisEdit.rpt", "mrm_exrate_sens_detail",
                    "cashFlowCurrency,reportGapAmount", qFilter.toArray(), "");
            // Example: currency sums of -500, 300 and 100 give absolute values 500, 300 and 100.
            // With rankCount 2, the first two currencies are kept.
            ds = ds.groupBy(new String[]{"cashFlowCurrency"}).sum("reportGapAmount").finish()
                    .addField("abs(reportGapAmount)", "sumAmount").orderBy(new String[]{"sumAmount desc"});
            Set<Object> currencySet = new HashSet<>(8);
            while (ds.hasNext() && currencySet.size() < rankCount) {
                Row row = ds.next();
                currencySet.add(row.get("cashFlowCurrency"));
            }
            ds.close();
            // This narrows the main query to the ranked currencies.
            qFilter.and("cashFlowCurrency", QCP.in, currencySet);
        }

        // 筛选图表币种不为空
        if (EmptyUtil.isNoEmpty(chartCurrencyFilter)) {
            // An explicit chart currency is added on top of the rank restriction.
            qFilter = qFilter.and("cashFlowCurrency", QCP.equals, chartCurrencyFilter.getPkValue());
        }

        // 查询用于展示的数据，按缺口金额绝对值排序
        DataSet dataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisEdit.rpt", "mrm_exrate_sens_detail",
                "id,cashFlowCurrency,reportGapAmount,balance1,pl1,balance2,pl2,balance3,pl3,balance4,pl4,balance5,pl5",
                qFilter.toArray(), "");
        // Rows are grouped per currency. The report gap is summed, and the loop below adds one
        // balance and one pl sum per scenario.
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{"cashFlowCurrency"}).sum("reportGapAmount");

        // 按情景数量动态汇总各余额和损益字段
        int simulationCount = categories.size();
        // Example: with 3 scenarios, balance1..3 and pl1..3 are summed. The query selects these
        // fields for scenarios 1 to 5 only.
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("balance" + i).sum("pl" + i);
        }

        dataSet = groupedDataSet.finish();
        // 追加绝对值排序
        dataSet = dataSet.addField("abs(reportGapAmount)", "sumAmount").orderBy(new String[]{"sumAmount desc"});

        // 主情景(报表币计算后取数)
        currentBalances = new BigDecimal[simulationCount];
        simulationPls = new BigDecimal[simulationCount];
        simulationBalances = new BigDecimal[simulationCount];
        if (dataSet.isEmpty()) {
            dataSet.close();
            return false;
        }
        // Only the first row, the largest absolute gap, is charted. Its currency is written back
        // to the filter so the page shows which currency is drawn.
        if (dataSet.hasNext()) {
            Row row = dataSet.next();
            // 更新币种
            Long cashFlowCurrency = row.getLong("cashFlowCurrency");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "chartcurrencyfilter", cashFlowCurrency);

            // 获取本位币金额精度
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtPrecision",
                    new QFilter("id", QCP.equals, ((DynamicObject) this.getModel().getValue("basecurrency")).getPkValue()).toArray());
            int amtPrecision = currency.getInt("amtPrecision");

            // 赋值
            for (int i = 0; i < simulationCount; i++) {
                // The current balance does not vary by scenario, so the same gap is repeated in
                // every slot. Example: gap 5000 with unit 1000 and precision 2 gives 5.00 for each
                // scenario.
                currentBalances[i] = row.getBigDecimal("reportGapAmount").divide(unit, amtPrecision, RoundingMode.HALF_UP);
                simulationPls[i] = (row.getBigDecimal("pl" + (i + 1))).divide(unit, amtPrecision, RoundingMode.HALF_UP);
                simulationBalances[i] = (row.getBigDecimal("balance" + (i + 1))).divide(unit, amtPrecision, RoundingMode.HALF_UP);
            }

        }
        dataSet.close();
        return true;
    }

    /**
     * 构造Y轴
     */
    private void createYAxis(HistogramChart chart) {
        // Scenario names form the category axis on Y, so the bars run along the value axis on X.
        Axis yAxis = chart.createYAxis(yAxisName, AxisType.category);
        yAxis.setCategorys(categories);
        yAxis.setPosition(Position.bottom);
        yAxis.setPropValue("nameGap", "5");

        Map<String, Object> map = new HashMap<>();
        // Padding follows the top, right, bottom, left order of ECharts; the right padding shifts
        // the axis name.
        map.put("padding", new int[]{0, 55, 0, 0});
        yAxis.setPropValue("nameTextStyle", map);

        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);

        setLineColor(yAxis);
    }


    /**
     * 构造X轴
     */
    private void createXAxis(HistogramChart chart) {
        // The value axis carries the amount unit name set by queryData.
        Axis xAxis = chart.createXAxis(xAxisName, AxisType.value);
        xAxis.setPropValue("nameGap", "5");

        Map<String, Object> map = new HashMap<>();
        map.put("padding", new int[]{0, 0, 5, -45});
        xAxis.setPropValue("nameTextStyle", map);

        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        xAxis.setPropValue("splitLine", splitLine);

        setLineColor(xAxis);
    }

    /**
     * 设置数据
     */
    private void setData(HistogramChart chart) {
        // Three series are created, each holding one value per scenario in the same index order as
        // the categories.
        BarSeries barSeries1 = createBarSeries(chart, ResManager.loadKDString("当前余额", "ExRateSensitivityAnalysisCardPlugin_1", "tmc-mrm-formplugin", new Object[0]), "#20A7F0");
        barSeries1.setData(currentBalances);

        BarSeries barSeries2 = createBarSeries(chart, ResManager.loadKDString("损益", "ExRateSensitivityAnalysisCardPlugin_2", "tmc-mrm-formplugin", new Object[0]), "#45DAD1");
        barSeries2.setData(simulationPls);

        BarSeries barSeries3 = createBarSeries(chart, ResManager.loadKDString("余额", "ExRateSensitivityAnalysisCardPlugin_3", "tmc-mrm-formplugin", new Object[0]), "#A0D911");
        barSeries3.setData(simulationBalances);

        // Sends the axes and series built above to the client.
        chart.bindData(null);
    }

    private BarSeries createBarSeries(HistogramChart chart, String name, String color) {
        BarSeries barSeries = chart.createBarSeries(name);
        barSeries.setBarWidth("20px");
        barSeries.setAnimationDuration(1500);

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> itemStyle = new HashMap<>();
        // The colour is an ECharts gradient expression given as text. The path list passed to
        // addFuncPath below points at this same itemStyle/normal/color key.
        map.put("color", String.format(
                "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '%s'}, {\"offset\": 1, \"color\": '%s'}])",
                color, color));
        itemStyle.put("normal", map);
        barSeries.setPropValue("itemStyle", itemStyle);
        List<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        barSeries.addFuncPath(list);
        barSeries.setLabel(null);

        return barSeries;
    }

    /**
     * 设置轴线颜色
     */
    private void setLineColor(Axis axis) {
        // Both axes share this grey axis line.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

}
