// Stand-in for the host platform's reference field whose entity is named by another field of the
// same record (the type field).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName, String defaultEntity) {
        super(name, defaultEntity);
        this.typePropName = typePropName;
    }

    /** The entity that the owner's type field names; the default entity while it names none that exists. */
    @Override
    public String getRefEntity(DynamicObject owner) {
        String type = owner.getString(typePropName);
        return kd.bos.entity.EntityMetadataCache.exists(type) ? type : getRefEntity();
    }
}
