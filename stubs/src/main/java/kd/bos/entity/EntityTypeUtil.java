// Stand-in for the host platform's entity-type utility: the filter columns an entity offers, one
// map per column (fieldName, fieldCaption, fieldType, and the combo items or referenced entity).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    /**
     * A plain field gives one column under its key; a reference field one column for each of the
     * referenced entity's number and name ("org.number", "org.name"), or its key when it has neither.
     * With includeEntry the fields of the entries follow, as "entry.field".
     */
    public List<Map<String, Object>> createFilterColumns(MainEntityType type, boolean includeEntry) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(type, "", "", includeEntry, columns);
        return columns;
    }

    private static void addColumns(DynamicObjectType type, String prefix, String captionPrefix, boolean includeEntry, List<Map<String, Object>> columns) {
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String key = prefix + p.getName();
            String caption = captionPrefix + p.getDisplayName().getLocaleValue();
            if (p instanceof EntryProp) {
                if (includeEntry) {
                    addColumns(((EntryProp) p).getDynamicCollectionItemPropertyType(), key + ".", caption + ".", true, columns);
                }
                continue;
            }
            if ("id".equals(p.getName()) || "seq".equals(p.getName()) || "pid".equals(p.getName())) {
                continue;
            }
            String ref = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getRefEntity()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
            if (ref == null) {
                Map<String, Object> column = column(key, caption, p.getKind());
                if (!p.getComboMap().isEmpty()) {
                    column.put("comboItems", new LinkedHashMap<>(p.getComboMap()));
                }
                columns.add(column);
                continue;
            }
            MainEntityType refType = EntityMetadataCache.exists(ref) ? EntityMetadataCache.getDataEntityType(ref) : null;
            int before = columns.size();
            for (String sub : new String[]{"number", "name"}) {
                DynamicProperty refProp = refType == null ? null : refType.getProperty(sub);
                if (refProp != null) {
                    columns.add(column(key + "." + sub, caption + "." + refProp.getDisplayName().getLocaleValue(), p.getKind()));
                }
            }
            if (columns.size() == before) {
                columns.add(column(key, caption, p.getKind()));
            }
            for (int i = before; i < columns.size(); i++) {
                columns.get(i).put("refEntity", ref);
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption);
        column.put("fieldType", type);
        return column;
    }
}
