// Stand-in for the host platform's chart control: axes and series that the plug-ins fill, kept
// so that the runner can print them, and clicks on a bar or point.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();
    private boolean bound;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    public void setShowLegend(boolean show) {
        props.put("showLegend", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legendAlign", x + "," + y);
    }

    public void setLegendVertical(boolean vertical) {
        props.put("legendVertical", vertical);
    }

    public void setShowTooltip(boolean show) {
        props.put("showTooltip", show);
    }

    public void setLegendPropValue(String key, Object value) {
        props.put("legend." + key, value);
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
        bound = false;
    }

    public void clearGraphic() {
        clearData();
    }

    /**
     * This stub ignores the context and sends nothing to a page; it only marks the chart as bound
     * so that describe prints it, whereas the platform's chart sends its axes and series to the
     * client to be drawn.
     */
    public void bindData(Object context) {
        bound = true;
    }

    /**
     * Like bindData, this stub only sets the bound flag and does not redraw anything on a client
     * page, unlike the platform's chart, which pushes the change to the client.
     */
    public void refresh() {
        bound = true;
    }

    public List<Series> getSeries() {
        return series;
    }

    /** A user's click on a bar or point: the click listeners hear a ChartClickEvent. */
    public void fireChartClick(String seriesName, String category) {
        Object value = null;
        for (Series s : series) {
            if (s.getName().equals(seriesName)) {
                int i = categories().indexOf(category);
                value = i >= 0 && i < s.getData().size() ? s.getData().get(i) : null;
            }
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new ChartClickEvent(this, seriesName, category, value));
        }
    }

    /** The categories of the category axis. */
    public List<String> categories() {
        for (Axis a : xAxes) {
            if (a.getType() == AxisType.category) {
                return a.getCategorys();
            }
        }
        for (Axis a : yAxes) {
            if (a.getType() == AxisType.category) {
                return a.getCategorys();
            }
        }
        return new ArrayList<>();
    }

    @Override
    public String describe() {
        if (!bound && series.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("categories=" + categories());
        for (Series s : series) {
            sb.append(" | ").append(s.getName()).append('=').append(host.ScriptHost.text(s.getData()));
        }
        return sb.toString();
    }
}
