// Stand-in for the host platform's reference check: which stored records refer to a record.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.orm.query.Compare;

public class BaseDataRefrenceHelper {
    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String other : Store.entities()) {
            for (DynamicObject obj : Store.load(other, null, null, -1)) {
                collect(obj, entity, pk, other, obj.getPkValue(), refs);
            }
        }
        return refs;
    }

    public static boolean isRefrenced(String entity, Object pk) {
        return !getAllRefs(entity, pk).isEmpty();
    }

    private static void collect(DynamicObject obj, String entity, Object pk, String refEntity, Object refPk, List<BaseDataRefenceKey> refs) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                if (((DynamicComplexProperty) p).getRefEntity().equalsIgnoreCase(entity) && Compare.equal(obj.getRaw(p.getName()), pk)) {
                    refs.add(new BaseDataRefenceKey(refEntity, p.getName(), refPk));
                }
            } else if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    collect(row, entity, pk, refEntity, refPk, refs);
                }
            }
        }
    }

}
