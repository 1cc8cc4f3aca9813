// Stand-in for the host platform's multi-reference field property; its rows hold fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;
    private final String orgFunc;

    public MulBasedataProp(String name, String baseEntityId, DynamicObjectType rowType, String orgFunc) {
        super(name, "mulbasedata", rowType);
        this.baseEntityId = baseEntityId;
        this.orgFunc = orgFunc;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
