// Stand-in for the host platform's data grid: the rows its bind-data listeners build when the grid
// loads with the form or the view updates it.
package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;

public class DataGrid extends Control {
    private final List<DataGridBindDataListener> bindDataListeners = new ArrayList<>();
    private List<Object> rows = new ArrayList<>();

    public void addBindDataListener(DataGridBindDataListener listener) {
        if (!bindDataListeners.contains(listener)) {
            bindDataListeners.add(listener);
        }
    }

    /** The grid asks for its data: the listeners build the rows; none set leaves the grid empty. */
    public void bindData() {
        DataGridBindDataEvent e = new DataGridBindDataEvent(this, new DataGridRowBuilder());
        for (DataGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.dataGridBindData(e);
        }
        rows = e.getData() == null ? new ArrayList<>() : e.getData();
    }

    @Override
    public String describe() {
        List<String> texts = new ArrayList<>();
        for (Object row : rows) {
            texts.add(host.ScriptHost.text(row));
        }
        return texts.isEmpty() ? "" : "rows=" + texts;
    }
}
