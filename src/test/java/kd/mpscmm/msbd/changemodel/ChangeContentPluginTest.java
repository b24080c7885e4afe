/*
 * Tests the change content form. It is opened with a parentPageId that points to a bill page
 * showing a source bill whose change was recorded and then made effective. The checks cover the
 * version labels, the change tree's node texts, and the field marks sent to the bill page. They
 * also cover the all-versions switch, refresh, tree search, expand and collapse, and clearing the
 * marks on close.
 */
package kd.mpscmm.msbd.changemodel;

import static demo.ChangeModelDemo.SRC;
import static demo.ChangeModelDemo.bizValid;
import static demo.ChangeModelDemo.changeBill;
import static demo.ChangeModelDemo.changeModel;
import static demo.ChangeModelDemo.recordChanging;
import static demo.ChangeModelDemo.save;
import static demo.ChangeModelDemo.sourceBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import demo.ChangeModelDemo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.TreeNodeHelper;

class ChangeContentPluginTest {

    private FormView page;
    private FormView form;
    private TreeView tree;

    @BeforeEach
    void setUp() {
        ChangeModelDemo.setUp();
        DynamicObject model = changeModel();
        save(model);
        DynamicObject src = sourceBill(SRC, "PO-1");
        DynamicObject xbill = changeBill(src, "调价");
        // The change is recorded and the change bill then takes effect, so the reloaded source
        // bill shown on the page is at version 2.
        recordChanging(src, xbill, model);
        bizValid(xbill);
        page = FormView.showBill("bill-page", BusinessDataServiceHelper.loadSingle(src.getPkValue(), SRC));
        // parentPageId links the form to "bill-page"; refresh later reads whichever bill is shown
        // under that page id.
        form = FormView.showForm("msbd_changecontent", "content-page", Collections.singletonMap("parentPageId", "bill-page"));
        tree = (TreeView)form.getControl("changetreeview");
    }

    /**
     * Asserts a single root, which is the node for the source bill type.
     */
    private TreeNode root() {
        assertEquals(1, tree.getRoots().size());
        return tree.getRoots().get(0);
    }

    /**
     * Flattens every node into its text, adding "/colour" when a colour is set, e.g. "第3行（增行）/red"
     * for an added row.
     */
    private List<String> texts() {
        return TreeNodeHelper.getAllNodes(root()).stream()
            .map(n -> n.getText() + (n.getColor() == null ? "" : "/" + n.getColor())).collect(Collectors.toList());
    }

    private String label(String key) {
        return ((Label)form.getControl(key)).getText();
    }

    @Test
    void theFormShowsTheLatestChangeTreeAndMarksTheBillPage() {
        assertEquals("版本信息(第2版) 最近一次变更", label("versioninfo") + " " + label("changelabel"));
        assertEquals("采购订单", root().getText());
        assertTrue(texts().containsAll(Arrays.asList("供应商", "当前版本 : 供应商乙", "上一版本 : 供应商甲", "物料明细", "第1行",
            "第2行", "第3行（增行）/red", "交货计划", "当前版本 : 35", "上一版本 : 30")));
        // Header fields are marked by key alone; entry fields by entry key with a row index, e.g.
        // billentry[2].qty.
        assertTrue(page.getSentMarks().keySet().containsAll(Arrays.asList("supplier", "remark", "billentry[0].qty",
            "billentry[2].qty", "subentryentity[0].deliveryqty")));
        // With isallversion on, the label reads 全部变更 and each field lists its value per version,
        // as in 第1版 : 10.
        form.getModel().setValue("isallversion", true);
        assertEquals("全部变更", label("changelabel"));
        assertTrue(texts().containsAll(Arrays.asList("第1版 : 10", "第2版 : 15")));
        // Refresh keeps the all-versions view.
        form.click("refresh");
        assertTrue(texts().contains("第2版 : 15"));
    }

    @Test
    void refreshFollowsTheBillNowShownOnTheBillPage() {
        DynamicObject other = sourceBill(SRC, "PO-2");
        // The same page id now shows PO-2, which has no changes, so after refresh the form reports
        // version 1.
        page = FormView.showBill("bill-page", BusinessDataServiceHelper.loadSingle(other.getPkValue(), SRC));
        form.click("refresh");
        assertEquals("版本信息(第1版)", label("versioninfo"));
    }

    @Test
    void searchExpandAndCollapseActOnTheTree() {
        // Searching focuses the second node with that text, and that node and its parent are
        // expanded.
        form.searchEnter("treesearch", "交货数量");
        TreeNode found = TreeNodeHelper.findNodesByText(root(), "交货数量").get(1);
        assertEquals(found.getId(), tree.getFocused());
        assertTrue(tree.getExpanded().containsAll(Arrays.asList(found.getId(), found.getParentid())));
        form.click("expand");
        // Expand opens every node that is not a leaf; collapse leaves only the root open.
        assertEquals(TreeNodeHelper.getAllNodes(root()).size() - TreeNodeHelper.getLeafNodes(root()).size(),
            tree.getExpanded().size());
        form.click("collapse");
        assertEquals(Collections.singleton(root().getId()), tree.getExpanded());
    }

    @Test
    void closingClearsTheMarksOnTheBillPage() {
        assertTrue(page.getSentMarks().size() > 0);
        // Closing the form removes all the marks it sent to the bill page.
        form.close();
        assertEquals(Collections.emptyMap(), page.getSentMarks());
    }
}
