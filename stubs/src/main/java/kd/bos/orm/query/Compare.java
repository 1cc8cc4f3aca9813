// Part of the host stand-in: the value comparisons behind QFilter operators.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Compare {
    private Compare() {
    }

    public static boolean matches(Object actual, String cp, Object expected) {
        actual = plain(actual);
        switch (cp) {
            case "=":
                return equal(actual, expected);
            // Unlike SQL, where any comparison with NULL is unknown and drops the row, a null
            // actual value here passes != against any non-blank value, and = treats null, an empty
            // string and zero as equal.
            case "!=":
            case "<>":
                return !equal(actual, expected);
            case "in":
                return anyEqual(actual, expected);
            case "not in":
                return !anyEqual(actual, expected);
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(expected));
            // not like lets a null value through, which SQL's NOT LIKE on NULL would not; like
            // here is a whole-string Java regex match, so it is always case-sensitive, while SQL
            // LIKE follows the column's collation.
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(expected));
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    /** A value as it is compared: references by their id, multi-language texts by their text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static List<Object> values(Object expected) {
        if (expected == null) {
            return new ArrayList<>();
        }
        if (expected instanceof Collection) {
            return new ArrayList<>((Collection<?>) expected);
        }
        if (expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(expected);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            return list;
        }
        return new ArrayList<>(Arrays.asList(expected));
    }

    private static boolean anyEqual(Object actual, Object expected) {
        for (Object e : values(expected)) {
            if (equal(actual, e)) {
                return true;
            }
        }
        return false;
    }

    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && b == null || isBlank(a) && isBlank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            try {
                return compare(a, b) == 0;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isBlank(Object v) {
        return v == null || v instanceof String && ((String) v).isEmpty()
                || v instanceof Number && ((Number) v).doubleValue() == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        if (a instanceof Number || b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        try {
            String s = v.toString();
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + v, e);
        }
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return new BigDecimal(s.isEmpty() ? "0" : s);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches(regex.toString());
    }

    public static String text(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v != null && (v instanceof Collection || v.getClass().isArray())) {
            return values(v).toString();
        }
        return String.valueOf(plain(v));
    }
}
