// Stand-in of the host platform: a field of an entity type. Its type (text, largetext, long,
// integer, decimal, boolean, date, basedata) decides the default and how a value set is kept.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final LocaleString displayName;
    private final IDataEntityType parent;

    public DynamicProperty(String name, String type, String caption, IDataEntityType parent) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(caption);
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public Object getDefaultValue() {
        return convert(null);
    }

    /** The value as this field keeps it. */
    public Object convert(Object value) {
        boolean blank = value == null || value.toString().trim().isEmpty();
        switch (type) {
            case "long":
                return toLong(value);
            case "integer":
                return value instanceof Number ? ((Number)value).intValue()
                    : blank ? 0 : Integer.parseInt(value.toString().trim());
            case "decimal":
                return blank ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value
                    : !blank && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
            case "text":
            case "largetext":
                return value == null ? null : value.toString();
            default:
                return value;
        }
    }

    /** A number or numeric text as a long; null or blank text as 0. */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
