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

    private kd.bos.dataentity.entity.LocaleString caption;
    private kd.bos.entity.Tips tips;

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public void addTips(kd.bos.entity.Tips tips) {
        this.tips = tips;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (caption != null) {
            sb.append("caption=").append(caption);
        }
        if (tips != null && tips.getContent() != null) {
            sb.append(sb.length() > 0 ? " " : "").append("tips=").append(tips.getContent());
        }
        return sb.toString();
    }
}
