// Stand-in for the host platform's reference field whose entity is named by another field of the
// same record (the type field).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }

    /** The entity that the owner's type field names ("" while it names none). */
    @Override
    public String getRefEntity(DynamicObject owner) {
        String type = owner.getString(typePropName);
        return type == null ? "" : type;
    }
}
