// Stand-in for the treasury library's line-chart plug-in base: drawChart fills the line chart from
// the hooks a plug-in overrides (axis titles, categories, one list of values per series).
package kd.tmc.fbp.formplugin.chart;

import java.util.List;

import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractLineChartEdit extends AbstractFormPlugin {
    private static final String[] COLORS = {"#5b8ff9", "#5ad8a6", "#f6bd16", "#e8684a", "#6dc8ec"};

    protected abstract String getChartCtlName();

    protected abstract String getXTitleName();

    protected abstract String getYTitleName();

    protected abstract String[] getXValue();

    /** One list of values for each series, in series order. */
    protected abstract List<Object> getSeriesValue();

    protected abstract String getSeriesTitleName(int index);

    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        series.setItemColor(color);
    }

    /** Clears the chart, sets the category x axis and the value y axis, adds one line per series and refreshes. */
    protected void drawChart() {
        PointLineChart chart = getControl(getChartCtlName());
        chart.clearData();
        chart.createXAxis(getXTitleName(), AxisType.category).setCategorys(getXValue());
        chart.createYAxis(getYTitleName(), AxisType.value);
        List<Object> values = getSeriesValue();
        for (int i = 0; i < values.size(); i++) {
            LineSeries series = chart.createSeries(getSeriesTitleName(i));
            series.setData((List<?>) values.get(i));
            initSeriesStyle(i, chart, series, COLORS[i % COLORS.length]);
        }
        chart.refresh();
    }
}
