/*
 * Draws the inflow, outflow and gap bars of a gap analysis bill on a histogram control, and opens
 * detail views when a bar or the sum control is clicked. Load, tab switch, save and changes to the
 * listed filter fields all lead to refreshChart, which returns early for new bills, for tabs other
 * than tabPageChart and for a title string with no underscore. refreshChart fills the shared
 * fields categories, in, out and net from the model and the form's custom params, then builds
 * style, axes and series in that order. createBarSeries reads categories, so categories must be
 * filled first. Each refresh that gets past the tab check shows either the chart panel or the
 * empty panel.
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
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

//利率分析 -> 缺口分析 ->缺口分析监控平台 ->图表tab
public class GapAnalysisHistogramChartPlugin extends AbstractBillPlugIn implements TabSelectListener {

    /**
     * Control key of the histogram; click() also compares the event source key against it to route
     * chart clicks.
     */
    private static final String CHART_PROP = "histogramChart";

    /**
     * Shown instead of CHART_PANEL when the title string has no underscore or the custom param
     * EmptyChartData is "YES".
     */
    private static final String EMPTY_CHART_PANEL = "emptychartpanel";
    private static final String CHART_PANEL = "chartpanel";
    /**
     * One display name per underscore-separated token of amtcolumntitles, rebuilt on every
     * refresh; its size also picks the bar width in createBarSeries.
     */
    List<String> categories;//x轴

    //定义y轴数据
    private BigDecimal[] in;
    /**
     * in, out and net are plotted by position against categories, so index i of each array is
     * drawn in column i.
     */
    private BigDecimal[] out;
    private BigDecimal[] net;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Tab) this.getView().getControl("tabAp")).addTabSelectListener(this);
        // Chart clicks and clicks on the control keyed sum both arrive in click().
        this.addClickListeners(CHART_PROP);
        this.addClickListeners("sum");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill has no analysed data to draw, so the chart panel starts hidden; refreshChart
        // also returns early in ADDNEW status.
        this.getView().setVisible(false, CHART_PANEL);
    }

    @Override // 复制
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        getView().setVisible(false, CHART_PANEL);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        refreshChart();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Fires for every tab switch; refreshChart itself ignores tabs other than tabPageChart.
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
                // Any of these filter fields changing redraws the chart, but only once amtunit has
                // a value.
                if (!EmptyUtil.isAnyoneEmpty(getModel().getValue("amtunit"))) {
                    refreshChart();
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the save operation triggers a redraw; other operations leave the chart as it is.
        if ("save".equals(e.getOperateKey())) {
            refreshChart();
        }
    }

    private void refreshChart() {
        if (BillOperationStatus.ADDNEW == ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus()) {
            return;
        }
        // Building is skipped unless the chart tab is current, so data loaded while another tab is
        // shown is drawn only when tabSelected fires with the chart tab selected.
        if (!"tabPageChart".equalsIgnoreCase(((Tab) this.getView().getControl("tabAp")).getCurrentTab())) {
            return;
        }
        String titleStr = (String) this.getModel().getValue("amtcolumntitles");//查询列的id
        // A title string with no underscore is treated as having nothing to chart and switches to
        // the empty panel.
        if (!titleStr.contains("_")) {
            getView().setVisible(true, EMPTY_CHART_PANEL);
            getView().setVisible(false, CHART_PANEL);
            return;
        }

        //如果不是同一个请求周期 不同的请求id
        if (!RequestContext.get().getTraceId().equals(this.getView().getFormShowParameter().getCustomParam("currentRequestTraceId"))) {
            // The query runs only when the custom param currentRequestTraceId differs from the
            // current request's trace id; when they match, the values already held in the custom
            // params are reused instead of querying again.
            GapAnalysisHelper.queryAndCacheGapChartData(this.getView());
        }

        // EmptyChartData equal to "YES" switches to the empty panel before any axes or series are
        // built.
        if ("YES".equals(this.getView().getFormShowParameter().getCustomParam("EmptyChartData"))) {
            getView().setVisible(true, EMPTY_CHART_PANEL);
            getView().setVisible(false, CHART_PANEL);
            return;
        }

        // Titles are split on underscores and each token converted to its display name; for
        // "a_b_c" the x axis gets three categories in that order.
        categories = new ArrayList<>(10);
        String[] titles = titleStr.split("_");
        for (String title : titles) {
            categories.add(SectionCfgModel.generateTitlesName(title));
        }//标题汇总

        //下面的 main 需要从 GapAnalysisHelper.queryAndCacheGapChartData 获取
        in = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("inArr");//获取流入
        out = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("outArr");//流出
        net = (BigDecimal[]) this.getView().getFormShowParameter().getCustomParam("arr");//净额

        HistogramChart chart = getControl(CHART_PROP);
        setStyle(chart);//设置图表类型
        // clearData runs before the axes and series are created so each redraw builds on an empty
        // chart.
        chart.clearData();//清空数据
        createXAxis(chart);//x轴
        createYAxis(chart);//y轴
        setData(chart);//设置数据

        this.getView().setVisible(true, CHART_PANEL);
        this.getView().setVisible(false, EMPTY_CHART_PANEL);
    }

    /**
     * Uses fixed margins with a wide 120px right side, a horizontal legend centred above the plot
     * with 10 by 10 markers, and tooltips.
     */
    private void setStyle(HistogramChart chart) {
        chart.setMargin(Position.left, "30px");//左边距
        chart.setMargin(Position.right, "120px");//右边距
        chart.setMargin(Position.top, "22px");//上边距
        chart.setMargin(Position.bottom, "22px");//下边距

        //如果多个y轴数据，则设置图例、提示框
        chart.setShowLegend(true);//显示图例
        chart.setLegendPropValue("itemWidth", 10);//项目的宽度
        chart.setLegendPropValue("itemHeight", 10);//项目的高度
        chart.setLegendAlign(XAlign.center, YAlign.top);//水平居中对齐:垂直顶部对齐
        chart.setLegendVertical(false);//水平布局
        chart.setShowTooltip(true);//显示提示框
    }

    /**
     * This builds the category x axis.
     */
    private void createXAxis(HistogramChart chart) {
        Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setCategorys(categories);//设置分类

        // Labels are tilted by -15 degrees, 6 units from the axis, and tick marks are hidden, with
        // tick interval 0.
        xAxis.setPropValue("nameGap", "5");//轴名称与轴线的距离
        Map<String, Object> axisLabel = new HashMap<>();//刻度标签
        axisLabel.put("rotate", "-15");//倾斜
        axisLabel.put("inside", false);//不绘制在轴内
        axisLabel.put("margin", "6");
        xAxis.setPropValue("axisLabel", axisLabel);
        Map<String, Object> axisTick = new HashMap<>();//坐标轴刻度
        axisTick.put("interval", 0);//不隐藏刻度间隔
        axisTick.put("show", false);//不显示刻度
        xAxis.setPropValue("axisTick", axisTick);

        setLineColor(xAxis);//设置轴线颜色、线宽
    }

    /**
     * This builds the value y axis.
     */
    private void createYAxis(HistogramChart chart) {
        //中间y轴
        Axis yAxis = chart.createYAxis("", AxisType.value);
        yAxis.setPropValue("nameGap", "5");
        Map<String, Object> map = new HashMap<>();
        // The padding array follows ECharts order top, right, bottom, left; the -45 left value
        // moves the axis name area leftwards.
        map.put("padding", new int[]{0, 0, 5, -45});
        yAxis.setPropValue("nameTextStyle", map);
        Map<String, Object> axisTick = new HashMap<>();//坐标轴刻度
        axisTick.put("show", false);//不显示刻度
        yAxis.setPropValue("axisTick", axisTick);

        // Horizontal grid lines are dotted light grey, while the axis line itself is set to mid
        // grey by setLineColor.
        Map<String, Object> splitLine = new HashMap<>();//分割线
        Map<String, Object> lineStyle = new HashMap<>();//线条风格
        lineStyle.put("type", "dotted");//虚线
        lineStyle.put("color", "#E2E2E2");//白灰色
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);

        setLineColor(yAxis);
    }

    private void setData(HistogramChart chart) {
        // Three series are added in the order inflow, outflow, gap, each with its own colour and
        // localized name; each takes its array unchanged, so the bar at index i belongs to
        // category i.
        BarSeries barSeries = createBarSeries(chart, ResManager.loadKDString("流入", "GapAnalysisHistogramChartPlugin_0", "tmc-mrm-formplugin", new Object[0]), "#20A7F0");
        barSeries.setData(in); //+ ------流入

        barSeries = createBarSeries(chart, ResManager.loadKDString("流出", "GapAnalysisHistogramChartPlugin_1", "tmc-mrm-formplugin", new Object[0]), "#45DAD1");
        barSeries.setData(out); //- ------流出

        barSeries = createBarSeries(chart, ResManager.loadKDString("缺口", "GapAnalysisHistogramChartPlugin_2", "tmc-mrm-formplugin", new Object[0]), "#A0D911");
        barSeries.setData(net); //净额 ------缺口

        chart.bindData(null);//参数不需要
    }

    /**
     * Creates one named series with a width taken from the category count, a 1500 ms animation and
     * a vertical gradient whose two stops use the same colour, so the fill looks solid.
     */
    private BarSeries createBarSeries(HistogramChart chart, String name, String color) {
        BarSeries barSeries = chart.createBarSeries(name);
        // Bar width narrows as the column count grows: up to 4 columns 25px, up to 8 20px, up to
        // 12 15px, otherwise 10px; with 6 columns each bar is 20px.
        if (categories.size() <= 4) {
            barSeries.setBarWidth("25px");//柱形宽度
        } else if (categories.size() <= 8) {
            barSeries.setBarWidth("20px");
        } else if (categories.size() <= 12) {
            barSeries.setBarWidth("15px");
        } else {
            barSeries.setBarWidth("10px");
        }

        barSeries.setAnimationDuration(1500);//设置动画时长
        //设置柱形颜色
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> itemStyle = new HashMap<>();
        //设置渐变色，参数: x0, y0, x2, y2, colorStops
        //x0,y0: 渐变色起始点的 x,y 坐标, 
        //x2,y2: 渐变色结束点的 x,y 坐标, 
        //colorStops 数组结构: [{"offset":offset1,"color":color1},{"offset":offset2,"color":color2}]
        map.put("color", String.format("new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": '%s'}, {\"offset\": 1, \"color\": '%s'}])", color, color));
        // The colour is sent as a JavaScript expression string rather than a plain colour value,
        // which is why its path is registered through addFuncPath below.
        itemStyle.put("normal", map);
        barSeries.setPropValue("itemStyle", itemStyle);

        // 因为存在设置项是方法，导致序列化到前端是方法本身，而不是方法执行的返回结果，所以拼接 funcPath，就是告诉前端
        // itemStyle -> normal -> color 这几个属性的值，调用前端对应的方法来生成
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        barSeries.addFuncPath(list);

        barSeries.setLabel(null);//清除数据标签
        return barSeries;
    }


    /**
     * Shared by both axes to draw the axis line in mid grey #999999.
     */
    private void setLineColor(Axis axis) {
        Map<String, Object> axisLineMap = new HashMap<>();//轴线
        Map<String, Object> lineStyleMap = new HashMap<>();//线条风格
        lineStyleMap.put("color", "#999999");//色块
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source key decides the branch; the chart key and sum are checked independently of
        // each other.
        String key = ((Control) evt.getSource()).getKey();
        if (CHART_PROP.equalsIgnoreCase(key)) {
            //图表点击事件
            String section = ((ChartClickEvent) evt).getName();
            // The event name is compared with the category display names; an empty name opens
            // nothing.
            if (EmptyUtil.isEmpty(section)) {
                return;
            }
            String titleStr = (String) this.getModel().getValue("amtcolumntitles");//查询列的id
            String[] titles = titleStr.split("_");
            categories = new ArrayList<>();
            // Each raw title's display name is regenerated to find the clicked one; the first
            // match opens the detail view filtered on section equal to the raw title, and a name
            // with no match opens nothing.
            for (int i = 0; i < titles.length; i++) {
                String title = titles[i];
                if (section.equals(SectionCfgModel.generateTitlesName(title))) {
                    QFilter qFilter = new QFilter("section", "=", title);
                    GapAnalysisHelper.showGapAnalysisDetail(this.getView(), qFilter);
                    break;
                }
            }
        }
        if ("sum".equalsIgnoreCase(key)) {
            // The sum control opens the same detail view with no filter.
            GapAnalysisHelper.showGapAnalysisDetail(this.getView(), null);
        }
    }


}
