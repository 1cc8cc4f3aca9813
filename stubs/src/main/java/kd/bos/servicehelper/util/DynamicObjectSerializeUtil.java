// Stand-in for the host platform's JSON serialisation of data entities, typed by their entity type.
package kd.bos.servicehelper.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectSerializeUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.USE_LONG_FOR_INTS, true);

    /**
     * A JSON array with one object a data entity: references and multi-references by id, decimals
     * as text (their scale kept), dates as milliseconds, entries as arrays of row objects.
     */
    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object obj : objs) {
            list.add(toMap((DynamicObject) obj));
        }
        try {
            return MAPPER.writeValueAsString(list);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The data entities of a JSON array written by serialize, typed by the given type. */
    public static Object[] deserialize(String json, DynamicObjectType type) {
        List<?> list;
        try {
            list = MAPPER.readValue(json, List.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        Object[] objs = new Object[list.size()];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = new DynamicObject(type);
            fill(obj, (Map<?, ?>) list.get(i));
            objs[i] = obj;
        }
        return objs;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                boolean entry = ((DynamicCollectionProperty) p).isEntry();
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    rows.add(entry ? toMap(row) : row.getRaw("fbasedataid"));
                }
                map.put(p.getName(), rows);
                continue;
            }
            Object v = obj.getRaw(p.getName());
            if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).toPlainString();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    private static void fill(DynamicObject obj, Map<?, ?> values) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey().toString());
            Object v = e.getValue();
            if (p == null) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (Object row : (List<?>) v) {
                    if (((DynamicCollectionProperty) p).isEntry()) {
                        fill(rows.addNew(), (Map<?, ?>) row);
                    } else {
                        rows.addNew().set("fbasedataid", row);
                    }
                }
            } else if (v instanceof Number && "date".equals(p.getKind())) {
                obj.set(p, new Date(((Number) v).longValue()));
            } else {
                obj.set(p, v);
            }
        }
    }
}
