// Stand-in for the host platform's bar series.
package kd.bos.form.chart;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name);
    }

    public void setBarWidth(String width) {
        setPropValue("barWidth", width);
    }
}
