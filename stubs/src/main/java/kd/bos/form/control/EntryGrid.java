// Stand-in for the host platform's entry grid: selected rows, column properties and the grid's listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    /**
     * In this stub, selection only stores a copy of the rows and moves the model's current row to
     * the first one; the platform's grid also sends the selection to the client page.
     */
    public void selectRows(int[] rows) {
        selectRows = rows.clone();
        if (rows.length > 0 && view != null) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        if (view != null) {
            view.getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperListeners.contains(listener)) {
            hyperListeners.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        hyperListeners.clear();
        rowListeners.clear();
        cellListeners.clear();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowListeners.contains(listener)) {
            rowListeners.add(listener);
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellListeners.contains(listener)) {
            cellListeners.add(listener);
        }
    }

    /** A user's selection of rows: the grid selects them and hears a click on the first. */
    public void fireSelect(int[] rows) {
        selectRows(rows);
        for (RowClickEventListener l : new ArrayList<>(rowListeners)) {
            l.entryRowClick(new RowClickEvent(this, rows.length > 0 ? rows[0] : -1));
        }
    }

    public void fireHyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void fireCellClick(String fieldKey, int row) {
        for (CellClickListener l : new ArrayList<>(cellListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (selectRows.length > 0) {
            sb.append("selected=").append(java.util.Arrays.toString(selectRows));
        }
        if (!columnProperties.isEmpty()) {
            sb.append(sb.length() > 0 ? " " : "").append("columns=").append(columnProperties);
        }
        return sb.toString();
    }
}
