/*
 * Tests XlogHelper's change-log queries on a demo source bill and the change bill made from it.
 * Each test gets a fresh demo setup with a saved change model, source bill PO-1 and a change bill.
 * recordChanging opens an in-progress change log, and bizValid later makes the change take effect.
 * The tests check the change state, version numbers, stored comparison text, field levels and row
 * lines around those two steps, so recordChanging must come before bizValid.
 */
package kd.mpscmm.msbd.changemodel;

import static demo.ChangeModelDemo.SRC;
import static demo.ChangeModelDemo.XLOG;
import static demo.ChangeModelDemo.addRow;
import static demo.ChangeModelDemo.bizValid;
import static demo.ChangeModelDemo.changeBill;
import static demo.ChangeModelDemo.changeModel;
import static demo.ChangeModelDemo.newObject;
import static demo.ChangeModelDemo.recordChanging;
import static demo.ChangeModelDemo.save;
import static demo.ChangeModelDemo.sourceBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.ChangeModelDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;

class XlogHelperTest {

    /**
     * model, src and xbill are rebuilt by setUp before every test, so no test sees another's
     * changes.
     */
    private DynamicObject model;
    private DynamicObject src;
    private DynamicObject xbill;

    @BeforeEach
    void setUp() {
        ChangeModelDemo.setUp();
        model = changeModel();
        // Saved before the bills are made, so lookups that query stored change models can find it.
        save(model);
        src = sourceBill(SRC, "PO-1");
        xbill = changeBill(src, "调价");
    }

    /**
     * Compares the result map as text, e.g. "{isNewVersion=true, srcbillversion=0}" when the bill
     * has no log yet.
     */
    private String latestVersion() {
        return XlogHelper.getLatestVersion(src.getPkValue(), XLOG).toString();
    }

    @Test
    void changeStateQueriesFollowTheChange() {
        // The bill counts as changing only between recordChanging and bizValid.
        assertFalse(XlogHelper.isBillChanging(src.getPkValue(), SRC));
        recordChanging(src, xbill, model);
        assertTrue(XlogHelper.isBillChanging(src.getPkValue(), SRC));
        bizValid(xbill);
        assertFalse(XlogHelper.isBillChanging(src.getPkValue(), SRC));
        Map<String, Map<String, Object>> versions = XlogHelper.getChangeVersionInfo(src.getPkValue(), SRC);
        // Versions come newest first, so the effective change is "2" and the earlier one is "1".
        assertEquals("[2, 1]", versions.keySet().toString());
        assertEquals("C", versions.get("2").get("changestatus"));
        assertEquals(10L, versions.get("2").get("creator"));
        assertTrue(XlogHelper.getLastestLogFields(src.getPkValue(), XLOG)
            .containsAll(Arrays.asList("supplier", "remark", "qty", "deliveryqty", "material")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void anInProgressChangeLogStoresItsComparisonText() {
        DynamicObject log = recordChanging(src, xbill, model);
        assertEquals("B", log.getString("changestatus"));
        // xmdjson_tag holds the JSON array; the first element is the header row, keyed by field
        // key, with k/n/b/a field blocks.
        List<Map<String, Object>> rows = SerializationUtils.fromJsonString(log.getString("xmdjson_tag"), List.class);
        assertEquals("{k=supplier, n=供应商, b=供应商甲, a=供应商乙}", rows.get(0).get("supplier").toString());
        Map<String, Object> row1 = rows.get(1);
        assertEquals(String.valueOf(src.getDynamicObjectCollection("billentry").get(0).getPkValue()), row1.get("k"));
        assertEquals("billentry B 1", row1.get("n") + " " + row1.get("f") + " " + row1.get("l"));
        assertEquals("{k=qty, n=数量, b=10, a=15}", row1.get("qty").toString());
        assertEquals(5, rows.size());
        // Building the log again for the same two bills must give back the log already in
        // progress, by primary key.
        XlogDirector director = new XlogDirector(new ChangeXlogBuilder(src, xbill, null, "B"), new ChangeBillComparator(
            src, xbill, new HashSet<>(Arrays.asList("qty")), ChangeModelHelper.getXBillEntryAndOp(model)));
        director.constructXlog();
        assertEquals(log.getPkValue(), director.getCurVerXlog().getPkValue());
    }

    @Test
    void latestVersionOfNoLogAnOpenLogAndABadVersion() {
        // No log gives version 0 and a new version, an open log keeps version 1, and a log that
        // has taken effect keeps 1 but asks for a new one.
        assertEquals("{isNewVersion=true, srcbillversion=0}", latestVersion());
        recordChanging(src, xbill, model);
        assertEquals("{isNewVersion=false, srcbillversion=1}", latestVersion());
        bizValid(xbill);
        assertEquals("{isNewVersion=true, srcbillversion=1}", latestVersion());
        SaveServiceHelper.save(new DynamicObject[] {
            newObject("pm_xpurplanbilllog", "srcbillid", 1, "srcbillversion", "v2", "changestatus", "C")});
        // A stored version that is not a number, "v2" here, makes getLatestVersion throw with this
        // message.
        assertEquals("“版本号”字段格式不正确，请修改。",
            assertThrows(KDBizException.class, () -> XlogHelper.getLatestVersion(1, "pm_xpurplanbilllog")).getMessage());
    }

    @Test
    void levelFieldsFollowTheEntryNesting() {
        // Fields are split by the level they lie on: supplier on the header, qty on billentry
        // under SRC, deliveryqty on subentryentity.
        LevelFieldsInfo head = XlogHelper.getLevelFields(SRC, new HashSet<>(Arrays.asList("deliveryqty", "qty", "supplier")));
        assertEquals(SRC + "[supplier]", head.getCurrentApKey() + head.getFields());
        LevelFieldsInfo entry = head.getNextLeves().get(0);
        assertEquals("billentry" + SRC + "[qty]", entry.getCurrentApKey() + entry.getParentApKey() + entry.getFields());
        LevelFieldsInfo subEntry = entry.getNextLeves().get(0);
        assertEquals("subentryentity[deliveryqty]", subEntry.getCurrentApKey() + subEntry.getFields());
        // With no fields there are no nested levels at all.
        assertTrue(XlogHelper.getLevelFields(SRC, new HashSet<>()).getNextLeves().isEmpty());
    }

    @Test
    void entryIdSeqMapGivesEachLoggedRowItsLineWithinItsRows() {
        recordChanging(src, xbill, model);
        bizValid(xbill);
        Map<String, Integer> lines = XlogHelper.getEntryIdSeqMap(src);
        DynamicObjectCollection rows =
            BusinessDataServiceHelper.loadSingle(src.getPkValue(), SRC).getDynamicObjectCollection("billentry");
        // Lines are 1-based and follow the reloaded bill's rows in order.
        assertEquals(1, lines.get(String.valueOf(rows.get(0).getPkValue())));
        assertEquals(2, lines.get(String.valueOf(rows.get(1).getPkValue())));
        assertEquals(3, lines.get(String.valueOf(rows.get(2).getPkValue())));
        // A sub-entry row is numbered within its own rows, so it starts again at 1.
        assertEquals(1, lines.get(String.valueOf(rows.get(1).getDynamicObjectCollection("subentryentity").get(0).getPkValue())));
        // The bill's second row as first loaded has an id the reloaded bill no longer uses, so it
        // gets no line.
        assertFalse(lines.containsKey(String.valueOf(src.getDynamicObjectCollection("billentry").get(1).getPkValue())));
        DynamicObject other = sourceBill(SRC, "PO-2");
        DynamicObject removedFieldLog = newObject(XLOG, "srcbillid", other.getPkValue(), "srcbillversion", 1, "changestatus", "C");
        addRow(removedFieldLog, "entryentity", "rowid", "1", "fieldkey", "removedfield", "changetype", "B");
        SaveServiceHelper.save(new DynamicObject[] {removedFieldLog});
        // A log whose only field is not on the bill gives an empty map.
        assertEquals(Collections.emptyMap(), XlogHelper.getEntryIdSeqMap(other));
    }
}
