// Stand-in for the host platform's label.
package kd.bos.form.control;

import java.util.Map;

import kd.bos.mvc.form.ConfigurableControl;

public class Label extends Control implements ConfigurableControl {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** The designed text of the label. */
    @Override
    public void configure(Map<?, ?> spec) {
        if (spec.get("text") != null) {
            text = spec.get("text").toString();
        }
    }

    @Override
    public String describe() {
        return text == null ? "" : "text=" + text;
    }
}
