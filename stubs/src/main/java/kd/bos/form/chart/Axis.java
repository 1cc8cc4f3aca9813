// Stand-in for the host platform's chart axis: its name, kind, categories and display properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public AxisType getType() {
        return type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = new ArrayList<>(categorys);
    }

    public void setCategorys(String[] categorys) {
        this.categorys = new ArrayList<>(Arrays.asList(categorys));
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setPosition(Position position) {
        props.put("position", position);
    }
}
