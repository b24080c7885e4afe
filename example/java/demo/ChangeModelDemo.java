// The example: it does the host's part, with the host stand-in in stubs/. It sets up demo data
// and runs each job of the module through its own classes, printing what each step gives back.
package demo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.StringJoiner;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ReviseHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;

/**
 * Runs each job of the change model module in order against a store that setUp empties first, and
 * prints a label with whatever each call returns. Later steps reuse what earlier ones saved: the
 * models, the source bill, its change bill and their logs.
 */
public class ChangeModelDemo {

    /**
     * Entity key of the source bill that the change model in changeModel changes.
     */
    public static final String SRC = "demo_order";
    /**
     * Entity key of the change bill. The change model links it to demo_order, and the revise model
     * revises it in place.
     */
    public static final String XBILL = "demo_xorder";
    /**
     * Same key as the default that ChangeModelHelper.getXlogEntityId returns when a model names no
     * log entity. The models built here name none.
     */
    public static final String XLOG = "plat_xbilllog";

    /**
     * setUp has to come first, because changeModel loads the bos_entityobject rows that setUp
     * saves.
     */
    public static void main(String[] args) {
        setUp();
        DynamicObject model = changeModel();
        print("1. save a change model", save(model).getMessages());
        // A second enabled model for the same pair of bills, saved only so its save messages can
        // be printed.
        print("   save a second enabled one", save(changeModel()).getMessages());

        DynamicObject src = sourceBill(SRC, "PO-001");
        DynamicObject xbill = changeBill(src, "供应商调价");
        // Records the in-progress log before any bizvalid runs, so step 2 shows the change still
        // under way.
        DynamicObject changingLog = recordChanging(src, xbill, model);
        print("2. in-progress log, status " + changingLog.getString("changestatus"), changingLog.get("xmdjson_tag"));
        print("   isBillChanging", XlogHelper.isBillChanging(src.getPkValue(), SRC));

        // changeBill saves a new change bill and change record on each call. This one has an empty
        // reason, which the model's condition "changereason != ''" is set to catch. The model's
        // validoptype is bizvalid, which getValidConditionList requires before it returns any
        // check.
        print("3. bizvalid without a change reason", bizValid(changeBill(src, "")).getMessages());
        print("   bizvalid", bizValid(xbill).getMessages());
        // Reloaded from the store rather than reusing src, so describe shows what bizvalid left on
        // the saved source bill.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(src.getPkValue(), SRC);
        print("   source bill", describe(changed));
        print("   change record", BusinessDataServiceHelper.loadSingle("msbd_changeresume", "xvalidstatus",
            new QFilter[] {new QFilter("xbillid", QCP.equals, xbill.getPkValue())}).get("xvalidstatus"));
        // Only logs whose changestatus is "C" are read. The entry fields are selected through
        // entryentity, so each Row carries one log entry next to its header's version and status.
        for (Row row : QueryServiceHelper.queryDataSet("demo", XLOG, "srcbillversion,changestatus,"
            + "entryentity.entrykey entrykey,entryentity.fieldkey fieldkey,entryentity.beforevalue beforevalue,"
            + "entryentity.aftervalue aftervalue,entryentity.changetype changetype",
            new QFilter[] {new QFilter("srcbillid", QCP.equals, src.getPkValue()),
                new QFilter("changestatus", QCP.equals, "C")}, null)) {
            print("   log v" + row.getInteger("srcbillversion") + " " + row.getString("changestatus"),
                row.getString("entrykey") + "." + row.getString("fieldkey") + " " + row.getString("beforevalue")
                    + " -> " + row.getString("aftervalue") + " (" + row.getString("changetype") + ")");
        }

        // The content form gets the bill page's id as parentPageId. The marks printed from the
        // page before and after closing are the ones sent to that page.
        FormView page = FormView.showBill("demo-order-page", changed);
        FormView form = FormView.showForm("msbd_changecontent", "demo-content-page",
            Collections.singletonMap("parentPageId", page.getPageId()));
        TreeView tree = (TreeView)form.getControl("changetreeview");
        print("4. change content", label(form, "versioninfo") + " " + label(form, "changelabel"));
        printTree(tree.getRoots().get(0), "     ");
        print("   marks on the bill page", page.getSentMarks());
        // Setting isallversion changes the form's label and tree, and count reports the new number
        // of tree nodes.
        form.getModel().setValue("isallversion", true);
        print("   all versions", label(form, "changelabel") + ", " + count(tree.getRoots().get(0)) + " nodes");
        form.searchEnter("treesearch", "交货数量");
        print("   search 交货数量", "focused " + tree.getFocused() + ", expanded " + tree.getExpanded().size() + " nodes");
        form.click("expand");
        print("   expand", "expanded " + tree.getExpanded().size() + " nodes");
        form.click("collapse");
        print("   collapse", "expanded " + tree.getExpanded());
        form.close();
        print("   closed, marks on the bill page", page.getSentMarks());
        print("   getChangeVersionInfo", XlogHelper.getChangeVersionInfo(src.getPkValue(), SRC));
        print("   getLastestLogFields", XlogHelper.getLastestLogFields(src.getPkValue(), XLOG));

        // The revise model must be saved before recReviseLog runs.
        save(reviseModel());
        DynamicObject original = BusinessDataServiceHelper.loadSingle(xbill.getPkValue(), XBILL);
        // The bill is loaded twice: original serves as the before state, and only revised gets the
        // edits.
        DynamicObject revised = BusinessDataServiceHelper.loadSingle(xbill.getPkValue(), XBILL);
        revised.set("supplier", "供应商丙");
        addRow(revised, "billentry", "material", "物料5", "qty", 8, "price", 9, "entrychangetype", "A");
        // The same original and revised pair goes through each operation key, and the newest log
        // is read after each call so its status can be compared across save, submit and valid.
        for (String op : new String[] {"save", "submit", "valid"}) {
            ReviseHelper.recReviseLog(original, revised, op);
            DynamicObject log = latestLog(xbill.getPkValue());
            print("5. revise " + op + ", log status " + log.getString("changestatus"), log.get("xmdjson_tag"));
        }

        print("6. getCustomParameterList", ReviseHelper.getCustomParameterList());
        print("   BizChangeStatusEnum.getName(\"B1\")", BizChangeStatusEnum.getName("B1"));
    }

    /** A clean store with the signed-in user and the entity objects the demo models name. */
    public static void setUp() {
        // Empties the store so earlier data cannot change what each step returns.
        DataStore.reset();
        // The user is saved under the id UserServiceHelper gives for the current user.
        SaveServiceHelper.save(new DynamicObject[] {
            newObject("bos_user", "id", UserServiceHelper.getCurrentUserId(), "number", "demo", "name", "演示用户")});
        // One bos_entityobject per entity key, with the key itself as its id, which lets
        // entityObject load it by key.
        for (String key : new String[] {SRC, XBILL, XLOG}) {
            SaveServiceHelper.save(new DynamicObject[] {newObject("bos_entityobject", "id", key, "name",
                EntityMetadataCache.getDataEntityType(key).getDisplayName().toString())});
        }
    }

    /** demo_order changed through demo_xorder: fields written back and logged, a condition, the entry mapping. */
    public static DynamicObject changeModel() {
        // Change type "A" is the one getChangeModel4SrcBill filters on. validoptype must equal the
        // operation key, here bizvalid, for its conditions to apply.
        DynamicObject model = newObject("plat_changemodel", "srcbill", entityObject(SRC), "xbill", entityObject(XBILL),
            "changetype", "A", "enable", true, "validoptype", "bizvalid");
        // Each field maps to the same key on both bills. Header, entry and sub-entry fields are
        // mixed here, and getCanWritebackProperty keeps only those whose property's parent is the
        // entity asked for.
        for (String field : new String[] {"supplier", "remark", "totalamount", "material", "qty", "price", "deliveryqty"}) {
            addRow(model, "mappingentity", "sourcefield", field, "targetfield", field, "canwriteback", true, "canlog", true);
        }
        // getValidConditionList builds one ConditionValidation from this row because isenable is
        // true and the JSON is not blank. The desc becomes its message.
        addRow(model, "validentity", "validconditionjson_tag", "{\"field\":\"changereason\",\"compare\":\"!=\",\"value\":\"\"}",
            "isenable", true, "desc", "变更原因不能为空");
        // getXBillEntryAndOp keys this row by "billentry". The changetype and srcid field names
        // match the fields that changeRow and changeBill fill in.
        addRow(model, "xbillentryop", "entity", "billentry", "changetype", "entrychangetype", "srcid", "entrysrcid",
            "rowcancel", true);
        addRow(model, "xbillentryop", "entity", "subentryentity", "changetype", "subchangetype", "srcid", "subsrcid",
            "rowcancel", true);
        return model;
    }

    /** demo_xorder revised in place, logging its supplier and quantities. */
    public static DynamicObject reviseModel() {
        // Change type "B" is the one getChangeModel4Revise filters on. No xbill is set, because
        // the bill is revised in place.
        DynamicObject model = newObject("plat_changemodel", "srcbill", entityObject(XBILL), "changetype", "B", "enable", true);
        for (String field : new String[] {"supplier", "qty"}) {
            addRow(model, "revisefields", "revisefield", field, "canrevise", true, "canreviselog", true);
        }
        return model;
    }

    /** A saved source bill with three rows, each with one delivery row. */
    public static DynamicObject sourceBill(String entity, String billNo) {
        // totalamount 600 matches the rows below: quantities 10, 20 and 30 at price 10 give 100 +
        // 200 + 300.
        DynamicObject bill = newObject(entity, "billno", billNo, "version", "1", "subversion", "1", "changestatus", "A",
            "supplier", "供应商甲", "remark", "常规采购", "remark_tag", "常规采购，按月交货", "totalamount", 600);
        // Each delivery row copies its row's quantity, so the delivery quantities are 10, 20 and
        // 30.
        for (int i = 1; i <= 3; i++) {
            DynamicObject row = addRow(bill, "billentry", "material", "物料" + i, "qty", 10 * i, "price", 10);
            addRow(row, "subentryentity", "deliveryqty", 10 * i);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * A saved change bill of the source bill, with its unvalid change record: a new supplier and
     * remark, row 1 updated, row 2 cancelled, row 3's delivery row changed, and a row added.
     */
    public static DynamicObject changeBill(DynamicObject src, String reason) {
        // billno, version, subversion and totalamount are copied from the source bill, and
        // sourcebillentity and sourcebillid point back to it.
        DynamicObject xbill = newObject(XBILL, "billno", src.get("billno"), "version", src.get("version"),
            "subversion", src.get("subversion"), "supplier", "供应商乙", "remark", "加急采购", "remark_tag",
            "加急采购，按周交货", "totalamount", src.get("totalamount"), "sourcebillentity", src.getDataEntityType().getName(),
            "sourcebillid", src.getPkValue(), "changereason", reason);
        DynamicObjectCollection rows = src.getDynamicObjectCollection("billentry");
        // Row 1's qty goes from 10 to 15, row 2 is marked "C", and row 3's delivery goes from 30
        // to 35. The added row uses "A" on both levels.
        changeRow(xbill, rows.get(0), "B").set("qty", 15);
        changeRow(xbill, rows.get(1), "C");
        changeRow(xbill, rows.get(2), "B").getDynamicObjectCollection("subentryentity").get(0).set("deliveryqty", 35);
        DynamicObject added = addRow(xbill, "billentry", "material", "物料4", "qty", 5, "price", 12, "entrychangetype", "A");
        addRow(added, "subentryentity", "deliveryqty", 5, "subchangetype", "A");
        SaveServiceHelper.save(new DynamicObject[] {xbill});
        // The change record starts UNVALID. Step 3 prints its xvalidstatus after bizvalid.
        SaveServiceHelper.save(new DynamicObject[] {newObject("msbd_changeresume", "xbillid", xbill.getPkValue(),
            "xvalidstatus", BizValidStatusEnum.UNVALID.getValue())});
        return xbill;
    }

    /**
     * Copies a source row into the change bill with the given type. It keeps the source row's id
     * in entrysrcid and each delivery row's id in subsrcid, with sub type "B".
     */
    private static DynamicObject changeRow(DynamicObject xbill, DynamicObject srcRow, String changeType) {
        DynamicObject row = addRow(xbill, "billentry", "material", srcRow.get("material"), "qty", srcRow.get("qty"),
            "price", srcRow.get("price"), "entrychangetype", changeType, "entrysrcid", srcRow.getPkValue());
        for (DynamicObject subRow : srcRow.getDynamicObjectCollection("subentryentity")) {
            addRow(row, "subentryentity", "deliveryqty", subRow.get("deliveryqty"), "subchangetype", "B", "subsrcid",
                subRow.getPkValue());
        }
        return row;
    }

    /** The change log of a change bill still in progress, as the change bill's own save records it. */
    public static DynamicObject recordChanging(DynamicObject src, DynamicObject xbill, DynamicObject model) {
        XlogDirector director = new XlogDirector(
            new ChangeXlogBuilder(src, xbill, ChangeModelHelper.getXlogEntityId(model), BizChangeStatusEnum.CHANGING.getValue()),
            new ChangeBillComparator(src, xbill, new HashSet<>(Arrays.asList(ChangeModelHelper.getAllCanLogProperty(model))),
                ChangeModelHelper.getXBillEntryAndOp(model)));
        // Construct, then save, then read the current version's log; the demo calls them in that
        // order.
        director.constructXlog();
        director.saveXlog();
        return director.getCurVerXlog();
    }

    public static OperationResult save(DynamicObject model) {
        return OperationServiceHelper.executeOperate("save", "plat_changemodel", new DynamicObject[] {model});
    }

    public static OperationResult bizValid(DynamicObject xbill) {
        return OperationServiceHelper.executeOperate("bizvalid", XBILL, new DynamicObject[] {xbill});
    }

    /**
     * Finds the newest srcbillversion for the bill, then loads that version's log with only
     * changestatus and xmdjson_tag selected.
     */
    public static DynamicObject latestLog(Object pk) {
        Object version = XlogHelper.getLatestVersion(pk, XLOG).get("srcbillversion");
        return BusinessDataServiceHelper.loadSingle(XLOG, "changestatus,xmdjson_tag", new QFilter[] {
            new QFilter("srcbillid", QCP.equals, pk), new QFilter("srcbillversion", QCP.equals, version)});
    }

    /**
     * The key is used as the id, so setUp must have saved the row first.
     */
    public static DynamicObject entityObject(String key) {
        return BusinessDataServiceHelper.loadSingle(key, "bos_entityobject");
    }

    /**
     * The values alternate field key and value, for example newObject(XBILL, "qty", 15) sets qty
     * to 15.
     */
    public static DynamicObject newObject(String entity, Object... values) {
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), values);
    }

    /**
     * Adds a new row to the named collection and returns it, so sub-rows can be added beneath it.
     */
    public static DynamicObject addRow(DynamicObject parent, String entry, Object... values) {
        return set(parent.getDynamicObjectCollection(entry).addNew(), values);
    }

    /**
     * An odd number of values throws on values[i + 1], and a key that is not a String throws on
     * the cast.
     */
    private static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String)values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Builds text such as "version 1.1, changestatus …, rows m qty q [d1, d2] | …". changer must
     * be set, or getString is called on null.
     */
    private static String describe(DynamicObject bill) {
        StringJoiner rows = new StringJoiner(" | ");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            StringJoiner subRows = new StringJoiner(", ");
            row.getDynamicObjectCollection("subentryentity").forEach(s -> subRows.add(s.getString("deliveryqty")));
            rows.add(row.getString("material") + " qty " + row.getString("qty") + " [" + subRows + "]");
        }
        // remark_tag is printed instead of remark, because it holds the longer text.
        return "version " + bill.getString("version") + "." + bill.getString("subversion") + ", changestatus "
            + bill.getString("changestatus") + ", changer " + bill.getDynamicObject("changer").getString("name")
            + ", supplier " + bill.getString("supplier") + ", remark " + bill.getString("remark_tag") + ", rows " + rows;
    }

    private static String label(FormView form, String key) {
        return ((Label)form.getControl(key)).getText();
    }

    /**
     * The colour is added in brackets only when the node has one. Each level indents two more
     * spaces.
     */
    private static void printTree(TreeNode node, String indent) {
        System.out.println(indent + node.getText() + (node.getColor() == null ? "" : " (" + node.getColor() + ")"));
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> printTree(child, indent + "  "));
        }
    }

    /**
     * Counts the node and all its descendants: a root with two leaf children gives 1 + 1 + 1 = 3.
     */
    private static int count(TreeNode node) {
        return 1 + (node.getChildren() == null ? 0 : node.getChildren().stream().mapToInt(ChangeModelDemo::count).sum());
    }

    private static void print(String step, Object result) {
        System.out.println(step + ": " + result);
    }
}
