// Stand-in for the host platform's listener that adds filters to an embedded list.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
