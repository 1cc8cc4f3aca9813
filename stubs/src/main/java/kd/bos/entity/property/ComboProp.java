// Stand-in for the host platform's drop-down field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
    public ComboProp(String name, String kind) {
        super(name, kind);
    }
}
