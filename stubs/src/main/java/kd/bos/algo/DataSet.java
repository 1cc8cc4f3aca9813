// Stand-in for the host platform's DataSet: rows in memory with the operations the code calls
// (group, sort, filter, join, union, computed fields). Expressions may use fields, numbers,
// 'text', abs(), + - * / and, in a filter, = != > >= < <=.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.Compare;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Map<String, Object>> rows;
    private int cursor;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    /** A DataSet over query rows; its fields are the columns of the query. */
    public static DataSet of(DynamicObjectCollection queryRows) {
        List<String> fields = new ArrayList<>();
        if (queryRows.getDynamicObjectType() != null) {
            for (IDataEntityProperty p : queryRows.getDynamicObjectType().getProperties()) {
                fields.add(p.getName().toLowerCase());
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : queryRows) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String f : fields) {
                row.put(f, o.get(f));
            }
            rows.add(row);
        }
        return new DataSet(fields, rows);
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(rows.get(cursor++));
    }

    /**
     * Each call builds a fresh list of rows, so the set can be walked any number of times, and
     * walking it does not move the cursor that hasNext and next share; the platform's DataSet can
     * be traversed only once.
     */
    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            list.add(new Row(r));
        }
        return list.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Both arguments are ignored and the result is always the number of rows, so a distinct count
     * equals a plain one here; the platform's DataSet counts only distinct values of the field
     * when distinct is true.
     */
    public int count(String field, boolean distinct) {
        return rows.size();
    }

    /**
     * The body is empty, so closing releases nothing and the rows can still be read afterwards;
     * the platform's DataSet frees its resources when it is closed.
     */
    @Override
    public void close() {
    }

    public DataSet copy() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            copy.add(new LinkedHashMap<>(r));
        }
        return new DataSet(new ArrayList<>(fields), copy);
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    List<Map<String, Object>> rows() {
        return rows;
    }

    public DataSet orderBy(String[] orders) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        Comparator<Map<String, Object>> cmp = null;
        for (String o : orders) {
            String[] words = o.trim().split("\\s+");
            String f = words[0].toLowerCase();
            Comparator<Map<String, Object>> c = (a, b) -> Compare.compare(a.get(f), b.get(f));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            Collections.sort(sorted, cmp);
        }
        return new DataSet(fields, sorted);
    }

    public DataSet filter(String expression) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (Boolean.TRUE.equals(eval(expression, r))) {
                kept.add(r);
            }
        }
        return new DataSet(fields, kept);
    }

    public DataSet addField(String expression, String alias) {
        List<String> newFields = new ArrayList<>(fields);
        newFields.add(alias.toLowerCase());
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> n = new LinkedHashMap<>(r);
            n.put(alias.toLowerCase(), eval(expression, r));
            out.add(n);
        }
        return new DataSet(newFields, out);
    }

    public DataSet updateField(String field, String expression) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> n = new LinkedHashMap<>(r);
            n.put(field.toLowerCase(), eval(expression, r));
            out.add(n);
        }
        return new DataSet(fields, out);
    }

    /** Each item is an expression, optionally with "as alias". */
    public DataSet select(String[] selects) {
        List<String> newFields = new ArrayList<>();
        List<String[]> items = new ArrayList<>();
        for (String s : selects) {
            String[] item = alias(s);
            items.add(item);
            newFields.add(item[1]);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> n = new LinkedHashMap<>();
            for (String[] item : items) {
                n.put(item[1], eval(item[0], r));
            }
            out.add(n);
        }
        return new DataSet(newFields, out);
    }

    static String[] alias(String s) {
        String t = s.trim();
        int as = t.toLowerCase().lastIndexOf(" as ");
        if (as > 0) {
            return new String[]{t.substring(0, as).trim(), t.substring(as + 4).trim().toLowerCase()};
        }
        return new String[]{t, t.toLowerCase()};
    }

    public DataSet union(DataSet other) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        for (Map<String, Object> r : other.rows) {
            Map<String, Object> n = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                n.put(fields.get(i), i < other.fields.size() ? r.get(other.fields.get(i)) : null);
            }
            out.add(n);
        }
        return new DataSet(fields, out);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, "right");
    }

    /** Evaluates an expression over a row. */
    static Object eval(String expression, Map<String, Object> row) {
        return new Expr(expression, row).parse();
    }

    /** A small recursive-descent evaluator of the expressions the code writes. */
    private static final class Expr {
        private final String s;
        private final Map<String, Object> row;
        private int pos;

        Expr(String s, Map<String, Object> row) {
            this.s = s;
            this.row = row;
        }

        Object parse() {
            Object v = comparison();
            skip();
            if (pos < s.length()) {
                throw new IllegalArgumentException("cannot read expression: " + s);
            }
            return v;
        }

        private void skip() {
            while (pos < s.length() && s.charAt(pos) == ' ') {
                pos++;
            }
        }

        private boolean eat(String token) {
            skip();
            if (s.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        private Object comparison() {
            Object left = sum();
            for (String op : new String[]{"!=", "<>", ">=", "<=", "=", ">", "<"}) {
                if (eat(op)) {
                    Object right = sum();
                    String cp = "<>".equals(op) ? "!=" : op;
                    return Compare.matches(left, cp, right);
                }
            }
            return left;
        }

        private Object sum() {
            Object v = product();
            while (true) {
                if (eat("+")) {
                    v = num(v).add(num(product()));
                } else if (eat("-")) {
                    v = num(v).subtract(num(product()));
                } else {
                    return v;
                }
            }
        }

        private Object product() {
            Object v = atom();
            while (true) {
                if (eat("*")) {
                    v = num(v).multiply(num(atom()));
                } else if (eat("/")) {
                    v = num(v).divide(num(atom()), MathContext.DECIMAL64);
                } else {
                    return v;
                }
            }
        }

        private Object atom() {
            skip();
            if (eat("(")) {
                Object v = comparison();
                eat(")");
                return v;
            }
            if (eat("'")) {
                int end = s.indexOf('\'', pos);
                String text = s.substring(pos, end);
                pos = end + 1;
                return text;
            }
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
                pos++;
            }
            String word = s.substring(start, pos);
            if (word.isEmpty()) {
                throw new IllegalArgumentException("cannot read expression: " + s);
            }
            if (Character.isDigit(word.charAt(0))) {
                return new BigDecimal(word);
            }
            if ("abs".equalsIgnoreCase(word) && eat("(")) {
                Object v = comparison();
                eat(")");
                return v == null ? null : num(v).abs();
            }
            return row.get(word.toLowerCase());
        }

        private static BigDecimal num(Object v) {
            if (v == null) {
                return BigDecimal.ZERO;
            }
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }
    }
}
