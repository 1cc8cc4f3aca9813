// Stand-in for the host platform's list data provider: the rows of the list's columns that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private String selectFields;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** Set by the host before the list loads. */
    public void setContext(String entityName, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = Store.query(entityName, selectFields, filters.toArray(new QFilter[0]), orderBy, -1);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
