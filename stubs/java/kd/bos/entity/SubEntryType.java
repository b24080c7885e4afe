// Stand-in of the host platform: the type of an entry nested in an entry row.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, String caption, IDataEntityType parent) {
        super(name, caption, parent);
    }
}
