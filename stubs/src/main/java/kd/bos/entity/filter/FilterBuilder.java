// Stand-in for the host platform's builder that turns a filter condition into a QFilter on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreError) {
        this(type, condition);
    }

    public void buildFilter(boolean ignoreInvalid) {
        QFilter result = null;
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                QFilter f = build(row);
                if (f == null) {
                    continue;
                }
                if (result == null) {
                    result = f;
                } else if ("or".equalsIgnoreCase(row.getLogic())) {
                    result = result.or(f);
                } else {
                    result = result.and(f);
                }
            }
        }
        qFilter = result == null ? QFilter.of("1=1") : result;
    }

    /** A reference field's row compares the chosen ids; any other row its values. */
    private QFilter build(SimpleFilterRow row) {
        String field = row.getFieldName();
        if (field == null) {
            return null;
        }
        String cp = row.getCompareType() == null ? "=" : row.getCompareType();
        List<Object> values = new ArrayList<>();
        if (!row.getBaseDataIds().isEmpty()) {
            int dot = field.indexOf('.');
            String refField = dot > 0 ? field.substring(0, dot) : field;
            DynamicObjectType owner = type.findOwner(refField);
            DynamicProperty p = owner == null ? null : owner.getProperty(refField);
            if (p != null) {
                field = refField;
            }
            for (FilterValue v : row.getBaseDataIds()) {
                values.add(v.getValue());
            }
            cp = "=".equals(cp) ? "in" : "!=".equals(cp) ? "not in" : cp;
        } else {
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            return new QFilter(field, cp, values);
        }
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return new QFilter(field, cp, null);
        }
        if ("like".equals(cp)) {
            return new QFilter(field, cp, "%" + (values.isEmpty() ? "" : values.get(0)) + "%");
        }
        return new QFilter(field, cp, values.isEmpty() ? null : values.get(0));
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
