// Stand-in of the host platform: flat queries over the store. A select item is "field",
// "field alias" or "entry.field alias"; entry fields give one row per entry row, left-joined (a
// header with no rows gives one row with nulls). A basedata field gives its primary key. The
// order is "field" or "field desc" on a header field.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * The algoKey argument is ignored here. In the platform it names the query's data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        List<DynamicObject> headers = new ArrayList<>(DataStore.find(entityName, filters));
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            // Only the first word is taken as the sort field. A list such as "number, date desc"
            // is therefore not sorted field by field as the platform's query sorts it.
            String[] order = orderBys.trim().split("\\s+");
            Comparator<DynamicObject> byField =
                Comparator.comparing(h -> (Comparable)h.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            headers.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        String entryKey = null;
        List<String[]> columns = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            columns.add(new String[] {parts[0], parts[parts.length - 1]});
            if (parts[0].contains(".")) {
                entryKey = parts[0].substring(0, parts[0].indexOf('.'));
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject header : headers) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entryKey != null) {
                entryRows.addAll(header.getDynamicObjectCollection(entryKey));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> values = new HashMap<>();
                for (String[] column : columns) {
                    int dot = column[0].indexOf('.');
                    Object value = dot < 0 ? header.get(column[0])
                        : entryRow == null ? null : entryRow.get(column[0].substring(dot + 1));
                    values.put(column[1], value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
                }
                if (top < 0 || rows.size() < top) {
                    rows.add(new Row(values));
                }
            }
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters).isEmpty();
    }
}
