// Stand-in for the host platform's batch of entry-row values: field values per row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> rows = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    /** Adds a row whose values follow the fields given at construction. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.put(rows.size(), row);
    }

    public int getCount() {
        return rows.isEmpty() ? 0 : java.util.Collections.max(rows.keySet()) + 1;
    }

    public Map<String, Object> getRow(int row) {
        Map<String, Object> values = rows.get(row);
        return values == null ? new LinkedHashMap<String, Object>() : values;
    }
}
