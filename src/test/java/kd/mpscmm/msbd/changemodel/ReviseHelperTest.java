/*
 * Tests ReviseHelper.recReviseLog, which logs the differences between an XBILL bill and a revised
 * copy in plat_xbilllog. setUp changes the supplier, removes row 1 and adds a row. The status
 * moves to B1 on save, B2 on submit and C on valid, and unsubmit returns it to B1. An open log
 * keeps its version, while a closed one starts the next. Nothing is logged without a revise model
 * or for another operation.
 */
package kd.mpscmm.msbd.changemodel;

import static demo.ChangeModelDemo.XBILL;
import static demo.ChangeModelDemo.addRow;
import static demo.ChangeModelDemo.latestLog;
import static demo.ChangeModelDemo.reviseModel;
import static demo.ChangeModelDemo.save;
import static demo.ChangeModelDemo.sourceBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.ChangeModelDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ReviseHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;

class ReviseHelperTest {

    private DynamicObject original;
    private DynamicObject revised;

    @BeforeEach
    void setUp() {
        ChangeModelDemo.setUp();
        original = sourceBill(XBILL, "PO-1");
        revised = BusinessDataServiceHelper.loadSingle(original.getPkValue(), XBILL);
        revised.set("supplier", "供应商丙");
        revised.getDynamicObjectCollection("billentry").remove(1);
        addRow(revised, "billentry", "material", "物料5", "qty", 8);
    }

    /**
     * Logs the revision under the given operation and returns the status of the latest log.
     */
    private String log(String op) {
        ReviseHelper.recReviseLog(original, revised, op);
        return latestLog(original.getPkValue()).getString("changestatus");
    }

    private int version() {
        // Reads srcbillversion from the latest log of the bill.
        return (Integer)XlogHelper.getLatestVersion(original.getPkValue(), "plat_xbilllog").get("srcbillversion");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRevisionIsLoggedThroughSaveSubmitAndValid() {
        save(reviseModel());
        assertEquals("B1", log("save"));
        DynamicObject log = latestLog(original.getPkValue());
        assertEquals("单据更正", log.getString("xreason"));
        assertEquals(3, log.getDynamicObjectCollection("entryentity").size());
        // xmdjson_tag holds a JSON list of maps, each keyed by field key with the compact k/n/b/a
        // object as its value.
        List<Map<String, Object>> mdText = SerializationUtils.fromJsonString(log.getString("xmdjson_tag"), List.class);
        assertEquals("{k=supplier, n=供应商, b=供应商甲, a=供应商丙}", mdText.get(0).get("supplier").toString());
        assertEquals("B2", log("submit"));
        assertEquals("C", log("valid"));
        assertEquals(1, version());
    }

    @Test
    void withoutAReviseModelOrAKnownOperationNothingIsLogged() {
        // Without a saved revise model, the revised bill is handed back and no log is made.
        assertEquals(revised, ReviseHelper.recReviseLog(original, revised, "save"));
        save(reviseModel());
        // audit is not one of the handled operations, so there is still no log.
        ReviseHelper.recReviseLog(original, revised, "audit");
        assertNull(latestLog(original.getPkValue()));
    }

    @Test
    void unsubmitOnASubmittedLogTouchesTheHeaderOnly() {
        save(reviseModel());
        log("save");
        log("submit");
        revised.set("supplier", "供应商丁");
        // Unsubmit returns the status to B1 but leaves the rows as they were, so supplier keeps
        // 供应商丙 rather than 供应商丁.
        assertEquals("B1", log("unsubmit"));
        assertEquals("供应商丙", latestLog(original.getPkValue()).getDynamicObjectCollection("entryentity").stream()
            .filter(r -> "supplier".equals(r.getString("fieldkey"))).findFirst().get().getString("aftervalue"));
    }

    @Test
    void anOpenLogKeepsItsVersionAndAClosedOneStartsTheNext() {
        save(reviseModel());
        log("save");
        // A second save on the still-open log keeps version 1.
        log("save");
        assertEquals(1, version());
        log("valid");
        // Once the log is valid, the next save opens a new log at B1 with version 2.
        assertEquals("B1", log("save"));
        assertEquals(2, version());
    }
}
