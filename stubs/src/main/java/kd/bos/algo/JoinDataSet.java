// Stand-in for the host platform's join of two DataSets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.Compare;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final String type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftSelects;
    private String[] rightSelects;

    JoinDataSet(DataSet left, DataSet right, String type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField.toLowerCase(), rightField.toLowerCase()});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelects = leftFields;
        this.rightSelects = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> out = new ArrayList<>();
        if ("right".equals(type)) {
            for (Map<String, Object> r : right.rows()) {
                boolean matched = false;
                for (Map<String, Object> l : left.rows()) {
                    if (matches(l, r)) {
                        out.add(merge(l, r));
                        matched = true;
                    }
                }
                if (!matched) {
                    out.add(merge(new LinkedHashMap<String, Object>(), r));
                }
            }
        } else {
            for (Map<String, Object> l : left.rows()) {
                boolean matched = false;
                for (Map<String, Object> r : right.rows()) {
                    if (matches(l, r)) {
                        out.add(merge(l, r));
                        matched = true;
                    }
                }
                if (!matched && "left".equals(type)) {
                    out.add(merge(l, new LinkedHashMap<String, Object>()));
                }
            }
        }
        List<String> fields = new ArrayList<>();
        for (String s : selects(leftSelects, left)) {
            fields.add(DataSet.alias(s)[1]);
        }
        for (String s : selects(rightSelects, right)) {
            fields.add(DataSet.alias(s)[1]);
        }
        return new DataSet(fields, out);
    }

    private boolean matches(Map<String, Object> l, Map<String, Object> r) {
        for (String[] o : on) {
            if (!Compare.equal(l.get(o[0]), r.get(o[1]))) {
                return false;
            }
        }
        return true;
    }

    private static String[] selects(String[] given, DataSet ds) {
        return given != null ? given : ds.getFieldNames();
    }

    private Map<String, Object> merge(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> n = new LinkedHashMap<>();
        for (String s : selects(leftSelects, left)) {
            String[] item = DataSet.alias(s);
            n.put(item[1], l.isEmpty() ? null : DataSet.eval(item[0], l));
        }
        for (String s : selects(rightSelects, right)) {
            String[] item = DataSet.alias(s);
            n.put(item[1], r.isEmpty() ? null : DataSet.eval(item[0], r));
        }
        return n;
    }
}
