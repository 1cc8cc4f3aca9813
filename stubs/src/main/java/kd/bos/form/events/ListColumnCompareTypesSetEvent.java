// Stand-in for the host platform's event that sets the filter choices of a list column.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ListColumnCompareTypesSetEvent(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
