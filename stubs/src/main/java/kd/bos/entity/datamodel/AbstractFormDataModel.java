// Stand-in for the host platform's data model: the form's DynamicObject, its entries (with the focused
// row of each), value conversion and the change events that reach the plug-ins.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.RowDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.Compare;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void replaceDataModelChangeListener(IDataModelChangeListener old, IDataModelChangeListener listener) {
        listeners.set(listeners.indexOf(old), listener);
    }

    private boolean firing() {
        return initDepth == 0;
    }

    // ---------- locating fields and rows ----------

    private DynamicObjectType ownerOf(String key) {
        DynamicObjectType owner = type.findOwner(key);
        if (owner == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return owner;
    }

    private DynamicObjectType entryType(String entryKey) {
        DynamicObjectType owner = ownerOf(entryKey);
        DynamicProperty p = owner.getProperty(entryKey);
        if (!(p instanceof DynamicCollectionProperty) || !((DynamicCollectionProperty) p).isEntry()) {
            throw new IllegalArgumentException(entryKey + " is not an entry of " + type.getName());
        }
        return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
    }

    /** The rows of an entry; for a sub-entry, those under the focused row of its parent entry. */
    private DynamicObjectCollection rowsOf(DynamicObjectType rowType) {
        DynamicObjectType parent = rowType.getParent();
        if (parent == type) {
            return data.getDynamicObjectCollection(rowType.getName());
        }
        DynamicObjectCollection parentRows = rowsOf(parent);
        int parentRow = getEntryCurrentRowIndex(parent.getName());
        if (parentRow < 0 || parentRow >= parentRows.size()) {
            return new DynamicObjectCollection(rowType, null);
        }
        return parentRows.get(parentRow).getDynamicObjectCollection(rowType.getName());
    }

    private DynamicObject holder(String key, int row) {
        DynamicObjectType owner = ownerOf(key);
        if (owner == type) {
            return data;
        }
        DynamicObjectCollection rows = rowsOf(owner);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int parentRowOf(DynamicObjectType owner) {
        return owner == type || owner.getParent() == type ? -1 : getEntryCurrentRowIndex(owner.getParent().getName());
    }

    // ---------- values ----------

    @Override
    public Object getValue(String key) {
        DynamicObjectType owner = ownerOf(key);
        return getValue(key, owner == type ? -1 : getEntryCurrentRowIndex(owner.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject h = holder(key, row);
        return h == null ? null : h.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicObjectType owner = ownerOf(key);
        setValue(key, value, owner == type ? -1 : getEntryCurrentRowIndex(owner.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObjectType owner = ownerOf(key);
        DynamicObject h = holder(key, row);
        if (h == null) {
            throw new IllegalArgumentException("no row " + row + " in " + owner.getName() + " for " + key);
        }
        DynamicProperty prop = owner.getProperty(key);
        Object old = h.get(prop);
        if (old instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) old;
            old = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), null);
            ((DynamicObjectCollection) old).addAll(rows);
        }
        Object oldPlain = plainOf(prop, old);
        assign(h, prop, value);
        Object now = h.get(prop);
        if (equalValues(prop, oldPlain, plainOf(prop, now))) {
            return;
        }
        dataChanged = true;
        if (firing()) {
            ChangeData change = new ChangeData(owner == type ? 0 : row, h, old, now, parentRowOf(owner));
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[]{change});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    /** A value in a row of a sub-entry, under the given row of its parent entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        setEntryCurrentRowIndex(ownerOf(key).getParent().getName(), parentRow);
        setValue(key, value, row);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        setEntryCurrentRowIndex(ownerOf(key).getParent().getName(), parentRow);
        return getValue(key, row);
    }

    /** Sets a value as a user would: references by object or id, multi-references by ids or objects. */
    public static void assign(DynamicObject h, DynamicProperty prop, Object value) {
        if (prop instanceof DynamicCollectionProperty && !((DynamicCollectionProperty) prop).isEntry()) {
            DynamicObjectCollection rows = h.getDynamicObjectCollection(prop.getName());
            rows.clear();
            if (value != null) {
                Iterable<?> items = value instanceof Iterable ? (Iterable<?>) value : Compare.values(value);
                for (Object item : items) {
                    Object ref = item;
                    if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                        ref = ((DynamicObject) item).get("fbasedataid");
                    }
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", ref);
                }
            }
            return;
        }
        if (prop instanceof DynamicComplexProperty && value instanceof DynamicObject) {
            h.set(prop, value);
            return;
        }
        h.set(prop, value);
    }

    private static Object plainOf(DynamicProperty prop, Object v) {
        if (v instanceof DynamicObjectCollection && !(prop instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) prop).isEntry())) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.getRaw("fbasedataid"));
            }
            return ids;
        }
        return Compare.plain(v);
    }

    private static boolean equalValues(DynamicProperty prop, Object a, Object b) {
        if (a instanceof Collection || b instanceof Collection) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        return Compare.equal(a, b) && a.getClass() == b.getClass() || a.equals(b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        DynamicObjectType owner = type.findOwner(key);
        return owner == null ? null : owner.getProperty(key);
    }

    // ---------- entries ----------

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rowsOf(entryType(entryKey));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rowsOf(entryType(entryKey)).size();
        Integer row = currentRows.get(entryKey.toLowerCase());
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    private DynamicObject newRow(DynamicObjectType rowType, DynamicObject given) {
        DynamicObject row = given != null ? given : new DynamicObject(rowType);
        if (row.getLong("id") == 0L) {
            row.set("id", Store.newId());
        }
        return row;
    }

    private void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private void fireAdded(DynamicObjectType rowType, int[] indexes, DynamicObjectCollection rows, int insertRow) {
        dataChanged = true;
        if (!firing()) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) EntityMetadataCache.entryProp(rowType), added, insertRow);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectType rowType = entryType(entryKey);
        DynamicObjectCollection rows = rowsOf(rowType);
        rows.add(newRow(rowType, rowData));
        renumber(rows);
        int index = rows.size() - 1;
        fireAdded(rowType, new int[]{index}, rows, index);
        return index;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectType rowType = entryType(entryKey);
        DynamicObjectCollection rows = rowsOf(rowType);
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(index, newRow(rowType, rowData));
        renumber(rows);
        fireAdded(rowType, new int[]{index}, rows, index);
        return index;
    }

    /** Inserts a row at the index; in a tree entry, a child of that row after its last descendant. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectType rowType = entryType(entryKey);
        DynamicObjectCollection rows = rowsOf(rowType);
        DynamicObject added = newRow(rowType, null);
        int index;
        if (rowType.isTree() && row >= 0 && row < rows.size()) {
            index = row + 1;
            while (index < rows.size() && isDescendant(rows, rows.get(index), rows.get(row).getLong("id"))) {
                index++;
            }
            added.set("pid", rows.get(row).getLong("id"));
        } else {
            index = row < 0 || row > rows.size() ? rows.size() : row;
        }
        rows.add(index, added);
        renumber(rows);
        fireAdded(rowType, new int[]{index}, rows, index);
        return index;
    }

    public static boolean isDescendant(List<DynamicObject> rows, DynamicObject row, long ancestorId) {
        long pid = row.getLong("pid");
        while (pid != 0L) {
            if (pid == ancestorId) {
                return true;
            }
            DynamicObject parent = null;
            for (DynamicObject r : rows) {
                if (r.getLong("id") == pid) {
                    parent = r;
                    break;
                }
            }
            pid = parent == null ? 0L : parent.getLong("pid");
        }
        return false;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return batchCreateNewEntryRow(entryKey, count, null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return batchCreateNewEntryRow(entryKey, setter.getCount(), setter);
    }

    private int[] batchCreateNewEntryRow(String entryKey, int count, TableValueSetter setter) {
        DynamicObjectType rowType = entryType(entryKey);
        DynamicObjectCollection rows = rowsOf(rowType);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = newRow(rowType, null);
            if (setter != null) {
                for (Map.Entry<String, Object> v : setter.getRow(i).entrySet()) {
                    assign(row, rowType.getProperty(v.getKey()), v.getValue());
                }
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        fireAdded(rowType, indexes, rows, -1);
        return indexes;
    }

    /** Deletes rows (in a tree entry, with their descendants), unless a listener cancels it before. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectType rowType = entryType(entryKey);
        if (firing()) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs((EntryProp) EntityMetadataCache.entryProp(rowType), rowIndexes);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = rowsOf(rowType);
        List<DynamicObject> doomed = new ArrayList<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                DynamicObject row = rows.get(r);
                doomed.add(row);
                if (rowType.isTree()) {
                    for (DynamicObject other : rows) {
                        if (isDescendant(rows, other, row.getLong("id"))) {
                            doomed.add(other);
                        }
                    }
                }
            }
        }
        List<DynamicObject> kept = new ArrayList<>(rows);
        kept.removeAll(doomed);
        rows.clear();
        rows.addAll(kept);
        renumber(rows);
        dataChanged = true;
        if (firing()) {
            AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs((EntryProp) EntityMetadataCache.entryProp(rowType), rowIndexes);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(args);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rowsOf(entryType(entryKey)).clear();
        currentRows.remove(entryKey.toLowerCase());
        dataChanged = true;
    }

    // ---------- state ----------

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pk) {
        // Reads the record from the in-memory Store, whereas the platform's model loads it from
        // the database.
        DynamicObject loaded = Store.find(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalArgumentException("no " + type.getName() + " with id " + pk);
        }
        data = loaded;
        currentRows.clear();
        dataChanged = false;
    }
}
