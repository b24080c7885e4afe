/*
 * Tests the business-valid operation on a change bill. It writes header, entry and sub-entry
 * changes back to the source bill, moves its version and subversion, sets the change status and
 * changer, moves the change record from A to B, and logs the change. setUp builds the model but
 * source() saves it, so a test can change model settings before that. The other cases cover
 * refusal, kept cancelled rows, keeping change types, the version rules, and change bills that are
 * left alone.
 */
package kd.mpscmm.msbd.changemodel;

import static demo.ChangeModelDemo.SRC;
import static demo.ChangeModelDemo.XBILL;
import static demo.ChangeModelDemo.addRow;
import static demo.ChangeModelDemo.bizValid;
import static demo.ChangeModelDemo.changeBill;
import static demo.ChangeModelDemo.changeModel;
import static demo.ChangeModelDemo.entityObject;
import static demo.ChangeModelDemo.latestLog;
import static demo.ChangeModelDemo.save;
import static demo.ChangeModelDemo.sourceBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import demo.ChangeModelDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class XBillBizValidOpTest {

    private DynamicObject model;
    private DynamicObject src;

    @BeforeEach
    void setUp() {
        ChangeModelDemo.setUp();
        model = changeModel();
    }

    /**
     * Saves the model, then creates PO-1 and keeps it in src for the assertions.
     */
    private DynamicObject source() {
        save(model);
        return src = sourceBill(SRC, "PO-1");
    }

    /**
     * Loads the bill again by its own entity name, so results are read from storage.
     */
    private DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    private static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Status of the change record for this change bill: A while not valid, B once valid, as
     * BizValidStatusEnum defines.
     */
    private static String record(DynamicObject xbill) {
        return BusinessDataServiceHelper.loadSingle("msbd_changeresume", "xvalidstatus",
            new QFilter[] {new QFilter("xbillid", "=", xbill.getPkValue())}).getString("xvalidstatus");
    }

    @Test
    void bizValidWritesTheChangeBillBackAndLogsIt() {
        DynamicObject xbill = changeBill(source(), "调价");
        assertTrue(bizValid(xbill).getMessages().isEmpty());
        DynamicObject bill = reload(src);
        // Version moves from 1 to 2 and subversion is reset to 1.
        assertEquals("2", bill.getString("version"));
        assertEquals("1", bill.getString("subversion"));
        assertEquals("C", bill.getString("changestatus"));
        assertEquals("演示用户", bill.getDynamicObject("changer").getString("name"));
        assertEquals("供应商乙", bill.getString("supplier"));
        // The large text arrives through its remark_tag field.
        assertEquals("加急采购，按周交货", bill.getString("remark_tag"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // The cancelled 物料2 row is removed and the added 物料4 row is appended with qty 5.
        assertEquals("[物料1, 物料3, 物料4]", column(rows, "material").toString());
        assertEquals("[15, 30, 5]", column(rows, "qty").toString());
        assertEquals("[35]", column(rows.get(1).getDynamicObjectCollection("subentryentity"), "deliveryqty").toString());
        DynamicObject added = reload(xbill).getDynamicObjectCollection("billentry").get(3);
        // The added row keeps the change bill row's primary key on the source bill.
        assertEquals(added.getPkValue(), rows.get(2).getPkValue());
        assertEquals("[5]", column(rows.get(2).getDynamicObjectCollection("subentryentity"), "deliveryqty").toString());
        assertEquals("B", record(xbill));
        DynamicObject log = latestLog(src.getPkValue());
        assertEquals("C", log.getString("changestatus"));
        assertTrue(column(log.getDynamicObjectCollection("entryentity"), "fieldkey").contains("qty"));
    }

    @Test
    void aChangeBillFailingTheModelsConditionIsRefusedAndNotWrittenBack() {
        DynamicObject xbill = changeBill(source(), "");
        // An empty reason fails the model's condition, so the version stays 1 and the record stays
        // A.
        assertEquals("[变更原因不能为空]", bizValid(xbill).getMessages().toString());
        assertEquals("1", reload(src).getString("version"));
        assertEquals("A", record(xbill));
    }

    /**
     * Each case gives the starting version, isnotupdateversion, and the expected version and
     * subversion; subversion starts at 4. With the flag off, version 3 becomes 4 and subversion
     * resets to 1. With it on, version 3 stays and subversion goes from 4 to 5. The other rows fix
     * the results for blank, zero, fractional and 2.5 starting versions.
     */
    @ParameterizedTest
    @CsvSource({"'',false,2,1", "0,false,2,1", "0.3,false,2,1", "1.2,false,2,1", "3,false,4,1", "2.5,false,1,1",
        "3,true,3,5"})
    void versionRules(String version, boolean notUpdateVersion, String newVersion, String newSubVersion) {
        model.set("isnotupdateversion", notUpdateVersion);
        source().set("version", version);
        src.set("subversion", "4");
        SaveServiceHelper.save(new DynamicObject[] {src});
        bizValid(changeBill(src, "调价"));
        assertEquals(newVersion, reload(src).getString("version"));
        assertEquals(newSubVersion, reload(src).getString("subversion"));
    }

    @Test
    void headerFieldsAreWrittenOnlyOnARealChangeAndLargeTextByItsTag() {
        DynamicObject xbill = changeBill(source(), "调价");
        // The expected 600, not 600.00, shows the amount text was not copied over.
        xbill.set("totalamount", "600.00");
        xbill.set("remark", "另写摘要");
        // remark changes but remark_tag matches the source, so the source keeps 常规采购: large text
        // is compared and written by its tag.
        xbill.set("remark_tag", src.getString("remark_tag"));
        SaveServiceHelper.save(new DynamicObject[] {xbill});
        bizValid(xbill);
        assertEquals("600", reload(src).getString("totalamount"));
        assertEquals("常规采购", reload(src).getString("remark"));
    }

    @Test
    void aCancelledRowIsKeptWhenTheModelDoesNotCancelRows() {
        // With rowcancel off on the first entry op, the cancelled 物料2 row stays on the source
        // bill.
        model.getDynamicObjectCollection("xbillentryop").get(0).set("rowcancel", false);
        bizValid(changeBill(source(), "调价"));
        assertEquals("[物料1, 物料2, 物料3, 物料4]", column(reload(src).getDynamicObjectCollection("billentry"), "material").toString());
    }

    @Test
    void addedRowsAndSubRowsComeInAsUpdatedOnASourceBillThatKeepsChangeTypes() {
        // The model and the change bill are moved to an XBILL source, PO-2, and the first three
        // change rows and their sub-rows are relinked to its rows. The extra sub-row is added with
        // type A.
        model.set("srcbill", entityObject(XBILL));
        DynamicObject xbill = changeBill(source(), "调价");
        src = sourceBill(XBILL, "PO-2");
        xbill.set("sourcebillentity", XBILL);
        xbill.set("sourcebillid", src.getPkValue());
        DynamicObjectCollection xrows = xbill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < 3; i++) {
            xrows.get(i).set("entrysrcid", src.getDynamicObjectCollection("billentry").get(i).getPkValue());
            xrows.get(i).getDynamicObjectCollection("subentryentity").get(0).set("subsrcid",
                src.getDynamicObjectCollection("billentry").get(i).getDynamicObjectCollection("subentryentity").get(0).getPkValue());
        }
        addRow(xrows.get(0), "subentryentity", "deliveryqty", 7, "subchangetype", "A");
        SaveServiceHelper.save(new DynamicObject[] {xbill});
        bizValid(xbill);
        DynamicObjectCollection rows = reload(src).getDynamicObjectCollection("billentry");
        // After write-back, the rows and sub-rows on this source bill carry B, including the newly
        // added sub-row.
        assertEquals("B", rows.get(2).getString("entrychangetype"));
        assertEquals("B", rows.get(2).getDynamicObjectCollection("subentryentity").get(0).getString("subchangetype"));
        assertEquals("B", rows.get(0).getDynamicObjectCollection("subentryentity").get(1).getString("subchangetype"));
    }

    @Test
    void subRowsOfAnUpdatedRowAreCancelledAddedAndUpdated() {
        DynamicObject xbill = changeBill(source(), "调价");
        DynamicObjectCollection subRows = xbill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("subentryentity");
        // The existing sub-row is cancelled and two are added, so only the added 4 and 6 remain.
        subRows.get(0).set("subchangetype", "C");
        addRow(xbill.getDynamicObjectCollection("billentry").get(0), "subentryentity", "deliveryqty", 4, "subchangetype", "A");
        addRow(xbill.getDynamicObjectCollection("billentry").get(0), "subentryentity", "deliveryqty", 6, "subchangetype", "A");
        SaveServiceHelper.save(new DynamicObject[] {xbill});
        bizValid(xbill);
        DynamicObjectCollection rows = reload(src).getDynamicObjectCollection("billentry");
        assertEquals("[4, 6]", column(rows.get(0).getDynamicObjectCollection("subentryentity"), "deliveryqty").toString());
    }

    @Test
    void theChangeRecordMovesOnlyFromUnvalid() {
        DynamicObject xbill = changeBill(source(), "调价");
        DynamicObject record = BusinessDataServiceHelper.loadSingle("msbd_changeresume", null,
            new QFilter[] {new QFilter("xbillid", "=", xbill.getPkValue())});
        // A record not in A is left as it is; valid moves it only from A.
        record.set("xvalidstatus", "X");
        SaveServiceHelper.save(new DynamicObject[] {record});
        bizValid(xbill);
        assertEquals("X", record(xbill));
    }

    @Test
    void aChangeBillWithoutSourceIdOrModelIsLeftAlone() {
        DynamicObject xbill = changeBill(source(), "调价");
        // With sourcebillid 0, nothing is written back and the record stays A.
        xbill.set("sourcebillid", 0);
        SaveServiceHelper.save(new DynamicObject[] {xbill});
        bizValid(xbill);
        // Once the model is disabled, a change bill with an empty reason passes without messages.
        // Nothing is written either, so the version stays 1 and there is no log.
        model.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject other = changeBill(src, "");
        assertTrue(bizValid(other).getMessages().isEmpty());
        assertEquals("1", reload(src).getString("version"));
        assertEquals("A", record(xbill));
        assertNull(latestLog(src.getPkValue()));
    }
}
