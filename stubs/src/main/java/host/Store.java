// Part of the host stand-in: the in-memory data store behind the platform's data services. Stored
// objects keep references as ids; loading returns copies whose references resolve when read.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Compare;
import kd.bos.orm.query.QFilter;

public final class Store {
    /**
     * Each table keeps insertion order, so load and query return records in the order they were
     * first stored when no orderBy is given. A database query without ORDER BY promises no order
     * at all, so code that passes here may see rows in another order on a real database.
     */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> DATA = new HashMap<>();
    private static long nextId = 100001L;

    private Store() {
    }

    public static synchronized void reset() {
        DATA.clear();
        nextId = 100001L;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity.toLowerCase(), k -> new LinkedHashMap<>());
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** Stores the object (ids given to it and its rows when missing) and returns its id. */
    public static synchronized Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        assignIds(obj);
        Date now = new Date();
        if (type.getProperty("modifytime") != null) {
            obj.set("modifytime", now);
        }
        if (type.getProperty("createtime") != null && obj.get("createtime") == null) {
            obj.set("createtime", now);
        }
        DynamicObject stored = copy(obj);
        stored.getDataEntityState().setFromDatabase(true);
        table(type.getName()).put(key(obj.getPkValue()), stored);
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    /** Stores the object as it is, with no ids or times given. */
    public static synchronized void put(DynamicObject obj) {
        table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), copy(obj));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.containsProperty("id") && "long".equals(obj.getDynamicObjectType().getProperty("id").getKind())
                && (obj.getPkValue() == null || obj.getLong("id") == 0L)) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).isEntry()) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    row.set("seq", seq++);
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    public static synchronized void delete(String entity, Object... pks) {
        LinkedHashMap<Object, DynamicObject> t = table(entity);
        for (Object pk : pks) {
            t.remove(key(pk));
        }
    }

    public static synchronized boolean contains(String entity, Object pk) {
        return pk != null && table(entity).containsKey(key(pk));
    }

    /** A fresh copy of a stored object, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = pk == null ? null : table(entity).get(key(pk));
        return stored == null ? null : copy(stored);
    }

    /** A deep copy; references are copied as ids so that they resolve afresh. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        copyInto(src, dst);
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return dst;
    }

    private static void copyInto(DynamicObject src, DynamicObject dst) {
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = (DynamicObjectCollection) dst.get(p);
                for (DynamicObject row : (DynamicObjectCollection) src.get(p)) {
                    DynamicObject r = new DynamicObject(to.getDynamicObjectType());
                    copyInto(row, r);
                    to.add(r);
                }
            } else if (p instanceof DynamicComplexProperty) {
                dst.set(p, src.getRaw(p.getName()));
            } else {
                Object v = src.get(p);
                if (v instanceof LocaleString) {
                    LocaleString copy = (LocaleString) ((DynamicProperty) p).convert(null);
                    copy.putAll((LocaleString) v);
                    v = copy;
                } else if (v instanceof Date) {
                    v = new Date(((Date) v).getTime());
                }
                dst.set(p, v);
            }
        }
    }

    /** Copies of the stored objects that match every filter (a filter on entry rows matches when any row does). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = filterPaths(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            // a copy, so that the references read while matching do not stay in the stored object
            DynamicObject obj = copy(stored);
            for (Map<String, DynamicObject> binding : bindings(obj, entriesOf(type, paths))) {
                if (matches(obj, binding, filters)) {
                    result.add(obj);
                    break;
                }
            }
        }
        sort(result, orderBy, null);
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject obj : top > 0 && result.size() > top ? result.subList(0, top) : result) {
            copies.add(copy(obj));
        }
        return copies;
    }

    /** Flat rows of the selected fields, one per combination of the entry rows the query names. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> columns = columns(type, selectFields);
        List<String> paths = filterPaths(filters);
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        List<String> entries = entriesOf(type, paths);
        List<Object[]> matched = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject obj = copy(stored);
            for (Map<String, DynamicObject> binding : bindings(obj, entries)) {
                if (matches(obj, binding, filters)) {
                    matched.add(new Object[]{obj, binding});
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] c : columns) {
            if (rowType.getProperty(c[1]) == null) {
                rowType.addProperty(new DynamicSimpleProperty(c[1], "raw"));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        sortBound(matched, orderBy);
        for (Object[] m : matched) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] c : columns) {
                @SuppressWarnings("unchecked")
                List<Object> vals = resolve((DynamicObject) m[0], c[0], (Map<String, DynamicObject>) m[1]);
                row.set(c[1], vals.isEmpty() ? null : Compare.plain(vals.get(0)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** "a.b as x, c d, e" gives [a.b, x], [c, d], [e, e]; "*" gives every header field. */
    private static List<String[]> columns(MainEntityType type, String selectFields) {
        List<String[]> cols = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    cols.add(new String[]{p.getName(), p.getName()});
                }
            }
            return cols;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            if (words.length == 3 && "as".equalsIgnoreCase(words[1])) {
                cols.add(new String[]{words[0], words[2]});
            } else if (words.length == 2) {
                cols.add(new String[]{words[0], words[1]});
            } else {
                cols.add(new String[]{f, f});
            }
        }
        return cols;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.getProperties());
                }
            }
        }
        return paths;
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(path -> resolve(obj, path, binding))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The entry types the paths reach, parents before their sub-entries. */
    private static List<String> entriesOf(MainEntityType type, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            DynamicObjectType t = type;
            for (String seg : path.split("\\.")) {
                DynamicProperty p = t.getProperty(seg);
                if (p == null && t == type) {
                    DynamicObjectType owner = type.findOwner(seg);
                    if (owner != null && owner != type) {
                        addChain(entries, owner);
                    }
                    break;
                }
                if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).isEntry()) {
                    t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    addChain(entries, t);
                } else {
                    break;
                }
            }
        }
        return entries;
    }

    private static void addChain(List<String> entries, DynamicObjectType rowType) {
        if (rowType.getParent() != null && rowType.getParent().getParent() != null) {
            addChain(entries, rowType.getParent());
        }
        if (!entries.contains(rowType.getName())) {
            entries.add(rowType.getName());
        }
    }

    /** Every combination of one row per named entry (an entry with no rows binds nothing). */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<String, DynamicObject>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : result) {
                DynamicObject holder = holderOf(obj, b, entry);
                DynamicObjectCollection rows = holder == null ? null : holder.getDynamicObjectCollection(entry);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, null);
                    next.add(nb);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> nb = new HashMap<>(b);
                        nb.put(entry, row);
                        next.add(nb);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    private static DynamicObject holderOf(DynamicObject obj, Map<String, DynamicObject> binding, String entry) {
        DynamicObjectType owner = obj.getDynamicObjectType().findOwner(entry);
        if (owner == null) {
            return null;
        }
        return owner == obj.getDynamicObjectType() ? obj : binding.get(owner.getName());
    }

    /**
     * The values a dotted path reaches from the object: through references, entry rows (the bound
     * row when the query binds that entry) and multi-reference rows. A field of an entry may be
     * named without its entry.
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> binding) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                DynamicProperty p = d.getDynamicObjectType().getProperty(seg);
                if (p == null) {
                    DynamicObjectType owner = d.getDynamicObjectType().findOwner(seg);
                    if (owner != null && owner != d.getDynamicObjectType()) {
                        List<Object> rows = new ArrayList<>();
                        collectRows(d, owner, binding, rows);
                        for (Object r : rows) {
                            next.add(((DynamicObject) r).get(seg));
                        }
                    } else {
                        next.add(d.get(seg));
                    }
                } else if (p instanceof DynamicCollectionProperty) {
                    if (binding != null && binding.containsKey(p.getName())) {
                        if (binding.get(p.getName()) != null) {
                            next.add(binding.get(p.getName()));
                        }
                    } else {
                        next.addAll(d.getDynamicObjectCollection(seg));
                    }
                } else {
                    next.add(d.get(p));
                }
            }
            current = next;
        }
        return current;
    }

    private static void collectRows(DynamicObject d, DynamicObjectType owner, Map<String, DynamicObject> binding, List<Object> rows) {
        DynamicObjectType parent = owner.getParent();
        List<Object> holders = new ArrayList<>();
        if (parent == d.getDynamicObjectType()) {
            holders.add(d);
        } else {
            collectRows(d, parent, binding, holders);
        }
        for (Object h : holders) {
            if (binding != null && binding.containsKey(owner.getName())) {
                if (binding.get(owner.getName()) != null) {
                    rows.add(binding.get(owner.getName()));
                }
            } else {
                rows.addAll(((DynamicObject) h).getDynamicObjectCollection(owner.getName()));
            }
        }
    }

    private static void sort(List<DynamicObject> list, String orderBy, Map<String, DynamicObject> binding) {
        List<Object[]> bound = new ArrayList<>();
        for (DynamicObject o : list) {
            bound.add(new Object[]{o, binding});
        }
        sortBound(bound, orderBy);
        list.clear();
        for (Object[] b : bound) {
            list.add((DynamicObject) b[0]);
        }
    }

    @SuppressWarnings("unchecked")
    private static void sortBound(List<Object[]> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Object[]> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> c = (a, b) -> {
                List<Object> va = resolve((DynamicObject) a[0], path, (Map<String, DynamicObject>) a[1]);
                List<Object> vb = resolve((DynamicObject) b[0], path, (Map<String, DynamicObject>) b[1]);
                return Compare.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        Collections.sort(list, cmp);
    }

    /** Every stored entity name, for the reference check that scans all records. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    public static List<Object> ids(String entity) {
        return new ArrayList<>(Arrays.asList(table(entity).keySet().toArray()));
    }
}
