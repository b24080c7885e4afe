// Stand-in of the host platform: one property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The entity type that holds this property. */
    IDataEntityType getParent();

    LocaleString getDisplayName();
}
