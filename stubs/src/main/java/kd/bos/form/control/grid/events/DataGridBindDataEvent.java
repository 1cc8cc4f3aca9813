// Stand-in for the host platform's event of a data grid asking for its rows.
package kd.bos.form.control.grid.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.grid.DataGridRowBuilder;

public class DataGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DataGridRowBuilder builder;
    private transient List<Object> data;

    public DataGridBindDataEvent(Object source, DataGridRowBuilder builder) {
        super(source);
        this.builder = builder;
    }

    public DataGridRowBuilder getDataGridRowBuilder() {
        return builder;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public List<Object> getData() {
        return data;
    }
}
