// Stand-in for the host platform's reference (base data) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp(String name, String refEntity) {
        super(name, refEntity);
    }
}
