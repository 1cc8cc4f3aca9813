// Stand-in for the host platform's line chart.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }
}
