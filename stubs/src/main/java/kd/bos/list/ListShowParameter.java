// Stand-in for the host platform's parameters of a list to show (also the look-up list of an F7).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    private boolean showTitle = true;
    private boolean showFilter = true;
    private final java.util.List<Long> linkQueryPkIds = new java.util.ArrayList<>();

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    /** Limits the list to these records. */
    public void addLinkQueryPkId(long pkId) {
        linkQueryPkIds.add(pkId);
    }

    public java.util.List<Long> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
