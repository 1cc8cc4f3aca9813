// Stand-in for the host platform's after-look-up event.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;

    public AfterF7SelectEvent(Object source, int row) {
        super(source);
        this.row = row;
    }
}
