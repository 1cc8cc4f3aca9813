// Stand-in for the host platform's drop-down editor; plug-ins may replace the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    /** Null when no plug-in has set them, so the metadata's items are offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    @Override
    public String describe() {
        if (comboItems == null) {
            return super.describe();
        }
        List<String> values = new ArrayList<>();
        for (ComboItem i : comboItems) {
            values.add(i.getValue());
        }
        return "items=" + values;
    }
}
