// Stand-in for the host platform's tree entry grid: rows expand under their parents.
package kd.bos.form.control;

import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private final TreeSet<Integer> expanded = new TreeSet<>();

    public void expand(int[] rows) {
        for (int r : rows) {
            expanded.add(r);
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int r : rows) {
            setColumnProperty("row" + r, "backcolor", color);
        }
    }

    @Override
    public String describe() {
        String base = super.describe();
        return expanded.isEmpty() ? base : (base.isEmpty() ? "" : base + " ") + "expanded=" + expanded;
    }
}
