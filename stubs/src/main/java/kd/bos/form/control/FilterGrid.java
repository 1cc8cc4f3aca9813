// Stand-in for the host platform's filter grid: the entity, the fields it offers and the condition the user builds.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterGridState state = new FilterGridState();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = new ArrayList<>(keys);
    }

    public void setFilterColumns(List<Map<String, Object>> columns) {
        this.filterColumns = columns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        state = new FilterGridState();
        state.setFilterCondition(condition == null ? new FilterCondition() : condition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        f7Listeners.clear();
    }

    /** A user opening the look-up of a filter row's field. */
    public BeforeFilterF7SelectEvent fireBeforeF7Select(String fieldName, int row) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, row);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("entity=" + entityNumber);
        // Set columns are the fields offered, each with its caption; otherwise the field keys.
        List<String> offered = new ArrayList<>(filterColumns.isEmpty() ? filterFieldKeys : new ArrayList<String>());
        for (Map<String, Object> c : filterColumns) {
            offered.add(c.get("fieldName") + "(" + c.get("fieldCaption") + ")");
        }
        sb.append(" fields=").append(offered);
        for (SimpleFilterRow r : state.getFilterCondition().getFilterRow()) {
            sb.append(" [").append(r.getFieldName()).append(' ').append(r.getCompareType());
            for (int i = 0; i < r.getValue().size(); i++) {
                sb.append(i == 0 ? " " : ",").append(r.getValue().get(i).getValue());
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
