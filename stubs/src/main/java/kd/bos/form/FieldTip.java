// Stand-in for the host platform's tip shown beside a field.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {
    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    private FieldTipsLevel level = FieldTipsLevel.Info;
    private String fieldKey;
    private String tip;
    private boolean success;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * This stub ignores the rule, so it never decides when the tip is removed; the platform's
     * FieldTip keeps the rule it is given.
     */
    public void setDeleteRule(DeleteRule rule) {
    }
}
