// Stand-in for the host platform's event before a reference field shows the referenced record.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object pkId;
    private final int rowIndex;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, Object pkId, int rowIndex) {
        super(source);
        this.pkId = pkId;
        this.rowIndex = rowIndex;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
