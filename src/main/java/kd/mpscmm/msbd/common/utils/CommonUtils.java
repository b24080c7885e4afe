package kd.mpscmm.msbd.common.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * Value checks shared by the change model module.
 */
public class CommonUtils {

    /**
     * True for null, blank text, and an empty collection, map or array. Any other object is not
     * null.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return StringUtils.isBlank(obj.toString());
        }
        if (obj instanceof Collection) {
            return ((Collection<?>)obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>)obj).isEmpty();
        }
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * Whether the value really changed: null and "" are alike, numbers compare by value, so 1.0
     * and 1.00 are the same, and basedata compares by primary key.
     */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        Object oldComparable = comparable(oldValue);
        Object newComparable = comparable(newValue);
        if (oldComparable instanceof BigDecimal && newComparable instanceof BigDecimal) {
            return ((BigDecimal)oldComparable).compareTo((BigDecimal)newComparable) != 0;
        }
        return !Objects.equals(oldComparable, newComparable);
    }

    public static boolean isRealChanged(ChangeData changeData) {
        return isRealChanged(changeData.getOldValue(), changeData.getNewValue());
    }

    private static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return "".equals(value) ? null : value;
    }
}
