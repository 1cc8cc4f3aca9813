// Stand-in for the host platform's base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DataEntityState getDataEntityState();
}
