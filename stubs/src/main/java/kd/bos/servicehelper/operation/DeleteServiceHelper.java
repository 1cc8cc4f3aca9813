// Stand-in for the host platform's delete service: removes from the host's store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Store.load(entityName, filters, null, -1)) {
            Store.delete(entityName, o.getPkValue());
            n++;
        }
        return n;
    }
}
