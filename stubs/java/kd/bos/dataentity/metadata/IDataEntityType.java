// Stand-in of the host platform: the type of an entity or entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    /** The entity above this one; null for a header. */
    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
