// Stand-in for the treasury library's list plug-in base: the selected rows of the list.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcListPlugin extends AbstractListPlugin {
    /** The id of the first selected row, or null. */
    public Long getSelectedId() {
        List<Object> ids = getSelectedIdList();
        return ids.isEmpty() ? null : (Long) ids.get(0);
    }

    public List<Object> getSelectedIdList() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : ((IListView) getView()).getSelectedRows()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }

    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }
}
