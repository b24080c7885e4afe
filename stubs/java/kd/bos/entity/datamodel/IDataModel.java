// Stand-in of the host platform: the data of a page.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity(boolean includeEntries);

    Object getValue(String key);

    /** Sets the value and fires propertyChanged to the page's plug-ins. */
    void setValue(String key, Object value);
}
