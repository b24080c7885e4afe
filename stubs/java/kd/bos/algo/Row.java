// Stand-in of the host platform: one row of a query result, by select alias.
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String name) {
        Object value = values.get(name);
        return value == null ? null : value instanceof Number ? ((Number)value).intValue() : Integer.valueOf(value.toString());
    }

    public Long getLong(String name) {
        Object value = values.get(name);
        return value == null ? null : value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString());
    }

    public Date getDate(String name) {
        return (Date)values.get(name);
    }
}
