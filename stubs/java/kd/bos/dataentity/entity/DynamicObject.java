// Stand-in of the host platform: a data object whose properties come from its DynamicObjectType.
// Reading or writing a property the type lacks throws; a value set keeps its field's type.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty prop : type.getProperties()) {
            values.put(prop.getName(), prop instanceof DynamicCollectionProperty
                ? new DynamicObjectCollection(((DynamicCollectionProperty)prop).getItemType())
                : ((DynamicProperty)prop).getDefaultValue());
        }
    }

    private DynamicProperty property(String name) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return (DynamicProperty)prop;
    }

    public Object get(String name) {
        property(name);
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, property(name).convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Host side: a deep copy, as the store hands out and keeps. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection)copy.values.get(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    rows.add(row.copy());
                }
            } else {
                copy.values.put(entry.getKey(), value instanceof DynamicObject ? ((DynamicObject)value).copy() : value);
            }
        }
        return copy;
    }
}
