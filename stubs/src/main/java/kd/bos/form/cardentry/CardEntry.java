// Stand-in for the host platform's card entry: an entry grid shown as cards, one selected at a time.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** Selects the card; its row becomes the entry's current row. */
    public void selectCard(int index) {
        selectRows(index);
    }
}
