/*
 * Draws a point-line chart of net exposure and cumulative net exposure on this bill's card. It
 * redraws when data loads, after a save, and when the org view, amount unit, orgs or currency
 * change, as long as amount unit and currency are both filled. Each redraw reads the bucket titles
 * from the "amtcolumntitles" field and the two value arrays from the form's custom params "arr"
 * and "sumArr". When the stored request trace id differs from the current one, it first calls
 * ExRateGapAnalysisHelper. It then rebuilds the style, both axes and both series from scratch.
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
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ExRateGapAnalysisPointLineCardPlugin extends AbstractBillPlugIn {

    /**
     * These fields persist between refreshes. If a later refresh finds no array in the custom
     * params, the previous netExposures and sumNetExposures are drawn again.
     */
    List<String> categories;
    BigDecimal[] netExposures;
    BigDecimal[] sumNetExposures;

    /**
     * Draws the chart once the bill's data is in the model; refreshChart returns early for a bill
     * that is still being added.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        refreshChart();
    }

    /**
     * Only the four listed fields trigger a redraw; any other property change falls through the
     * switch and does nothing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "orgview" :
            case "amtunit" :
            case "orgs" :
            case "currency" :
                // A redraw is skipped while either amount unit or currency is still empty, even if
                // the changed field was orgs or orgview.
                if(!EmptyUtil.isAnyoneEmpty(getModel().getValue("amtunit"), getModel().getValue("currency"))){
                    refreshChart();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //保存后重新刷新一次曲线图
        if ("save".equals(e.getOperateKey())) {
            refreshChart();
        }
    }

    /**
     * The early returns happen in order: new bill, titles without "_", then missing arrays. Only
     * when none of them apply are the categories rebuilt and the chart cleared and drawn.
     */
    private void refreshChart() {
        // A bill in ADDNEW status has no saved analysis to plot, so nothing is drawn and the
        // fields keep their old values.
        if (BillOperationStatus.ADDNEW == ((BillShowParameter)getView().getFormShowParameter()).getBillStatus()){
            return;
        }
        String titleStr = (String) getModel().getValue("amtcolumntitles");
        // A title string with no "_" (a single bucket or an empty string) is treated as having
        // nothing to draw.
        if(!titleStr.contains("_")){
            return;
        }

        // The helper is called only when the custom param "currentRequestTraceId" differs from the
        // current request's trace id. When they match, the "arr" and "sumArr" params are read as
        // they already stand.
        if(!RequestContext.get().getTraceId().equals(getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))){
            ExRateGapAnalysisHelper.queryAndCacheExRateGapChartData(getView());
        }

        // The instanceof checks also reject null, so a missing or wrongly typed param keeps
        // whatever array an earlier refresh stored.
        if (getView().getFormShowParameter().getCustomParam("arr") instanceof BigDecimal[]) {
            netExposures = (BigDecimal[]) getView().getFormShowParameter().getCustomParam("arr");
        }
        if (getView().getFormShowParameter().getCustomParam("sumArr") instanceof BigDecimal[]) {
            sumNetExposures = (BigDecimal[]) getView().getFormShowParameter().getCustomParam("sumArr");
        }
        if(netExposures == null || sumNetExposures == null){
            return;
        }
        // Splitting "a_b_c" gives three titles and so three x-axis categories. Each array value at
        // index i is plotted at category i, so the arrays need to follow the same bucket order.
        String[] titles = titleStr.split("_");
        categories = new ArrayList<>(10);
        for (String title : titles) {
            categories.add(SectionCfgModel.generateTitlesName(title));
        }
        PointLineChart chart =  getControl("pointLineChart");
        setStyle(chart);
        // Clears what an earlier refresh bound before the axes and series are created again, so
        // repeated refreshes start from an empty chart.
        chart.clearData();

        createXAxis(chart);
        createYAxis(chart);

        setData(chart);
    }

    /**
     * 设置图形的样式。
     */
    private void setStyle(PointLineChart chart) {
        chart.setMargin(Position.left, "30px");
        chart.setMargin(Position.right, "60px");
        chart.setMargin(Position.top, "22px");
        chart.setMargin(Position.bottom, "22px");

        // Tooltips 默认显示于鼠标停留的数据所在的数据点处
        chart.setShowTooltip(true);
        // 显示图例
        chart.setShowLegend(true);
        // 设置图例居中对齐
        chart.setLegendAlign(XAlign.center, YAlign.top);
        // 设置图例横排
        chart.setLegendVertical(false);
    }

    /**
     * 定义X轴
     */
    private void createXAxis(PointLineChart chart) {
        // The category axis takes its labels from the categories built in refreshChart, so
        // createXAxis must run after that list is filled.
        Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setCategorys(categories);
        Map<String, Object> axisTick = new HashMap<>();
        // Ticks are hidden, and an interval of 0 applies the setting to every category.
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);
        setLineColor(xAxis, "#999999");

        Map<String, Object> axisLabel = new HashMap<>();
        // 支持负数
        axisLabel.put("rotate", "-15");
        axisLabel.put("margin", "6");
        xAxis.setPropValue("axisLabel", axisLabel);
    }

    /**
     * 定义Y轴
     */
    private void createYAxis(PointLineChart chart) {
        // The value axis has no fixed range here and gets dotted light-grey grid lines plus the
        // same grey axis line as the x axis.
        Axis yAxis = chart.createYAxis("", AxisType.value);
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis, "#999999");
    }

    /**
     * 附值
     *
     */
    private void setData(PointLineChart chart) {
        // The series order sets the legend order: net exposure first in green, cumulative net
        // exposure second in orange.
        LineSeries series1 = chart.createSeries(ResManager.loadKDString("净敞口","ExRateGapAnalysisPointLineCardPlugin_0","tmc-mrm-formplugin", new Object[0]));
        series1.setItemColor("#A0D911");
        series1.setData(netExposures);

        LineSeries series2 = chart.createSeries(ResManager.loadKDString("累计净敞口","ExRateGapAnalysisPointLineCardPlugin_1","tmc-mrm-formplugin", new Object[0]));
        series2.setItemColor("#FFA940");
        series2.setData(sumNetExposures);

        // Binds the series and axes built above to the chart control; nothing reaches the page
        // until this call.
        chart.bindData(null);
    }

    /**
     * Builds the nested map {lineStyle: {color}} under the "axisLine" property; both axes share it
     * with the same grey.
     */
    private void setLineColor(Axis axis, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }
}
