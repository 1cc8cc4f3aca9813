// Stand-in for the host platform's grouping of a DataSet: sums and maxima per group, in first-seen order.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.Compare;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field.toLowerCase()});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field.toLowerCase()});
        return this;
    }

    public DataSet finish() {
        List<String> fields = new ArrayList<>();
        for (String g : groupFields) {
            fields.add(g.toLowerCase());
        }
        for (String[] a : aggregates) {
            fields.add(a[1]);
        }
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(r.get(g.toLowerCase()));
            }
            Map<String, Object> acc = groups.get(key);
            boolean first = acc == null;
            if (first) {
                acc = new LinkedHashMap<>();
                for (String g : groupFields) {
                    acc.put(g.toLowerCase(), r.get(g.toLowerCase()));
                }
                groups.put(key, acc);
            }
            for (String[] a : aggregates) {
                Object v = r.get(a[1]);
                Object cur = acc.get(a[1]);
                if ("sum".equals(a[0])) {
                    BigDecimal d = v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
                    acc.put(a[1], first && cur == null ? d : ((BigDecimal) cur).add(d));
                } else if (first && !acc.containsKey(a[1]) || v != null && (cur == null
                        || ("max".equals(a[0]) ? Compare.compare(v, cur) > 0 : Compare.compare(v, cur) < 0))) {
                    acc.put(a[1], v);
                }
            }
        }
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }
}
