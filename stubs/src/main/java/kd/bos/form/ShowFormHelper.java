// Stand-in for the host platform's builders of form parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        return createShowListForm(formId, isLookUp, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setLookUp(isLookUp);
        p.setMultiSelect(isMultiSelect);
        return p;
    }
}
