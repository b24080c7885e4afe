// Stand-in of the host platform: a filter on a header field, evaluated by the in-memory store.
// "=", "!=" and "in" are known; a basedata value compares by its primary key, a boolean as
// "1"/"0", numbers and text by value ("2" matches 2).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Adds the filter to this one, and gives this one back. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Host side: whether the object passes this filter and those added to it. */
    public boolean test(DynamicObject obj) {
        String actual = normalize(obj.get(property));
        boolean passed;
        switch (cp.trim().toLowerCase()) {
            case "=":
                passed = actual.equals(normalize(value));
                break;
            case "!=":
            case "<>":
                passed = !actual.equals(normalize(value));
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>)value
                    : value instanceof Object[] ? Arrays.asList((Object[])value) : Arrays.asList(value);
                passed = values.stream().anyMatch(v -> actual.equals(normalize(v)));
                break;
            default:
                throw new UnsupportedOperationException("compare " + cp);
        }
        return passed && ands.stream().allMatch(f -> f.test(obj));
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean)value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
