// Stand-in for the host platform's before-close event; it may be cancelled.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /**
     * This stub has no setter, so cancel always stays false here, while a listener of the
     * platform's event can cancel the closing.
     */
    public boolean isCancel() {
        return cancel;
    }
}
