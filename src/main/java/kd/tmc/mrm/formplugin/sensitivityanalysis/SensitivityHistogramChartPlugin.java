/*
 * Draws the sensitivity-analysis report as a bar chart of interest amounts per simulated scenario.
 * refreshChart is the single entry point, triggered by load, tab switch, filter changes and save.
 * It hides the panels unless a saved bill is on the chart tab with data to show. It then picks one
 * of two chart controls from the stored scenario type. queryData fills four parallel list fields,
 * which the axis and series builders read afterwards, so it must run first. Clicking a bar or the
 * view button opens the detail list through SensitivityAnalysisHelper, filtered by the clicked
 * scenario number or unfiltered.
 */
package kd.tmc.mrm.formplugin.sensitivityanalysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.SensitivityAnalysisHelper;

/**
 * @description: 敏感性分析报告柱形图
 */
public class SensitivityHistogramChartPlugin extends AbstractBillPlugIn implements TabSelectListener {
    /**
     * Keys of the two chart controls; refreshChart makes exactly one of them visible, depending on
     * scenario type.
     */
    private static final String CHART_PROP = "chart";
    private static final String INTEREST_CHANGE_CHART_PROP = "interestchangechart";
    /**
     * categories, before, after and changed are parallel lists: index i holds one scenario's
     * number and its three summed amounts. They are rebuilt on each query that finds data.
     */
    List<String> categories;
    private List<BigDecimal> before;
    private List<BigDecimal> after;
    private List<BigDecimal> changed;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Tab) getView().getControl("tabAp")).addTabSelectListener(this);
        // Click listeners cover both charts and the "view" control; click tells them apart by
        // control key.
        addClickListeners(CHART_PROP, INTEREST_CHANGE_CHART_PROP, "view");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill has no saved results, so the button and chart panels start hidden.
        getView().setVisible(Boolean.FALSE, "btnpanel", "chartpanel");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getView().setVisible(Boolean.FALSE, "btnpanel", "chartpanel");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loading a saved bill is the first point where the chart can be drawn.
        refreshChart();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Every tab switch refreshes; refreshChart itself hides the panels when the chart tab is
        // not the current one.
        refreshChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "orgview":
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgs":
            case "subjecttypefilter":
                // These filter fields redraw the chart only once an amount unit is set; until
                // then, changing them leaves the chart as it is.
                if (EmptyUtil.isNoEmpty(getModel().getValue("amtunit"))) {
                    refreshChart();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A save may change the stored results, so the chart is redrawn from the database.
        if ("save".equals(e.getOperateKey())) {
            refreshChart();
        }
    }

    private void refreshChart() {
        // Either an unsaved new bill or a tab other than "tabpagechart" ends here with the panels
        // hidden.
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) getView().getFormShowParameter()).getBillStatus()
                || !"tabpagechart".equalsIgnoreCase(((Tab) getView().getControl("tabAp")).getCurrentTab())) {
            getView().setVisible(Boolean.FALSE, "btnpanel", "chartpanel");
            return;
        }
        // When reporttitiles holds a value, the chart is not drawn and the panels are hidden.
        if (EmptyUtil.isNoEmpty(getModel().getValue("reporttitiles"))) {
            getView().setVisible(Boolean.FALSE, "btnpanel", "chartpanel");
            return;
        }
        /**查询场景类型**/
        DynamicObject dbObj = QueryServiceHelper.queryOne(getModel().getDataEntityType().getName(), "scenariotype",
                new QFilter("id", "=", getModel().getDataEntity().getPkValue()).toArray());
        //场景类型为仅计算利息金额变动
        boolean isOnlyCalcInterestChange = ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(dbObj.get("scenariotype"));

        // Besides reporting emptiness, this call fills the list fields that the axis and series
        // steps below read.
        boolean hasData = queryData();
        if (!hasData) {
            getView().setVisible(Boolean.FALSE, "btnpanel", "chartpanel");
            return;
        }
        getView().setVisible(Boolean.TRUE, "btnpanel", "chartpanel");
        HistogramChart chart;
        /**若场景类型为仅计算利息金额变动，展示标签为“利息变动值”；否则展示标签为 “变动前利息收支”、“变动后利息收支”、“利息变动值”**/
        if (isOnlyCalcInterestChange) {
            chart = getControl(INTEREST_CHANGE_CHART_PROP);
            getView().setVisible(Boolean.TRUE, INTEREST_CHANGE_CHART_PROP);
            getView().setVisible(Boolean.FALSE, CHART_PROP);
        } else {
            chart = getControl(CHART_PROP);
            getView().setVisible(Boolean.TRUE, CHART_PROP);
            getView().setVisible(Boolean.FALSE, INTEREST_CHANGE_CHART_PROP);
        }
        // Clears the previous content before the axes and series are created again for the new
        // query result.
        chart.clearData();
        setStyle(chart);
        // The category (x) axis reads categories, so it must run after queryData.
        createXAxis(chart);
        createYAxis(chart);
        setData(chart, isOnlyCalcInterestChange);
    }

    private void setStyle(HistogramChart chart) {
        chart.setMargin(Position.left, "30px");
        chart.setMargin(Position.right, "30px");
        chart.setMargin(Position.top, "50px");
        chart.setMargin(Position.bottom, "22px");

        chart.setShowLegend(true);
        chart.setLegendPropValue("itemWidth", 10);
        chart.setLegendPropValue("itemHeight", 10);
        chart.setLegendAlign(XAlign.center, YAlign.top);
        chart.setLegendVertical(false);
        chart.setShowTooltip(true);
    }

    /**
     * The amount unit is a divisor parsed from the field, defaulting to 1. With "10000", a change
     * of 25000000 plots as 2500. Each amount is divided before grouping, so every bar is a sum of
     * already scaled values. Returns false on an empty result, leaving the list fields as they
     * were.
     */
    private boolean queryData() {
        String appId = getView().getFormShowParameter().getServiceAppId();
        BigDecimal amtUnit = EmptyUtil.isNoEmpty(getView().getModel().getValue("amtunit")) ?
                new BigDecimal((String) getView().getModel().getValue("amtunit"))
                : BigDecimal.ONE;
        DynamicObject orgView = (DynamicObject) getView().getModel().getValue("orgview");
        DynamicObjectCollection orgCol = (DynamicObjectCollection) getView().getModel().getValue("orgs");
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol,
                ((MulBasedataProp) ((MulBasedataEdit) getView().getControl("orgs")).getProperty()).getOrgFunc(),
                appId, "mrm_sensitivity");

        /**获取参考利率**/
        MulBasedataDynamicObjectCollection referenceRateCol = (MulBasedataDynamicObjectCollection) getView().getModel().getValue("referencerate");
        // Each multi-select row carries the chosen base data under "fBaseDataId"; only its id is
        // collected.
        Set<Long> referenceRateIdSet = referenceRateCol.stream().map(o -> (o.getDynamicObject("fBaseDataId").getLong("id"))).collect(Collectors.toSet());

        /**获取查询币种**/
        MulBasedataDynamicObjectCollection currencyCol = (MulBasedataDynamicObjectCollection) getView().getModel().getValue("currency");
        Set<Long> currencyIdSet = currencyCol.stream().map(o -> (o.getDynamicObject("fBaseDataId").getLong("id"))).collect(Collectors.toSet());

        // Results are tied to this analysis bill, and sectionIndex must be below the bill's entry
        // row count so only sections still configured are counted.
        QFilter qFilter = new QFilter("sensitivityanalysis", "=", getView().getModel().getValue("id"));
        //段配置数一样
        qFilter.and("sectionIndex", "<",getView().getModel().getEntryEntity("entryentity").size());
        //业务数据类型
        String subjectTypeFilter = (String) getModel().getValue("subjectTypeFilter");
        // Empty reference-rate or currency selections add no condition, so they mean "all". A null
        // org id list likewise skips the org filter.
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryEntity.draftData.referenceRate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryEntity.entryCurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("entryEntity.draftData.org", "in", orgIds);
        }
        // Detail rows with zero change are excluded from every bar.
        qFilter.and("entryEntity.changeAmt", "!=", 0);
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapQingAnalysisDataPlugin", "mrm_sens_analysis_detail",
                String.join(",", (new String[]{"subjectType", "sectionIndex", "scenarioSimulationF7.number as scenario",
                "entryEntity.beforeAmount as beforeAmount",
                "entryEntity.afterAmount as afterAmount",
                "entryEntity.changeAmt as changeAmt"})), qFilter.toArray(), null);
        // The subject-type filter is applied to the in-memory DataSet after the query, not in the
        // QFilter.
        if (EmptyUtil.isNoEmpty(subjectTypeFilter)) {
            dataSet = dataSet.filter(String.format("subjectType = '%s'", subjectTypeFilter));
        }
        if (dataSet.isEmpty()) {
            dataSet.close();
            return false;
        }
        dataSet = dataSet.updateField("beforeAmount", "beforeAmount/" + amtUnit)
                .updateField("afterAmount", "afterAmount/" + amtUnit)
                .updateField("changeAmt", "changeAmt/" + amtUnit);
        //根据 情景模拟f7字段 进行合并
        dataSet = dataSet.groupBy(new String[]{"scenario"}).sum("beforeAmount").sum("afterAmount").sum("changeAmt").finish();
        // Fresh lists each time, so bars from an earlier query never carry over.
        categories = new ArrayList<>(10);
        before = new ArrayList<>(10);
        after = new ArrayList<>(10);
        changed = new ArrayList<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            categories.add(row.getString("scenario"));
            before.add(row.getBigDecimal("beforeAmount"));
            after.add(row.getBigDecimal("afterAmount"));
            changed.add(row.getBigDecimal("changeAmt"));
        }
        // Closes the DataSet once every row has been copied into the lists.
        dataSet.close();
        return true;
    }

    private void createXAxis(HistogramChart chart) {
        Axis xAxis = chart.createXAxis("", AxisType.category);
        // Categories come from queryData, so this axis must be built after it.
        xAxis.setCategorys(categories);
        // 距离坐标轴末端的距离
        xAxis.setPropValue("nameGap", "5");
        Map<String, Object> axisTick = new HashMap<>();
        // Interval 0 places a tick at every category.
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);
        setLineColor(xAxis);
    }

    private void createYAxis(HistogramChart chart) {
        Axis yAxis = chart.createYAxis("", AxisType.value);
        // 距离坐标轴末端的距离
        yAxis.setPropValue("nameGap", "5");
        Map<String, Object> map = new HashMap<>();
        // Padding on the value axis name text shifts it relative to the axis.
        map.put("padding", new int[]{0, 0, 5, -45});
        yAxis.setPropValue("nameTextStyle", map);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis);
    }

    /**
     * Series are added in display order; each data array lines up by index with the x-axis
     * categories. bindData(null) pushes the finished chart to the client.
     */
    private void setData(HistogramChart chart, boolean isOnlyCalcInterestChange) {
        //若不是仅计算利息变动，则增加变动前、变动后数据
        if (!isOnlyCalcInterestChange) {
            BarSeries barSeries1 = createBarSeries(chart, ResManager.loadKDString("变动前利息收支", "SensitivityHistogramChartPlugin_0", "tmc-mrm-formplugin"), "#20A7F0");
            barSeries1.setData(before.toArray(new BigDecimal[0]));
            BarSeries barSeries2 = createBarSeries(chart, ResManager.loadKDString("变动后利息收支", "SensitivityHistogramChartPlugin_1", "tmc-mrm-formplugin"), "#45DAD1");
            barSeries2.setData(after.toArray(new BigDecimal[0]));
        }
        BarSeries barSeries3 = createBarSeries(chart, ResManager.loadKDString("利息变动值", "SensitivityHistogramChartPlugin_2", "tmc-mrm-formplugin"), "#A0D911");
        barSeries3.setData(changed.toArray(new BigDecimal[0]));
        chart.bindData(null);
    }

    private BarSeries createBarSeries(HistogramChart chart, String name, String color) {
        BarSeries barSeries = chart.createBarSeries(name);
        barSeries.setBarWidth("25px");
        barSeries.setAnimationDuration(1500);

        Map<String, Object> map = new HashMap<>();
        Map<String, Object> itemStyle = new HashMap<>();
        // The color is a JavaScript gradient expression with the same color at both stops.
        // addFuncPath registers the itemStyle.normal.color path so that string is treated as
        // script rather than literal text.
        map.put("color", String.format("new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '%s'}, {\"offset\": 1, \"color\": '%s'}])", color, color));
        itemStyle.put("normal", map);
        barSeries.setPropValue("itemStyle", itemStyle);
        List<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        barSeries.addFuncPath(list);
        // 不显示柱形数值
        barSeries.setLabel(null);
        return barSeries;
    }

    private void setLineColor(Axis axis) {
        // Shared grey axis-line style for both axes.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (CHART_PROP.equalsIgnoreCase(key) || INTEREST_CHANGE_CHART_PROP.equalsIgnoreCase(key)) {
            // For a bar click the event name is the category label, which is the scenario number
            // used as the detail-list filter. An empty name ends the handling without opening
            // anything.
            String scenario = ((ChartClickEvent) evt).getName();
            if (EmptyUtil.isEmpty(scenario)) {
                return;
            }
            QFilter qFilter = new QFilter("scenarioSimulationF7.number", "=", scenario);
            SensitivityAnalysisHelper.showExRateGapDetailList(getView(), qFilter);
        }
        if ("view".equalsIgnoreCase(key)) {
            // The view button opens the detail list with no extra scenario filter.
            SensitivityAnalysisHelper.showExRateGapDetailList(getView(), null);
        }
    }
}
