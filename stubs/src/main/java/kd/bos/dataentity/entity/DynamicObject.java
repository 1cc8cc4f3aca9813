// Stand-in for the host platform's data entity: values typed by a DynamicObjectType; reference
// fields hold the referenced DynamicObject (an id set into them is loaded from the store when read).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    private DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) prop;
                DynamicObjectCollection col = cp.isEntry()
                        ? new DynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this)
                        : new MulBasedataDynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this);
                values.put(key(prop.getName()), col);
            } else {
                values.put(key(prop.getName()), prop.newDefault());
            }
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState(type);
        }
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : values.get("id");
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            return get(prop);
        }
        if (name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                Object raw = values.get(key(ref.getName()));
                Object id = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                return id == null ? 0L : id;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException(type.getName() + " has no property " + name);
    }

    public Object get(IDataEntityProperty prop) {
        String k = key(prop.getName());
        Object v = values.get(k);
        if (prop instanceof DynamicComplexProperty && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(v, ((DynamicComplexProperty) prop).getRefEntity(this));
            values.put(k, ref);
            return ref;
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        set(prop, value);
    }

    public void set(IDataEntityProperty prop, Object value) {
        DynamicProperty p = (DynamicProperty) prop;
        String k = key(p.getName());
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection col = (DynamicObjectCollection) values.get(k);
            if (value != col) {
                col.clear();
                if (value != null) {
                    for (Object row : (Iterable<?>) value) {
                        col.add((DynamicObject) row);
                    }
                }
            }
            return;
        }
        if (p instanceof DynamicComplexProperty) {
            if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
                value = null;
            }
            if (value instanceof String && "long".equals(kd.bos.entity.EntityMetadataCache
                    .getDataEntityType(((DynamicComplexProperty) p).getRefEntity()).getProperty("id").getKind())) {
                value = Long.valueOf((String) value);
            }
            values.put(k, value);
            return;
        }
        values.put(k, p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof String) {
            return ((String) v).isEmpty() ? 0L : Long.parseLong((String) v);
        }
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return ((String) v).isEmpty() ? 0 : Integer.parseInt((String) v);
        }
        return v == null ? 0 : ((Number) v).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return v != null && (Boolean) v;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString || v == null) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** The stored raw value: an id rather than the referenced object. Used by the store. */
    public Object getRaw(String name) {
        Object v = values.get(key(name));
        return v instanceof DynamicObject && !(type.getProperty(name) instanceof DynamicCollectionProperty)
                ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
