/*
 * Draws a yield-curve scenario chart with two lines: the base zero-rate curve of the selected
 * yield curve, and that curve after the scenario shift. The chart is redrawn when the curve, shift
 * direction or basis-point size changes, or when the refresh toolbar item is clicked. After
 * binding it is drawn only for INTEREST_AND_CHANGE scenarios. Each redraw goes through
 * drawYieldChart into the inherited drawChart, and the protected getters here supply the axis
 * titles, x labels, series values, titles and styles. The dates from getXDateList feed both the
 * labels and the points computed by YieldCurveCreatorHelper, so labels and points line up by
 * index.
 */
package kd.tmc.mrm.formplugin.scenariosimulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.chart.AbstractLineChartEdit;
import kd.tmc.mrm.common.enums.RateChangeModeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;
import kd.tmc.mrm.common.helper.YieldCurveCreatorHelper;

/**
 * 收益曲线情景
 */
public class YieldCurveChartPlugin extends AbstractLineChartEdit {


    /**
     * Colours for series index 0 (base curve) and index 1 (shifted curve); initSeriesStyle picks
     * them by index.
     */
    public static final String COLOR_BASE_YIELD = "#3dccc0";  //基准收益曲线
    public static final String COLOR_AFTER_YIELD = "#ff854d";  //情景设置后收益曲线
    private static final Log logger = LogFactory.getLog(YieldCurveChartPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick would not receive the refreshchart item on this
        // toolbar.
        addItemClickListeners("advcontoolbarap2");//工具条
    }

    protected String getChartCtlName() {
        return "chartap";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String scenariotype = (String) getModel().getValue("scenariotype");
        // On load the chart is drawn only for this scenario type and only when a curve is chosen;
        // otherwise the chart keeps its bound state.
        if (ScenarioTypeEnum.INTEREST_AND_CHANGE.getValue().equals(scenariotype)) {
            DynamicObject yield = (DynamicObject) getModel().getValue("yieldcurve");
            if (yield != null) {
                drawYieldChart();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A change to the curve, the shift direction or the basis-point size triggers a redraw;
        // other fields are ignored here.
        switch (name) {
            case "yieldcurve":
            case "yieldcurveupordown":
            case "yieldcurvebp":
                drawYieldChart();//重绘图形
                break;
        }
    }

    /**
     * 已选收益曲线则绘制图形，否则清空图表
     */
    private void drawYieldChart() {
        DynamicObject yield = (DynamicObject) getModel().getValue("yieldcurve");
        // With a curve, drawChart is timed and its cost logged in milliseconds. Without one, the
        // chart is cleared and refreshed so that an old curve does not stay on screen after the
        // field is emptied.
        if (yield != null) {
            Date startDate = TcDateUtils.getCurrentTime();
            drawChart();
            Date endDate = TcDateUtils.getCurrentTime();
            logger.info("draw yield chart cost " + (endDate.getTime() - startDate.getTime()) + " ms");
        } else {
            PointLineChart chart = (PointLineChart) getControl("chartap");
            chart.clearData();
            chart.clearGraphic();
            chart.refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("refreshchart".equals(itemKey)) {
            drawYieldChart();//重绘图形
        }
    }

    protected String getXTitleName() {
        return ResManager.loadKDString("日期", "YieldCurveChartPlugin_0", "tmc-mrm-formplugin", new Object[0]);
    }

    protected String getYTitleName() {
        return ResManager.loadKDString("零息利率(%)", "YieldCurveChartPlugin_1", "tmc-mrm-formplugin", new Object[0]);
    }

    protected String[] getXValue() {
        List<Date> xDateList = this.getXDateList();
        String[] xValue = new String[xDateList.size()];
        for (int i = 0; i < xDateList.size(); i++) {
            // Labels are built from the same date list as the series values, so label i belongs to
            // point i.
            xValue[i] = TcDateUtils.formatString(xDateList.get(i), "yyyy-MM-dd");
        }
        return xValue;
    }

    /**
     * When a curve is loaded, the result holds the base line at index 0 and, if it can be built,
     * the shifted line at index 1. These indexes match those used by getSeriesTitleName and
     * initSeriesStyle. An empty list is returned when no curve is loaded.
     */
    protected List<Object> getSeriesValue() {
        DynamicObject yield = getyieldCurve();
        if(yield == null) {
            return new ArrayList<>(0);
        }
        Date referdate = TcDateUtils.getCurrentDate();
        DynamicObjectCollection entry_struct = yield.getDynamicObjectCollection("structentry");
        List<Date> dateList = new ArrayList<>(entry_struct.size());
        Map<Date, BigDecimal> result = new HashMap<Date, BigDecimal>(entry_struct.size());
        List<Date> xDateList = this.getXDateList();
        List allLine = new ArrayList<>(2);
        // The same dateList and result instances are passed on to chart_getOffsetY in the section
        // mode below.
        List yList = YieldCurveCreatorHelper.chart_getY(xDateList, yield, referdate, dateList, result);//基准收益曲线
        allLine.add(yList);
        String ratechangemode = (String) getModel().getValue("ratechangemode");
        // Parallel mode moves every base point by the same amount. With a base value of 4.00 and
        // 25 bp "up", the point becomes 4.25. Any direction value other than "up" subtracts.
        if(RateChangeModeEnum.PARALLEL.getValue().equals(ratechangemode)) {
            // Working on a copy leaves the base list unchanged while each shifted value replaces
            // its slot in the copy.
            ArrayList ayList = new ArrayList<>(yList);
            String yieldcurveupordown = (String) getModel().getValue("yieldcurveupordown");
            BigDecimal yieldcurvebp = (BigDecimal) getModel().getValue("yieldcurvebp");
            // This converts basis points to percentage points to match the percent y-axis. The
            // division is exact, so 25.00 becomes 0.25 and 0.5 becomes 0.005.
            yieldcurvebp = yieldcurvebp.divide(BigDecimal.valueOf(100));
            for (int i = 0; i < ayList.size(); i++) {
                BigDecimal value = (BigDecimal) yList.get(i);
                ayList.set(i, "up".equals(yieldcurveupordown) ? value.add(yieldcurvebp) : value.subtract(yieldcurvebp));
            }
            allLine.add(ayList);
        } else {
            // Section boundaries are measured from today, the date the base curve starts from.
            Date date = referdate;
            // Otherwise the shift comes from the section rows under the first parameter row only.
            // With no parameter row or no section rows, only the base line is returned.
            DynamicObjectCollection cardEntries = getModel().getEntryEntity("entryentity3");// 参数设置
            if(!cardEntries.isEmpty()) {
                DynamicObject cardEntry = cardEntries.get(0);
                DynamicObjectCollection entryentity4 = cardEntry.getDynamicObjectCollection("entryentity4");//情景设置分录
                if (entryentity4.isEmpty()) return allLine;
                // Each section gets a [start, end] date pair and a [start included, end included]
                // flag pair, which assemble fills.
                Date[][] sectionDateArray = new Date[entryentity4.size()][2];
                boolean[][] sectionBooleanArray = new boolean[entryentity4.size()][2];
                this.assemble(date, entryentity4, sectionDateArray, sectionBooleanArray);
                allLine.add(YieldCurveCreatorHelper.chart_getOffsetY(xDateList, yield, referdate, dateList, result, entryentity4, sectionDateArray, sectionBooleanArray));
            }
        }
        return allLine;
    }

    /**
     * 根据情景设置分录构建各区间的起止日期及边界是否包含标识
     */
    private void assemble(Date draftTime, DynamicObjectCollection sectionEntry, Date[][] sectionDateArray, boolean[][] sectionBooleanArray) {
        // Every row's left offset uses the unit of the first row: "m" adds months, "d" adds days
        // and any other value adds years.
        String unit = sectionEntry.get(0).getString("unit");
        // The first section always includes its start date.
        sectionBooleanArray[0][0] = true;
        for(int i = 0; i < sectionEntry.size(); i++) {
            DynamicObject row = sectionEntry.get(i);
            int x = row.getInt("left");
            Date leftDate;
            if("m".equals(unit)) {
                leftDate = TcDateUtils.getNextMonth(draftTime, x);
            } else if("d".equals(unit)) {
                leftDate = TcDateUtils.getNextDay(draftTime, x);
            } else {
                leftDate = TcDateUtils.getNextYear(draftTime, x);
            }
            // Row i's date starts section i and ends section i-1, and the last section's end stays
            // null. Its iscontains flag closes section i's end and, negated, opens section i+1's
            // start, so a shared boundary date falls in exactly one section. Example with unit
            // "m", left 0/3/6 and iscontains true/false/any: the sections are [today, +3m], (+3m,
            // +6m) and [+6m, open end).
            sectionDateArray[i][0] = leftDate;
            sectionBooleanArray[i][1] = sectionEntry.get(i).getBoolean("iscontains");
            if(i > 0) {
                sectionDateArray[i - 1][1] = leftDate;
            }
            if(i < sectionEntry.size() - 1) {
                sectionBooleanArray[i + 1][0] = !sectionEntry.get(i).getBoolean("iscontains");
            }
        }
    }

    protected String getSeriesTitleName(int i) {
        String[] seriesTitleNames = {
                ResManager.loadKDString("基准收益曲线", "YieldCurveChartPlugin_2", "tmc-mrm-formplugin", new Object[0]),
                ResManager.loadKDString("情景设置后收益曲线", "YieldCurveChartPlugin_3", "tmc-mrm-formplugin", new Object[0])};
        // Valid indexes are 0 for the base curve and 1 for the shifted curve.
        return seriesTitleNames[i];
    }

    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        String[] LineColor = {COLOR_BASE_YIELD, COLOR_AFTER_YIELD};
        chart.setMargin(Position.left, "80px");
        chart.setMargin(Position.right, "100px");
        chart.setMargin(Position.top, "50px");
        series.setAnimationDuration(2000);
        // The colour is chosen by series index, not by the color argument, so index 0 takes
        // COLOR_BASE_YIELD and index 1 takes COLOR_AFTER_YIELD.
        series.setItemColor(LineColor[index]);
        chart.setShowTooltip(true);
    }

    /**
     * 生成横轴数据，取所有券中期限最大的，起始日和结束日之间的数据
     */
    public List<Date> getXDateList() {
        DynamicObject yield = getyieldCurve();
        if(yield == null) {
            return new ArrayList<>(0);
        }
        Date referdate = TcDateUtils.getCurrentDate();//基准日期
        DynamicObjectCollection fintoolentry = yield.getDynamicObjectCollection("fintoolentry");//基准收益曲线的金融工具分录

        // 引用日期至最大期限, 以此作为生成曲线的横坐标区间
        // 计算最远的日期作为x轴的最大值
        Date maxdate = referdate;
        // Only financial-tool rows flagged for curve building extend the axis. The farthest term
        // date from today becomes maxdate, which stays at today if no row is flagged.
        for(int i = 0; i < fintoolentry.size(); i++) {
            String term = fintoolentry.get(i).getString("term_fin");
            if(fintoolentry.get(i).getBoolean("isforcurve_fin")) { //用于生成收益曲线
                Date termDate = TermUtils.getDateByTerm(term, referdate);
                if(termDate.after(maxdate)) {
                    maxdate = termDate;
                }
            }
        }
        String betweenTerm = "1d";// x轴点之间差几天
        // Past a two-year horizon the step is "1m"; otherwise points are daily, which gives one
        // point per day for short curves.
        if(maxdate.after(TermUtils.getDateByTerm("2y", referdate))) { // 2年作为一个阀值 当收益曲线的有效日期大于2年，则设置1个月为图示中的间隔长度
            betweenTerm = "1m";
        }
        // The axis runs one year past the farthest term. Example: a 5y maximum gives the step "1m"
        // and points from one step after today up to, but not including, today+6y. The end date
        // itself is then appended, so the last point is always enddate.
        Date enddate = TermUtils.getDateByTerm("1y",maxdate);
        List<Date> xList = new ArrayList<>(fintoolentry.size());
        Date point = referdate;
        //按间隔依次生成X轴各点，直至结束日期
        point = TermUtils.getDateByTerm(betweenTerm, point);
        while (point.before(enddate)) {
            xList.add(point);
            point = TermUtils.getDateByTerm(betweenTerm, point);
        }
        xList.add(enddate);
        return xList;
    }

    private DynamicObject getyieldCurve(){
        // The bound value is reloaded in full as md_yieldline and its structure entries are
        // generated before use, so both the axis and the series work from the generated structure.
        // Null is returned when no curve is set or the load finds nothing.
        DynamicObject yield = (DynamicObject) getModel().getValue("yieldcurve");
        if(yield != null) {
            DynamicObject yieldline = TmcDataServiceHelper.loadSingle(yield.getPkValue(), "md_yieldline");
            if(yieldline != null) {
                YieldCurveCreatorHelper.generateStructEntry(yieldline);
                return yieldline;
            }
        }
        return null;
    }
}
