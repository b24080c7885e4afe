// Stand-in of the host platform: the base of the platform's data objects.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
