// Stand-in for the host platform's rule that removes a field tip.
package kd.bos.form.fieldtip;

public class DeleteRule {
    private java.util.List<String> fields;

    public void setFields(java.util.List<String> fields) {
        this.fields = fields;
    }
}
