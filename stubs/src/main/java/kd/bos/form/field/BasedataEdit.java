// Stand-in for the host platform's reference field editor: its look-up (F7) and detail listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7 = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7 = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetail = new ArrayList<>();
    private final List<BeforeBasedataSetValueListener> beforeSetValue = new ArrayList<>();
    private boolean batchFirePropChanged;
    private QFilter qFilter;
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!beforeF7.contains(listener)) {
            beforeF7.add(listener);
        }
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        if (!afterF7.contains(listener)) {
            afterF7.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        beforeF7.clear();
        afterF7.clear();
        viewDetail.clear();
        beforeSetValue.clear();
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetail.add(listener);
    }

    public void addBeforeBasedataSetValueListener(BeforeBasedataSetValueListener listener) {
        if (!beforeSetValue.contains(listener)) {
            beforeSetValue.add(listener);
        }
    }

    public void setBatchFirePropChanged(boolean batchFirePropChanged) {
        this.batchFirePropChanged = batchFirePropChanged;
    }

    /** A user's click on the record a reference shows; false when a listener cancels the default view. */
    public boolean fireBeforeF7ViewDetail(Object pkId, int row) {
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pkId, row);
        for (BeforeF7ViewDetailListener l : new ArrayList<>(viewDetail)) {
            l.beforeF7ViewDetail(e);
        }
        return !e.isCancel();
    }

    /** Look-up picks about to reach the field; false when a listener cancels them. */
    public boolean fireBeforeBasedataSetValue(Object value, int row) {
        BeforeBasedataSetValueEvent e = new BeforeBasedataSetValueEvent(this, value, row);
        for (BeforeBasedataSetValueListener l : new ArrayList<>(beforeSetValue)) {
            l.beforeBasedataSetValue(e);
        }
        return !e.isCancel();
    }

    /**
     * This stub has no setters, so this always gives null and getQFilters an empty list, while a
     * plug-in on the platform sets these look-up filters on the editor.
     */
    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7)) {
            l.beforeF7Select(e);
        }
    }

    public void fireAfterF7Select(int row) {
        for (AfterF7SelectListener l : new ArrayList<>(afterF7)) {
            l.afterF7Select(new AfterF7SelectEvent(this, row));
        }
    }
}
