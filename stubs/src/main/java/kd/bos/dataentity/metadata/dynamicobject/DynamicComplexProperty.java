// Stand-in for the host platform's reference property: its value is another DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private final String refEntity;

    public DynamicComplexProperty(String name, String refEntity) {
        super(name, "basedata");
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** The entity the owner's value refers to. */
    public String getRefEntity(kd.bos.dataentity.entity.DynamicObject owner) {
        return refEntity;
    }

    /** Empty, or the login organisation where the metadata's default is "currentorg". */
    @Override
    public Object newDefault() {
        long org = "currentorg".equals(getDefaultValue()) ? kd.bos.context.RequestContext.get().getOrgId() : 0L;
        return org == 0L ? null : (Object) org;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
