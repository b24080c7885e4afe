// Stand-in of the host platform: the type of an entity's header.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String caption) {
        super(name, caption, null);
    }

    /** A header, entry or sub-entry field, or an entry property itself; null when there is none. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    private static IDataEntityProperty find(IDataEntityType type, String name) {
        IDataEntityProperty found = type.getProperties().get(name);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (found == null && prop instanceof ICollectionProperty) {
                found = find(((ICollectionProperty)prop).getItemType(), name);
            }
        }
        return found;
    }
}
