// Stand-in for the host platform's listener of a data grid's bind-data event.
package kd.bos.form.control.grid.events;

public interface DataGridBindDataListener {
    void dataGridBindData(DataGridBindDataEvent e);
}
