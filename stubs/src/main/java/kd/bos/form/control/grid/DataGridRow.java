// Stand-in for the host platform's data grid row: column values by key.
package kd.bos.form.control.grid;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataGridRow {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /** The row as the grid takes it. */
    public Object get() {
        return values;
    }
}
