// Stand-in for the host platform's list column.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    LocaleString getCaption();

    void setCaption(LocaleString caption);
}
