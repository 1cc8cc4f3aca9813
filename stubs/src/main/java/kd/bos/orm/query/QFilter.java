// Stand-in for the host platform's query filter: property, operator and value, joined by and/or,
// evaluated in memory by the host's store over dotted property paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();
    private String expression;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /** An expression filter; the host understands constant expressions such as "1=1" and "1!=1". */
    public static QFilter of(String expression, Object... params) {
        // Only these constant expressions are accepted and params are ignored, while the
        // platform's QFilter.of parses general filter expressions with their params.
        String e = expression.replace(" ", "");
        QFilter f = "1=1".equals(e) ? new QFilter(null, "true", null)
                : "1!=1".equals(e) || "1<>1".equals(e) || "1=0".equals(e) ? new QFilter(null, "false", null) : null;
        if (f != null) {
            f.expression = expression;
            return f;
        }
        throw new IllegalArgumentException("unsupported expression filter: " + expression);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The property compared; for an expression filter, the expression. */
    public String getProperty() {
        return property != null ? property : expression;
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expression = expression;
        for (Object[] n : nests) {
            f.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    /** Every property path this filter and its nested filters read. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        if (property != null) {
            props.add(property);
        }
        for (Object[] n : nests) {
            props.addAll(((QFilter) n[1]).getProperties());
        }
        return props;
    }

    /**
     * Evaluates the filter, reading each property path through the given resolver; and/or are
     * applied left to right as they were joined.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if ("true".equals(cp)) {
            return true;
        }
        if ("false".equals(cp)) {
            return false;
        }
        List<Object> actuals = resolver.apply(property);
        if (actuals.isEmpty()) {
            actuals = new ArrayList<>();
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (Compare.matches(actual, cp, value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (property == null) {
            sb.append("true".equals(cp) ? "1=1" : "1!=1");
        } else {
            sb.append(property).append(' ').append(cp);
            if (value != null) {
                sb.append(' ').append(Compare.text(value));
            }
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
