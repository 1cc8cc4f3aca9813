// Stand-in for the host platform's tab container: the current page and its selection listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.ConfigurableControl;

public class Tab extends Control implements ConfigurableControl {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /** The designed first page. */
    @Override
    public void configure(Map<?, ?> spec) {
        if (spec.get("current") != null) {
            currentTab = spec.get("current").toString();
        }
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user's choice of a page. */
    public void fireSelect(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }

    @Override
    public String describe() {
        return currentTab == null ? "" : "current=" + currentTab;
    }
}
