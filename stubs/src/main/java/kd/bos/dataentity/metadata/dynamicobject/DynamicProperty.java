// Stand-in for the host platform's property of a DynamicObject type; its kind decides the value class.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private LocaleString displayName;
    private int ordinal;
    private DynamicObjectType parent;
    private Object defaultValue;
    private boolean mustInput;
    private int scale = 10;
    private final Map<String, String> comboItems = new LinkedHashMap<>();

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, multilang, combo, mulcombo, integer, long, decimal, boolean, date, basedata, mulbasedata, entry. */
    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public Map<String, String> getComboMap() {
        return comboItems;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The value a new object starts with. */
    public Object newDefault() {
        if (defaultValue != null) {
            return convert(defaultValue);
        }
        switch (kind) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO.setScale(scale);
            case "boolean":
                return Boolean.FALSE;
            case "multilang":
                return new OrmLocaleValue();
            case "date":
            case "raw":
                return null;
            default:
                return "";
        }
    }

    /** Converts a value as the platform does when a field is set. */
    public Object convert(Object value) {
        if (value == null) {
            return "integer".equals(kind) || "long".equals(kind) || "decimal".equals(kind) || "boolean".equals(kind)
                    || "multilang".equals(kind) ? newDefaultIgnoringConfig() : null;
        }
        switch (kind) {
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(blankToZero(value));
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(blankToZero(value));
            case "decimal":
                // a decimal field holds its values at the field's scale, as its column does
                return (value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(blankToZero(value))).setScale(scale, RoundingMode.HALF_UP);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            case "multilang":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue v = new OrmLocaleValue();
                if (value instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        v.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                } else {
                    v.setLocaleValue(value.toString());
                }
                return v;
            case "raw":
                return value;
            default:
                return value instanceof String ? value : value.toString();
        }
    }

    private Object newDefaultIgnoringConfig() {
        Object saved = defaultValue;
        defaultValue = null;
        Object v = newDefault();
        defaultValue = saved;
        return v;
    }

    private static String blankToZero(Object value) {
        String s = value.toString().trim();
        return s.isEmpty() ? "0" : s;
    }

    private static Date parseDate(String s) {
        if (s.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
