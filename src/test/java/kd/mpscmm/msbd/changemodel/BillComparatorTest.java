/*
 * Tests the two bill comparators, which turn the differences between a source bill and a changed
 * or revised bill into change log rows. setUp saves a change model and builds source bill PO-1.
 * Each test then runs compareDiff and reads the result map, which is keyed by row id text plus
 * field key. Results are checked as one string per row: parent id, entry key, change type, before
 * value and after value.
 */
package kd.mpscmm.msbd.changemodel;

import static demo.ChangeModelDemo.SRC;
import static demo.ChangeModelDemo.XBILL;
import static demo.ChangeModelDemo.addRow;
import static demo.ChangeModelDemo.bizValid;
import static demo.ChangeModelDemo.changeBill;
import static demo.ChangeModelDemo.changeModel;
import static demo.ChangeModelDemo.save;
import static demo.ChangeModelDemo.sourceBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.ChangeModelDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ReviseBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

class BillComparatorTest {

    /**
     * The three logged fields, one per level as the assertions show: supplier on the header, qty
     * on billentry rows, and deliveryqty on subentryentity rows.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("supplier", "qty", "deliveryqty"));

    private DynamicObject model;
    private DynamicObject src;

    @BeforeEach
    void setUp() {
        // The demo is reset first, then the model is built and saved, and only then is the source
        // bill created under SRC.
        ChangeModelDemo.setUp();
        model = changeModel();
        save(model);
        src = sourceBill(SRC, "PO-1");
    }

    /**
     * Runs the comparison first and then returns the comparator's map, so that row() can look up
     * entries by row id plus field key.
     */
    private static Map<String, LogEntryInfo> compare(AbstractBillComparator comparator) {
        comparator.compareDiff();
        return comparator.getResultMap();
    }

    /**
     * A header field has no row id, so its key is the bare field key, e.g. "supplier". A marker
     * row with a blank field key is found under the row id alone. Null values print as "null",
     * which is how the expected strings show an empty side.
     */
    private static String row(Map<String, LogEntryInfo> result, Object rowId, String field) {
        LogEntryInfo log = result.get((rowId == null ? "" : String.valueOf(rowId)) + field);
        return log.getParentid() + " " + log.getEntryKey() + " " + log.getChangetype() + " " + log.getBeforeValue()
            + " " + log.getAfterValue();
    }

    /**
     * Primary key of the given billentry row of the source bill, used to build result keys.
     */
    private Object id(int row) {
        return src.getDynamicObjectCollection("billentry").get(row).getPkValue();
    }

    @Test
    void aChangeBillLogsUpdatedCancelledAndParentRows() {
        Map<String, LogEntryInfo> result = compare(new ChangeBillComparator(src, changeBill(src, "调价"), FIELDS,
            ChangeModelHelper.getXBillEntryAndOp(model)));
        // A header row has parent 0 and an empty entry key, which is why there are two spaces
        // after the 0.
        assertEquals("0  B 供应商甲 供应商乙", row(result, null, "supplier"));
        assertEquals(src.getPkValue() + " billentry B 10 15", row(result, id(0), "qty"));
        // Row 1 is cancelled (C), so it has no after value.
        assertEquals(src.getPkValue() + " billentry C 20 null", row(result, id(1), "qty"));
        // Row 2 gets a marker row with a blank field key and empty values, because only its nested
        // sub-entry row changed.
        assertEquals(src.getPkValue() + " billentry B  ", row(result, id(2), ""));
        Object subId = src.getDynamicObjectCollection("billentry").get(2).getDynamicObjectCollection("subentryentity").get(0).getPkValue();
        // The sub-entry row's parent is the id of billentry row 2, not the bill.
        assertEquals(id(2) + " subentryentity B 30 35", row(result, subId, "deliveryqty"));
        // Row 0 changed only its own qty, so it gets no marker row.
        assertFalse(result.containsKey(id(0) + ""));
        // Five rows in all: supplier, the qty of rows 0 and 1, the marker of row 2, and the
        // deliveryqty of its sub-row.
        assertEquals(5, result.size());
    }

    @Test
    void aChangeBillLogsTheRowItAddedToTheWrittenBackBill() {
        DynamicObject xbill = changeBill(src, "调价");
        // The change bill takes effect first, so the reloaded source bill already holds the added
        // fourth row.
        bizValid(xbill);
        DynamicObject added = xbill.getDynamicObjectCollection("billentry").get(3);
        // Pointing entrysrcid and subsrcid at the rows' own ids matches them with the rows they
        // became on the source bill, which keep the change bill's keys.
        added.set("entrysrcid", added.getPkValue());
        added.getDynamicObjectCollection("subentryentity").get(0).set("subsrcid",
            added.getDynamicObjectCollection("subentryentity").get(0).getPkValue());
        Map<String, LogEntryInfo> result = compare(new ChangeBillComparator(
            BusinessDataServiceHelper.loadSingle(src.getPkValue(), SRC), xbill, FIELDS, ChangeModelHelper.getXBillEntryAndOp(model)));
        assertEquals(src.getPkValue() + " billentry A null 5", row(result, added.getPkValue(), "qty"));
    }

    @Test
    void aRevisionLogsUpdatedAddedAndCancelledRowsAndCutsLongValues() {
        // The revised bill is loaded a second time, so edits to it leave the original object
        // untouched.
        DynamicObject original = sourceBill(XBILL, "PO-2");
        DynamicObject revised = BusinessDataServiceHelper.loadSingle(original.getPkValue(), XBILL);
        // A 2500-character supplier comes back cut to 2000 characters.
        char[] longText = new char[2500];
        Arrays.fill(longText, 'x');
        revised.set("supplier", new String(longText));
        DynamicObjectCollection rows = revised.getDynamicObjectCollection("billentry");
        rows.get(0).set("qty", 11);
        // The removed row is logged as cancelled under the original's row id, and the added row
        // gets a new non-zero id and is logged as added.
        rows.remove(1);
        DynamicObject added = addRow(revised, "billentry", "material", "物料5", "qty", 8);
        Map<String, LogEntryInfo> result = compare(new ReviseBillComparator(original, revised, FIELDS));
        assertEquals(2000, result.get("supplier").getAfterValue().length());
        Object parent = original.getPkValue();
        assertEquals(parent + " billentry B 10 11", row(result, rows.get(0).getPkValue(), "qty"));
        assertEquals(parent + " billentry C 20 null", row(result, original.getDynamicObjectCollection("billentry").get(1).getPkValue(), "qty"));
        assertNotEquals(0L, added.getPkValue());
        assertEquals(parent + " billentry A null 8", row(result, added.getPkValue(), "qty"));
    }
}
