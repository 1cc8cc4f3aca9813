/*
 * Draws a grouped bar chart of inflow, outflow and net exposure per time section for the currency
 * chosen on the bill, and opens a filtered detail list when a section's bar is clicked. Loading
 * the data, saving, and changing the org view, amount unit, orgs or currency all lead to
 * refreshChart. refreshChart reads the section titles from amtcolumntitles and calls the helper to
 * query amounts unless this request was already recorded. It then takes the arrays from the form's
 * custom parameters and builds the style, axes and series in that order. The fields categories,
 * in, out and net are filled by refreshChart and read by the chart-building methods, so those
 * methods depend on a prior successful refresh.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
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
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ExRateGapAnalysisHistogramChartPlugin extends AbstractBillPlugIn {

    /**
     * Key of the chart control; the same key is registered for clicks, looked up in refreshChart
     * and matched in click.
     */
    private static final String CHART_PROP = "histogramChart";
    /**
     * refreshChart and the new/copy callbacks toggle this placeholder panel and the chart panel so
     * that exactly one of them shows, except in ADDNEW status, where both are hidden.
     */
    private static final String EMPTY_CHART_PANEL = "emptychartpanel";
    private static final String CHART_PANEL = "chartpanel";

    /**
     * Display labels, one per section title in the same order. The x axis categories and the bar
     * width in createBarSeries both follow this list.
     */
    List<String> categories;
    /**
     * in, out and net are assigned only when the matching custom parameter is a BigDecimal[];
     * otherwise they keep the value from an earlier refresh.
     */
    private BigDecimal[] in;
    private BigDecimal[] out;
    private BigDecimal[] net;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would not receive events from the chart control.
        this.addClickListeners(CHART_PROP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill has no analysis yet, so no chart is built and the placeholder panel is shown
        // instead.
        this.getView().setVisible(false, CHART_PANEL);
        this.getView().setVisible(true, EMPTY_CHART_PANEL);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill is treated like a new one: the placeholder shows until the data is loaded
        // or saved.
        this.getView().setVisible(false, CHART_PANEL);
        this.getView().setVisible(true, EMPTY_CHART_PANEL);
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
        // Only these four fields trigger a redraw, and only once both amtunit and currency hold
        // values; changes to any other field are ignored.
        switch (propertyName) {
            case "orgview": // 点击组织视角回调组织选择
            case "amtunit":// 金额单位变更回调
            case "orgs": // 组织变更回调
            case "currency": // 缺口币种变更回调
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
        // Only the save operation rebuilds the chart; other operations leave it as it is.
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
            // In ADDNEW status both panels are hidden, unlike afterCreateNewData, which shows the
            // placeholder.
            this.getView().setVisible(false, CHART_PANEL, EMPTY_CHART_PANEL);
            return;
        }

        // 获取分析汇总的时间段
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");

        // 判断是否无法生成直方图
        if (!titleStr.contains("_")) {
            // 无法生成直方图，显示无数据图片
            this.getView().setVisible(true, EMPTY_CHART_PANEL);
            this.getView().setVisible(false, CHART_PANEL);
            return;
        }

        // 查询金额在直方图上展示
        if (!RequestContext.get().getTraceId().equals(this.getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))) {
            // The query is skipped when currentRequestTraceId already equals this request's trace
            // id; the arrays then come from whatever the custom parameters already hold.
            ExRateGapAnalysisHelper.queryAndCacheExRateGapChartData(this.getView());
        }

        String[] titles = titleStr.split("_");

        categories = new ArrayList<>(10);
        for (String title : titles) {
            // generateTitlesName turns each raw title into the label shown on the axis; click maps
            // a clicked label back to its raw title using the same call.
            categories.add(SectionCfgModel.generateTitlesName(title));
        }
        if (this.getView().getFormShowParameter().getCustomParam("inArr") instanceof BigDecimal[]) {
            in = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("inArr");

        }
        if (this.getView().getFormShowParameter().getCustomParam("outArr") instanceof BigDecimal[]) {
            out = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("outArr");
        }
        if (this.getView().getFormShowParameter().getCustomParam("arr") instanceof BigDecimal[]) {
            net = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("arr");
        }

        // 因为为了显示无数据图片，所以这里加上了数量为空的判定
        if (in == null || out == null || net == null) {
            // 无法生成直方图，显示无数据图片
            this.getView().setVisible(true, EMPTY_CHART_PANEL);
            this.getView().setVisible(false, CHART_PANEL);
            return;
        }

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency != null) {
            // 在图上添加币种
            Label singleCurrencyNumberLabel = this.getView().getControl("singleCurrencyNumber");
            // The %s placeholder receives the currency name in the current locale, so the label
            // reads as that currency's exposure.
            singleCurrencyNumberLabel.setText(ResManager.loadKDString("%s敞口", "ExRateGapAnalysisHistogramChartPlugin_3",
                    "tmc-mrm-formplugin", ((OrmLocaleValue) (currency.get("name"))).getLocaleValue()));
        }
        HistogramChart chart = this.getControl(CHART_PROP);

        // Style is applied first, then existing data is cleared, then the axes and series are
        // added, and bindData in setData sends the result.
        this.setStyle(chart);

        chart.clearData();

        this.createXAxis(chart);

        this.createYAxis(chart);

        this.setData(chart);

        // 生成直方图后，显示生成的图片
        this.getView().setVisible(true, CHART_PANEL);
        this.getView().setVisible(false, EMPTY_CHART_PANEL);
    }

    /**
     * 设置整体样式
     */
    private void setStyle(HistogramChart chart) {
        chart.setMargin(Position.left, "30px");// 左
        chart.setMargin(Position.right, "60px");// 右
        chart.setMargin(Position.top, "22px");// 顶部
        chart.setMargin(Position.bottom, "22px");// 底部

        // 设置显示图例
        chart.setShowLegend(true);
        // 设置图例显示的属性
        chart.setLegendPropValue("itemWidth", 10); // 修改图例项的标记矩形框的宽度
        chart.setLegendPropValue("itemHeight", 10);// 修改图例项的标记矩形框的高度
        // 设置图例位置
        chart.setLegendAlign(XAlign.center, YAlign.top);
        // 设置图例是否竖向排列
        chart.setLegendVertical(false);
        // 设置显示工具提示
        chart.setShowTooltip(true);
    }

    /**
     * 创建分类轴（横向）
     */
    private void createXAxis(HistogramChart chart) {
        // This builds the horizontal category axis, one tick per section title.
        Axis xAxis = chart.createXAxis("", AxisType.category);
        // Each label becomes one tick on the horizontal category axis. Element i of each data
        // array is drawn at categories.get(i), so the arrays must line up with this list.
        xAxis.setCategorys(categories);
        // 坐标轴名称与轴线之间的距离
        xAxis.setPropValue("nameGap", "5");
        Map<String, Object> axisLabel = new HashMap<>();
        // 默认是水平展示的，设置成负数则往右旋转，反之往左。
        axisLabel.put("rotate", "-15");
        // 刻度与标签的间距 控制标签距离坐标轴的距离长短
        axisLabel.put("margin", "6");
        xAxis.setPropValue("axisLabel", axisLabel);
        Map<String, Object> axisTick = new HashMap<>();
        // 间隔数
        axisTick.put("interval", 0);
        // 取消刻度线
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);
        // 设置轴线颜色
        setLineColor(xAxis);
    }

    /**
     * 创建数值轴（纵向）
     *
     * @param chart
     */
    private void createYAxis(HistogramChart chart) {
        // This builds the vertical value axis.
        Axis yAxis = chart.createYAxis("", AxisType.value);
        // 坐标轴名称与轴线之间的距离
        yAxis.setPropValue("nameGap", "5");

        // The padding array gives top, right, bottom and left; the negative left value shifts the
        // axis name leftwards.
        Map<String, Object> map = new HashMap<>();
        // 坐标轴名称的内边距
        map.put("padding", new int[]{0, 0, 5, -45});
        yAxis.setPropValue("nameTextStyle", map);

        // 取消刻度线
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        // 分割线     type: dotted 点状
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        // 设置轴线颜色
        setLineColor(yAxis);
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
        if (categories.size() <= 4) {
            // 不超过四个分类时，设置宽度
            barSeries.setBarWidth("25px");
        } else if (categories.size() <= 8) {
            barSeries.setBarWidth("20px");
        } else if (categories.size() <= 12) {
            barSeries.setBarWidth("15px");
        } else {
            barSeries.setBarWidth("10px");
        }

        // 设置柱图动画时间
        barSeries.setAnimationDuration(1500);
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> itemStyle = new HashMap<>();
        // The colour is the text of a script expression. addFuncPath below names the path
        // itemStyle.normal.color so that this text is treated as code rather than as a literal
        // colour. Both gradient stops use the same colour, so each bar appears in a single flat
        // colour.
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

        // Both axes get the same grey axis line through this shared helper.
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
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            // The drill-down filter needs the currency's primary key, so a click with no currency
            // selected does nothing.
            if (currency == null) {
                return;
            }
            // The event name is the clicked category's display label, not the raw section title.
            String section = ((ChartClickEvent) evt).getName();
            if (EmptyUtil.isEmpty(section)) {
                return;
            }
            // 获取分析汇总的时间段
            String titleStr = (String) this.getModel().getValue("amtcolumntitles");
            String[] titles = titleStr.split("_");

            categories = new ArrayList<>();
            // The code scans the raw titles for one whose generated label equals the clicked
            // label. The first match opens the detail list filtered by currency and raw section,
            // and if nothing matches, nothing opens.
            for (int i = 0; i < titles.length; i++) {
                String title = titles[i];
                if (section.equals(SectionCfgModel.generateTitlesName(title))) {
                    QFilter qFilter = new QFilter("cashFlowCurrency", "=", currency.getPkValue()).and("section", "=", title);
                    ExRateGapAnalysisHelper.showExRateGapDetailList(this.getView(), qFilter);
                    return;
                }
            }
        }
    }
}
