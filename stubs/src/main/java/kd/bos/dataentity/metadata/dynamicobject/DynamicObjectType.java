// Stand-in for the host platform's runtime type of a DynamicObject (an entity, an entry or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private LocaleString displayName = new LocaleString();
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;
    private boolean tree;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty prop) {
        prop.setOrdinal(properties.size());
        prop.setParent(this);
        properties.add(prop);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isTree() {
        return tree;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    /** The type of the main entity this type belongs to (itself for a main entity). */
    public DynamicObjectType getRoot() {
        return parent == null ? this : parent.getRoot();
    }

    /** Finds a property here or in any entry below, returning the type that holds it. */
    public DynamicObjectType findOwner(String propName) {
        if (properties.get(propName) != null) {
            return this;
        }
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).isEntry()) {
                DynamicObjectType owner = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().findOwner(propName);
                if (owner != null) {
                    return owner;
                }
            }
        }
        return null;
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
