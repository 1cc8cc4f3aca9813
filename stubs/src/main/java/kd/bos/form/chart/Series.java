// Stand-in for the host platform's chart series: its name and data, with display properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final String name;
    private List<Object> data = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setData(Number[] data) {
        this.data = new ArrayList<Object>(Arrays.asList(data));
    }

    public void setData(List<?> data) {
        this.data = new ArrayList<Object>(data);
    }

    public List<Object> getData() {
        return data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setLabel(Object label) {
        props.put("label", label);
    }

    public void setItemColor(String color) {
        props.put("color", color);
    }

    public void setAnimationDuration(int duration) {
        props.put("animationDuration", duration);
    }

    public void addFuncPath(List<?> path) {
        props.put("funcPath", path);
    }
}
