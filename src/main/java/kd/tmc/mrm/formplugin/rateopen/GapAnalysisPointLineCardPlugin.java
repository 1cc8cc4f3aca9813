/*
 * Draws the per-column gap and the cumulative gap as two lines on the pointLineChart control. The
 * same events as the histogram plugin (load, tab switch, save, filter field changes) call
 * refreshChart, which applies the same early exits and trace-id check, then fills categories, gaps
 * and sumGaps and builds style, axes and series in that order. No panels are shown or hidden here,
 * so an early return leaves the chart with whatever it last drew.
 */
package kd.tmc.mrm.formplugin.rateopen;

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
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

//利率分析 -> 缺口分析 ->缺口分析监控平台 ->累计缺口图表
public class GapAnalysisPointLineCardPlugin extends AbstractBillPlugIn implements TabSelectListener {

    /**
     * Display names of the underscore-separated column titles, rebuilt on each refresh.
     */
    private List<String> categories;
    private BigDecimal[] gaps;//定义y轴数据：缺口值
    /**
     * Read from the custom param sumArr; gaps comes from arr, the same key the histogram plugin
     * uses for its gap bars.
     */
    private BigDecimal[] sumGaps;//累计缺口数据
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Tab) this.getView().getControl("tabAp")).addTabSelectListener(this);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        refreshChart();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Called on every tab switch; refreshChart returns unless tabPageChart is current.
        refreshChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "amtunit":
            case "currency":
            case "referencerate":
            case "orgview":
            case "orgs":
            case "iscalcbalance_ext":
            case "subjects":
                // Filter field changes redraw only once amtunit holds a value.
                if (!EmptyUtil.isAnyoneEmpty(getModel().getValue("amtunit"))) {
                    refreshChart();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey())) {
            refreshChart();
        }
    }

    private void refreshChart() {
        // Bills in ADDNEW status are never charted.
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
            return;
        }
        if (!"tabPageChart".equalsIgnoreCase(((Tab) this.getView().getControl("tabAp")).getCurrentTab())) {
            return;
        }
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");//查询列的id
        // A title string without an underscore returns without touching the chart, whereas the
        // histogram plugin shows its empty panel in this case.
        if (!titleStr.contains("_")) {
            return;
        }

        //如果不是同一个请求周期 不同的请求id
        if (!RequestContext.get().getTraceId().equals(this.getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))) {
            // The query runs only when currentRequestTraceId differs from this request's trace id;
            // otherwise the arrays already in the custom params are reused.
            GapAnalysisHelper.queryAndCacheGapChartData(this.getView());
        }

        // With EmptyChartData "YES" the method returns before clearData, so the lines drawn last
        // time remain.
        if ("YES".equals(this.getView().getFormShowParameter().getCustomParam("EmptyChartData"))) {
            return;
        }

        // For titles "a_b" the x axis gets the display names of a and b, matching positions 0 and
        // 1 of gaps and sumGaps.
        categories = new ArrayList<>(10);
        String[] titles = titleStr.split("_");
        for (String title : titles) {
            categories.add(SectionCfgModel.generateTitlesName(title));
        }

        gaps = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("arr");//缺口
        sumGaps = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("sumArr");//累计缺口

        PointLineChart chart = getControl("pointLineChart");
        setStyle(chart);
        // clearData runs before axes and series are added so each redraw starts from an empty
        // chart.
        chart.clearData();
        createXAxis(chart);
        createYAxis(chart);
        setData(chart);
    }

    /**
     * Same margins and legend placement as the histogram, without the custom legend marker size.
     */
    private void setStyle(PointLineChart chart) {
        chart.setMargin(Position.left, "30px");//左边距
        chart.setMargin(Position.right, "120px");//右边距
        chart.setMargin(Position.top, "22px");//上边距
        chart.setMargin(Position.bottom, "22px");//下边距

        chart.setShowTooltip(true);//显示提示框
        //显示图例
        chart.setShowLegend(true);
        chart.setLegendAlign(XAlign.center, YAlign.top);//水平居中对齐:垂直顶部对齐
        chart.setLegendVertical(false);//水平布局
    }

    private void createXAxis(PointLineChart chart) {
        Axis xAxis = chart.createXAxis("", AxisType.category);
        // Categories must stay aligned with gaps and sumGaps by position.
        xAxis.setCategorys(categories);

        Map<String, Object> axisTick = new HashMap<>();//坐标轴刻度
        axisTick.put("interval", 0);//不隐藏刻度间隔
        axisTick.put("show", false);//不显示刻度
        xAxis.setPropValue("axisTick", axisTick);
        setLineColor(xAxis, "#999999");//设置轴线颜色

        Map<String, Object> axisLabel = new HashMap<>();//刻度标签
        // Labels tilt by -15 degrees and sit 6 units from the axis.
        axisLabel.put("rotate", "-15");//倾斜
        axisLabel.put("margin", "6");
        xAxis.setPropValue("axisLabel", axisLabel);
    }

    private void createYAxis(PointLineChart chart) {
        // Dotted light-grey grid lines across the value axis, with the axis line in mid grey.
        Axis yAxis = chart.createYAxis("", AxisType.value);
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis, "#999999");
    }

    private void setData(PointLineChart chart) {

        //gaps sumGaps 是主数据（缺口，累计缺口）
        LineSeries lineSeries1 = chart.createSeries(ResManager.loadKDString("缺口", "GapAnalysisPointLineCardPlugin_0", "tmc-mrm-formplugin", new Object[0]));
        // The gap line is green and the cumulative gap orange; both arrays are passed unchanged,
        // so index i is plotted against category i.
        lineSeries1.setItemColor("#A0D911");
        lineSeries1.setData(gaps);
        LineSeries lineSeries2 = chart.createSeries(ResManager.loadKDString("累计缺口", "GapAnalysisPointLineCardPlugin_1", "tmc-mrm-formplugin", new Object[0]));
        lineSeries2.setItemColor("#FFA940");
        lineSeries2.setData(sumGaps);
        // bindData is called last, after both axes and both series exist.
        chart.bindData(null);
    }

    /**
     * Takes the colour as a parameter, unlike the histogram version which fixes it; both callers
     * here pass #999999.
     */
    private void setLineColor(Axis axis, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();//轴线
        Map<String, Object> lineStyleMap = new HashMap<>();//线条风格
        lineStyleMap.put("color", color);//色块
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }
}
