// Stand-in for the host platform's button.
package kd.bos.form.control;

public class Button extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String describe() {
        return text == null ? "" : "text=" + text;
    }
}
