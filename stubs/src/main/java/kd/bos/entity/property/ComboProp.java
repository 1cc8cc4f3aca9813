// Stand-in for the host platform's drop-down field property.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicSimpleProperty {
    public ComboProp(String name, String kind) {
        super(name, kind);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (Map.Entry<String, String> e : getComboMap().entrySet()) {
            items.add(new ValueMapItem(null, e.getKey(), new LocaleString(e.getValue())));
        }
        return items;
    }

    public String getItemByName(String value) {
        String name = getComboMap().get(value);
        return name == null ? value : name;
    }
}
