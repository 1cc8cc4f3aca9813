// Stand-in for the host platform's list embedded in a form: it loads the rows of its entity that
// pass the filters its listeners set, when the form binds or when it is refreshed.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.BeforePackageDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.form.ConfigurableControl;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control implements ConfigurableControl {
    private String entityId;
    private String columns = "id,billno";
    private final List<SetFilterListener> filterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> packageListeners = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int focusRow = -1;

    /** The entity listed and the columns shown. */
    @Override
    public void configure(Map<?, ?> spec) {
        entityId = (String) spec.get("entity");
        if (spec.get("columns") != null) {
            columns = "id," + spec.get("columns");
        }
    }

    public void addSetFilterListener(SetFilterListener listener) {
        filterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        filterListeners.clear();
        hyperListeners.clear();
        packageListeners.clear();
    }

    public void refresh() {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<QFilter>());
        for (SetFilterListener l : new ArrayList<>(filterListeners)) {
            l.setFilter(e);
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        if (e.getMainOrgQFilter() != null) {
            filters.add(e.getMainOrgQFilter());
        }
        ListDataProvider provider = new ListDataProvider();
        provider.setContext(entityId, columns, filters, e.getOrderBy());
        // Every matching row is loaded in one call in this stub; the platform's list loads one
        // page at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        for (BeforePackageDataListener l : new ArrayList<>(packageListeners)) {
            l.beforePackageData(new kd.bos.form.events.BeforePackageDataEvent(this, rows));
        }
        focusRow = rows.isEmpty() ? -1 : 0;
    }

    public void clearData() {
        rows = new DynamicObjectCollection();
        focusRow = -1;
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        packageListeners.add(listener);
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 ? null : rows.get(focusRow).get("id");
    }

    /** A user's click on a link in a row. */
    public void fireHyperLinkClick(String fieldName, int row) {
        focusRow = row;
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(entityId + " " + rows.size() + " rows");
        for (DynamicObject r : rows) {
            sb.append("\n    ").append(host.ScriptHost.rowText(r));
        }
        return sb.toString();
    }
}
