// Stand-in for the host platform's field editor control.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataEntityProperty property;
    private Boolean mustInput;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Null when no plug-in has set it, so the metadata decides. */
    public Boolean getMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }
}
