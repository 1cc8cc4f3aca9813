// Stand-in for the host platform's change state of a data entity: which properties the user changed.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntityState {
    private final DynamicObjectType type;
    private final Set<Integer> bizChanged = new LinkedHashSet<>();
    private boolean fromDatabase;

    public DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public void setDirty(ISimpleProperty prop, boolean dirty) {
        setBizChanged(prop.getOrdinal(), dirty);
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (Integer ordinal : bizChanged) {
            props.add(type.getProperties().get(ordinal));
        }
        return props;
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
