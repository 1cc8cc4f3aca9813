// Stand-in for the host platform's metadata cache: reads metadata/<id>.json from the class path and
// builds the entity type (fields, entries, tree entries, multi-reference rows).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static MainEntityType getDataEntityType(String entityNumber) {
        String key = entityNumber.toLowerCase();
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = build(key);
            TYPES.put(key, type);
        }
        return type;
    }

    public static boolean exists(String entityNumber) {
        return entityNumber != null && EntityMetadataCache.class.getResource("/metadata/" + entityNumber.toLowerCase() + ".json") != null;
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType build(String id) {
        Map<String, Object> meta;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + id + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for " + id);
            }
            meta = MAPPER.readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("bad metadata for " + id, e);
        }
        MainEntityType type = new MainEntityType(id, meta);
        type.setDisplayName(new LocaleString(meta.containsKey("name") ? meta.get("name").toString() : id));
        fill(type, meta);
        return type;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObjectType type, Map<String, Object> meta) {
        type.addProperty(new DynamicSimpleProperty("id", meta.containsKey("pkType") ? meta.get("pkType").toString() : "long"));
        if (type.getParent() != null) {
            type.addProperty(new DynamicSimpleProperty("seq", "integer"));
            if (type.isTree()) {
                type.addProperty(new DynamicSimpleProperty("pid", "long"));
            }
        }
        Map<String, Object> fields = (Map<String, Object>) meta.get("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.addProperty(field(type, f.getKey(), f.getValue()));
            }
        }
        Map<String, Object> entries = (Map<String, Object>) meta.get("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                Map<String, Object> entryMeta = (Map<String, Object>) e.getValue();
                DynamicObjectType rowType = new DynamicObjectType(e.getKey());
                rowType.setParent(type);
                rowType.setTree(Boolean.TRUE.equals(entryMeta.get("tree")));
                rowType.setDisplayName(new LocaleString(entryMeta.containsKey("name") ? entryMeta.get("name").toString() : e.getKey()));
                fill(rowType, entryMeta);
                EntryProp prop = new EntryProp(e.getKey(), rowType);
                prop.setDisplayName(rowType.getDisplayName());
                type.addProperty(prop);
            }
        }
    }

    /** A field is written "kind", "kind:refEntity" or {"type": ..., "ref": ..., "name": ..., "items": ..., "default": ..., "must": ...}; an "itemclass" names its "typeField". */
    @SuppressWarnings("unchecked")
    private static DynamicProperty field(DynamicObjectType owner, String key, Object spec) {
        Map<String, Object> m = spec instanceof Map ? (Map<String, Object>) spec : new LinkedHashMap<String, Object>();
        String kind = spec instanceof Map ? String.valueOf(m.get("type")) : spec.toString();
        String ref = (String) m.get("ref");
        int colon = kind.indexOf(':');
        if (colon > 0) {
            ref = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        DynamicProperty prop;
        if ("itemclass".equals(kind)) {
            prop = new ItemClassProp(key, (String) m.get("typeField"), ref);
        } else if ("basedata".equals(kind)) {
            prop = new BasedataProp(key, ref);
        } else if ("mulbasedata".equals(kind)) {
            DynamicObjectType rowType = new DynamicObjectType(key);
            rowType.setParent(owner);
            rowType.addProperty(new DynamicSimpleProperty("pkid", "long"));
            rowType.addProperty(new BasedataProp("fbasedataid", ref));
            prop = new MulBasedataProp(key, ref, rowType, (String) m.get("orgFunc"));
        } else if ("combo".equals(kind) || "mulcombo".equals(kind)) {
            prop = new ComboProp(key, kind);
        } else {
            prop = new DynamicSimpleProperty(key, kind);
        }
        if (m.get("name") != null) {
            prop.setDisplayName(new LocaleString(m.get("name").toString()));
        }
        Object items = m.get("items");
        if (items instanceof Map) {
            for (Map.Entry<String, Object> i : ((Map<String, Object>) items).entrySet()) {
                prop.getComboMap().put(i.getKey(), String.valueOf(i.getValue()));
            }
        } else if (items instanceof List) {
            for (Object i : (List<Object>) items) {
                prop.getComboMap().put(i.toString(), i.toString());
            }
        }
        prop.setDefaultValue(m.get("default"));
        prop.setMustInput(Boolean.TRUE.equals(m.get("must")));
        if (m.get("scale") instanceof Number) {
            prop.setScale(((Number) m.get("scale")).intValue());
        }
        return prop;
    }

    /** The collection property of an entry row type. */
    public static DynamicCollectionProperty entryProp(DynamicObjectType rowType) {
        return (DynamicCollectionProperty) rowType.getParent().getProperty(rowType.getName());
    }
}
