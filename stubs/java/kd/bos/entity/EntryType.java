// Stand-in of the host platform: the type of an entry directly under a header.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {

    public EntryType(String name, String caption, IDataEntityType parent) {
        super(name, caption, parent);
    }
}
