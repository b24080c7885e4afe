// Stand-in of the host platform: a large-text field; its whole text is kept in "<key>_tag".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LargeTextProp extends DynamicProperty {

    public LargeTextProp(String name, String caption, IDataEntityType parent) {
        super(name, "largetext", caption, parent);
    }
}
