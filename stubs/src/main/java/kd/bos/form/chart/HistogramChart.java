// Stand-in for the host platform's bar chart.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }
}
