// Stand-in for the host platform's collection property: entry rows or multi-reference rows.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType) {
        super(name, kind);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public boolean isEntry() {
        return "entry".equals(getKind());
    }

    @Override
    public Object newDefault() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
