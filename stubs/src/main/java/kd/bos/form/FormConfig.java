// Stand-in for the host platform's form settings.
package kd.bos.form;

public class FormConfig {
    private final String listFormId;

    public FormConfig(String listFormId) {
        this.listFormId = listFormId;
    }

    public String getListFormId() {
        return listFormId;
    }
}
