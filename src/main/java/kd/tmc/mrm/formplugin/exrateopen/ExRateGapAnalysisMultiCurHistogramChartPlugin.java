/*
 * Draws inflow, outflow and net exposure as horizontal bars with one row per currency, and opens a
 * detail list when a row is clicked. Loading the data, saving, and changing the org view, amount
 * unit or orgs lead to refreshChart. refreshChart takes the currency list and the three amount
 * arrays from the form's custom parameters, calling the helper first unless this request's trace
 * id is already recorded. Unlike the section chart, it switches no panels: when data is incomplete
 * it returns and leaves the chart as it was. A click on the "other" row filters the details to
 * every currency not listed on the chart.
 */
package kd.tmc.mrm.formplugin.exrateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;

public class ExRateGapAnalysisMultiCurHistogramChartPlugin extends AbstractBillPlugIn {

    /**
     * This chart uses its own control key, so it and the per-section chart can register and
     * receive clicks separately.
     */
    private static final String CHART_PROP = "histogramChart2";

    /**
     * Currency numbers taken from the currencyNumbers parameter; they become the y axis rows and
     * also feed the "not in" filter used by click.
     */
    List<String> categories;
    private BigDecimal[] in;
    private BigDecimal[] out;
    private BigDecimal[] net;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the chart so that clicks on a currency row reach click.
        this.addClickListeners(CHART_PROP);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 加载页面数据后，刷新直方图
        this.refreshChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // The currency field is not one of these cases, yet a redraw still requires a currency
            // value alongside amtunit.
            case "orgview": // 点击组织视角回调组织选择
            case "amtunit":// 金额单位变更回调
            case "orgs": // 组织变更回调
                // 缺口币种，金额单位不为空时，刷新直方图
                if (!EmptyUtil.isAnyoneEmpty(this.getModel().getValue("amtunit"), this.getModel().getValue("currency"))) {
                    this.refreshChart();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey())) {
            // 单据保存后，重新生成直方图数据
            this.refreshChart();
        }
    }

    /**
     * 生成直方图数据
     */
    private void refreshChart() {

        // 设置初始参数，仅单据视图生成数据
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
            // In ADDNEW status this method returns before touching the chart, which keeps whatever
            // the form shows.
            return;
        }

        // 获取分析汇总的时间段
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");

        // 判断是否无法生成直方图
        if (!titleStr.contains("_")) {
            return;
        }

        // 查询金额在直方图上展示
        if (!RequestContext.get().getTraceId().equals(this.getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))) {
            // The query is skipped when currentRequestTraceId already equals this request's trace
            // id, and the custom parameters are then read as they are.
            ExRateGapAnalysisHelper.queryAndCacheExRateGapChartData(this.getView());
        }

        // The list is cast without checking its element type; the elements are later used as axis
        // labels and as values in a query filter.
        if (this.getView().getFormShowParameter().getCustomParam("currencyNumbers") instanceof List){
            categories = (List<String>) this.getView().getFormShowParameter().getCustomParam("currencyNumbers");
        }

        // Any of these fields keeps its earlier value when its parameter is not a BigDecimal[].
        if (this.getView().getFormShowParameter().getCustomParam("MultiCurInArr") instanceof BigDecimal[]) {
            in = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("MultiCurInArr");

        }
        if (this.getView().getFormShowParameter().getCustomParam("MultiCurOutArr") instanceof BigDecimal[]) {
            out = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("MultiCurOutArr");
        }
        if (this.getView().getFormShowParameter().getCustomParam("MultiCurArr") instanceof BigDecimal[]) {
            net = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("MultiCurArr");
        }

        // 数据不全时不生成直方图
        if (categories == null || in == null || out == null || net == null) {
            return;
        }

        HistogramChart chart = this.getControl(CHART_PROP);

        this.setStyle(chart);

        chart.clearData();

        // The category axis is the y axis and the value axis is the x axis, so bars run
        // horizontally. Element i of each array belongs to categories.get(i).
        this.createYAxis(chart);

        this.createXAxis(chart);

        this.setData(chart);
    }

    /**
     * 设置整体样式
     */
    private void setStyle(HistogramChart chart) {
        chart.setMargin(Position.left, "30px");// 左
        chart.setMargin(Position.right, "120px");// 右
        chart.setMargin(Position.top, "30px");// 顶部
        chart.setMargin(Position.bottom, "30px");// 底部
        // 设置显示图例
        chart.setShowLegend(true);
        // 设置图例显示的属性
        chart.setLegendPropValue("itemWidth", 10); // 修改图例项的标记矩形框的宽度
        chart.setLegendPropValue("itemHeight", 10);// 修改图例项的标记矩形框的高度
        // 设置图例是否竖向排列
        chart.setLegendVertical(false);
        // 设置图例位置
        chart.setLegendAlign(XAlign.center, YAlign.top);
        // 设置显示工具提示
        chart.setShowTooltip(true);
    }

    /**
     * 创建Y轴
     */
    private void createYAxis(HistogramChart chart) {
        Axis yAxis = chart.createYAxis("", AxisType.category);
        yAxis.setCategorys(categories);
        // The padding below gives top, right, bottom and left; the right value of 55 moves the
        // axis name away from the currency labels.
        yAxis.setPosition(Position.bottom);
        // 坐标轴名称与轴线之间的距离
        yAxis.setPropValue("nameGap", "5");
        Map<String, Object> map = new HashMap<>();
        // 坐标轴名称的内边距
        map.put("padding", new int[]{0,55,0,0});
        yAxis.setPropValue("nameTextStyle", map);
        // 间隔数
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        // 取消刻度线
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        // 设置轴线颜色
        setLineColor(yAxis);
    }

    /**
     * 创建X轴
     *
     * @param chart
     */
    private void createXAxis(HistogramChart chart) {
        // The amounts run along the horizontal value axis, with dotted grid lines drawn at each
        // value step.
        Axis xAxis = chart.createXAxis("", AxisType.value);
        // 坐标轴名称与轴线之间的距离
        xAxis.setPropValue("nameGap", "5");
        Map<String, Object> map = new HashMap<>();
        // 坐标轴名称的内边距
        map.put("padding", new int[]{0, 0, 5, -45});
        xAxis.setPropValue("nameTextStyle", map);
        // 取消刻度线
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);
        // 分割线     type: dotted 点状
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        xAxis.setPropValue("splitLine", splitLine);
        // 设置轴线颜色
        setLineColor(xAxis);
        // 旋转
        Map<String, Object> axisLabel = new HashMap<>();
        // 默认是水平展示的，设置成负数则往右旋转，反之往左。
        axisLabel.put("rotate", "-15");
        // The value labels are tilted by 15 degrees and placed outside the plotting area.
        axisLabel.put("inside", false);
        // 刻度与标签的间距 控制标签距离坐标轴的距离长短
        axisLabel.put("margin", "6");
        xAxis.setPropValue("axisLabel", axisLabel);
    }

    private void setData(HistogramChart chart) {
        //图表系列柱形
        BarSeries inSeries = createBarSeries(chart, ResManager.loadKDString("流入", "ExRateGapAnalysisHistogramChartPlugin_0", "tmc-mrm-formplugin"), "#20A7F0");
        inSeries.setData(in);
        BarSeries outSeries = createBarSeries(chart, ResManager.loadKDString("流出", "ExRateGapAnalysisHistogramChartPlugin_1", "tmc-mrm-formplugin"), "#45DAD1");
        outSeries.setData(out);
        BarSeries netSeries = createBarSeries(chart, ResManager.loadKDString("净敞口", "ExRateGapAnalysisHistogramChartPlugin_2", "tmc-mrm-formplugin"), "#A0D911");
        netSeries.setData(net);
        // 绑定数据
        chart.bindData(null);
    }

    /**
     * 设置柱子属性
     */
    private BarSeries createBarSeries(HistogramChart chart, String name, String color) {
        // 图表系列柱形
        BarSeries barSeries = chart.createBarSeries(name);
        // 设置柱体宽度，根据数据项数量自动调整。
        if (categories.size() <= 2) {
            // 不超过两个币种时，设置宽度
            barSeries.setBarWidth("15px");
        } else {
            barSeries.setBarWidth("10px");
        }

        // 设置柱图动画时间
        barSeries.setAnimationDuration(1500);
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> itemStyle = new HashMap<>();
        // The colour text is a script expression marked as code through addFuncPath; its identical
        // stops give each bar a flat colour.
        map.put("color", String.format("new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '%s'}, {\"offset\": 1, \"color\": '%s'}])", color, color));
        itemStyle.put("normal", map);
        barSeries.setPropValue("itemStyle", itemStyle);
        List<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        barSeries.addFuncPath(list);
        //系列标签是否可见
        barSeries.setLabel(null);

        return barSeries;
    }

    /**
     * 设置坐标系轴线颜色
     */
    private void setLineColor(Axis axis) {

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

        if (CHART_PROP.equalsIgnoreCase(key)) {
            // 敞口图下钻查询
            String currencyNumber = ((ChartClickEvent) evt).getName();
            // The event name is the clicked row's currency number, or the localized label for
            // other.
            if (EmptyUtil.isNoEmpty(currencyNumber)) {
                QFilter qFilter;
                // The label is loaded with the same key and resource as the "other" row, so an
                // equal name means the "other" row was clicked.
                String other = ResManager.loadKDString("其他", "ExRateGapMultiCurHistogramQingAnalysisPlugin_7", "tmc-mrm-report");
                if (currencyNumber.equals(other)) {
                    // Ensures currencyNumbers is filled for this request before the list is used
                    // to build the exclusion filter.
                    if (!RequestContext.get().getTraceId().equals(this.getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))) {
                        ExRateGapAnalysisHelper.queryAndCacheExRateGapChartData(this.getView());
                    }
                    categories = (List<String>) this.getView().getFormShowParameter().getCustomParam("currencyNumbers");
                    // Selects the rows of every currency absent from the chart's list. For
                    // example, a list of USD and EUR shows the flows of all other currencies.
                    qFilter = new QFilter("cashFlowCurrency.number", "not in", categories);
                } else {
                    // A named row filters the details to that single currency number.
                    qFilter = new QFilter("cashFlowCurrency.number", "=", currencyNumber);
                }

                ExRateGapAnalysisHelper.showExRateGapDetailList(this.getView(), qFilter);
            }
        }
    }

}
