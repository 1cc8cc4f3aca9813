// Stand-in for the host platform's event before look-up picks reach a reference field; it may be cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeBasedataSetValueEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeBasedataSetValueEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
